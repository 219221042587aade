/*
 * Defines a dependency item whose apply persists install_send as true. InstallManager.start reads
 * that flag to skip tracking the install on later starts.
 */
package analytics;

import com.reyun.solar.engine.utils.SharedPreferenceManager;

public class InstallSendDependency extends DependencyItem {
    public InstallSendDependency(String dependencyName, String dependencyTarget, boolean isReady) {
        super(dependencyName, dependencyTarget, isReady);
    }

    public InstallSendDependency(String dependencyName, boolean isReady) {
        super(dependencyName, isReady);
    }

    /**
     * 设置install_send为true
     * @param params SDK事件参数
     */
    @Override
    public void apply(SolarEngineEvent params) {
        // The event itself is left unchanged.
        SharedPreferenceManager.getInstance().putBoolean("install_send", true);
    }
}
