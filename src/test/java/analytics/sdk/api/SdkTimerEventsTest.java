/*
 * Checks that a timer event started with eventStart carries the time since that call as _duration.
 * The event is sent when eventFinish or trackTimerEvent ends it. Timers overlap: intro starts
 * before init and runs 1000 plus 1500 ms. Play and load each run at least 1500 ms and end with
 * their own properties.
 */
package analytics.sdk.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import analytics.SdkHarness;

import com.reyun.solar.engine.tracker.EventType;
import com.reyun.solar.engine.tracker.TrackEvent;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SdkTimerEventsTest {

    @Test
    public void timerEventsCarryTheirDuration() throws Exception {
        AnalyticsTracker tracker = AnalyticsTracker.getInstance();
        // Started before init: its time counts from this call.
        tracker.eventStart("intro");
        SdkHarness.idle(1000);
        SdkHarness h = SdkHarness.start();
        tracker.eventStart("play");
        tracker.eventStart("load");
        // This single wait covers play, load and the second part of intro.
        SdkHarness.idle(1500);
        tracker.eventFinish("play", new JSONObject().put("stage", 2));
        // A null properties object is accepted when ending a timer.
        tracker.eventFinish("intro", null);
        // Ends the load timer through a TrackEvent instead of eventFinish; its size property comes
        // back in properties, not custom_properties.
        tracker.trackTimerEvent(new TrackEvent(EventType.TRACK_EVENT_TYPE_TIMER_EVENT, "load",
                new JSONObject().put("size", 7), null, null));

        JSONObject play = h.waitForEvents("play", 1, 20000).get(0);
        assertTrue(play.getJSONObject("properties").getLong("_duration") >= 1500);
        assertEquals(2, play.getJSONObject("custom_properties").getInt("stage"));
        JSONObject load = h.waitForEvents("load", 1, 20000).get(0).getJSONObject("properties");
        assertTrue(load.getLong("_duration") >= 1500);
        assertEquals(7, load.getInt("size"));
        // The 2500 threshold is the 1000 ms before init plus the 1500 ms after, so time counted
        // before init is kept.
        assertTrue(h.waitForEvents("intro", 1, 20000).get(0).getJSONObject("properties").getLong("_duration") >= 2500);
        h.stop();
    }
}
