/*
 * Handles SDK log events. track checks the log-recording switch, then fills the shared tracking
 * properties and _event_name. report passes the event to the SDK's log sender. When recording is
 * off, track returns null and report then does nothing, so the event is dropped without an error.
 * onPrepare and onFinish do no work for this type.
 */
package analytics;

import analytics.util.Logger;
import app.database.TrackManager;

import com.reyun.solar.engine.utils.TrackerUtils;

/**
 * SDK 日志事件处理器
 */
public class LogEventTracker extends EventHandler {

    private static final String TAG = "SolarEngineTracker";

    /**
     * Type 2 marks SDK log events. SolarEngineTracker uses 1, UserSetTracker 3.
     */
    @Override
    public int getType() {
        return 2;
    }

    @Override
    public void onPrepare(SolarEngineEvent event) {

    }

    @Override
    public void report(SolarEngineEvent event) {
        // handle passes the result of track straight here, and track returns null when log
        // recording is off, so null has to be accepted.
        if (event == null) {
            return;
        }
        // With no log sender on the SDK, the event is dropped here and never queued.
        TrackManager logSender = SolarEngineSdk.getInstance().getLogSender();
        if (logSender == null) {
            return;
        }
        logSender.trackEvent(event);
    }

    @Override
    public SolarEngineEvent track(SolarEngineEvent event) {
        // Returning null stops the event: report then receives null and sends nothing.
        if (!SolarEngineSdk.getInstance().isRecordLogEnabled()) {
            Logger.debug(TAG, "Log report is disabled");
            return null;
        }
        try {
            // A failure while filling properties is only logged. The event is still returned and
            // reported, possibly without _event_name.
            TrackerUtils.setTrackProperties(SolarEngineSdk.getInstance().getAppContext(), event);
            // 赋值事件名
            event.updateProperty("_event_name", event.getEventName());
        } catch (Exception e) {
            Logger.error(TAG, "trackEvent error", e);
        }
        return event;
    }

    @Override
    public void onFinish(SolarEngineEvent event) {
    }
}
