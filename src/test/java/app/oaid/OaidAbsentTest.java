/*
 * Checks that start-up completes without an OAID plugin. The test forces OaidManager's cached
 * plugin check to "not found" before the SDK starts. It then expects a zero init code and an
 * install event with no OAID, and expects the oaid dependency to count as ready.
 */
package app.oaid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import analytics.SdkHarness;
import analytics.SolarEngineSdk;

import java.lang.reflect.Field;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OaidAbsentTest {

    @Test
    public void withoutThePluginInitAndTheInstallEventGoWithoutAnOaid() throws Exception {
        // The plugin stand-in is on the class path; the manager's cached look-up for it is set to
        // "not found", as on a device without the plugin.
        Field supported = OaidManager.class.getDeclaredField("supported");
        supported.setAccessible(true);
        // Writing the cached result before SdkHarness.start means the start-up look-up reads FALSE
        // instead of probing the class path.
        supported.set(OaidManager.getInstance(), Boolean.FALSE);

        SdkHarness h = SdkHarness.start();
        assertEquals(0, h.initCode);
        JSONObject install = h.waitForEvents("_appInstall", 1, 20000).get(0);

        assertFalse(install.has("_oaid"));
        // The oaid dependency must report ready even with no plugin, or anything gated on it would
        // keep waiting.
        assertTrue(SolarEngineSdk.getInstance().getDependencyRegistry().getDependency("oaid").isReady());
        h.stop();
    }
}
