/*
 * Dependency item for deferred deeplinks: applying it to an event adds the manager's turl id as
 * "_turl_id" only when non-empty, and puts the manager's result code as a custom property every
 * time.
 */
package analytics;

import android.text.TextUtils;

public class DeferredDeeplinkDependency extends DependencyItem {
    public DeferredDeeplinkDependency(String dependencyName, boolean isReady) {
        super(dependencyName, "", isReady);
    }

    @Override // analytics.DependencyItem
    public void apply(SolarEngineEvent solarEngineEvent) {
        String turlId = DeferredDeeplinkManager.getInstance().getTurlId();
        if (!TextUtils.isEmpty(turlId)) {
            solarEngineEvent.putEventProperty("_turl_id", turlId);
        }
        solarEngineEvent.putCustomProperty("getDeferredDeeplinkDuration", DeferredDeeplinkManager.getInstance().getResultCode());
    }
}
