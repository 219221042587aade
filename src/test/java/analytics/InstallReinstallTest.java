/*
 * Simulates a reinstall. laterStart marks the install as reported, then the stored
 * apk_install_time is moved one day before the package's firstInstallTime, so the SDK starts the
 * install over. The test expects install_type "2", one deferred deep link request and
 * install_state reaching 202. The held attribution cache must reach the callback exactly once and
 * also be what getAttribution returns.
 */
package analytics;

import static org.junit.Assert.assertEquals;

import analytics.sdk.api.AnalyticsTracker;

import com.reyun.solar.engine.utils.SharedPreferenceManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.SdkServerStub;

/**
 * The package was installed again while the SDK's prefs survived (e.g. restored from a backup).
 */
@RunWith(RobolectricTestRunner.class)
public class InstallReinstallTest {

    @Test
    public void reinstallIsReportedAsANewInstall() throws Exception {
        long installTime = 1700000000000L;
        SdkHarness h = SdkHarness.laterStart(installTime);
        SharedPreferenceManager prefs = SharedPreferenceManager.getInstance();
        // A gap of 86,400,000 ms is far past the 2000 ms that InstallStateCheckerTest shows is
        // still treated as the same install.
        prefs.putLong("apk_install_time", installTime - 86400000L);
        prefs.putBoolean("install_track", true);
        prefs.putBoolean("delay_deep_link_send", true);
        JSONObject held = new JSONObject().put("channel_id", "held");
        prefs.putString("attribution_cache", held.toString());
        List<Object> outcomes = new CopyOnWriteArrayList<>();
        h.init(b -> b.setDeferredDeeplinkEnabled(true).setAttributionCallback(SdkHarness.recorder(outcomes)));
        h.waitUntil(() -> h.initCode >= 0, 20000);

        JSONObject install = h.waitForEvents("_appInstall", 1, 20000).get(0);
        assertEquals("2", install.getJSONObject("custom_properties").getString("install_type"));
        assertEquals(1, h.server.received(SdkServerStub.DEFERRED_DEEPLINK).size());
        // Waiting for this state first keeps the later checks on the callback after the install
        // has been handled.
        h.waitUntil(() -> prefs.getInt("install_state", 0) == 202, 10000);
        // The held attribution goes to the callback once, after the install's report too.
        h.waitUntil(() -> !outcomes.isEmpty(), 10000);
        // The extra 3 s gives a second delivery time to arrive, so a size of 1 shows the callback
        // ran only once.
        SdkHarness.idle(3000);
        assertEquals(1, outcomes.size());
        assertEquals(held.toString(), outcomes.get(0).toString());
        assertEquals(held.toString(), AnalyticsTracker.getInstance().getAttribution().toString());
        h.stop();
    }
}
