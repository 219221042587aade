/*
 * Tests how DeepLinkManager parses opened links. One end-to-end run checks the callback result and
 * the re-engagement event it sends. A table of links then checks that each one gives its expected
 * code.
 */
package analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import analytics.model.DeeplinkResult;
import analytics.sdk.api.AnalyticsTracker;

import android.net.Uri;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeepLinkTest {

    @Test
    public void openedLinkGivesItsResultAndSendsAReEngagementEvent() throws Exception {
        SdkHarness h = SdkHarness.start();
        // Other events wait for the install report.
        h.waitUntil(() -> SolarEngineSdk.getInstance().getDependencyRegistry().getDependency("install_report").isReady(), 20000);
        List<DeeplinkResult> results = new CopyOnWriteArrayList<>();
        // Code 0 means success; the assert fails inside the callback if any other code arrives.
        AnalyticsTracker.getInstance().setDeepLinkCallback((code, result) -> {
            assertEquals(0, code);
            results.add(result);
        });
        String link = "https://go.tracking-host.example/open?se_from=links&sedp_link=shop&turl_id=t42&coupon=7";
        AnalyticsTracker.getInstance().openDeepLink(Uri.parse(link));

        h.waitUntil(() -> !results.isEmpty(), 10000);
        DeeplinkResult result = results.get(0);
        assertEquals("shop", result.sedpLink);
        assertEquals("t42", result.turlId);
        assertEquals("links", result.seFrom);
        // Any query parameter besides se_from, sedp_link and turl_id lands in customParams.
        assertEquals(Map.of("coupon", "7"), result.customParams);
        // The result url keeps only the custom parameters, while the event below carries the link
        // as it was opened.
        assertEquals("https://go.tracking-host.example/open?coupon=7", result.url);

        JSONObject properties = h.waitForEvents("_appReEngagement", 1, 20000).get(0).getJSONObject("properties");
        assertEquals("shop", properties.getString("_sedp_link"));
        assertEquals("t42", properties.getString("_turl_id"));
        assertEquals("links", properties.getString("_se_from"));
        assertEquals(link, properties.getString("_deeplink_url"));
        h.stop();
    }

    @Test
    public void emptyOrForeignLinksGiveTheirErrorCodes() {
        List<Integer> codes = new ArrayList<>();
        List<DeeplinkResult> results = new ArrayList<>();
        String[] links = {
                "",
                "https://go.tracking-host.example/open?sedp_link=shop&turl_id=t42",
                "https://other.example/open?se_from=links&sedp_link=shop&turl_id=t42",
                "https://go.tracking-host.example.other.example/open?se_from=links&sedp_link=shop&turl_id=t42",
                "https://other.example?x=go.tracking-host.example&se_from=links&sedp_link=shop&turl_id=t42",
                "https://go.tracking-host.example/open?se_from=links&sedp_link=shop",
                "https://go.tracking-host.example/open?se_from=mail&sedp_link=shop&turl_id=t42",
                "myapp://other.example/open?se_from=urlscheme&sedp_link=shop&turl_id=t42",
        };
        // A null uri goes through the same kind of callback and is expected to give code 1, like
        // the empty string.
        DeepLinkManager.getInstance().analyzeUri(null, (code, result) -> codes.add(code));
        for (String link : links) {
            DeepLinkManager.getInstance().analyzeUri(Uri.parse(link), (code, result) -> {
                codes.add(code);
                results.add(result);
            });
        }
        // Codes in order: null and "" give 1. A missing se_from, a foreign host, a host that only
        // begins with the tracking host, the host inside the query, a missing turl_id and
        // se_from=mail each give 2. The custom scheme with se_from=urlscheme gives 0, even on a
        // foreign host.
        assertEquals(List.of(1, 1, 2, 2, 2, 2, 2, 2, 0), codes);
        // results skips the null call, so index 1 is the link without se_from, whose result is
        // null, and index 7 is the custom-scheme link.
        assertNull(results.get(1));
        assertEquals("urlscheme", results.get(7).seFrom);
    }
}
