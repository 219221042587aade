/*
 * Defines a dependency item tied to the IPv6 lookup, so events can wait on it. apply reads the
 * address from Ipv6Manager.
 */
package analytics;

import analytics.util.Logger;

import android.text.TextUtils;

import ipv6.Ipv6Manager;

/**
 *  IPV6
 */
public class Ipv6Dependency extends DependencyItem {
    public Ipv6Dependency(String dependencyName, boolean isReady) {
        super(dependencyName, isReady);
    }

    /**
     * 将IPV6数据参数添加到Event
     * @param params SDK事件参数
     */
    @Override
    public void apply(SolarEngineEvent params) {
        try {
            String result = getIpv6Address();
            // 键为空字符串，因此不会写入
            if (!TextUtils.isEmpty("") && !TextUtils.isEmpty(result)) {
                params.putProperty("", result);
            }
        } catch (Exception e) {
            // Any exception from the lookup or the put is logged rather than thrown to the caller.
            Logger.error("DependencyIPv6", "onDependencyChange json put error", e);
        }
    }

    public String getIpv6Address() {
        return Ipv6Manager.getInstance().getIpv6Address();
    }
}
