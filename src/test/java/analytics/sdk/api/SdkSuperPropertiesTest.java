/*
 * Checks that preset properties for AppInstall and super properties, both set between the two init
 * steps, appear in _appInstall's custom_properties. Later events carry the super properties
 * current when they are tracked. A set adds a key, unset removes one key and clear removes the
 * rest.
 */
package analytics.sdk.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import analytics.SdkHarness;
import analytics.model.CustomEventModel;

import com.reyun.solar.engine.infos.PresetEventType;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SdkSuperPropertiesTest {

    /**
     * Sends a custom event carrying n beside the super properties and returns its
     * custom_properties.
     */
    private static JSONObject customPropertiesOf(SdkHarness h, String eventName) throws Exception {
        CustomEventModel model = new CustomEventModel();
        model.eventName = eventName;
        model.properties = new JSONObject().put("n", 1);
        AnalyticsTracker.getInstance().track(model);
        return h.waitForEvents(eventName, 1, 20000).get(0).getJSONObject("custom_properties");
    }

    @Test
    public void superAndPresetPropertiesShowOnTheEventsAfter() throws Exception {
        SdkHarness h = SdkHarness.serverOnly();
        AnalyticsTracker tracker = AnalyticsTracker.getInstance();
        tracker.initialize(h.context, SdkHarness.APP_KEY);
        // Preset properties given for AppInstall show up only on the install event checked below.
        tracker.setPresetEventProperties(PresetEventType.AppInstall, new JSONObject().put("campaign", "spring"));
        tracker.setSuperProperties(h.context, "plan", "gold");
        h.init(builder -> { });
        h.waitUntil(() -> h.initCode == 0, 20000);

        JSONObject install = h.waitForEvents("_appInstall", 1, 20000).get(0).getJSONObject("custom_properties");
        assertEquals("spring", install.getString("campaign"));
        assertEquals("gold", install.getString("plan"));
        assertEquals("gold", customPropertiesOf(h, "after_set").getString("plan"));

        tracker.setSuperProperties(h.context, "vip", true);
        // After this, vip stays and plan is gone, which the next event shows.
        tracker.unsetSuperProperty(h.context, "plan");
        JSONObject afterUnset = customPropertiesOf(h, "after_unset");
        assertTrue(afterUnset.getBoolean("vip"));
        assertFalse(afterUnset.has("plan"));

        tracker.clearSuperProperties(h.context);
        // The vip key set earlier is gone after clear.
        assertFalse(customPropertiesOf(h, "after_clear").has("vip"));
        h.stop();
    }
}
