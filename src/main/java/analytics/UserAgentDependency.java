/*
 * Defines a dependency item that writes the device user agent into an event's target property.
 */
package analytics;

import analytics.util.Logger;

import android.text.TextUtils;

/**
 * User_Agent
 */
public class UserAgentDependency extends DependencyItem {

    public UserAgentDependency(String dependencyName, String dependencyTarget, boolean isReady) {
        super(dependencyName, dependencyTarget, isReady);
    }

    /**
     * 将User_Agent参数添加到Event
     *
     * @param params SDK事件参数
     */
    @Override
    public void apply(SolarEngineEvent params) {
        String result = getUserAgent();
        // An empty result, including the fallback after an error, leaves the existing property
        // untouched.
        if (!TextUtils.isEmpty(result)) {
            params.updateProperty(getDependencyTarget(), result);
        }
    }

    public String getUserAgent() {
        try {
            // Errors from the device info lookup are logged, not thrown.
            return SolarEngineSdk.getInstance().getDeviceInfoManager().getUserAgent();
        } catch (Exception e) {
            Logger.error("DependencyUserAgent", "getResult error", e);
        }
        return "";
    }
}
