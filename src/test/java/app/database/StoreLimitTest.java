/*
 * Checks that DatabaseManager.initReportManager caps a table at 10000 rows by dropping the oldest.
 * The test bulk-inserts 10003 rows into a separate table, alternating between statuses 1 and 4. It
 * then builds a manager over that table and reads back the row count and the smallest time stamp.
 */
package app.database;

import static org.junit.Assert.assertEquals;

import analytics.SdkHarness;
import analytics.SolarEngineSdk;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StoreLimitTest {

    @Test
    public void theStartTrimsTheOldestWaitingRowsBeyondTenThousand() throws Exception {
        SdkHarness h = SdkHarness.start();
        EventDbHelper helper = new EventDbHelper(h.context, "se_limit.db", "se_limit");
        SQLiteDatabase db = helper.getWritableDatabase();
        // A single transaction keeps the 10003 inserts fast.
        db.beginTransaction();
        for (int i = 0; i < 10003; i++) {
            ContentValues row = new ContentValues();
            row.put("event_id", "e" + i);
            row.put("name", "waiting");
            row.put("app_key", SdkHarness.APP_KEY);
            row.put("process_name", SolarEngineSdk.getInstance().getProcessName());
            // Time stamps rise with i, from 1000 to 11002, so the three oldest rows are those with
            // i of 0, 1 and 2.
            row.put("time_stamp", 1000L + i);
            // Both statuses are trimmed alike: the three dropped rows are status 1, 4 and 1, so no
            // status protects a row from trimming.
            row.put("status", i % 2 == 0 ? 1 : 4);
            db.insert("se_limit", null, row);
        }
        db.setTransactionSuccessful();
        db.endTransaction();

        DatabaseManager store = new DatabaseManager(helper, "se_limit", SolarEngineSdk.getInstance().getEventSender().getCore().getListener());
        // The returned count equals the rows left: 10003 minus the 3 oldest gives 10000.
        assertEquals(10000, store.initReportManager());
        try (Cursor cursor = helper.getReadableDatabase().rawQuery("SELECT MIN(time_stamp), COUNT(*) FROM se_limit", null)) {
            cursor.moveToFirst();
            // With stamps 1000 to 1002 gone, the oldest remaining stamp is 1003.
            assertEquals(1003L, cursor.getLong(0));
            assertEquals(10000, cursor.getInt(1));
        }
        h.stop();
    }
}
