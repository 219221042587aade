/*
 * Covers how AttributionManager retries attribution. One test is an end-to-end run against a stub
 * server that never finds the install; the other calls the private handleResponse directly through
 * reflection.
 */
package analytics;

import static org.junit.Assert.assertEquals;

import com.reyun.solar.engine.network.Request;
import com.reyun.solar.engine.utils.SharedPreferenceManager;

import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.SdkServerStub;

@RunWith(RobolectricTestRunner.class)
public class AttributionRetryTest {

    @Test
    public void missingAnswerIsAskedAgainUpToTheRetryLimitThenFails() throws Exception {
        // A later start: the install was reported, but the server holds no install for this device.
        SdkHarness h = SdkHarness.laterStart(1700000000000L);
        // The limit of 3 is set both in the stored global config and on the server stub, so it
        // holds whichever copy the SDK reads.
        SharedPreferenceManager.getInstance().putString("se_global_config", "{\"attRetryLimit\":3}");
        h.server.putGlobalConfig(new JSONObject("{\"attRetryLimit\":3}"));
        List<Object> outcomes = new CopyOnWriteArrayList<>();
        h.init(b -> b.setAttributionCallback(SdkHarness.recorder(outcomes)));

        h.waitUntil(() -> !outcomes.isEmpty(), 20000);
        assertEquals(1002, outcomes.get(0));
        assertEquals(3, h.server.received(SdkServerStub.ATTRIBUTION).size());
        // Idling 2.5 s after the failure checks that no later request and no second callback
        // follow.
        SdkHarness.idle(2500);
        assertEquals(1, outcomes.size());
        assertEquals(3, h.server.received(SdkServerStub.ATTRIBUTION).size());
        h.stop();
    }

    @Test
    public void errorStatusEndsTheRequestWithoutRetry() throws Exception {
        Method handle = AttributionManager.class.getDeclaredMethod("handleResponse", JSONObject.class, Request.class);
        handle.setAccessible(true);
        List<Object> outcomes = new CopyOnWriteArrayList<>();
        AttributionManager manager = new AttributionManager();
        manager.listeners.add(new AttributionManager.AttributionListener() {
            @Override
            public void onAttributed(JSONObject attribution) {
                outcomes.add(attribution);
            }

            @Override
            public void onFailed(int status) {
                outcomes.add(status);
            }
        });
        // These fields are set by hand so the manager looks as if it is mid-polling, with room
        // left for more retries.
        manager.retryLimit = 15;
        manager.polling = true;

        handle.invoke(manager, new JSONObject("{\"status\":1001}"), null);
        // 1001 reaches onFailed. The 2003 that follows adds nothing, and lastRequestTime stays 0.
        handle.invoke(manager, new JSONObject("{\"status\":2003}"), null);
        assertEquals(List.of(1001), outcomes);
        assertEquals(0, manager.lastRequestTime);
    }
}
