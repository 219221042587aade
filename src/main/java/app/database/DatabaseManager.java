/*
 * Stores analytics events as rows of one SQLite table and moves them through numeric status values
 * as they are queued, handed out for reporting and cleaned up. Every public method takes the
 * shared lock, opens the writable database through the helper, and returns early (null, 0 or
 * nothing) when the helper or database is unavailable. Otherwise it runs its SQL inside a
 * transaction that is ended in a finally block. Queries and updates are scoped by the SDK's
 * current process name and app id. initReportManager deletes rows in status 3 or -1, turns status
 * 2 into 4 and trims pending rows to 10000. getAvailableEvents then selects ready rows in status 1
 * or 4, and the updateReportState methods write back 2 while reporting, 3 on success, or the
 * caller's own status. Exceptions inside the transactional blocks are logged and forwarded to the
 * error callback rather than thrown.
 */
package app.database;

import analytics.SolarEngineEvent;
import analytics.SolarEngineSdk;
import analytics.EventFactory;

import analytics.util.Logger;
import analytics.util.Preconditions;
import analytics.util.JsonUtils;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.SystemClock;
import android.text.TextUtils;

import com.reyun.solar.engine.report.SolarEngineEventTable;
import com.reyun.solar.engine.utils.SolarEngineUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The private helpers that take a database argument are called only from initReportManager, while
 * it holds lock and has a transaction open, so they begin no transaction of their own.
 */
public class DatabaseManager {

    private static final String TAG = "DatabaseManager";

    /**
     * Monitor taken by every public method, so reads and writes on this table never interleave. It
     * is public, so outside code that synchronizes on it also blocks database access here.
     */
    public final Object lock = new Object();

    /**
     * Each call asks this helper for the writable database again instead of keeping a handle in a
     * field.
     */
    public final EventDbHelper databaseHelper;
    /**
     * Concatenated directly into every SQL string, so it must be a valid table identifier; the
     * other values are mostly bound as arguments.
     */
    public final String tableName;
    /**
     * Receives a numeric code, the tag, the method name, a message and the exception when a
     * transactional block fails. Inserts use 20004; every other method uses 20002.
     */
    public final EventCallback errorReporter;

    public DatabaseManager(EventDbHelper databaseHelper, String tableName, EventCallback errorReporter) {
        this.databaseHelper = databaseHelper;
        this.tableName = tableName;
        this.errorReporter = errorReporter;
    }

    /**
     * 插入事件
     */
    public void insertEvent(SolarEngineEventTable eventTable) {
        // Writes one new row from the wrapper and its event. Status, priority and the ready flag
        // are stored as the caller set them, report_count always starts at 0, and app_key comes
        // from the SDK instance rather than the event.
        synchronized (lock) {
            if (EventCursorUtils.isNull(databaseHelper)) {
                Logger.warn(TAG, "database is null, cannot insert event");
                return;
            }
            // An exception while opening is only logged here. The isClosed check that follows is
            // what decides whether to go on, and every public method below repeats this pattern.
            SQLiteDatabase database = null;
            try {
                database = databaseHelper.getWritableDatabase();
            } catch (Exception e) {
                Logger.error(TAG, "insert", e);
            }
            if (SolarEngineUtils.isClosed(database)) {
                Logger.warn(TAG, "database is unavailable, cannot insert event");
                return;
            }

            try {

                // Used only to log how long the insert took.
                long startTime = SystemClock.elapsedRealtime();

                SolarEngineUtils.beginTransaction(database);

                ContentValues contentValues = new ContentValues();
                SolarEngineEvent event = eventTable.getEvent();

                // These checks sit inside the try block. Any exception from them is caught below,
                // reported with code 20004, and leaves the transaction unmarked so it does not
                // commit.
                Preconditions.check(SolarEngineSdk.getInstance().getAppId() != null, "getAppKey is null");
                Preconditions.check(eventTable.getSessionID() != null, "sessionID is null");
                Preconditions.check(eventTable.getEventID() != null, "eventID is null");
                Preconditions.check(event.getEventName() != null, "eventName is null");
                contentValues.put("event_id", eventTable.getEventID());
                contentValues.put("name", event.getEventName());
                contentValues.put("session_id", eventTable.getSessionID());
                contentValues.put("log_count", eventTable.getLogCount());
                contentValues.put("app_key", SolarEngineSdk.getInstance().getAppId());
                contentValues.put("time_stamp", event.getTimestamp());

                // Each property map is serialized while holding the lock the event exposes for
                // that map, so another thread cannot change it mid-serialization. The three locks
                // are taken one after another and never nested.
                String property = "";
                synchronized (event.getPropertyLock()) {
                    property = JsonUtils.toJsonString(event.getProperties());
                }
                String eventProperty = "";
                synchronized (event.getEventLock()) {
                    eventProperty = JsonUtils.toJsonString(event.getEventProperties());
                }
                String customProperty = "";
                synchronized (event.getCustomLock()) {
                    customProperty = JsonUtils.toJsonString(event.getCustomProperties());
                }

                contentValues.put("property", property);
                contentValues.put("event_property", eventProperty);
                contentValues.put("custom_property", customProperty);
                contentValues.put("priority", eventTable.getPriority());
                // A null or empty process name is stored as an empty string. Every later query
                // filters on the SDK's current process name, so a row stored under a different
                // name is not returned by them.
                contentValues.put("process_name", TextUtils.isEmpty(eventTable.getProcessName()) ? "" : eventTable.getProcessName());
                // Stored as 1 or 0 to match the is_ready arguments that the queries below bind as
                // the strings "1" and "0".
                contentValues.put("is_ready", eventTable.isReady() ? 1 : 0);
                contentValues.put("report_count", 0);
                contentValues.put("status", eventTable.getStatus());
                contentValues.put("tracker", event.getTracker().getType());
                contentValues.put("report_type", event.getReportType());

                // SQLiteDatabase.insert returns the new row id, or -1 when the insert fails
                // without throwing. The result is only logged.
                long result = database.insert(tableName, null, contentValues);
                Logger.debug(TAG, "insert event to " + tableName + " name = " + eventTable.getEvent().getEventName() + " eventID = " + eventTable.getEvent().getEventId()
                        + " result = " + result + " duration = " + (SystemClock.elapsedRealtime() - startTime) + "ms");
                // The transaction commits only when this mark is set before endTransaction runs in
                // the finally block. An exception before this point rolls the insert back.
                SolarEngineUtils.setTransactionSuccessful(database);
            } catch (Exception e) {
                Logger.error(TAG, "insert error ", e);
                errorReporter.log(20004, TAG, "insert", "insert error", e);
            } finally {
                SolarEngineUtils.endTransaction(database);
            }
        }
    }

    /**
     * 更新事件，数据库中已存在
     */
    public void updateEvent(SolarEngineEvent event) {
        // Rewrites a stored row matched by event id plus the SDK's current process name and app
        // key. The process_name, app_key and report_count columns keep their stored values. If no
        // row matches, update changes nothing and raises no error.
        synchronized (lock) {
            if (EventCursorUtils.isNull(databaseHelper)) {
                Logger.warn(TAG, "database is null, cannot update event");
                return;
            }
            SQLiteDatabase database = null;
            try {
                database = databaseHelper.getWritableDatabase();
            } catch (Exception e) {
                Logger.error(TAG, "updateEvent", e);
            }
            if (SolarEngineUtils.isClosed(database)) {
                Logger.warn(TAG, "database is unavailable, cannot update event");
                return;
            }
            try {
                Preconditions.check(event.getSessionId() != null, "sessionID is null");
                Preconditions.check(event.getEventId() != null, "eventID is null");
                Preconditions.check(event.getEventName() != null, "eventName is null");
                long startTime = SystemClock.elapsedRealtime();
                SolarEngineUtils.beginTransaction(database);
                ContentValues trackEventValue = new ContentValues();
                trackEventValue.put("event_id", event.getEventId());
                trackEventValue.put("name", event.getEventName());
                trackEventValue.put("session_id", event.getSessionId());
                trackEventValue.put("log_count", event.getLogCount());
                trackEventValue.put("time_stamp", event.getTimestamp());

                String property = "";
                synchronized (event.getPropertyLock()) {
                    property = JsonUtils.toJsonString(event.getProperties());
                }
                String eventProperty = "";
                synchronized (event.getEventLock()) {
                    eventProperty = JsonUtils.toJsonString(event.getEventProperties());
                }
                String customProperty = "";
                synchronized (event.getCustomLock()) {
                    customProperty = JsonUtils.toJsonString(event.getCustomProperties());
                }

                trackEventValue.put("property", property);
                trackEventValue.put("event_property", eventProperty);
                trackEventValue.put("custom_property", customProperty);

                trackEventValue.put("priority", event.getPriority());
                trackEventValue.put("is_ready", event.isReady() ? 1 : 0);
                trackEventValue.put("status", event.getStatus());
                trackEventValue.put("tracker", event.getTracker().getType());
                trackEventValue.put("report_type", event.getReportType());

                String whereClause = "event_id=? AND process_name=? AND app_key=?";
                // The three arguments fill the placeholders in order: event id, process name, app
                // key.
                String[] whereArgs = new String[]{event.getEventId(), SolarEngineSdk.getInstance().getProcessName(), SolarEngineSdk.getInstance().getAppId()};
                database.update(tableName, trackEventValue, whereClause, whereArgs);
                SolarEngineUtils.setTransactionSuccessful(database);
                // The debug log is skipped for events named _appEnd; the update itself happens
                // either way.
                if (!TextUtils.equals(event.getEventName(), "_appEnd")) {
                    Logger.debug(TAG, "updateEvent eventID = " + event.getEventId() + " name = " + event.getEventName() + " duration = " + (SystemClock.elapsedRealtime() - startTime) + "ms");
                }
            } catch (Exception e) {
                Logger.error("TrackManager", "updateEvent", e);
                errorReporter.log(20002, TAG, "updateEvent", "updateEvent error", e);
            } finally {
                SolarEngineUtils.endTransaction(database);
            }
        }
    }

    /**
     * 获取数据库中所有的未准备好的事件
     */
    public List getNotReadyEvents() {
        // Returns status-1 rows whose is_ready is 0 for this process and app key. null means the
        // database was unavailable or the query threw, because eventTables is only assigned after
        // the query succeeds.
        synchronized (lock) {
            if (EventCursorUtils.isNull(databaseHelper)) {
                Logger.warn(TAG, "getNotReady database is null");
                return null;
            }
            SQLiteDatabase database = null;
            try {
                database = databaseHelper.getWritableDatabase();
            } catch (Exception e) {
                Logger.error(TAG, "getNotReady", e);
            }
            if (SolarEngineUtils.isClosed(database)) {
                Logger.warn(TAG, "getNotReady database is unavailable");
                return null;
            }
            List eventTables = null;
            Cursor cursor = null;
            try {
                long startTime = SystemClock.elapsedRealtime();
                SolarEngineUtils.beginTransaction(database);
                // The status literal is written into the SQL, while process name, app key and the
                // ready flag "0" are bound in that order.
                cursor = database.rawQuery("SELECT * FROM " + tableName
                                + " WHERE status = '1' AND process_name=? AND app_key=? AND is_ready=?",
                        new String[]{SolarEngineSdk.getInstance().getProcessName(), SolarEngineSdk.getInstance().getAppId(), String.valueOf(0)});
                eventTables = EventCursorUtils.parseEngineEventTables(cursor);
                SolarEngineUtils.setTransactionSuccessful(database);
                Logger.debug(TAG, "getNotReady size = " + eventTables.size() + " duration = " + (SystemClock.elapsedRealtime() - startTime) + "ms");
            } catch (Exception e) {
                Logger.error(TAG, "getNotReady", e);
                errorReporter.log(20002, TAG, "getNotReady", "getNotReady error", e);
            } finally {
                SolarEngineUtils.endTransaction(database);
                // The cursor is closed after the transaction ends, and also on the error path.
                SolarEngineUtils.closeCursor(cursor);
            }
            return eventTables;
        }
    }

    /**
     * 获取可用的事件，需要上报的事件
     */
    public List getAvailableEvents(SolarEngineEvent event, int limit) {
        // Selects up to limit rows that are ready (is_ready 1) and in status 1 or 4, highest
        // priority first. Like getNotReadyEvents, it returns null when the database is unavailable
        // or the query throws.
        synchronized (lock) {
            if (EventCursorUtils.isNull(databaseHelper)) {
                Logger.warn(TAG, "getAvailable database is null");
                return null;
            }
            SQLiteDatabase database = null;
            try {
                database = databaseHelper.getWritableDatabase();
            } catch (Exception e) {
                Logger.error(TAG, "getAvailable", e);
            }
            if (SolarEngineUtils.isClosed(database)) {
                Logger.warn(TAG, "getAvailable database is unavailable");
                return null;
            }
            List eventTables = null;
            Cursor cursor = null;
            try {
                long startTime = SystemClock.elapsedRealtime();
                SolarEngineUtils.beginTransaction(database);
                String sql;
                String[] args;

                // With no event, the ordering is by priority alone. limit is bound as a string for
                // the LIMIT placeholder.
                if (event == null) {
                    sql = "SELECT * FROM " + tableName
                            + " WHERE (status = '4' OR status = '1') AND process_name=? AND app_key=? AND is_ready=? ORDER BY priority DESC LIMIT ?";
                    args = new String[]{SolarEngineSdk.getInstance().getProcessName(), SolarEngineSdk.getInstance().getAppId(), String.valueOf(1), String.valueOf(limit)};
                } else {
                    // The CASE term gives the row whose event_id matches the given event the sort
                    // key 0 and every other row 1, so that row comes first. Example: with limit
                    // 20, a ready matching row of priority 0 is still returned first, followed by
                    // the 19 highest-priority other rows.
                    sql = "SELECT * FROM " + tableName
                            + " WHERE (status IN (?, ?) ) AND process_name=? AND app_key=? AND is_ready=? ORDER BY CASE WHEN event_id=? THEN 0 ELSE 1 END, priority DESC LIMIT ?";
                    // Bound in placeholder order: 4 and 1 fill the IN list, then process name, app
                    // key, ready flag 1, the event id used by the CASE, and the limit.
                    args = new String[]{
                            String.valueOf(4),
                            String.valueOf(1),
                            SolarEngineSdk.getInstance().getProcessName(),
                            SolarEngineSdk.getInstance().getAppId(),
                            String.valueOf(1),
                            event.getEventId(),
                            String.valueOf(limit)};

                }
                cursor = database.rawQuery(sql, args);
                eventTables = EventCursorUtils.parseEngineEventTables(cursor);
                // Only non-empty results are logged, which keeps frequent empty polls out of the
                // log.
                if (eventTables.size() > 0) {
                    Logger.debug(TAG, "getAvailable size = " + eventTables.size() + " duration = " + (SystemClock.elapsedRealtime() - startTime) + "ms");
                }
                SolarEngineUtils.setTransactionSuccessful(database);
            } catch (Exception e) {
                Logger.error(TAG, "getAvailable", e);
                errorReporter.log(20002, TAG, "getAvailable", "getAvailable error", e);
            } finally {
                SolarEngineUtils.endTransaction(database);
                SolarEngineUtils.closeCursor(cursor);
            }
            return eventTables;
        }
    }

    /**
     * 上报管理的初始化操作
     * 1.删除数据库中废弃的event
     * 2.更新数据库中上报状态为上报中的event
     * 3.查询所有待上报的event，如果超过10000条，删除超出部分中最早的event
     *
     * @return 返回待上报的event的数量
     */
    public int initReportManager() {

        // Runs three steps in one transaction: delete rows in status 3 or -1, turn status 2 into
        // 4, then count rows in status 1 or 4 and delete the oldest ones above 10000. Returns the
        // resulting count.
        synchronized (lock) {
            if (EventCursorUtils.isNull(databaseHelper)) {
                Logger.warn(TAG, "initReportManager database is null");
                return 0;
            }
            SQLiteDatabase database = null;
            try {
                database = databaseHelper.getWritableDatabase();
            } catch (Exception e) {
                Logger.error(TAG, "initReportManager ", e);
            }

            if (SolarEngineUtils.isClosed(database)) {
                Logger.warn(TAG, "initReportManager database is unavailable");
                return 0;
            }
            Cursor cursor = null;
            int curSize = 0;
            try {
                long startTime = SystemClock.elapsedRealtime();
                SolarEngineUtils.beginTransaction(database);
                // 删除废弃的数据
                deleteUnavailableEvents(database);
                // 将上报中的事件更新为上报失败
                markReportingEventsAsFailed(database);
                // The count runs after the deletion and the 2-to-4 rewrite. Rows that were left in
                // status 2 are therefore counted as pending, and rows in status 3 or -1 are gone.
                cursor = queryAvailableEventCount(database);
                // The helper returns null if the count query threw. curSize then stays 0, so no
                // trimming happens.
                if (cursor != null && cursor.moveToFirst()) {
                    curSize = cursor.getInt(cursor.getColumnIndexOrThrow("count"));
                }
                // Example: 10250 pending rows give an offset of 250. deleteOverflowEvents removes
                // the 250 oldest by time_stamp, and if it reports 250, curSize becomes 10000. At
                // or below 10000 the offset is 0 and nothing is deleted.
                int offset = Math.max(curSize - 10000, 0);
                if (offset > 0) {
                    Logger.debug(TAG, "initReportManager current count = " + curSize + " offset = " + offset);
                    int delCount = deleteOverflowEvents(curSize, database);
                    // A result of -1 (error) or 0 leaves curSize unchanged and dispatches no
                    // delete event.
                    if (delCount > 0) {
                        // Dispatched while lock is still held and before this transaction commits.
                        trackDeleteEvent();
                        curSize = curSize - delCount;
                    }
                    Logger.debug(TAG, "initReportManager current count = " + curSize + " offset = " + offset + " delete count = " + delCount);
                }
                SolarEngineUtils.setTransactionSuccessful(database);
                Logger.debug(TAG, "initReportManager duration = " + (SystemClock.elapsedRealtime() - startTime) + "ms");
            } catch (Exception e) {
                Logger.error(TAG, "initReportManager ", e);
                errorReporter.log(20002, TAG, "initReportManager", "initReportManager error", e);
            } finally {
                SolarEngineUtils.closeCursor(cursor);
                SolarEngineUtils.endTransaction(database);
            }
            // Returns 0 when the database is unavailable. Otherwise it returns the pending count
            // after trimming, which is still the untrimmed count if the delete failed. If an
            // exception reached the catch, it returns whatever curSize held at that point.
            return curSize;
        }
    }

    /**
     * 删除废弃的事件
     */
    private void deleteUnavailableEvents(SQLiteDatabase database) {
        // Uses the same condition as deleteInvalidEvents, but inside the caller's transaction.
        // Errors are only logged here, so a failed delete does not stop the later steps of
        // initReportManager.
        try {
            long startTime = SystemClock.elapsedRealtime();
            String deleteSql = "(status=? OR status=?) AND process_name=? AND app_key=?";
            String[] deleteArgs = new String[]{String.valueOf(3), String.valueOf(-1), SolarEngineSdk.getInstance().getProcessName(), SolarEngineSdk.getInstance().getAppId()};
            int deleteCount = database.delete(tableName, deleteSql, deleteArgs);
            Logger.debug(TAG, "deleteUnAvailableEvents result = " + deleteCount + " duration = " + (SystemClock.elapsedRealtime() - startTime) + "ms");
        } catch (Exception e) {
            Logger.error(TAG, "deleteUnAvailableEvents", e);
        }
    }

    /**
     * 查未上报的事件数量
     */
    private Cursor queryAvailableEventCount(SQLiteDatabase database) {
        // Returns an open cursor that the caller must close, or null on error; initReportManager
        // closes it in its finally block. The query runs in the return statement, so the logged
        // duration covers only building the SQL and arguments.
        try {
            long startTime = SystemClock.elapsedRealtime();
            String sql = "SELECT COUNT(*) AS count FROM " + tableName
                    + " WHERE (status=? OR status=?) AND process_name=? AND app_key=?";
            String[] args = new String[]{String.valueOf(1), String.valueOf(4), SolarEngineSdk.getInstance().getProcessName(), SolarEngineSdk.getInstance().getAppId()};
            Logger.debug(TAG, "getAvailableEventCount duration = " + (SystemClock.elapsedRealtime() - startTime) + "ms");
            return database.rawQuery(sql, args);
        } catch (Exception e) {
            Logger.error(TAG, "getAvailableEventCount", e);
            return null;
        }
    }

    /**
     * 删除超出10000条的最早的待上报事件
     *
     * @return 删除的数量，出错时返回-1
     */
    private int deleteOverflowEvents(int currentCount, SQLiteDatabase database) {
        // Deletes through a subquery. The inner SELECT picks the event ids of the oldest
        // currentCount - 10000 rows in status 1 or 4 for this process and app key, and the delete
        // removes rows whose event_id is in that set. The caller invokes it only when currentCount
        // is above 10000, so the limit is positive.
        try {
            String sql = "SELECT event_id FROM " + tableName
                    + " WHERE status IN (?,?) AND process_name=? AND app_key=? ORDER BY time_stamp ASC LIMIT ?";
            String sqlDelete = "event_id IN (" + sql + ")";
            // All five arguments belong to the subquery's placeholders, in order. Example:
            // currentCount 10003 binds LIMIT 3.
            String[] argsDelete = new String[]{String.valueOf(1), String.valueOf(4), SolarEngineSdk.getInstance().getProcessName(), SolarEngineSdk.getInstance().getAppId(), String.valueOf(currentCount - 10000)};
            return database.delete(tableName, sqlDelete, argsDelete);
        } catch (Exception e) {
            Logger.error(TAG, "getDeleteResult", e);
            return -1;
        }
    }

    /**
     * Dispatches a delete event built by the factory through the SDK instance. It does not touch
     * this table.
     */
    public static void trackDeleteEvent() {
        SolarEngineSdk.getInstance().dispatchEvent(EventFactory.createDeleteEvent());
    }

    /**
     * 更新数据库中正在上报中的事件的状态为失败
     */
    private void markReportingEventsAsFailed(SQLiteDatabase database) {
        // Moves rows in status 2 to status 4, so that the status 1 or 4 filter in
        // getAvailableEvents selects them again. report_count is left unchanged.
        try {
            long startTime = SystemClock.elapsedRealtime();
            ContentValues values = new ContentValues();
            values.put("status", 4);
            String whereClause = "status=? AND process_name=? AND app_key=?";
            String[] whereArgs = new String[]{String.valueOf(2), SolarEngineSdk.getInstance().getProcessName(), SolarEngineSdk.getInstance().getAppId()};
            int result = database.update(tableName, values, whereClause, whereArgs);
            Logger.debug(TAG, "updateReportingEventsToFailed result = " + result + " duration = " + (SystemClock.elapsedRealtime() - startTime) + "ms");
        } catch (Exception e) {
            Logger.error(TAG, "updateReportingEventsToFailed", e);
        }
    }

    /**
     * 上报成功更新eventID事件
     */
    public void updateReportStateSuccess(List eventTables) {
        // Only entries whose event reports success are moved to status 3; the others in the list
        // are not touched. A null helper or an empty list returns before the database is opened.
        // All updates share one transaction, so an exception partway through commits none of them.
        synchronized (lock) {
            if (EventCursorUtils.isNull(databaseHelper) || EventCursorUtils.isEmpty(eventTables)) {
                Logger.warn(TAG, "updateReportStateSuccess database is null or eventTables is empty");
                return;
            }
            SQLiteDatabase database = null;
            try {
                database = databaseHelper.getWritableDatabase();
            } catch (Exception e) {
                Logger.error(TAG, "updateReportStateSuccess", e);
            }
            if (SolarEngineUtils.isClosed(database)) {
                Logger.warn(TAG, "updateReportStateSuccess database is unavailable");
                return;
            }
            try {
                long startTime = SystemClock.elapsedRealtime();
                SolarEngineUtils.beginTransaction(database);
                for (Iterator it = eventTables.iterator(); it.hasNext(); ) {
                    SolarEngineEventTable event = (SolarEngineEventTable) it.next();
                    if (event.getEvent().isReportSuccess()) {
                        ContentValues values = new ContentValues();
                        values.put("status", 3);
                        String whereClause = "event_id=? AND process_name=? AND app_key=?";
                        // Each row is matched by the entry's event id plus the SDK's current
                        // process name and app key, as in every update here.
                        String[] whereArgs = new String[]{String.valueOf(event.getEventID()), SolarEngineSdk.getInstance().getProcessName(), SolarEngineSdk.getInstance().getAppId()};
                        database.update(tableName, values, whereClause, whereArgs);
                    }
                }
                SolarEngineUtils.setTransactionSuccessful(database);
                // The logged size is the whole list, not the number of rows moved to status 3.
                Logger.debug(TAG, "updateReportStateSuccess size = " + eventTables.size() + " duration = " + (SystemClock.elapsedRealtime() - startTime) + "ms");
            } catch (Exception e) {
                Logger.error(TAG, "updateReportStateSuccess", e);
                errorReporter.log(20002, TAG, "updateReportStateSuccess", "updateReportStateSuccess error", e);
            } finally {
                SolarEngineUtils.endTransaction(database);
            }
        }
    }

    /**
     * 上报失败更新eventID事件
     */
    public void updateReportStateFailed(List eventTables) {
        // Writes back the status and report_count each entry already carries. The caller chooses
        // the new status; this method applies it to every entry in one transaction.
        synchronized (lock) {
            if (EventCursorUtils.isNull(databaseHelper) || EventCursorUtils.isEmpty(eventTables)) {
                Logger.warn(TAG, "updateReportStateFailed database is null or eventTables is empty");
                return;
            }
            SQLiteDatabase database = null;
            try {
                database = databaseHelper.getWritableDatabase();
            } catch (Exception e) {
                Logger.error(TAG, "updateReportStateFailed", e);
            }
            if (SolarEngineUtils.isClosed(database)) {
                Logger.warn(TAG, "updateReportStateFailed database is unavailable");
                return;
            }
            try {
                long startTime = SystemClock.elapsedRealtime();
                SolarEngineUtils.beginTransaction(database);
                for (Iterator it = eventTables.iterator(); it.hasNext(); ) {
                    SolarEngineEventTable event = (SolarEngineEventTable) it.next();
                    ContentValues values = new ContentValues();
                    values.put("status", event.getStatus());
                    values.put("report_count", event.getReportCount());
                    String whereClause = "event_id=? AND process_name=? AND app_key=?";
                    String[] whereArgs = new String[]{String.valueOf(event.getEventID()), SolarEngineSdk.getInstance().getProcessName(), SolarEngineSdk.getInstance().getAppId()};
                    database.update(tableName, values, whereClause, whereArgs);
                }
                SolarEngineUtils.setTransactionSuccessful(database);
                Logger.debug(TAG, "updateReportStateFailed size = " + eventTables.size() + " duration = " + (SystemClock.elapsedRealtime() - startTime) + "ms");
            } catch (Exception e) {
                Logger.error(TAG, "updateReportStateFailed", e);
                errorReporter.log(20002, TAG, "updateReportStateFailed", "updateReportStateFailed error", e);
            } finally {
                SolarEngineUtils.endTransaction(database);
            }
        }
    }

    /**
     * 上报中更新eventID事件
     */
    public void updateReportStateReporting(List eventTables) {
        // Sets status 2 on every entry and stores its report_count. Rows still in status 2 when
        // initReportManager next runs are turned into status 4 there.
        synchronized (lock) {
            if (EventCursorUtils.isNull(databaseHelper) || EventCursorUtils.isEmpty(eventTables)) {
                Logger.warn(TAG, "updateReportStateReporting database is null or eventTables is empty");
                return;
            }
            SQLiteDatabase database = null;
            try {
                database = databaseHelper.getWritableDatabase();
            } catch (Exception e) {
                Logger.error(TAG, "updateReportStateReporting", e);
            }
            if (SolarEngineUtils.isClosed(database)) {
                Logger.warn(TAG, "updateReportStateReporting database is unavailable");
                return;
            }
            try {
                long startTime = SystemClock.elapsedRealtime();
                SolarEngineUtils.beginTransaction(database);
                for (Iterator it = eventTables.iterator(); it.hasNext(); ) {
                    SolarEngineEventTable event = (SolarEngineEventTable) it.next();
                    ContentValues values = new ContentValues();
                    values.put("status", 2);
                    values.put("report_count", event.getReportCount());
                    String whereClause = "event_id=? AND process_name=? AND app_key=?";
                    String[] whereArgs = new String[]{String.valueOf(event.getEventID()), SolarEngineSdk.getInstance().getProcessName(), SolarEngineSdk.getInstance().getAppId()};
                    database.update(tableName, values, whereClause, whereArgs);
                }
                SolarEngineUtils.setTransactionSuccessful(database);
                Logger.debug(TAG, "updateReportStateReporting size = " + eventTables.size() + " duration = " + (SystemClock.elapsedRealtime() - startTime) + "ms");
            } catch (Exception e) {
                Logger.error(TAG, "updateReportStateReporting", e);
                errorReporter.log(20002, TAG, "updateReportStateReporting", "updateReportStateReporting error", e);
            } finally {
                SolarEngineUtils.endTransaction(database);
            }
        }
    }

    /**
     * 通过EventName查询对应状态的数据
     */
    public List getEventsByName(String eventName, String[] eventStatus) {
        // Returns rows with the given name whose status is in eventStatus, for this process and
        // app key. null means the database was unavailable. If the query throws, the empty list
        // created below is returned, because the parsed result never replaces it.
        synchronized (lock) {
            if (EventCursorUtils.isNull(databaseHelper)) {
                Logger.warn(TAG, "database is null, cannot get event by event name");
                return null;
            }
            SQLiteDatabase database = null;
            try {
                database = databaseHelper.getWritableDatabase();
            } catch (Exception e) {
                Logger.error(TAG, "getEventByEventName", e);
            }
            if (SolarEngineUtils.isClosed(database)) {
                Logger.warn(TAG, "database is unavailable, cannot get event by event name");
                return null;
            }
            List eventTables = new ArrayList();
            Cursor cursor = null;
            try {
                long startTime = SystemClock.elapsedRealtime();
                SolarEngineUtils.beginTransaction(database);
                // The status values are joined with commas straight into the IN list rather than
                // bound, so each must be a literal that SQLite can parse. Example: {"1","4"} gives
                // status IN (1,4).
                String sql = "SELECT * FROM " + tableName + " WHERE name=? AND status IN ("
                        + TextUtils.join(",", eventStatus) + ") AND process_name=? AND app_key =?";
                cursor = database.rawQuery(sql, new String[]{eventName, SolarEngineSdk.getInstance().getProcessName(), SolarEngineSdk.getInstance().getAppId()});
                eventTables = EventCursorUtils.parseEngineEventTables(cursor);
                SolarEngineUtils.setTransactionSuccessful(database);
                Logger.debug(TAG, "getEventByEventName eventName = " + eventName + " status = " + TextUtils.join(",", eventStatus) + " size = " + eventTables.size() + " duration = " + (SystemClock.elapsedRealtime() - startTime) + "ms");
            } catch (Exception e) {
                Logger.error(TAG, "getEventByEventName", e);
                errorReporter.log(20002, TAG, "getEventByEventName", "getEventByEventName error", e);
            } finally {
                SolarEngineUtils.endTransaction(database);
                SolarEngineUtils.closeCursor(cursor);
            }
            return eventTables;
        }
    }

    /**
     * 删除数据库中失效的事件
     */
    public void deleteInvalidEvents() {
        // Uses the same condition as deleteUnavailableEvents, but as a standalone call with its
        // own lock, transaction and error reporting. The number of deleted rows is neither
        // returned nor logged.
        synchronized (lock) {
            if (EventCursorUtils.isNull(databaseHelper)) {
                Logger.warn(TAG, "deleteInvalidEvents database is null");
                return;
            }
            SQLiteDatabase database = null;
            try {
                database = databaseHelper.getWritableDatabase();
            } catch (Exception e) {
                Logger.error(TAG, "deleteInvalidEvents", e);
            }
            if (SolarEngineUtils.isClosed(database)) {
                Logger.warn(TAG, "deleteInvalidEvents database is unavailable");
                return;
            }
            try {
                SystemClock.elapsedRealtime();
                SolarEngineUtils.beginTransaction(database);
                String whereClause = "(status=? OR status=?) AND process_name=? AND app_key=?";
                String[] whereArgs = new String[]{String.valueOf(3), String.valueOf(-1), SolarEngineSdk.getInstance().getProcessName(), SolarEngineSdk.getInstance().getAppId()};
                database.delete(tableName, whereClause, whereArgs);
                SolarEngineUtils.setTransactionSuccessful(database);
            } catch (Exception e) {
                Logger.error(TAG, "deleteInvalidEvents", e);
                errorReporter.log(20002, TAG, "deleteInvalidEvents", "deleteInvalidEvents error", e);
            } finally {
                SolarEngineUtils.endTransaction(database);
            }
        }
    }
}
