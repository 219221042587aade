/*
 * Checks that with the GDPR-area flag set, init still completes with code 0 and the install event
 * carries no OAID, GAID or Android id. This holds even though the device has an Android id.
 */
package app.oaid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import analytics.SdkHarness;

import android.provider.Settings;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OaidPrivacyTest {

    @Test
    public void underThePrivacyGateInitEndsAndEventsGoWithoutIds() throws Exception {
        // An Android id is present, so its absence from the event comes from the privacy flag and
        // not from a missing value.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "5a6b7c8d9e0f1a2b");
        SdkHarness h = SdkHarness.start(b -> b.setGdprArea(true));

        assertEquals(0, h.initCode);
        JSONObject install = h.waitForEvents("_appInstall", 1, 20000).get(0);
        assertFalse(install.has("_oaid"));
        assertFalse(install.has("_gaid"));
        assertFalse(install.has("_android_id"));
        h.stop();
    }
}
