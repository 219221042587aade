package analytics;

import static org.junit.Assert.assertEquals;

import com.reyun.solar.engine.utils.SharedPreferenceManager;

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
        prefs.putLong("apk_install_time", installTime - 86400000L);
        prefs.putBoolean("install_track", true);
        prefs.putBoolean("delay_deep_link_send", true);
        h.init(b -> b.setDeferredDeeplinkEnabled(true));
        h.waitUntil(() -> h.initCode >= 0, 20000);

        JSONObject install = h.waitForEvents("_appInstall", 1, 20000).get(0);
        assertEquals("2", install.getJSONObject("custom_properties").getString("install_type"));
        assertEquals(1, h.server.received(SdkServerStub.DEFERRED_DEEPLINK).size());
        h.waitUntil(() -> prefs.getInt("install_state", 0) == 202, 10000);
        h.stop();
    }
}
