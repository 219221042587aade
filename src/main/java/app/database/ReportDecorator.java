/*
 * Builds the HTTP payload for a batch of stored events: no extra parameters, the shared SDK
 * request headers, and a JSON array with one object per event. For each event, configureEventData
 * first stamps send-time fields and an optional session id, then nests copies of the event and
 * custom properties into the top-level properties object. buildRequestBody then takes a shallow
 * copy of that object under the event's property lock. addSessionId is the only setting, so copy
 * reproduces it.
 */
package app.database;

import analytics.InstallStateChecker;

import android.os.SystemClock;

import com.reyun.solar.engine.report.SolarEngineEventTable;
import com.reyun.solar.engine.tracker.EventType;
import com.reyun.solar.engine.utils.SolarEngineUtils;
import com.reyun.solar.engine.utils.TrackerUtils;

import analytics.util.Logger;
import analytics.util.JsonUtils;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReportDecorator implements EventDecorator {

    public final boolean addSessionId;

    public ReportDecorator(boolean addSessionId) {
        this.addSessionId = addSessionId;
    }

    @Override
    public Map getExtraParams(List events) {
        return Collections.emptyMap();
    }

    @Override
    public Map getCommonHeaders(List events) {
        return SolarEngineUtils.getRequestHeaders();
    }

    @Override
    public JSONArray buildRequestBody(List events) {
        JSONArray jsonEvents = new JSONArray();
        // An event whose copy throws is logged and skipped, so the array can hold fewer entries
        // than the input list.
        for (SolarEngineEventTable eventTable : (List<SolarEngineEventTable>) events) {
            try {
                long start = SystemClock.elapsedRealtime();
                configureEventData(eventTable);
                JSONObject json = null;
                // Copying under the property lock keeps other code that takes the same lock from
                // changing the object while it is copied into the payload.
                synchronized (eventTable.getEvent().getPropertyLock()) {
                    json = JsonUtils.shallowCopy(eventTable.getEvent().getProperties());
                }
                jsonEvents.put(json);
                long end = SystemClock.elapsedRealtime() - start;
                Logger.debug("ReportDecorate", "decorateRequestBody: report count = " + eventTable.getReportCount() + " event = " + eventTable.getEvent() + " duration = " + end + "ms");
            } catch (Exception e) {
                Logger.error("ReportDecorate", "decorateRequestBody Error creating JSON object", e);
            }
        }
        Logger.debug("ReportDecorate", "decorateRequestBody: total events = " + jsonEvents.length() + " events = " + jsonEvents.toString());
        return jsonEvents;
    }

    @Override
    public EventDecorator copy() {
        return new ReportDecorator(addSessionId);
    }

    /**
     * 配置上报事件数据
     *
     * @param event 事件表
     */
    private void configureEventData(SolarEngineEventTable event) {
        JSONObject eventPropertiesCopy = null;
        JSONObject customPropertiesCopy = null;
        try {
            TrackerUtils.putSendTimeProperties(event.getEvent());
            // User-set events get no _si session id, even when addSessionId is true.
            if (addSessionId && event.getEvent().getEventType() != EventType.TRACK_EVENT_TYPE_USER_SET) {
                String sessionId = TrackerUtils.getSessionId(event.getEvent());
                event.getEvent().putEventProperty("_si", sessionId);
            }
            synchronized (event.getEvent().getEventLock()) {
                JSONObject eventData = event.getEvent().getEventProperties();
                if (eventData != null && eventData.length() > 0) {
                    eventPropertiesCopy = JsonUtils.shallowCopy(eventData);
                }
            }
            synchronized (event.getEvent().getCustomLock()) {
                customPropertiesCopy = event.getEvent().getCustomProperties();
                // The report count and install flag go into a shallow copy, so the event's own
                // custom properties stay unchanged; when custom properties are null or empty,
                // neither field is sent.
                if (customPropertiesCopy != null && customPropertiesCopy.length() > 0) {
                    customPropertiesCopy = JsonUtils.shallowCopy(customPropertiesCopy);
                    customPropertiesCopy.put("solarEngine_report_count", event.getReportCount());
                    customPropertiesCopy.put("install_type", InstallStateChecker.getCommonInstallFlag());
                } else {
                    customPropertiesCopy = null;
                }
            }
            // Both nested objects are attached outside their locks, using the copies taken inside
            // them.
            if (eventPropertiesCopy != null) {
                event.getEvent().putProperty("properties", eventPropertiesCopy);
            }
            if (customPropertiesCopy != null) {
                event.getEvent().putProperty("custom_properties", customPropertiesCopy);
            }
        } catch (Exception e) {
            // Errors are only logged, and buildRequestBody still copies whatever properties the
            // event holds at that point.
            Logger.error("ReportDecorate", "configReportEventData exception : ", e);
        }
    }

}
