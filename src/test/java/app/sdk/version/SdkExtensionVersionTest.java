/*
 * Checks that SdkExtensionVersion reads the ad-services extension version from the system
 * property. The property is set to 12 on an SDK 35 runtime.
 */
package app.sdk.version;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemProperties;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class SdkExtensionVersionTest {

    @Test
    public void readsTheAdServicesExtensionVersionOnSdk35() {
        // SdkExtensions reads this property when it is first used.
        ShadowSystemProperties.override("build.version.extensions.ad_services", "12");

        assertEquals(12, SdkExtensionVersion.instance.getExtensionVersion());
    }
}
