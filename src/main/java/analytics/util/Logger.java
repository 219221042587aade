/*
 * Wraps android.util.Log, putting PREFIX in front of every tag and gating the lower levels on one
 * shared flag. The flag is an AtomicBoolean that init sets and setDebugEnabled can replace with
 * another instance, so other code can share one switch.
 */
package analytics.util;

import android.content.Context;
import android.util.Log;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The SDK's log. Debug, info and warn lines are written only while debug output is on; errors
 * always.
 */
public abstract class Logger {
    private static final String PREFIX = "SolarEngineSDK.";

    /**
     * volatile because setDebugEnabled replaces the reference itself, and every log call reads
     * whichever instance is current.
     */
    public static volatile AtomicBoolean debugEnabled = new AtomicBoolean(false);

    public static void init(boolean debug, Context context) {
        // Sets the value on the instance that is current at the time, which after setDebugEnabled
        // is the shared one.
        debugEnabled.set(debug);
    }

    public static void setDebugEnabled(AtomicBoolean enabled) {
        if (enabled != null) {
            debugEnabled = enabled;
        }
    }

    private static boolean isDebug() {
        return debugEnabled.get();
    }

    public static void debug(String tag, String msg) {
        if (isDebug()) {
            // String.valueOf turns a null message into "null", so Log always receives a string.
            Log.d(PREFIX + tag, String.valueOf(msg));
        }
    }

    public static void info(String tag, String msg) {
        if (isDebug()) {
            Log.i(PREFIX + tag, String.valueOf(msg));
        }
    }

    public static void warn(String tag, String msg) {
        if (isDebug()) {
            Log.w(PREFIX + tag, String.valueOf(msg));
        }
    }

    public static void error(String tag, String msg) {
        Log.e(PREFIX + tag, String.valueOf(msg));
    }

    public static void error(String tag, String msg, Throwable throwable) {
        Log.e(PREFIX + tag, String.valueOf(msg), throwable);
    }
}
