/*
 * Keeps a static table of endpoint entries keyed by an integer type from 1 to 7. Each entry has an
 * HTTP domain, a TCP host, port 80 and a gateway path chosen by type. The singleton constructor
 * fills the table with defaults, which depend on debug mode. applyCustomDomain then overwrites all
 * seven types from a custom config and sets customDomainEnabled. Once that flag is set, the update
 * methods refuse changes, so they cannot override the custom values. Callers read entries through
 * getDomainConfig and may change the fields of the returned object.
 */
package analytics;

import analytics.util.Logger;
import analytics.util.NullUtils;

import config.CustomDomainConfig;

import java.util.HashMap;
import java.util.Map;

public class DomainNameManager {

    //域名缓存
    public final static Map domainConfigs = new HashMap<>();

    //是否启用了自定义域名
    public static boolean customDomainEnabled = false;

    // ================== 域名注册 ==================
    public static void registerDomain(int type, String domain, String tcpHost) {

        // Every entry starts on port 80, and no method in this class changes it.
        DomainEntry entry = new DomainEntry(type, domain, tcpHost, 80);

        String tcpPath = null;
        // The path depends only on type, and a type outside 1 to 7 leaves the gateway null.
        // Re-registering a type resets any path set earlier by updateTcpGateway.
        switch (type) {
            case 1:
                tcpPath = "rule/config/global/info";
                break;

            // Debug mode is read at registration time, so changing it later does not alter an
            // entry already registered.
            case 2:
                //debug 模式
                tcpPath = SolarEngineSdk.getInstance().getConfig().isDebugModel()
                        ? "datareceiver/receive/v1/debugApi"
                        : "datareceiver/receive/v1/api";
                break;

            case 3:
                tcpPath = "datareceiver/receive/v1/api";
                break;

            case 4:
                tcpPath = "receiver/api/sdk/attr/v3";
                break;

            case 5:
                tcpPath = "rule/config/get";
                break;

            case 6:
                tcpPath = "receiver/api/sdk/deeplink";
                break;

            case 7:
                tcpPath = "getSeAdd";
                break;
        }

        entry.setTcpGateway(tcpPath);

        // A later registration of the same type replaces the entry object, so references obtained
        // earlier from getDomainConfig keep the old values.
        domainConfigs.put(type, entry);
    }

    //单例设计域名管理器
    public volatile static DomainNameManager INSTANCE;
    public DomainNameManager() {
        this.init();
    }
    /**
     * Double-checked creation over the volatile INSTANCE; the first call also registers the
     * defaults through the constructor.
     */
    public static DomainNameManager getInstance() {
        if (INSTANCE == null) {
            synchronized (DomainNameManager.class) {
                if (INSTANCE == null) {
                    INSTANCE = new DomainNameManager();
                }
            }
        }
        return INSTANCE;
    }

    private void init() {
        registerDefaults();
    }
    // ================== 默认域名注册 ==================
    private void registerDefaults() {
        //默认配置
        registerDomain(1,
                "https://config.sdk.example/",
                "tcp-config.sdk.example");

        registerDomain(5,
                "https://config.sdk.example/",
                "tcp-config.sdk.example");


        /*根据测试模式，来切换日志数据的tcp域名*/
        if (SolarEngineSdk.getInstance().getConfig().isDebugModel()) {
            registerDomain(2,
                    "https://collector.sdk.example/",
                    "tcp-collector.sdk.example");

            registerDomain(3,
                    "https://collector.sdk.example/",
                    "tcp-collector.sdk.example");
        } else {
            registerDomain(2,
                    "https://collector.sdk.example/",
                    "tcp-relay.sdk.example");

            registerDomain(3,
                    "https://collector.sdk.example/",
                    "tcp-relay.sdk.example");
        }

        registerDomain(4,
                "https://collector.sdk.example/",
                "tcp-collector.sdk.example");

        // Types 6 and 7 get no TCP host.
        registerDomain(6,
                "https://collector.sdk.example/",
                null);

        registerDomain(7,
                "",
                null);
    }


    /**
     * Returns null for a type never registered. The int is boxed to match the Integer keys that
     * registerDomain puts.
     */
    public DomainEntry getDomainConfig(int type) {
        return (DomainEntry) domainConfigs.get(type);
    }

    public boolean isValidCustomDomain(CustomDomainConfig domainConfig) {

        // A null config counts as valid here; applyCustomDomain returns before this check for null
        // anyway.
        if (NullUtils.isNull(domainConfig)) {
            return true;
        }

        if (!domainConfig.isEnable()) {
            Logger.warn("SolarEngineUtils", "customDomain getEnable is false");
            return false;
        }

        // Only the receiver domain is required. Rule and TCP domains may be missing and are
        // registered as given.
        if (NullUtils.isEmpty(domainConfig.getReceiverDomain())) {
            Logger.warn("SolarEngineUtils", "receiverDomain not found !");
            return false;
        }

        return true;
    }

    // ================== 应用自定义域名 ==================
    public void applyCustomDomain(CustomDomainConfig domainConfig) {

        if (NullUtils.isNull(domainConfig)) {
            return;
        }

        //判断有效性
        if (!this.isValidCustomDomain(domainConfig)) {
            return ;
        }

        // Set before re-registering, and no code here clears it, so every later update call is
        // refused.
        customDomainEnabled = true;

        // 覆盖注册默认域名
        //规则服务器
        registerDomain(1,
                domainConfig.getRuleDomain(),
                domainConfig.getTcpRuleDomain());

        //数据服务器（使用数据接收和tcp网关接收）
        registerDomain(2,
                domainConfig.getReceiverDomain(),
                domainConfig.getTcpGatewayDomain());

        registerDomain(3,
                domainConfig.getReceiverDomain(),
                domainConfig.getTcpGatewayDomain());


        //数据服务器（使用属性接收和tcp网关接收）
        registerDomain(4,
                domainConfig.getReceiverDomain(),
                domainConfig.getTcpReceiverDomain());

        //规则服务器
        registerDomain(5,
                domainConfig.getRuleDomain(),
                domainConfig.getTcpRuleDomain());

        //数据服务器（不使用tcp网关接收）
        registerDomain(6,
                domainConfig.getReceiverDomain(),
                null);//不需要Tcp网关
        // 同一个 host，不使用 tcp host
        registerDomain(7,
                domainConfig.getReceiverDomain(),
                null);


        // Each value is appended as read from the config, so a missing one appears as null in the
        // log.
        StringBuilder logBu = new StringBuilder();
        logBu.append("\nreceiverDomain: ").append(domainConfig.getReceiverDomain());
        logBu.append("\nruleDomain: ").append(domainConfig.getRuleDomain());
        logBu.append("\ntcpReceiverDomain: ").append(domainConfig.getTcpReceiverDomain());
        logBu.append("\ntcpRuleDomain: ").append(domainConfig.getTcpRuleDomain());
        logBu.append("\ntcpGatewayDomain: ").append(domainConfig.getTcpGatewayDomain());

        Logger.warn("DomainNameManager", "CustomDomain: " + logBu.toString());
    }

    // ================== 下面是update开头的操作  ==================

    public void updateHttpDomain(int type, String newDomain) {

        // A null domain is ignored; any other string, empty included, is stored as given.
        if (newDomain == null) return;

        // Once a custom config is applied, changes are refused with a warning.
        if (customDomainEnabled) {
            Logger.warn("DomainNameManager", "isCustomDomainName no support Setting !");
            return;
        }

        DomainEntry e = this.getDomainConfig(type);
        if (e != null) {
            e.setDomain(newDomain);
        } else {
            Logger.warn("DomainNameManager", "updateHttpDomainFromSetting not found type: " + type);
        }
    }

    public void updateTcpGateway(int type, String newPath) {
        if (newPath == null) return;

        if (customDomainEnabled) {
            Logger.warn("DomainNameManager", "isCustomDomainName no support Setting !");
            return;
        }

        // Unlike the other update methods, an unknown type is ignored here without a warning.
        DomainEntry e = this.getDomainConfig(type);
        if (e != null) {
            e.setTcpGateway(newPath);
        }
    }

    public void updateTcpHost(int type, String newTcpHost) {

        if (newTcpHost == null) return;

        if (customDomainEnabled) {
            Logger.warn("DomainNameManager", "isCustomDomainName no support Setting !");
            return;
        }

        DomainEntry e = this.getDomainConfig(type);
        if (e != null) {
            e.setTcpHost(newTcpHost);
        } else {
            Logger.warn("DomainNameManager", "updateTcpHostFromSetting not found type: " + type);
        }
    }

    // ================== 数据结构 ==================
    public static class DomainEntry {
        /**
         * type is fixed, but the other fields are public and mutable. The update methods change
         * them in place, and every holder of the entry sees the change.
         */
        public final int type;
        public String domain;
        public String tcpHost;
        public int port;
        public String tcpGateway;

        public DomainEntry(int type, String domain, String tcpHost, int port) {
            this.type = type;
            this.domain = domain;
            this.tcpHost = tcpHost;
            this.port = port;
        }

        public String getDomain() {
            return domain;
        }

        public String getTcpHost() {
            return tcpHost;
        }

        public int getPort() {
            return port;
        }

        public String getTcpGateway() {
            return tcpGateway;
        }

        public void setDomain(String domain) {
            this.domain = domain;
        }

        public void setTcpHost(String tcpHost) {
            this.tcpHost = tcpHost;
        }


        public void setTcpGateway(String tcpGateway) {
            this.tcpGateway = tcpGateway;
        }

    }
}
