/*
 * Defines a dependency item that copies install-referrer values from InstallReferrerManager into
 * an event's properties. Each value is added only when present: strings when non-empty and
 * timestamps when positive.
 */
package analytics;

import analytics.referrer.InstallReferrerManager;

import android.text.TextUtils;

import analytics.util.Logger;

/********
Function: InstallReferrer
********/
public class InstallReferrerDependency extends DependencyItem {
    /**
     * apply writes fixed property keys and never reads the target given here.
     */
    public InstallReferrerDependency(String dependencyName, String dependencyTarget,
            boolean isReady) {
        super(dependencyName, dependencyTarget, isReady);
    }

    /**
     * 将{@code InstallReferrer}参数添加到Event
     * @param params SDK事件参数
     */
    @Override
    public void apply(SolarEngineEvent params) {
        try {
            // All values are read up front, so one failing getter skips every put below.
            InstallReferrerManager installReferrerClient = InstallReferrerManager.getInstance();
            String installReferrer = installReferrerClient.getInstallReferrer();
            long referrerClickTimestamp = installReferrerClient.getReferrerClickTimestamp();
            long referrerClickTimestampServer = installReferrerClient
                    .getReferrerClickTimestampServer();
            long installBeginTimestamp = installReferrerClient.getInstallBeginTimestampSeconds();
            long installBeginTimestampServer = installReferrerClient
                    .getInstallBeginTimestampServerSeconds();
            String installVersion = installReferrerClient.getInstallVersion();
            boolean googlePlayInstant = installReferrerClient.isGooglePlayInstant();

            if (!TextUtils.isEmpty(installReferrer)) {
                params.putEventProperty("_install_referrer", installReferrer);
            }
            // A timestamp of 0 or less means unset; for example, a click time of 0 adds no
            // property.
            if (referrerClickTimestamp > 0) {
                params.putEventProperty("_referrer_click_timestamp_seconds",
                        referrerClickTimestamp);
            }
            if (referrerClickTimestampServer > 0) {
                params.putEventProperty("_referrer_click_timestamp_server_seconds",
                        referrerClickTimestampServer);
            }
            if (installBeginTimestamp > 0) {
                params.putEventProperty("_install_begin_timestamp_seconds",
                        installBeginTimestamp);
            }
            if (installBeginTimestampServer > 0) {
                params.putEventProperty("_install_begin_timestamp_server_seconds",
                        installBeginTimestampServer);
            }
            if (!TextUtils.isEmpty(installVersion)) {
                params.putEventProperty("_install_version", installVersion);
            }

            /*
             * 当installVersion或installReferrer存在时，则向google_play_instant插入属性
             */
            if (!TextUtils.isEmpty(installVersion) || !TextUtils.isEmpty(installReferrer)) {
                // Example: an empty referrer with a non-empty version still adds the flag, while
                // both empty adds nothing.
                params.putEventProperty("_google_play_instant", googlePlayInstant);
            }

        } catch (Exception e) {
            // Exceptions are logged, and properties put before the failure remain on the event.
            Logger.error("GoogleInstallReferrer",
                    "DependencyGoogleInstallReferrer Exception" + " : ", e);
        }
    }

    public InstallReferrerDependency(String dependencyName, boolean isReady) {
        super(dependencyName, isReady);
    }
}
