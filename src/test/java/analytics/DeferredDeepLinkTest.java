/*
 * Checks the deferred deep link on first start. The stub's click comes back to the callback, its
 * turl_id is copied into the install event, and delay_deep_link_send is stored as true.
 */
package analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import analytics.sdk.api.AnalyticsTracker;
import analytics.sdk.api.DelayDeepLinkCallback;

import com.reyun.solar.engine.utils.SharedPreferenceManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeferredDeepLinkTest {

    @Test
    public void firstStartGetsTheClickOfThisDeviceBack() throws Exception {
        SdkHarness h = SdkHarness.serverOnly();
        // Unlike the click in DeferredDeepLinkMissTest, this one carries no _distinct_id.
        h.server.putClick(new JSONObject().put("turl_id", "t7").put("sedp_link", "promo")
                .put("sedp_urlscheme", "myapp://promo"));
        List<Object> outcomes = new CopyOnWriteArrayList<>();
        AnalyticsTracker.getInstance().setDelayDeepLinkCallback(recorder(outcomes));
        AnalyticsTracker.getInstance().initialize(h.context, SdkHarness.APP_KEY);
        h.init(b -> b.setDeferredDeeplinkEnabled(true));

        h.waitUntil(() -> !outcomes.isEmpty(), 20000);
        JSONObject link = (JSONObject) outcomes.get(0);
        assertEquals("promo", link.getString("sedp_link"));
        assertEquals("t7", link.getString("turl_id"));
        assertEquals("myapp://promo", link.getString("sedp_urlscheme"));
        JSONObject install = h.waitForEvents("_appInstall", 1, 20000).get(0);
        // The install event waits for the deferred deep link and carries its tracking id.
        assertEquals("t7", install.getJSONObject("properties").getString("_turl_id"));
        assertTrue(SharedPreferenceManager.getInstance().getBoolean("delay_deep_link_send", false));
        h.stop();
    }

    /**
     * Shared with DeferredDeepLinkMissTest. Success adds the JSONObject and failure adds the
     * Integer code, so a test tells the outcome by the element's type.
     */
    static DelayDeepLinkCallback recorder(List<Object> outcomes) {
        return new DelayDeepLinkCallback() {
            @Override
            public void onSuccess(JSONObject data) {
                outcomes.add(data);
            }

            @Override
            public void onFailed(int code) {
                outcomes.add(code);
            }
        };
    }
}
