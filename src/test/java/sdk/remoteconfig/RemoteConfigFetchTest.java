/*
 * Tests remote-config fetching against SdkServerStub. The first test changes the server's values
 * after init and sets defaults and event and user properties. It then makes two single-key async
 * reads and one all-keys read. These are expected to give the server's current values, defaults
 * for keys the server lacks, and a fast read that reflects the last answer. The recorded request
 * bodies show that the targeting properties are sent, and that the group and experiment ids from
 * one answer go back with the next request. The second test checks that ConfigRequest keeps the
 * HTTP status of the response it parses.
 */
package sdk.remoteconfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import analytics.SdkHarness;
import analytics.network.NetworkResponse;

import app.remoteconfig.ConfigRequest;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.SdkServerStub;

@RunWith(RobolectricTestRunner.class)
public class RemoteConfigFetchTest {

    /**
     * One server entry. The asserts expect ids of source 1 entries in group_id_list of the next
     * request and ids of source 2 entries in experiments_group_id_list.
     */
    static JSONObject param(String name, Object value, int source, String entityId) throws Exception {
        return new JSONObject().put("name", name).put("value", value).put("source", source).put("entity_id", entityId);
    }

    @Test
    public void asyncFetchesGiveTheServersCurrentValuesWithDefaultsAndTargetingInTheRequest() throws Exception {
        SdkHarness h = SdkHarness.serverOnly();
        h.server.putRemoteConfig(SdkHarness.APP_KEY, new JSONArray().put(param("color", "red", 1, "g1")));
        RemoteConfigSettings settings = new RemoteConfigSettings();
        settings.enabled = true;
        h.startSdk(b -> b.setRemoteConfig(settings));
        assertEquals(0, h.initCode);
        RemoteConfigManager rc = RemoteConfigManager.getInstance();
        // The console changes the values after the app started.
        h.server.putRemoteConfig(SdkHarness.APP_KEY, new JSONArray()
                .put(param("color", "blue", 1, "g2")).put(param("size", 3, 2, "e1")));
        // size gets default 1, but the server's 3 is expected to win; speed exists only here, so
        // its default slow is expected.
        rc.setRemoteDefaultConfig(new JSONArray()
                .put(new JSONObject().put("name", "size").put("value", 1))
                .put(new JSONObject().put("name", "speed").put("value", "slow")));
        rc.setRemoteConfigEventProperties(new JSONObject().put("level", 4));
        rc.setRemoteConfigUserProperties(new JSONObject().put("vip", true));
        List<Object> results = new CopyOnWriteArrayList<>();

        // Results come back in call order because each read waits for the one before it.
        rc.asyncFetchRemoteConfig("color", results::add);
        h.waitUntil(() -> results.size() == 1, 20000);
        rc.asyncFetchRemoteConfig("speed", results::add);
        h.waitUntil(() -> results.size() == 2, 20000);
        rc.asyncFetchAllRemoteConfig(results::add);
        h.waitUntil(() -> results.size() == 3, 20000);

        assertEquals("blue", results.get(0));
        assertEquals("slow", results.get(1));
        JSONObject all = (JSONObject) results.get(2);
        assertEquals("blue", all.get("color"));
        assertEquals(3, all.get("size"));
        assertEquals("slow", all.get("speed"));
        // The fast read gives the stored value; 3 shows that the async answers replaced what init
        // had stored, which held no size.
        assertEquals(3, rc.fastFetchRemoteConfig("size"));
        List<SdkServerStub.Received> requests = h.server.received(SdkServerStub.REMOTE_CONFIG);
        // Four requests: one made by init and one for each of the three async reads; the fast read
        // sends none.
        assertEquals(4, requests.size());
        // Index 1 is the first async read. It carries the properties set above and g1, the group
        // id from the init answer.
        JSONObject body = (JSONObject) requests.get(1).body;
        assertEquals(4, body.getJSONObject("event_properties").getInt("level"));
        assertTrue(body.getJSONObject("user_properties").getBoolean("vip"));
        // What the first answer held goes back to the server with the next request.
        assertEquals("g1", body.getString("group_id_list"));
        // Index 3, the all-keys read, carries g2 (source 1) and e1 (source 2) from the answers to
        // the reads before it.
        assertEquals("g2", ((JSONObject) requests.get(3).body).getString("group_id_list"));
        assertEquals("e1", ((JSONObject) requests.get(3).body).getString("experiments_group_id_list"));
        h.stop();
    }

    @Test
    public void aParsedAnswerKeepsItsHttpStatus() {
        ConfigRequest request = new ConfigRequest(new JSONObject(), null, null);
        // Status 200, an empty JSON object as body and no headers.
        request.parseNetworkResponse(new NetworkResponse(200, "{}".getBytes(), Map.of(), 37));
        assertEquals(200, request.statusCode);
    }
}
