/*
 * Makes one call for each user property action and checks that each arrives as its own event named
 * after the call with _type userset. Init, update, add and append send their values in
 * custom_properties. Unset sends the key with an empty string. Deleting by account id sends
 * userDeleteByAccountId with no custom_properties.
 */
package analytics.sdk.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import analytics.SdkHarness;

import com.reyun.solar.engine.tracker.SEUserDeleteType;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SdkUserPropertiesTest {

    /**
     * Every user property event must have _type userset before its content is checked.
     */
    private static JSONObject userSet(SdkHarness h, String type) throws Exception {
        JSONObject event = h.waitForEvents(type, 1, 20000).get(0);
        assertEquals("userset", event.getString("_type"));
        return event;
    }

    @Test
    public void eachUserPropertyCallReachesTheServer() throws Exception {
        SdkHarness h = SdkHarness.start();
        AnalyticsTracker tracker = AnalyticsTracker.getInstance();
        tracker.userInit(new JSONObject().put("name", "ann"));
        tracker.userUpdate(new JSONObject().put("city", "oslo"));
        tracker.userAdd(new JSONObject().put("coins", 5));
        tracker.userAppend(new JSONObject().put("tags", new JSONArray().put("new")));
        // Unset reaches the server as the key with an empty string value.
        tracker.userUnset("city");
        tracker.userDelete(SEUserDeleteType.DELETE_BY_ACCOUNTID);

        assertEquals("ann", userSet(h, "userInit").getJSONObject("custom_properties").getString("name"));
        assertEquals("oslo", userSet(h, "userUpdate").getJSONObject("custom_properties").getString("city"));
        assertEquals(5, userSet(h, "userAdd").getJSONObject("custom_properties").getInt("coins"));
        assertEquals("new", userSet(h, "userAppend").getJSONObject("custom_properties").getJSONArray("tags").getString(0));
        assertEquals("", userSet(h, "userUnset").getJSONObject("custom_properties").getString("city"));
        // The delete event is named after the delete type and carries no custom properties.
        assertFalse(userSet(h, "userDeleteByAccountId").has("custom_properties"));
        h.stop();
    }
}
