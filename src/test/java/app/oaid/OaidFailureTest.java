/*
 * Checks that a plugin failing on every attempt does not block init or the install event. It also
 * checks that stored figures from an earlier fetch reach the install event unchanged. The
 * preference store is prepared between tracker initialization and h.init, so the figures exist
 * before the SDK reads them.
 */
package app.oaid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import analytics.DependencyRegistry;
import analytics.SdkHarness;
import analytics.SolarEngineSdk;
import analytics.sdk.api.AnalyticsTracker;

import com.reyun.solar.engine.utils.SharedPreferenceManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OaidFailureTest {

    @Test
    public void aFailingPluginStillLetsInitAndTheInstallEventGoWithTheStoredFetchFigures() throws Exception {
        // The device has no Android id, so the plugin reports a failure on every attempt. The
        // figures of an earlier fetch are stored.
        SdkHarness h = SdkHarness.serverOnly();
        // The tracker is initialized first so that SharedPreferenceManager can be written before
        // the SDK starts.
        AnalyticsTracker.getInstance().initialize(h.context, SdkHarness.APP_KEY);
        SharedPreferenceManager.getInstance().putLong("oaid_all_duration", 1500L);
        SharedPreferenceManager.getInstance().putInt("oaid_attempt_times", 2);
        h.init(b -> { });
        // initCode is read only after it turns non-negative, so the assertion below sees the final
        // result rather than its initial value.
        h.waitUntil(() -> h.initCode >= 0, 20000);
        assertEquals(0, h.initCode);
        JSONObject install = h.waitForEvents("_appInstall", 1, 20000).get(0);

        assertFalse(install.has("_oaid"));
        // Nothing is stored under "oaid" when every fetch fails; the default "" shows that the key
        // is absent or empty.
        assertEquals("", SharedPreferenceManager.getInstance().getString("oaid", ""));
        DependencyRegistry items = SolarEngineSdk.getInstance().getDependencyRegistry();
        assertTrue(items.getDependency("oaid").isReady());
        assertTrue(items.getDependency("oaid_first_call").isReady());
        // The duration is sent as the duration, the attempts as the attempts.
        JSONObject custom = install.getJSONObject("custom_properties");
        // The stored 1500 goes out as get_oaid_duration and the stored 2 as oaid_retry_times, so
        // the two figures are not swapped.
        assertEquals(1500L, custom.getLong("get_oaid_duration"));
        assertEquals(2, custom.getInt("oaid_retry_times"));
        h.stop();
    }
}
