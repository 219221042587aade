/*
 * Starts the OAID, GAID and App Set ID requests in one call and owns the SDK's single GaidHolder,
 * which other code reaches through this manager.
 */
package analytics.device;

import analytics.DependencyRegistry;
import analytics.SolarEngineSdk;
import analytics.appset.AppSetIdProvider;
import analytics.push.GaidHolder;
import analytics.util.GaidManager;

import android.content.Context;

import app.oaid.OaidManager;

/**
 * Starts the device id fetches (GAID, App Set ID, OAID) and holds the GAID holder.
 */
public class DeviceIdentityManager {
    private final GaidHolder gaidHolder = new GaidHolder();

    public GaidHolder getGaidHolder() {
        return gaidHolder;
    }

    /**
     * Without leave to report ids nothing will arrive, so their items are noticed at once; the
     * OAID request always runs, as its own gate notices its items and clears a stored OAID.
     */
    public void requestIds(Context context) {
        OaidManager.getInstance().requestOaid(context);
        if (SolarEngineSdk.getInstance().canReportIds()) {
            GaidManager.getInstance().fetchGaid(context);
            AppSetIdProvider.getInstance().fetch(context);
        } else {
            // These names match the ones the fetchers notice themselves (AppSetIdProvider uses
            // appset_id), so the same items are released on either path.
            DependencyRegistry tracker = SolarEngineSdk.getInstance().getDependencyRegistry();
            tracker.noticeDependencyReady("gaid");
            tracker.noticeDependencyReady("gaid_first_call");
            tracker.noticeDependencyReady("appset_id");
        }
    }
}
