/*
 * Checks that with remote config enabled, init makes exactly one remote-config request, carrying
 * the app key, before it reports success with code 0. Fast reads then answer from the stored
 * result without sending further requests.
 */
package sdk.remoteconfig;

import static org.junit.Assert.assertEquals;

import analytics.SdkHarness;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.SdkServerStub;

@RunWith(RobolectricTestRunner.class)
public class RemoteConfigInitTest {

    @Test
    public void initFetchesRemoteConfigBeforeItSucceedsAndFastReadsAnswerFromIt() throws Exception {
        SdkHarness h = SdkHarness.serverOnly();
        h.server.putRemoteConfig(SdkHarness.APP_KEY, new JSONArray()
                .put(new JSONObject().put("name", "color").put("value", "red").put("source", 1).put("entity_id", "g1")));
        RemoteConfigSettings settings = new RemoteConfigSettings();
        settings.enabled = true;
        h.startSdk(b -> b.setRemoteConfig(settings));

        assertEquals(0, h.initCode);
        // Checked with no waiting after startSdk, so the request must already have been made when
        // init reports its code.
        assertEquals(1, h.server.received(SdkServerStub.REMOTE_CONFIG).size());
        JSONObject body = (JSONObject) h.server.received(SdkServerStub.REMOTE_CONFIG).get(0).body;
        assertEquals(SdkHarness.APP_KEY, body.getString("_appkey"));
        // The stored answer is there as soon as init succeeds, and reading it sends nothing.
        assertEquals("red", RemoteConfigManager.getInstance().fastFetchRemoteConfig("color"));
        assertEquals("{\"color\":\"red\"}", RemoteConfigManager.getInstance().fastFetchAllRemoteConfig().toString());
        // Still one request: the two fast reads above reached no server.
        assertEquals(1, h.server.received(SdkServerStub.REMOTE_CONFIG).size());
        h.stop();
    }
}
