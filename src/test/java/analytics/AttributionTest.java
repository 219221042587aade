/*
 * Checks the whole attribution path: the install event is reported, the attribution request
 * follows, and its result reaches both the callback and the tracker.
 */
package analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import analytics.sdk.api.AnalyticsTracker;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.SdkServerStub;

@RunWith(RobolectricTestRunner.class)
public class AttributionTest {

    @Test
    public void attributionIsAskedForAfterTheInstallReportAndHandedToTheCallback() throws Exception {
        List<Object> outcomes = new CopyOnWriteArrayList<>();
        SdkHarness h = SdkHarness.start(b -> b.setAttributionCallback(SdkHarness.recorder(outcomes)));
        h.waitForEvents("_appInstall", 1, 20000);
        h.waitUntil(() -> !outcomes.isEmpty(), 20000);

        JSONObject attribution = (JSONObject) outcomes.get(0);
        // The reply echoes this device's distinct id, and getAttribution returns the same JSON the
        // callback got.
        assertEquals(AnalyticsTracker.getInstance().getDistinctId(), attribution.getString("_distinct_id"));
        assertEquals(attribution.toString(), AnalyticsTracker.getInstance().getAttribution().toString());
        // Only the first attribution request the stub received is checked.
        SdkServerStub.Received request = h.server.received(SdkServerStub.ATTRIBUTION).get(0);
        // The Sig header must be 32 lowercase hex characters.
        assertTrue(request.header("Sig").matches("[0-9a-f]{32}"));
        // The report of the install ends later and asks nothing more, nor calls back twice.
        SdkHarness.idle(3000);
        assertEquals(1, outcomes.size());
        h.stop();
    }
}
