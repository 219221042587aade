/*
 * Starts the SDK as a later launch: laterStart, plus install_track and a cached attribution. It
 * checks that no install event and no deferred deep link request is sent. The cached attribution
 * must reach the callback and getAttribution without a request on the attribution path. A session
 * id left by a secondary process must be replaced. A custom event tracked after init is the probe:
 * its _session_id must differ from the stored one.
 */
package analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import analytics.model.CustomEventModel;
import analytics.sdk.api.AnalyticsTracker;
import analytics.sdk.api.DeepLinkCallback;

import com.reyun.solar.engine.utils.SharedPreferenceManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.SdkServerStub;

/**
 * A later start of an app whose install was reported: nothing of the install is sent again.
 */
@RunWith(RobolectricTestRunner.class)
public class InstallRestartTest {

    @Test
    public void secondStartSendsNoInstallEventAndReusesTheStoredAttribution() throws Exception {
        SdkHarness h = SdkHarness.laterStart(1700000000000L);
        SharedPreferenceManager prefs = SharedPreferenceManager.getInstance();
        prefs.putBoolean("install_track", true);
        prefs.putString("attribution_cache", "{\"_channel\":\"stored\"}");
        // The last session was a secondary process's: the main process starts its own.
        prefs.putString("session_id", "service-session");
        prefs.putBoolean("session_id_by_main_process", false);
        List<JSONObject> attributions = new ArrayList<>();
        // The callback appends each success to attributions and throws on any failure code; the
        // size check at the end also catches a success that never came.
        h.init(b -> b.setDeferredDeeplinkEnabled(true).setAttributionCallback(new DeepLinkCallback() {
            @Override
            public void onSuccess(JSONObject data) {
                attributions.add(data);
            }

            @Override
            public void onFailed(int code) {
                throw new AssertionError("attribution failed " + code);
            }
        }));
        h.waitUntil(() -> h.initCode >= 0, 20000);

        CustomEventModel event = new CustomEventModel();
        event.eventName = "after_start";
        // Tracked only after initCode is set, so the event carries the session the main process
        // started, not the stored one.
        AnalyticsTracker.getInstance().track(event);
        String session = h.waitForEvents("after_start", 1, 20000).get(0).getString("_session_id");
        assertNotEquals("service-session", session);
        // Checked once the later event has arrived, after the SDK has had the same time to send
        // any install event.
        assertTrue(h.events("_appInstall").isEmpty());
        assertTrue(h.server.received(SdkServerStub.DEFERRED_DEEPLINK).isEmpty());

        assertEquals(1, attributions.size());
        assertEquals("stored", attributions.get(0).getString("_channel"));
        assertEquals("stored", AnalyticsTracker.getInstance().getAttribution().getString("_channel"));
        // With no request on the attribution path, the callback's data can only have come from
        // attribution_cache.
        assertTrue(h.server.received(SdkServerStub.ATTRIBUTION).isEmpty());
        h.stop();
    }
}
