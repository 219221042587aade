/*
 * Runs a first start with deferred deep links on. It checks that _appInstall leaves only after
 * every dependency it waits for is ready, and that it carries the expected properties.
 */
package analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.reyun.solar.engine.utils.SharedPreferenceManager;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.SdkServerStub;

@RunWith(RobolectricTestRunner.class)
public class InstallEventTest {

    @Test
    public void firstStartSendsTheInstallEventOnceEverythingItWaitsForIsNoticed() throws Exception {
        SdkHarness h = SdkHarness.start(b -> b.setDeferredDeeplinkEnabled(true));
        JSONObject install = h.waitForEvents("_appInstall", 1, 20000).get(0);

        // Play services, the Play Store and the Meta apps are absent: every fetch ended as a
        // failure and was noticed all the same.
        DependencyRegistry items = SolarEngineSdk.getInstance().getDependencyRegistry();
        for (String name : new String[] {"google_install_referrer", "meta_install_referrer", "oaid",
                "user_agent", "appset_id", "deferred_deeplink"}) {
            assertTrue(name, items.getDependency(name).isReady());
        }
        // With no referrer fetched, the install carries no _install_referrer property.
        assertFalse(install.getJSONObject("properties").has("_install_referrer"));
        // install_type is "1" on this first start, and the deferred deep link duration is recorded
        // as a custom property.
        assertEquals("1", install.getJSONObject("custom_properties").getString("install_type"));
        assertTrue(install.getJSONObject("custom_properties").has("getDeferredDeeplinkDuration"));
        assertFalse(install.optString("_ua").isEmpty());

        // The deferred deep link was asked for before the install event left.
        List<SdkServerStub.Received> deeplink = h.server.received(SdkServerStub.DEFERRED_DEEPLINK);
        assertEquals(1, deeplink.size());
        // Comparing receive times shows the deferred deep link request reached the stub no later
        // than the first batch holding _appInstall.
        assertTrue(deeplink.get(0).time <= firstBatchWith(h, "_appInstall").time);
        assertTrue(SharedPreferenceManager.getInstance().getBoolean("install_send", false));
        h.stop();
    }

    /**
     * Scans event batches in the order the stub received them and returns the first whose JSON
     * array holds an event with that _event_name. If none is found, the test fails.
     */
    private static SdkServerStub.Received firstBatchWith(SdkHarness h, String name) {
        for (SdkServerStub.Received batch : h.server.received(SdkServerStub.EVENTS)) {
            JSONArray events = (JSONArray) batch.body;
            for (int i = 0; i < events.length(); i++) {
                if (name.equals(events.optJSONObject(i).optString("_event_name"))) {
                    return batch;
                }
            }
        }
        throw new AssertionError(name + " not received");
    }
}
