/*
 * Each report call asks SolarEngineSdk.isAppExitTimeout. When it is true, the event built by
 * EventFactory goes to dispatchEvent; otherwise nothing happens.
 */
package analytics.startup;

import analytics.EventFactory;
import analytics.SolarEngineSdk;

/**
 * The cold start's app-start event: sent when the app was away longer than the exit timeout (a new
 * session, as the SDK's session id decides at start).
 */
public class StartupReporter {

    public void report() {
        if (SolarEngineSdk.getInstance().isAppExitTimeout()) {
            SolarEngineSdk.getInstance().dispatchEvent(EventFactory.createAppStartEvent());
        }
    }
}
