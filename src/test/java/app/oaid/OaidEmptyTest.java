/*
 * Checks that init and the install event still go ahead when every OAID fetch succeeds with an
 * empty value. Limited ad tracking is switched on in secure settings before start. The test then
 * expects no OAID on the install event, with both OAID dependencies ready.
 */
package app.oaid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import analytics.DependencyRegistry;
import analytics.SdkHarness;
import analytics.SolarEngineSdk;

import android.content.ContentResolver;
import android.provider.Settings;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OaidEmptyTest {

    @Test
    public void anEmptyOaidOnEveryAttemptStillLetsInitAndTheInstallEventGo() throws Exception {
        // The user limits ad tracking, so the plugin reports success with an empty OAID.
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        // An Android id is set so the fetch path does not fail for lack of one, which would test
        // failure instead of an empty answer.
        Settings.Secure.putString(resolver, Settings.Secure.ANDROID_ID, "5a6b7c8d9e0f1a2b");
        // Ad tracking is limited, which per the test's own comment makes the plugin return success
        // with an empty OAID.
        Settings.Secure.putInt(resolver, "limit_ad_tracking", 1);
        SdkHarness h = SdkHarness.start();

        assertEquals(0, h.initCode);
        JSONObject install = h.waitForEvents("_appInstall", 1, 20000).get(0);
        assertFalse(install.has("_oaid"));
        DependencyRegistry items = SolarEngineSdk.getInstance().getDependencyRegistry();
        assertTrue(items.getDependency("oaid").isReady());
        // oaid_first_call must also be ready, so an empty first answer releases whatever waits on
        // the first fetch.
        assertTrue(items.getDependency("oaid_first_call").isReady());
        h.stop();
    }
}
