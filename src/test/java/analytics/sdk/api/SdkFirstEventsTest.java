/*
 * Checks that first events are sent once per check id. Two first_open calls share c1 and one has
 * c2, so the server should see only two first_open events. A typed first event, a register, goes
 * out as an ordinary _appReg that keeps its regType.
 */
package analytics.sdk.api;

import static org.junit.Assert.assertEquals;

import analytics.SdkHarness;
import analytics.model.AppRegisterFirstEventModel;
import analytics.model.CustomFirstEventModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SdkFirstEventsTest {

    private static CustomFirstEventModel first(String checkId) {
        CustomFirstEventModel first = new CustomFirstEventModel();
        first.eventName = "first_open";
        first.checkId = checkId;
        return first;
    }

    @Test
    public void firstEventsLeaveOncePerCheckId() throws Exception {
        SdkHarness h = SdkHarness.start();
        AnalyticsTracker tracker = AnalyticsTracker.getInstance();
        tracker.trackFirstEvent(first("c1"));
        // The stored row for c1 must exist before the repeat call, so the repeat meets a check id
        // already on record.
        h.waitUntil(() -> h.storedRows("first_open").size() == 1, 20000);
        tracker.trackFirstEvent(first("c1"));
        SdkHarness.idle(500);
        tracker.trackFirstEvent(first("c2"));
        AppRegisterFirstEventModel firstRegister = new AppRegisterFirstEventModel();
        firstRegister.checkId = "r1";
        firstRegister.regType = "first";
        tracker.trackFirstEvent(firstRegister);

        assertEquals("first", h.waitForEvents("_appReg", 1, 20000).get(0).getJSONObject("properties").getString("_reg_type"));
        // Two events: the c1 one and the c2 one.
        h.waitForEvents("first_open", 2, 20000);
        // Flushing and idling gives a duplicate c1 every chance to leave; the count of two shows
        // it never did.
        tracker.reportEventImmediately();
        SdkHarness.idle(1000);
        assertEquals(2, h.events("first_open").size());
        h.stop();
    }
}
