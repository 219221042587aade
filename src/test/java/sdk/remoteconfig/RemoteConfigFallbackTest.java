/*
 * Checks which values the async reads give when a fresh answer is of no use. The stored server
 * answer (color red) is expected to beat both the default (grey) and an empty server answer. With
 * the server stopped, reads still give the stored color and the default speed. The all-values read
 * is expected to merge both, with stored values over defaults.
 */
package sdk.remoteconfig;

import static org.junit.Assert.assertEquals;

import analytics.SdkHarness;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RemoteConfigFallbackTest {

    @Test
    public void emptyAnswersAndServerErrorsFallBackToStoredAndDefaultValues() throws Exception {
        SdkHarness h = SdkHarness.serverOnly();
        h.server.putRemoteConfig(SdkHarness.APP_KEY, new JSONArray()
                .put(new JSONObject().put("name", "color").put("value", "red").put("source", 1).put("entity_id", "g1")));
        RemoteConfigSettings settings = new RemoteConfigSettings();
        settings.enabled = true;
        h.startSdk(b -> b.setRemoteConfig(settings));
        assertEquals(0, h.initCode);
        RemoteConfigManager rc = RemoteConfigManager.getInstance();
        // color's default grey is expected to lose to the stored red; speed has no server value,
        // so its default slow is expected.
        rc.setRemoteDefaultConfig(new JSONArray()
                .put(new JSONObject().put("name", "color").put("value", "grey"))
                .put(new JSONObject().put("name", "speed").put("value", "slow")));
        List<Object> results = new CopyOnWriteArrayList<>();

        // The server now holds no values: the stored answer stays.
        h.server.putRemoteConfig(SdkHarness.APP_KEY, new JSONArray());
        rc.asyncFetchRemoteConfig("color", results::add);
        // Each read waits for its callback before the next one starts, so results holds the
        // answers in call order and the indexes below match the calls.
        h.waitUntil(() -> results.size() == 1, 20000);
        // The server is gone.
        h.stop();
        // With the server stopped the request cannot succeed, yet the answer is expected to be the
        // stored red.
        rc.asyncFetchRemoteConfig("color", results::add);
        h.waitUntil(() -> results.size() == 2, 20000);
        rc.asyncFetchRemoteConfig("speed", results::add);
        h.waitUntil(() -> results.size() == 3, 20000);
        rc.asyncFetchAllRemoteConfig(results::add);
        h.waitUntil(() -> results.size() == 4, 20000);

        assertEquals("red", results.get(0));
        assertEquals("red", results.get(1));
        assertEquals("slow", results.get(2));
        // Compared as text, so key order matters: color comes before speed.
        assertEquals("{\"color\":\"red\",\"speed\":\"slow\"}", results.get(3).toString());
    }
}
