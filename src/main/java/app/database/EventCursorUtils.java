/*
 * Turns database cursor rows into event objects, and unwraps stored rows back into events.
 * parseEngineEventTables walks every row and calls parseEngineEventTable at the current position.
 * That call reads the row's process name and report count, then hands the column-by-column event
 * rebuild to parseEngineEvent. parseEngineEvents does the same walk without the table wrapper. The
 * isNull, isNotNull and isEmpty helpers are null guards shared across the package, and parse
 * failures are logged and turned into null or a shorter list rather than thrown.
 */
package app.database;

import analytics.SolarEngineSdk;
import analytics.SolarEngineEvent;
import analytics.SolarEngineTracker;
import analytics.LogEventTracker;
import analytics.UserSetTracker;

import analytics.util.Logger;

import android.database.Cursor;

import com.reyun.solar.engine.report.SolarEngineEventTable;
import com.reyun.solar.engine.tracker.EventType;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public abstract class EventCursorUtils {

    public static boolean isNull(Object obj) {
        return obj == null;
    }

    public static boolean isNotNull(Object obj) {
        return !isNull(obj);
    }

    /**
     * True for both a null list and a list with no elements, so callers can treat the two alike.
     */
    public static boolean isEmpty(List list) {
        return isNull(list) || list.isEmpty();
    }

    /**
     * Returns a fresh list holding the event of each table row in the same order; null or empty
     * input yields an empty list, not null.
     */
    public static List toEvents(List items) {
        ArrayList unwrappedEvents = new ArrayList();
        if (isEmpty(items)) {
            return unwrappedEvents;
        }
        for (SolarEngineEventTable item : (List<SolarEngineEventTable>) items) {
            unwrappedEvents.add(item.getEvent());
        }
        return unwrappedEvents;
    }

    /**
     * Reads one row at the cursor's current position, so the caller must already have moved the
     * cursor onto a valid row. A missing column or property text that is not valid JSON lands in
     * the catch, and the method returns null.
     */
    public static SolarEngineEvent parseEngineEvent(Cursor cursor) {
        try {
            String eventId = cursor.getString(cursor.getColumnIndexOrThrow("event_id"));
            String eventName = cursor.getString(cursor.getColumnIndexOrThrow("name"));
            long timestamp = cursor.getLong(cursor.getColumnIndexOrThrow("time_stamp"));
            int isReady = cursor.getInt(cursor.getColumnIndexOrThrow("is_ready"));
            int eventStatusCode = cursor.getInt(cursor.getColumnIndexOrThrow("status"));
            int priority = cursor.getInt(cursor.getColumnIndexOrThrow("priority"));
            int logCount = cursor.getInt(cursor.getColumnIndexOrThrow("log_count"));
            String eventProperty = cursor.getString(cursor.getColumnIndexOrThrow("property"));
            String jsonProperties = cursor.getString(cursor.getColumnIndexOrThrow("event_property"));
            String customJsonProperties = cursor.getString(cursor.getColumnIndexOrThrow("custom_property"));
            String sessionId = cursor.getString(cursor.getColumnIndexOrThrow("session_id"));
            cursor.getString(cursor.getColumnIndexOrThrow("process_name"));
            int trackerType = cursor.getInt(cursor.getColumnIndexOrThrow("tracker"));
            cursor.getInt(cursor.getColumnIndexOrThrow("report_type"));
            // The event type is looked up from the stored name, and that type's event name is used
            // below to fetch dependencies from the SDK registry.
            EventType eventType = EventType.getEventType(eventName);
            // Tracker column 1 gives a SolarEngineTracker and 2 gives a LogEventTracker; any other
            // value, for example 0 or 3, gives a UserSetTracker.
            SolarEngineEvent engineEvent = new SolarEngineEvent(eventType, trackerType == 1 ? new SolarEngineTracker() : trackerType == 2 ? new LogEventTracker() : new UserSetTracker());
            engineEvent.setProperties(new JSONObject(eventProperty));
            engineEvent.setEventId(eventId);
            engineEvent.setCustomProperties(new JSONObject(customJsonProperties));
            engineEvent.setEventProperties(new JSONObject(jsonProperties));
            engineEvent.setSessionId(sessionId);
            engineEvent.setLogCount(logCount);
            engineEvent.setStatus(eventStatusCode);
            engineEvent.setPriority(priority);
            engineEvent.setEventName(eventName);
            engineEvent.setReady(isReady == 1);
            engineEvent.setDependency(SolarEngineSdk.getInstance().getDependencyRegistry().getEventDependenciesByName(eventType.getEventName()));
            engineEvent.setTimestamp(timestamp);
            return engineEvent;
        } catch (Exception e) {
            Logger.error("Utils", "parseEngineEvent exception : ", e);
            return null;
        }
    }

    public static List parseEngineEvents(Cursor cursor) {
        ArrayList parsedEvents = new ArrayList();
        try {
            // The order of the checks matters: a null cursor is rejected before any method is
            // called on it, and moveToFirst runs last, so the cursor is only repositioned once it
            // is known to be open and non-empty.
            if (isNull(cursor) || cursor.getCount() <= 0 || cursor.isClosed() || !cursor.moveToFirst()) {
                return parsedEvents;
            }
            do {
                // A row that fails to parse adds a null entry rather than being skipped, so each
                // row visited adds one element.
                SolarEngineEvent event = parseEngineEvent(cursor);
                parsedEvents.add(event);
            } while (cursor.moveToNext());
        } catch (Exception e) {
            // Events collected before the exception are still returned.
            Logger.error("", "parseEngineEvents exception : ", e);
        }
        return parsedEvents;
    }

    public static List parseEngineEventTables(Cursor cursor) {
        ArrayList list = new ArrayList();
        try {
            if (isNull(cursor) || cursor.getCount() <= 0 || cursor.isClosed() || !cursor.moveToFirst()) {
                return list;
            }
            do {
                // True because the loop has already positioned the cursor; passing false would
                // move it back to the first row on every pass.
                SolarEngineEventTable event = parseEngineEventTable(cursor, true);
                // Unlike parseEngineEvents, this leaves out rows whose wrapper could not be built.
                if (event != null) {
                    list.add(event);
                }
            } while (cursor.moveToNext());
        } catch (Exception e) {
            Logger.error("", "parseCursor exception : ", e);
        }
        return list;
    }

    /**
     * With atCurrentRow true the cursor is used at its current row with no checks; with it false the
     * cursor is checked and moved to the first row. A null from parseEngineEvent is passed to the
     * constructor unchanged.
     */
    public static SolarEngineEventTable parseEngineEventTable(Cursor cursor, boolean atCurrentRow) {
        try {
            if (atCurrentRow || !(isNull(cursor) || cursor.getCount() <= 0 || cursor.isClosed() || !cursor.moveToFirst())) {
                String processName = cursor.getString(cursor.getColumnIndexOrThrow("process_name"));
                int reportCount = cursor.getInt(cursor.getColumnIndexOrThrow("report_count"));
                SolarEngineEvent event = parseEngineEvent(cursor);
                return new SolarEngineEventTable(event, processName, reportCount);
            }
        } catch (Exception e) {
            Logger.error("Utils", "parseEngineEventTable exception : ", e);
        }
        return null;
    }
}
