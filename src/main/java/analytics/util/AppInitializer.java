package analytics.util;

import analytics.EventFactory;
import analytics.SolarEngineSdk;

import android.content.Context;
import android.util.Log;

import org.json.JSONObject;

/**
 * Installs an uncaught-exception hook that records the crash as an app-crash event, then hands
 * the exception on to the handler that was there before.
 */
public class AppInitializer implements Thread.UncaughtExceptionHandler {

    private Thread.UncaughtExceptionHandler previousHandler;

    public AppInitializer(Context context) {
    }

    public void start() {
        previousHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        try {
            JSONObject crashInfo = new JSONObject();
            crashInfo.put("_crash_thread", thread.getName());
            crashInfo.put("_crash_message", String.valueOf(throwable));
            crashInfo.put("_crash_stack", Log.getStackTraceString(throwable));
            SolarEngineSdk.getInstance().dispatchEvent(EventFactory.createCrashEvent(crashInfo));
        } catch (Exception e) {
            Logger.error("AppInitializer", "record crash error", e);
        }
        if (previousHandler != null) {
            previousHandler.uncaughtException(thread, throwable);
        }
    }
}
