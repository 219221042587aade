/*
 * Checks that a failure in the page bridge's getSEAppData is written as a record to the log
 * sender's SQLite store. Every connection goes through a proxy at a closed local port, so sends
 * fail and the record stays in se_log.db. The default ProxySelector in place before the test is
 * put back afterwards. The test pre-inits, stores a global config allowing log storage, inits
 * without a custom domain and waits for the log sender. It then calls the bridge and polls the
 * store until the first row appears.
 */
package analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import analytics.sdk.api.AnalyticsTracker;
import analytics.sdk.api.InitConfig;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.reyun.solar.engine.utils.SharedPreferenceManager;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LogRecordTest {

    /**
     * Captured when the test instance is built, before the test replaces the default, so
     * restoreProxy can put it back.
     */
    private final ProxySelector previous = ProxySelector.getDefault();

    @After
    public void restoreProxy() {
        ProxySelector.setDefault(previous);
    }

    @Test
    public void aFailureReportOfThePageBridgeGoesToTheLogSendersStore() throws Exception {
        // Records are only made without a custom domain, where the SDK talks to its built-in
        // servers: every connection is routed to a closed port on this machine instead, so nothing
        // leaves, and the record is read from the store (kept there by the global setting).
        int closedPort;
        // Port 0 lets the system pick a free port; the socket is closed at once, so nothing
        // listens there and connections to it fail.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                // Every URI, whatever its host, is sent to that closed port.
                return Collections.singletonList(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", closedPort)));
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
        Context context = RuntimeEnvironment.getApplication();
        AnalyticsTracker.getInstance().initialize(context, SdkHarness.APP_KEY);
        // Written after pre-init has opened the prefs and before the full init, so the setting is
        // there when init runs.
        SharedPreferenceManager.getInstance().putString("se_global_config", "{\"allowLogEventStorage\":1}");
        AnalyticsTracker.getInstance().initialize(context, SdkHarness.APP_KEY, new InitConfig.Builder().build(), code -> { });
        // 200 rounds of 50 ms allow up to 10 s; the loop ends as soon as a log sender exists.
        for (int i = 0; i < 200 && SolarEngineSdk.getInstance().getLogSender() == null; i++) {
            SdkHarness.idle(50);
        }

        SolarEngineSdk.getInstance().getJsInterface().getSEAppData("https://example.invalid/page");
        JSONObject record = null;
        // Same 10 s bound; storedRecord returns null until the store, its table and a row exist.
        for (int i = 0; i < 200 && record == null; i++) {
            SdkHarness.idle(50);
            record = storedRecord(context);
        }

        assertNotNull("no record stored", record);
        assertEquals(20010, record.getInt("record_type"));
        assertEquals("scheme is illegal", record.getString("record_msg"));
        assertEquals(SdkHarness.APP_KEY, record.getString("user_appkey"));
    }

    /**
     * The custom properties of the first row of the log store, null while there is none.
     */
    private static JSONObject storedRecord(Context context) throws Exception {
        File file = context.getDatabasePath("se_log.db");
        if (!file.exists()) {
            return null;
        }
        // The data cursor is opened only when sqlite_master lists the table, otherwise it is null;
        // try-with-resources skips closing a null resource.
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
             Cursor table = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name='se_log'", null);
             Cursor cursor = table.getCount() == 0 ? null : db.rawQuery("SELECT name, custom_property FROM se_log", null)) {
            if (cursor == null || !cursor.moveToFirst()) {
                return null;
            }
            // Only the first row is read, and its name column must be _sdkRecord.
            assertEquals("_sdkRecord", cursor.getString(0));
            return new JSONObject(cursor.getString(1));
        }
    }
}
