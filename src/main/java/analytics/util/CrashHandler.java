/*
 * start makes this the process-wide default handler and keeps the one it replaces. On a crash it
 * builds a crash event from the thread name, the message and the stack text. Once init has
 * succeeded, it tracks the event directly and waits up to two seconds for the store; otherwise it
 * passes the event to dispatchEvent. The previous handler runs afterwards, even when recording
 * threw.
 */
package analytics.util;

import analytics.EventFactory;
import analytics.SolarEngineEvent;
import analytics.SolarEngineSdk;

import android.content.Context;
import android.util.Log;

import app.database.TrackManager;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Installs an uncaught-exception hook that records the crash as an app-crash event (stored
 * before the exception is handed on, once init has succeeded), then hands the exception on to the
 * handler that was there before.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

    /**
     * null when no default handler existed; then the crash is only recorded and the method
     * returns.
     */
    private Thread.UncaughtExceptionHandler previousHandler;

    /**
     * The context is not used.
     */
    public CrashHandler(Context context) {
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
            SolarEngineEvent event = EventFactory.createCrashEvent(crashInfo);
            TrackManager sender = SolarEngineSdk.getInstance().getEventSender();
            if (sender != null && SolarEngineSdk.getInstance().isInitSuccess()) {
                // The previous handler ends the process on Android: the event is tracked here, and
                // the query queued behind its row lets the handler run once the row is stored.
                event.getTracker().handle(event);
                CountDownLatch stored = new CountDownLatch(1);
                // The latch is released by the query's callback, and the events it receives are
                // ignored.
                sender.queryEvents(event.getEventType().getEventName(), new String[]{"1"}, events -> stored.countDown());
                // await returns after 2000 ms even if the callback never comes, so a stalled store
                // delays the previous handler by at most two seconds. Its boolean result is
                // ignored, and an interrupt goes to the catch below.
                stored.await(2000, TimeUnit.MILLISECONDS);
            } else {
                // Before init has succeeded, the event goes through the normal dispatch, and
                // nothing waits for it to be stored.
                SolarEngineSdk.getInstance().dispatchEvent(event);
            }
        } catch (Exception e) {
            // A failure while recording is only logged, so the hand-off below still happens.
            Logger.error("AppInitializer", "record crash error", e);
        }
        if (previousHandler != null) {
            previousHandler.uncaughtException(thread, throwable);
        }
    }
}
