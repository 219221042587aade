/*
 * Checks that an account id from login and a visitor id from setVisitorId are held by the tracker.
 * Both are stamped on later events as _account_id and _visitor_id, next to a _distinct_id that
 * matches getDistinctId. Logout empties the account id, and events sent after it carry no
 * _account_id key at all.
 */
package analytics.sdk.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import analytics.SdkHarness;
import analytics.model.CustomEventModel;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SdkIdentityTest {

    /**
     * Tracks a bare custom event and returns the first copy the server receives.
     */
    private static JSONObject track(SdkHarness h, String eventName) {
        CustomEventModel model = new CustomEventModel();
        model.eventName = eventName;
        AnalyticsTracker.getInstance().track(model);
        return h.waitForEvents(eventName, 1, 20000).get(0);
    }

    @Test
    public void accountAndVisitorIdsAreKeptReportedAndCleared() throws Exception {
        SdkHarness h = SdkHarness.start();
        AnalyticsTracker tracker = AnalyticsTracker.getInstance();
        tracker.login("acc-1");
        tracker.setVisitorId("vis-1");

        assertEquals("acc-1", tracker.getAccountId());
        assertEquals("vis-1", tracker.getVisitorId());
        JSONObject loggedIn = track(h, "after_login");
        assertEquals("acc-1", loggedIn.getString("_account_id"));
        assertEquals("vis-1", loggedIn.getString("_visitor_id"));
        assertEquals(tracker.getDistinctId(), loggedIn.getString("_distinct_id"));
        // The preset properties share the same distinct id and account id as the events.
        JSONObject preset = tracker.getPresetProperties();
        assertEquals(tracker.getDistinctId(), preset.getString("_distinct_id"));
        assertEquals("acc-1", preset.getString("_account_id"));

        tracker.logout();
        // After logout the getter returns an empty string, not null, while events drop the key
        // entirely.
        assertEquals("", tracker.getAccountId());
        assertFalse(track(h, "after_logout").has("_account_id"));
        h.stop();
    }
}
