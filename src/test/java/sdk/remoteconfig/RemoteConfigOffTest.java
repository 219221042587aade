/*
 * Checks that when startSdk is given no remote config settings, init still succeeds with code 0.
 * No remote-config request reaches the server, both fast reads give null and an async read never
 * calls back.
 */
package sdk.remoteconfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import analytics.SdkHarness;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.SdkServerStub;

@RunWith(RobolectricTestRunner.class)
public class RemoteConfigOffTest {

    @Test
    public void withRemoteConfigOffInitSucceedsWithoutAFetchAndTheApiAnswersNothing() throws Exception {
        SdkHarness h = SdkHarness.serverOnly();
        h.server.putRemoteConfig(SdkHarness.APP_KEY, new JSONArray()
                .put(new JSONObject().put("name", "color").put("value", "red")));
        // The builder is left unchanged, so remote config stays at its default, which this test
        // expects to be off.
        h.startSdk(b -> { });
        RemoteConfigManager rc = RemoteConfigManager.getInstance();
        List<Object> results = new CopyOnWriteArrayList<>();

        rc.asyncFetchRemoteConfig("color", results::add);
        // There is no callback to wait for, so a fixed idle(1000) runs first; a list that is still
        // empty after it stands for a read that never answers.
        SdkHarness.idle(1000);

        assertEquals(0, h.initCode);
        assertNull(rc.fastFetchRemoteConfig("color"));
        assertNull(rc.fastFetchAllRemoteConfig());
        assertTrue(results.isEmpty());
        assertTrue(h.server.received(SdkServerStub.REMOTE_CONFIG).isEmpty());
        h.stop();
    }
}
