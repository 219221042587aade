/*
 * Defines a dependency item that adds the manager's referrer JSON object to an event as one
 * property. It skips the property when the manager returns null.
 */
package analytics;

import analytics.referrer.InstallReferrerManager;

import analytics.util.Logger;

import org.json.JSONObject;

/**
 * Meta取值install_referrer相关字段进行上报
 */
public class MetaInstallReferrerDependency extends DependencyItem {
    /**
     * The target is passed to the base class, while apply uses a fixed property key.
     */
    public MetaInstallReferrerDependency(String dependencyName, String dependencyTarget,
            boolean isReady) {
        super(dependencyName, dependencyTarget, isReady);
    }

    /**
     * 将Meta安装来源参数添加到Event
     * @param event SDK事件参数
     */
    @Override
    public void apply(SolarEngineEvent event) {
        try {
            InstallReferrerManager installReferrerClient = InstallReferrerManager.getInstance();
            JSONObject metaInstallRef = installReferrerClient.getMetaInstallReferrer();
            if (metaInstallRef != null) {
                event.putEventProperty("_meta_install_referrer", metaInstallRef);
            }
        } catch (Exception e) {
            // Exceptions are logged, leaving the event without the property.
            Logger.error("mateInstallReferrer",
                    "DependencyMetaInstallReferrer Exception : ", e);
        }
    }

    public MetaInstallReferrerDependency(String dependencyName, boolean isReady) {
        super(dependencyName, isReady);
    }
}
