/*
 * Checks what happens at start-up to an event row that a previous run left mid-send. The test
 * writes that row straight into the event database, then starts the SDK. It expects the row to be
 * resent with a raised report count and then marked sent. After the main looper is moved on, it
 * expects the periodic cleanup to delete the row.
 */
package app.database;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import analytics.SdkHarness;
import analytics.sdk.api.AnalyticsTracker;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.os.Process;

import com.reyun.solar.engine.utils.SolarEngineUtils;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StoreHousekeepingTest {

    @Test
    public void aRowLeftSendingAtACrashIsSentAtTheNextStartAndDeletedOnceSent() throws Exception {
        // The tracker is initialized before h.init so that the process name and database helper
        // below can be built with a context before the SDK itself starts.
        SdkHarness h = SdkHarness.serverOnly();
        AnalyticsTracker.getInstance().initialize(h.context, SdkHarness.APP_KEY);
        // The previous run ended while this row was being sent.
        String processName = SolarEngineUtils.getProcessName(SolarEngineUtils.getRunningAppProcesses(h.context), Process.myPid(), h.context.getPackageName());
        EventDbHelper helper = new EventDbHelper(h.context, "se_event.db", "se_event");
        ContentValues row = new ContentValues();
        row.put("event_id", "left-1");
        row.put("name", "left_sending");
        row.put("session_id", "session-0");
        row.put("app_key", SdkHarness.APP_KEY);
        row.put("property", new JSONObject().put("_appkey", SdkHarness.APP_KEY).put("_distinct_id", "device-0")
                .put("_event_name", "left_sending").put("_session_id", "session-0").toString());
        row.put("event_property", "{}");
        row.put("custom_property", new JSONObject().put("step", 1).toString());
        // The row carries this process's name, matching what the process-name lookup returns here,
        // so the start-up pass picks it up as this process's row.
        row.put("process_name", processName);
        row.put("log_count", 1);
        row.put("time_stamp", System.currentTimeMillis() - 60000);
        row.put("priority", 1);
        row.put("is_ready", 1);
        // The report count starts at 1; the resend adds one, which is why the sent event must
        // carry solarEngine_report_count 2.
        row.put("report_count", 1);
        // Status 2 marks the row as caught mid-send; once it is resent, the test waits for the
        // stored row to show status 3.
        row.put("status", 2);
        row.put("tracker", 1);
        row.put("report_type", 1);
        SQLiteDatabase db = helper.getWritableDatabase();
        // The connection is closed after the insert so the SDK opens the file fresh on start and
        // sees the row.
        db.insert("se_event", null, row);
        db.close();

        h.init(b -> { });
        JSONObject resent = h.waitForEvents("left_sending", 1, 20000).get(0);
        assertEquals(2, resent.getJSONObject("custom_properties").getInt("solarEngine_report_count"));
        h.waitUntil(() -> h.storedRows("left_sending").toString().contains("\"status\":3"), 5000);

        // The periodic cleanup deletes sent rows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(121));
        h.waitUntil(() -> h.storedRows("left_sending").isEmpty(), 5000);
        h.stop();
    }
}
