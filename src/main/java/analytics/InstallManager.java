/*
 * Reports the install and fetches a deferred deeplink on the first start, in the main process
 * only. start reads the stored install_send and install_track flags. It tracks an install event
 * when neither flag is set, and otherwise marks the install, deeplink and ipv6 dependencies ready.
 * It then starts the IPv6 lookup. When deferred deeplinks apply, it waits for the IPv6 result and
 * the user_agent dependency before asking DeferredDeeplinkManager for the link.
 * DeferredDeepLinkResultHandler records the outcome so that the request is not made again.
 */
package analytics;

import analytics.sdk.api.DelayDeepLinkCallback;
import analytics.util.Logger;
import analytics.util.NullUtils;

import com.reyun.solar.engine.utils.SharedPreferenceManager;

import ipv6.Ipv6Manager;

import org.json.JSONObject;

public class InstallManager {

    /**
     * Shared by every listener created in onIpv6Result, so a listener skips the request once any
     * listener has made it.
     */
    public volatile boolean ipv6Handled = false;

    /**
     * The result code and address are only logged; what matters is that the IPv6 lookup has
     * finished. If user_agent exists and is not ready, the request waits for its change; otherwise
     * it is sent now.
     */
    private void onIpv6Result(int result, String address) {
        Logger.debug("InstallManager", "onGetIPV6Result code = " + result + " message = " + address);
        DependencyItem depenItemUA = SolarEngineSdk.getInstance().getDependencyRegistry().getDependency("user_agent");
        if (null != depenItemUA && !depenItemUA.isReady()) {

            DependencyListener dl = new DependencyListener() {
                @Override
                public synchronized void onDependencyChanged(DependencyItem dependencyItem) {
                    if (!InstallManager.this.isIpv6Handled()) {
                        InstallManager.this.setIpv6Handled(true);

                        DeferredDeeplinkManager.getInstance().requestDeferredDeeplink(
                                new DeferredDeepLinkResultHandler());
                    }
                }
            };
            depenItemUA.addListener("", dl);
            // Turned ready between isReady() and addListener: that change was missed.
            if (depenItemUA.isReady()) {
                dl.onDependencyChanged(depenItemUA);
            }
        } else {
            DeferredDeeplinkManager.getInstance().requestDeferredDeeplink(
                    new DeferredDeepLinkResultHandler());
        }
    }

    private boolean isIpv6Handled() {
        return this.ipv6Handled;
    }

    private boolean setIpv6Handled(boolean handled) {
        this.ipv6Handled = handled;
        return ipv6Handled;
    }

    // 获取第一次安装时延迟深度链接的函数
    private void requestDelayDeepLink(boolean isReportedInstall) {
        if (isReportedInstall) {
            // 已经激活上报过，直接返回
            return;
        }
        // All four conditions must hold: the option is on, no deeplink result was stored, the
        // install was not yet reported, and this is the first SDK start.
        boolean isEnableDelayDeepLink = SolarEngineSdk.getInstance().getConfig().isDeferredDeeplinkEnabled();
        boolean isDelayDeeplinkSend = SharedPreferenceManager.getInstance().getBoolean("delay_deep_link_send", false);
        boolean isFirstStart = SolarEngineSdk.getInstance().isFirstSdkStart();
        Logger.debug("InstallManager",
                "isReportedInstall: " + isReportedInstall + ", isEnableDelayDeepLink: "
                        + isEnableDelayDeepLink + ", isDelayDeeplinkSend: " + isDelayDeeplinkSend
                        + ", isFirstStart: " + isFirstStart);

        // 不开启延迟深度链接，深度链接已获取，非第一次启动，都不需要继续往下执行
        if (isEnableDelayDeepLink && !isDelayDeeplinkSend && !isReportedInstall && isFirstStart) {
            //等待Ipv6结果后请求延迟深度链接
            Logger.debug("InstallManager", "add ipv6 listener and request delay deep link");
            // The deeplink request is deferred until Ipv6Manager reports a result.
            Ipv6Manager.getInstance().addListener(
                    (result, address) -> InstallManager.this.onIpv6Result(result, address));
        }
    }

    /**
     * Treated as expired when the stored first-day flag is false or the stored start-time string
     * is non-empty.
     */
    private boolean isFirstDayExpired() {
        boolean isFirstDay = SharedPreferenceManager.getInstance().getBoolean("is_frist_day", true);
        String startTime = SharedPreferenceManager.getInstance().getString("frist_day_start_time", "");
        if (!isFirstDay || !NullUtils.isEmpty(startTime)) {
            return true;
        }
        return false;
    }

    /**
     * Three cases. With nothing reported or tracked and the first day expired, it stores
     * install_track and returns true. When reported but not tracked, it stores install_track and
     * returns true. Otherwise it returns the given tracked value.
     */
    private boolean resolveTrackFlag(boolean reportedInstall, boolean trackedInstall) {
        // 2. 如果安装上报和track均未触发，第一日已经过去，触发激活埋点
        if (!reportedInstall && !trackedInstall && isFirstDayExpired()) {
            trackedInstall = true;
            SharedPreferenceManager.getInstance().putBoolean("install_track", true);
        }
        if (reportedInstall && !trackedInstall) {
            //安装发送成功，将标志位置true
            SharedPreferenceManager.getInstance().putBoolean("install_track", true);
            return true;
        }
        return trackedInstall;
    }

    // 启动安装管理器的函数
    public void start() {
        if (!SolarEngineSdk.getInstance().isMainProcess()) {
            return; // 如果不是主进程，直接返回
        }
        Logger.debug("InstallManager", "init InstallManager.");
        final SolarEngineSdk core = SolarEngineSdk.getInstance();
        // initInstall
        boolean isReportedInstall = SharedPreferenceManager.getInstance().getBoolean("install_send", false);
        boolean isTrackedInstall = SharedPreferenceManager.getInstance().getBoolean("install_track", false);

        // A true value from here keeps start from tracking the install event again.
        isTrackedInstall = resolveTrackFlag(isReportedInstall, isTrackedInstall);

        // 3. 如果激活未上报且track未触发，正常触发track
        if (!isReportedInstall && !isTrackedInstall) {
            // With neither flag set, the install event goes through the normal track path.
            final SolarEngineEvent event = EventFactory.createAppInstallEvent();
            final TrackManager trackManager = core.getTrackManager();

            trackManager.track(event);
            Logger.debug("InstallManager", "track install event id = "
                    + (event == null ? "null" : event.getEventId()));
        }

        // 4. 设置初始化依赖的状态
        if (isReportedInstall || isTrackedInstall) {
            // An install already sent or tracked marks these four dependencies ready, so events
            // waiting on them are not held back.
            final DependencyRegistry registry = core.getDependencyRegistry();
            registry.noticeDependencyReady("install_track");
            registry.noticeDependencyReady("install_report");
            registry.noticeDependencyReady("deferred_deeplink");
            registry.noticeDependencyReady("ipv6");
        }

        Ipv6Manager.getInstance().start();
        // 5. 请求延迟深度链接
        requestDelayDeepLink(isReportedInstall);

        Logger.debug("InstallManager",
                "isTrackedInstall = " + isTrackedInstall + " isReportInstall = "
                        + isReportedInstall);
    }

    /**
     * Both outcomes mark deferred_deeplink ready and store delay_deep_link_send, which stops
     * requestDelayDeepLink on later starts. The result is then passed to the plugin callback if
     * one is set.
     */
    public static class DeferredDeepLinkResultHandler implements DeferredDeeplinkManager.DeferredCallback {

        @Override
        public void onFailure(int errorCodeType, int errorCode) {
            SolarEngineSdk.getInstance().getDependencyRegistry().noticeDependencyReady("deferred_deeplink");
            // 获取失败，不再进行延迟深度链接获取
            SharedPreferenceManager.getInstance().putBoolean("delay_deep_link_send", true);

            DelayDeepLinkCallback delayDeepLinkPluginCallback =
                    SolarEngineSdk.getInstance().getPluginCallback();

            if (null != delayDeepLinkPluginCallback) {
                delayDeepLinkPluginCallback.onFailed(errorCode);
            }

            SolarEngineSdk.getInstance().getLegacyListener();
            Logger.debug("InstallManager", "not found DeferredDeepLinkCallback-onReceivedFailed.");
        }

        @Override
        public void onSuccess(int deeplinkType, JSONObject data) {
            SolarEngineSdk.getInstance().getDependencyRegistry().noticeDependencyReady("deferred_deeplink");
            // 成功取延迟深度链接，不再进行延迟深度链接获取
            SharedPreferenceManager.getInstance().putBoolean("delay_deep_link_send", true);

            DelayDeepLinkCallback delayDeepLinkPluginCallback = SolarEngineSdk.getInstance().getPluginCallback();
            if (null != delayDeepLinkPluginCallback) {
                delayDeepLinkPluginCallback.onSuccess(data);
            }

            SolarEngineSdk.getInstance().getLegacyListener();
            Logger.debug("InstallManager", "not found DeferredDeepLinkCallback-onReceivedSuccess.");
        }
    }
}
