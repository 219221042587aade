/*
 * Defines a dependency item that writes the gaid under its target property. It also adds two
 * custom properties for the lookup duration and retry count, all read from the SDK's gaid holder.
 */
package analytics;

import analytics.util.Logger;

public class GaidDependency extends DependencyItem {
    public GaidDependency(String dependencyName, String dependencyTarget, boolean isReady) {
        super(dependencyName, dependencyTarget, isReady);
    }

    @Override // analytics.DependencyItem
    public void apply(SolarEngineEvent solarEngineEvent) {
        try {
            String gaid = getGaid();
            solarEngineEvent.putProperty(getDependencyTarget(), gaid);
            solarEngineEvent.putCustomProperty("get_gaid_duration", SolarEngineSdk.getInstance().getGaidHolder().getGaidDuration());
            solarEngineEvent.putCustomProperty("gaid_retry_times", SolarEngineSdk.getInstance().getGaidHolder().getGaidRetryTimes());
        } catch (Exception e) {
            Logger.error("DependencyGaid", "onDependencyChange json put error", e);
        }
    }

    public String getGaid() {
        return SolarEngineSdk.getInstance().getGaidHolder().getGaid();
    }
}
