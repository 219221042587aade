/*
 * Reacts to the lifecycle stages of two event types, install and impression. For install, it sets
 * preference flags, signals named dependencies and schedules an attribution notice two seconds
 * later. For impression, it reports a diagnostic record built from the event ID, currency type and
 * ad ecpm. Tracked events are ignored, and log() forwards error details to LogReporter.
 */
package app.database;

import analytics.LogReporter;
import analytics.SolarEngineEvent;
import analytics.SolarEngineSdk;
import analytics.util.Logger;
import analytics.util.NullUtils;

import android.text.TextUtils;

import com.reyun.solar.engine.tracker.EventType;
import com.reyun.solar.engine.utils.SharedPreferenceManager;

import java.util.List;

import org.json.JSONObject;

public class SolarEngineEventListener implements EventCallback {
    private static final String TAG = "SolarEngineEventListener";

    /**
     * Reads three fields under the event's lock. Any exception is logged, and the partly filled
     * object is returned, never null. A missing _ad_ecpm makes optDouble return NaN, which
     * JSONObject.put rejects, so the record then keeps only the first two keys.
     */
    public static JSONObject buildRecordMessage(SolarEngineEvent event){
        JSONObject record = new JSONObject();
        try {
            JSONObject properties = event.getEventProperties();
            // 使用事件锁保护对 event 对象的访问
            synchronized (event.getEventLock()) {
                record.put("_event_id", event.getEventId());
                record.put("_currency_type", properties.optString("_currency_type", ""));
                record.put("_ad_ecpm", properties.optDouble("_ad_ecpm"));
            }
        }
         catch (Exception e){
            Logger.error(TAG,"getRecordMessage exception : ", e);
        }

        return record;
    }

    @Override
    public void onEventTracked(SolarEngineEvent event) {
    }

    @Override
    public void onEventsReported(List events, int code, String message) {
        if (events == null || events.isEmpty()){
            return;
        }

        for (SolarEngineEvent e: (List<SolarEngineEvent>) events){
            if (e == null){
                continue;
            }

            // Only the install event reacts to a report outcome; all other events are skipped.
            if (TextUtils.equals(e.getEventType().getEventName(), EventType.TRACK_EVENT_TYPE_APPLICATION_INSTALL.getEventName())) {
                try {
                    // isEnd is true here on success and on failure alike.
                    scheduleInstallFlag(true);

                    // Code 0 stores 202 and any other code stores 102. The latest outcome
                    // overwrites the earlier value.
                    int reportState = code == 0 ? 202 : 102;

                    // 记录安装上报状态
                    SharedPreferenceManager.getInstance().putInt("install_state", reportState);
                } catch (Exception ex) {
                    Logger.error(TAG,"onEventReportEnd error for " + EventType.TRACK_EVENT_TYPE_APPLICATION_INSTALL.getEventName(), ex);
                }
            }

        }
    }

    @Override
    public void onEventUpdated(SolarEngineEvent event) {
        if (event == null){
            return;
        }

        if (TextUtils.equals(event.getEventType().getEventName(), EventType.TRACK_EVENT_TYPE_APPLICATION_INSTALL.getEventName())){
            try {
                // install_track is set once, and install_state 201 is written only that first
                // time. The dependency notice below fires on every update.
                if (!SharedPreferenceManager.getInstance().getBoolean("install_track", false)){
                    SharedPreferenceManager.getInstance().putBoolean("install_track", true);
                    SharedPreferenceManager.getInstance().putInt("install_state", 201);
                }
                SolarEngineSdk.getInstance().getDependencyRegistry().noticeDependencyReady("install_track");
            } catch (Exception ex){
                Logger.error(TAG,"onEventTrack error for " + EventType.TRACK_EVENT_TYPE_APPLICATION_INSTALL.getEventName(), ex);
            }
        } else if (TextUtils.equals(event.getEventType().getEventName(), EventType.TRACK_EVENT_TYPE_APPLICATION_IMPRESSION.getEventName())){
            try {
                JSONObject record = buildRecordMessage(event);
                // The record has the same shape as the one sent on load, but is reported under log
                // type 20024 instead of 20025.
                LogReporter.create(20024).putString("record_msg", record.toString()).report();
            } catch (Exception e){
                Logger.error(TAG,"onEventTrack error for " + EventType.TRACK_EVENT_TYPE_APPLICATION_IMPRESSION.getEventName(), e);
            }
        }
    }

    @Override
    public void onEventsLoaded(List events) {
        if (events == null || events.isEmpty()){
            return;
        }

        for (SolarEngineEvent e: (List<SolarEngineEvent>) events){
            if (e == null){
                continue;
            }

            if (TextUtils.equals(e.getEventType().getEventName(), EventType.TRACK_EVENT_TYPE_APPLICATION_INSTALL.getEventName())) {
                long createTime = e.getTimestamp();
                long current = System.currentTimeMillis();
                // Measures the time from the event's timestamp to this load, in milliseconds.
                long duration = current - createTime;

                try {
                    // 记录安装事件从创建到发送的耗时
                    e.putCustomProperty("send_event_duration", duration);
                } catch (Exception ex) {
                    Logger.error(TAG,"onEventReportStart error for " + EventType.TRACK_EVENT_TYPE_APPLICATION_INSTALL.getEventName(), ex);
                }

                // Marks the install as sent, posts the isEnd=false attribution notice and signals
                // install_report after 500 ms.
                SharedPreferenceManager.getInstance().putBoolean("install_send", true);
                scheduleInstallFlag(false);
                SolarEngineSdk.getInstance().getDependencyRegistry().noticeDependencyReadyDelayed("install_report", 500L);
            } else if (TextUtils.equals(e.getEventType().getEventName(), EventType.TRACK_EVENT_TYPE_APPLICATION_IMPRESSION.getEventName())) {
                try {
                    JSONObject record = buildRecordMessage(e);
                    LogReporter.create(20025).putString("record_msg", record.toString()).report();
                } catch (Exception ex){
                    Logger.error(TAG,"onEventReportStart error for " + EventType.TRACK_EVENT_TYPE_APPLICATION_IMPRESSION.getEventName(), ex);
                }
            }
        }
    }


    /**
     * Runs onInstallReport(isEnd) two seconds later on the SDK's delayed task scheduler.
     */
    public static void scheduleInstallFlag(boolean isEnd) {
        SolarEngineSdk.getInstance().getDelayedTaskScheduler().postDelayed(2000L, o ->
                SolarEngineSdk.getInstance().getAttribution().onInstallReport(isEnd));
    }

    @Override
    public void log(int type, String className, String method, String msg, Exception exception) {
        LogReporter reporter = LogReporter.create(type);
        // The message is prefixed, and the exception's toString is appended when present. For
        // example, "timeout" with an IOException becomes
        // "errorMsg:timeout,exception:java.io.IOException…".
        msg = "errorMsg:" + msg;
        if (NullUtils.isNotNull(exception)){
            msg += ",exception:" + exception;
        }

        reporter.putString("record_msg", msg);
        reporter.putString("class_name", className);
        reporter.putString("function_name", method);
        reporter.report();
    }
}
