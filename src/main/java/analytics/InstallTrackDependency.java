/*
 * Defines a dependency item whose apply persists install_track as true, the flag
 * InstallManager.start checks before tracking the install.
 */
package analytics;

import com.reyun.solar.engine.utils.SharedPreferenceManager;

public class InstallTrackDependency extends DependencyItem {
    public InstallTrackDependency(String dependencyName, boolean isReady) {
        super(dependencyName, "", isReady);
    }

    @Override
    public void apply(SolarEngineEvent params) {
        SharedPreferenceManager.getInstance().putBoolean("install_track", true);
    }
}
