package analytics;

import static org.robolectric.Shadows.shadowOf;

import analytics.sdk.api.AnalyticsTracker;
import analytics.sdk.api.DeepLinkCallback;
import analytics.sdk.api.InitConfig;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import com.reyun.solar.engine.utils.SharedPreferenceManager;

import config.CustomDomainConfig;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import server.SdkServerStub;

/**
 * Test helper: starts the server stand-in and the SDK against it through AnalyticsTracker, and
 * waits for what the stand-in receives while the Robolectric main looper and clock move on.
 * Call from the test thread (the main looper's).
 */
public final class SdkHarness {
    public static final String APP_KEY = "test-app-key";

    public final SdkServerStub server;
    public final Context context;
    /**
     * volatile so the test thread's polling sees a code written by the callback on another thread;
     * it stays -1 until the callback runs, so initCode >= 0 means init has reported.
     */
    public volatile int initCode = -1;

    private SdkHarness(SdkServerStub server, Context context) {
        this.server = server;
        this.context = context;
    }

    /**
     * Server stand-in, pre-init and init with the default options; waits for the init callback.
     */
    public static SdkHarness start() throws Exception {
        return start(builder -> { });
    }

    /**
     * As start(), the InitConfig builder (custom domain already set) first given to customizer.
     */
    public static SdkHarness start(Consumer<InitConfig.Builder> customizer) throws Exception {
        return serverOnly().startSdk(customizer);
    }

    /**
     * Server stand-in only; the caller starts the SDK (e.g. with init(customizer)).
     */
    public static SdkHarness serverOnly() throws Exception {
        return new SdkHarness(new SdkServerStub().start(), RuntimeEnvironment.getApplication());
    }

    /**
     * Server stand-in and pre-init of an app installed at installTime whose install an earlier
     * start already reported; the caller may set more prefs, then init(customizer).
     */
    public static SdkHarness laterStart(long installTime) throws Exception {
        SdkHarness harness = serverOnly();
        // Set before pre-init, and stored below as apk_install_time as well, so the install check
        // finds a gap of 0 ms and keeps the install.
        shadowOf(harness.context.getPackageManager()).getInternalMutablePackageInfo(harness.context.getPackageName())
                .firstInstallTime = installTime;
        // Pre-init opens SharedPreferenceManager, and the puts below rely on it.
        AnalyticsTracker.getInstance().initialize(harness.context, APP_KEY);
        SharedPreferenceManager prefs = SharedPreferenceManager.getInstance();
        prefs.putLong("apk_install_time", installTime);
        prefs.putBoolean("install_send", true);
        prefs.putBoolean("is_first_sdk_start", false);
        return harness;
    }

    /**
     * An attribution callback that records each outcome: the data, or the failure code.
     */
    public static DeepLinkCallback recorder(List<Object> outcomes) {
        return new DeepLinkCallback() {
            @Override
            public void onSuccess(JSONObject data) {
                outcomes.add(data);
            }

            @Override
            public void onFailed(int code) {
                outcomes.add(code);
            }
        };
    }

    /**
     * Pre-init and init against this stand-in (which may already hold what the test wants it to
     * answer), the builder first given to customizer; waits for the init callback.
     */
    public SdkHarness startSdk(Consumer<InitConfig.Builder> customizer) {
        AnalyticsTracker.getInstance().initialize(context, APP_KEY);
        init(customizer);
        waitUntil(() -> initCode >= 0, 20000);
        return this;
    }

    /**
     * AnalyticsTracker.initialize(context, APP_KEY, config, callback) against the stand-in; does
     * not wait (initCode is set by the callback).
     */
    public void init(Consumer<InitConfig.Builder> customizer) {
        InitConfig.Builder builder = new InitConfig.Builder().setCustomDomain(domain(server));
        customizer.accept(builder);
        AnalyticsTracker.getInstance().initialize(context, APP_KEY, builder.build(), code -> initCode = code);
    }

    /**
     * A custom domain pointing every server of the SDK at the stand-in.
     */
    public static CustomDomainConfig domain(SdkServerStub server) {
        CustomDomainConfig domain = new CustomDomainConfig();
        domain.enable = true;
        domain.receiverDomain = server.baseUrl();
        domain.ruleDomain = server.baseUrl();
        return domain;
    }

    /**
     * Polls the condition every 50 ms, idling the main looper and moving the clock on; fails with
     * an AssertionError after timeoutMs.
     */
    public void waitUntil(BooleanSupplier condition, long timeoutMs) {
        // The deadline is in real time, not on the Robolectric clock.
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            // The condition is tested before the deadline, so one that already holds returns at
            // once even with a timeout of 0.
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met within " + timeoutMs + " ms");
            }
            idle(50);
        }
    }

    /**
     * Lets ms pass, in real time and on the Robolectric clock, running the main looper's tasks.
     */
    public static void idle(long ms) {
        // idleFor runs the main-looper tasks due within that span on the Robolectric clock; the
        // sleep then gives threads off the main looper the same span in real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Restores the interrupt flag for the caller; the wait itself goes on.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Every event the stand-in stored for APP_KEY, in arrival order.
     */
    public List<JSONObject> events() {
        return server.events(APP_KEY);
    }

    /**
     * The received events of that name (_event_name, or _userset_type for user properties).
     */
    public List<JSONObject> events(String name) {
        List<JSONObject> named = new ArrayList<>();
        for (JSONObject event : events()) {
            if (name.equals(nameOf(event))) {
                named.add(event);
            }
        }
        return named;
    }

    /**
     * Waits until at least count events of that name arrived; returns them.
     */
    public List<JSONObject> waitForEvents(String name, int count, long timeoutMs) {
        waitUntil(() -> events(name).size() >= count, timeoutMs);
        // Reads the list again, so it may hold more than count events.
        return events(name);
    }

    /**
     * Waits until at least count requests arrived on that path (SdkServerStub constants).
     */
    public List<SdkServerStub.Received> waitForRequests(String path, int count, long timeoutMs) {
        waitUntil(() -> server.received(path).size() >= count, timeoutMs);
        return server.received(path);
    }

    /**
     * The SDK's stored rows of events of that name (the "name" column), each as {event_id,
     * status, report_count, is_ready}; status 1 waiting, 2 sending, 3 sent, 4 to retry.
     */
    public List<JSONObject> storedRows(String name) {
        List<JSONObject> rows = new ArrayList<>();
        File file = context.getDatabasePath("se_event.db");
        // Before the SDK has created its store the result is an empty list rather than an error.
        if (!file.exists()) {
            return rows;
        }
        // The data cursor is opened only when the se_event table exists and is null otherwise;
        // try-with-resources skips closing a null resource.
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
             Cursor table = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name='se_event'", null);
             Cursor cursor = table.getCount() == 0 ? null
                     : db.rawQuery("SELECT event_id, status, report_count, is_ready FROM se_event WHERE name=?", new String[]{name})) {
            if (cursor == null) {
                return rows;
            }
            while (cursor.moveToNext()) {
                rows.add(new JSONObject()
                        .put("event_id", cursor.getString(0))
                        .put("status", cursor.getInt(1))
                        .put("report_count", cursor.getInt(2))
                        .put("is_ready", cursor.getInt(3)));
            }
        } catch (Exception e) {
            // Any read failure is rethrown as an AssertionError with the cause, so the calling
            // test fails.
            throw new AssertionError("read se_event.db", e);
        }
        return rows;
    }

    public static String nameOf(JSONObject event) {
        String name = event.optString("_event_name", "");
        // User-property events have no _event_name and fall back to _userset_type; the result is
        // "" when neither key is present.
        return name.isEmpty() ? event.optString("_userset_type", "") : name;
    }

    public void stop() {
        server.stop();
    }
}
