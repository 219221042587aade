/*
 * Checks the working OAID path with retries disabled. The fetched OAID must be stored in
 * preferences and match the install event and the attribution request. The stored limit state must
 * read "close", the reported retry count must be 1, and both OAID dependencies must be ready. A
 * direct second fetch through the bridge must answer by calling onFailed exactly once.
 */
package app.oaid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import analytics.DependencyRegistry;
import analytics.SdkHarness;
import analytics.SolarEngineSdk;

import android.provider.Settings;

import com.reyun.solar.engine.utils.SharedPreferenceManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.SdkServerStub;

@RunWith(RobolectricTestRunner.class)
public class OaidTest {

    @Test
    public void thePluginsOaidIsStoredAndSentWithTheInstallEvent() throws Exception {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "5a6b7c8d9e0f1a2b");
        SdkHarness h = SdkHarness.start(b -> b.setOaidRetryDisabled(true));
        JSONObject install = h.waitForEvents("_appInstall", 1, 20000).get(0);

        String oaid = SharedPreferenceManager.getInstance().getString("oaid", "");
        // A non-empty stored value shows the fetch succeeded; equality below then ties that same
        // value to each outgoing payload.
        assertFalse(oaid.isEmpty());
        assertEquals(oaid, install.getString("_oaid"));
        JSONObject attribution = (JSONObject) h.waitForRequests(SdkServerStub.ATTRIBUTION, 1, 20000).get(0).body;
        assertEquals(oaid, attribution.getString("_oaid"));
        assertEquals("close", SharedPreferenceManager.getInstance().getString("oaid_limit_solarengine_state", ""));
        // One attempt was made, reported as oaid_retry_times 1.
        assertEquals(1, install.getJSONObject("custom_properties").getInt("oaid_retry_times"));
        DependencyRegistry items = SolarEngineSdk.getInstance().getDependencyRegistry();
        assertTrue(items.getDependency("oaid").isReady());
        assertTrue(items.getDependency("oaid_first_call").isReady());
        // With retry off a second fetch does not reach the plugin, but still answers.
        List<String> failures = new ArrayList<>();
        OaidPluginBridge.getInstance().fetchByLibrary(h.context, new OaidCallback() {
            @Override
            public void onSuccess(OaidInfo oaidInfo) {
            }

            @Override
            public void onFailed(String errMsg) {
                failures.add(errMsg);
            }
        });
        // The count is checked right after fetchByLibrary returns, so the failure callback must
        // run before the call returns.
        assertEquals(1, failures.size());
        h.stop();
    }
}
