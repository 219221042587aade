/*
 * Checks two things about delivery. Business events tracked at first start reach the server only
 * after _appInstall. A stored row's status and report_count also follow the server's answer. An
 * accepted upload leaves status 3. Once the server stub is stopped, a purchase upload fails with
 * status 4 and report_count 1, and a manual flush retries it, raising the count to 2.
 */
package analytics.sdk.api;

import static org.junit.Assert.assertTrue;

import analytics.SdkHarness;
import analytics.model.CustomEventModel;
import analytics.model.PurchaseEventModel;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SdkRowStateTest {

    /**
     * Returns -100 unless exactly one row exists, so a missing or duplicated row never matches the
     * awaited status values.
     */
    private static int status(SdkHarness h, String name) {
        List<JSONObject> rows = h.storedRows(name);
        return rows.size() == 1 ? rows.get(0).optInt("status") : -100;
    }

    private static int reportCount(SdkHarness h, String name) {
        List<JSONObject> rows = h.storedRows(name);
        return rows.size() == 1 ? rows.get(0).optInt("report_count") : -100;
    }

    @Test
    public void eventsWaitForTheInstallAndRowsFollowTheServersAnswer() throws Exception {
        SdkHarness h = SdkHarness.start();
        CustomEventModel model = new CustomEventModel();
        model.eventName = "early";
        AnalyticsTracker.getInstance().track(model);

        h.waitForEvents("early", 1, 20000);
        List<JSONObject> received = h.events();
        // The install event's position among everything received must come before the early
        // event's.
        int install = received.indexOf(h.events("_appInstall").get(0));
        assertTrue("the first start holds business events until the install event is out",
                install >= 0 && install < received.indexOf(h.events("early").get(0)));
        h.waitUntil(() -> status(h, "early") == 3, 5000);

        h.server.stop();
        // The purchase is a priority event, so it tries to leave at once and fails against the
        // stopped server.
        AnalyticsTracker.getInstance().trackPurchase(new PurchaseEventModel());
        h.waitUntil(() -> status(h, "_appPur") == 4 && reportCount(h, "_appPur") == 1, 20000);
        AnalyticsTracker.getInstance().reportEventImmediately();
        h.waitUntil(() -> status(h, "_appPur") == 4 && reportCount(h, "_appPur") == 2, 20000);
    }
}
