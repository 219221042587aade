/*
 * Runs one activity through background and foreground cycles and checks each _appEnd and _appStart
 * against the session they belong to. The cold start's session id is the reference. A second
 * _appEnd with that same id, and still a single _appStart, show that a 200 ms absence keeps the
 * session. After AppExitTracker.exitTimeout is lowered, an absence longer than it ends that
 * session. The next resume then sends a second _appStart with a different id.
 */
package analytics.lifecycle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import analytics.SdkHarness;

import android.app.Activity;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AppExitTrackerTest {

    @Test
    public void theBackgroundSendsTheAppEndAndALongAbsenceStartsANewSession() throws Exception {
        SdkHarness h = SdkHarness.start();
        JSONObject coldStart = h.waitForEvents("_appStart", 1, 20000).get(0);
        ActivityController<Activity> page = Robolectric.buildActivity(Activity.class).setup();
        // A 1000 ms foreground stretch is what lets the first _appEnd assert a _duration of at
        // least 1000.
        SdkHarness.idle(1000);

        // Pausing and stopping the only activity puts the app in the background, which is what
        // produces _appEnd.
        page.pause().stop();
        JSONObject end = h.waitForEvents("_appEnd", 1, 20000).get(0);
        assertTrue(end.getJSONObject("properties").getLong("_duration") >= 1000);
        assertEquals(coldStart.getString("_session_id"), end.getString("_session_id"));

        // A short absence stays in the session.
        page.restart().resume();
        SdkHarness.idle(200);
        page.pause().stop();
        // Waits for two _appEnd events and takes the second, the one from this short visit.
        JSONObject secondEnd = h.waitForEvents("_appEnd", 2, 20000).get(1);
        assertEquals(coldStart.getString("_session_id"), secondEnd.getString("_session_id"));
        // A new session would have sent a second _appStart, so exactly one proves the session went
        // on.
        assertEquals(1, h.events("_appStart").size());

        // Back after the exit timeout: a new session with its own app start.
        AppExitTracker.exitTimeout = 100;
        // A 300 ms absence is longer than the 100 ms timeout, so the resume below must start a new
        // session.
        SdkHarness.idle(300);
        page.restart().resume();
        List<JSONObject> starts = h.waitForEvents("_appStart", 2, 20000);
        assertNotEquals(coldStart.getString("_session_id"), starts.get(1).getString("_session_id"));
        h.stop();
    }
}
