/*
 * Checks that a stored click for another distinct id is not handed to this device. The deferred
 * callback fails with 1106, and the install event is still sent, without a _turl_id.
 */
package analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import analytics.sdk.api.AnalyticsTracker;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeferredDeepLinkMissTest {

    @Test
    public void noClickForThisDeviceGivesFailure1106AndTheInstallStillLeaves() throws Exception {
        SdkHarness h = SdkHarness.serverOnly();
        h.server.putClick(new JSONObject().put("turl_id", "t9").put("sedp_link", "other")
                .put("sedp_urlscheme", "").put("_distinct_id", "another-device"));
        List<Object> outcomes = new CopyOnWriteArrayList<>();
        // The callback and initialize are set before h.init, so the callback is already in place
        // when the fetch ends.
        AnalyticsTracker.getInstance().setDelayDeepLinkCallback(DeferredDeepLinkTest.recorder(outcomes));
        AnalyticsTracker.getInstance().initialize(h.context, SdkHarness.APP_KEY);
        h.init(b -> b.setDeferredDeeplinkEnabled(true));

        h.waitUntil(() -> !outcomes.isEmpty(), 20000);
        assertEquals(List.of(1106), outcomes);
        JSONObject install = h.waitForEvents("_appInstall", 1, 20000).get(0);
        // No click was matched, so no tracking id is copied into the install properties.
        assertFalse(install.getJSONObject("properties").has("_turl_id"));
        h.stop();
    }
}
