/*
 * Checks the two-step start. The two-argument initialize comes first, a custom event and a
 * userUpdate are recorded, and only then does the harness finish init. Init must call back 0 and
 * send _appInstall and the held calls. It must also request the global settings with the app key
 * in the body and a 32-character Sig header.
 */
package analytics.sdk.api;

import static org.junit.Assert.assertEquals;

import analytics.SdkHarness;
import analytics.model.CustomEventModel;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.SdkServerStub;

@RunWith(RobolectricTestRunner.class)
public class SdkInitTest {

    @Test
    public void initCallsBackZeroSendsTheCallsMadeBeforeAndFetchesTheGlobalSettings() throws Exception {
        SdkHarness h = SdkHarness.serverOnly();
        AnalyticsTracker tracker = AnalyticsTracker.getInstance();
        // Calls made after this step but before the full init are held and sent once init
        // completes.
        tracker.initialize(h.context, SdkHarness.APP_KEY);
        CustomEventModel model = new CustomEventModel();
        model.eventName = "held_event";
        tracker.track(model);
        tracker.userUpdate(new JSONObject().put("level", 3));

        h.init(builder -> { });
        // The callback result is read only after initCode turns non-negative.
        h.waitUntil(() -> h.initCode >= 0, 20000);

        assertEquals(0, h.initCode);
        assertEquals(1, h.waitForEvents("_appInstall", 1, 20000).size());
        assertEquals(1, h.waitForEvents("held_event", 1, 20000).size());
        // The level given to userUpdate before init is still intact when it arrives.
        assertEquals(3, h.waitForEvents("userUpdate", 1, 20000).get(0).getJSONObject("custom_properties").getInt("level"));
        SdkServerStub.Received settings = h.waitForRequests(SdkServerStub.GLOBAL_CONFIG, 1, 20000).get(0);
        assertEquals(SdkHarness.APP_KEY, ((JSONObject) settings.body).getString("_appkey"));
        // Only the header's length is checked, not its value.
        assertEquals(32, settings.header("Sig").length());
        h.stop();
    }
}
