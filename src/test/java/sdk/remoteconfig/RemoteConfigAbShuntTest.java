/*
 * Checks that an A/B experiment served by remote config is reported as exactly one
 * _abtesting_shunt event. The server holds two experiments. button (data_status 0) is expected to
 * be reported with its ids. banner (data_status 1) is expected to give no event. After init, a
 * fast read and an async read of button follow, and then a marker event is tracked. The event
 * count is taken only once the marker has arrived, so a second shunt caused by those reads would
 * be counted.
 */
package sdk.remoteconfig;

import static org.junit.Assert.assertEquals;

import analytics.SdkHarness;
import analytics.model.CustomEventModel;
import analytics.sdk.api.AnalyticsTracker;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RemoteConfigAbShuntTest {

    /**
     * One experiment entry as the server sends it; only name, group_id, entity_id and data_status
     * vary, while value green, source 2 and status 1 are fixed.
     */
    static JSONObject experiment(String name, String groupId, String entityId, int dataStatus) throws Exception {
        return new JSONObject().put("name", name).put("value", "green").put("source", 2).put("group_id", groupId)
                .put("entity_id", entityId).put("subject_value", "u1").put("data_status", dataStatus).put("status", 1);
    }

    @Test
    public void anExperimentValueIsReportedOnceAsAbShunt() throws Exception {
        SdkHarness h = SdkHarness.serverOnly();
        // button carries data_status 0 and banner carries 1; only button's shunt is expected.
        h.server.putRemoteConfig(SdkHarness.APP_KEY, new JSONArray()
                .put(experiment("button", "x5", "e7", 0))
                .put(experiment("banner", "x6", "e8", 1)));
        RemoteConfigSettings settings = new RemoteConfigSettings();
        settings.enabled = true;
        h.startSdk(b -> b.setRemoteConfig(settings));
        assertEquals(0, h.initCode);

        // Init read every value once; further reads of the same experiment report nothing new.
        JSONObject shunt = h.waitForEvents("_abtesting_shunt", 1, 20000).get(0).getJSONObject("properties");
        // A fast read and an async read of the already reported experiment; neither may add a
        // second shunt.
        RemoteConfigManager.getInstance().fastFetchRemoteConfig("button");
        List<Object> results = new CopyOnWriteArrayList<>();
        RemoteConfigManager.getInstance().asyncFetchRemoteConfig("button", results::add);
        h.waitUntil(() -> results.size() == 1, 20000);
        CustomEventModel marker = new CustomEventModel();
        marker.eventName = "after_reads";
        // A marker tracked after the reads. The count below relies on events arriving in the order
        // they were tracked, so any shunt the reads queued is in by the time the marker is.
        AnalyticsTracker.getInstance().track(marker);
        h.waitForEvents("after_reads", 1, 20000);

        assertEquals("green", results.get(0));
        // group_id is expected as _experiment_id and entity_id as _experiment_group_id.
        assertEquals("x5", shunt.getString("_experiment_id"));
        assertEquals("e7", shunt.getString("_experiment_group_id"));
        assertEquals(1, shunt.getInt("_experiment_status"));
        assertEquals(1, h.events("_abtesting_shunt").size());
        h.stop();
    }
}
