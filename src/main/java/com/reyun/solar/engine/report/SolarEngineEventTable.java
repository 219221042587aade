/*
 * Pairs an in-memory event with two fields that only the row keeps, the writing process name and
 * the send count. The event's own fields pass through as getters, so row and event cannot drift
 * apart. setStatus writes through to the event, so every holder of that event sees a status
 * change. The SQL strings are format templates, and callers fill in the table name with
 * String.format before running them.
 */
package com.reyun.solar.engine.report;

import analytics.SolarEngineEvent;

/**
 * One stored row: the event plus what only the row keeps, the process that wrote it and how often
 * it was sent.
 */
public class SolarEngineEventTable {

    /**
     * The events table; %s is the table name.
     */
    public static final String SQL_CREATE_TABLE = "CREATE TABLE IF NOT EXISTS %s ("
            + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
            + "event_id TEXT, "
            + "name TEXT, "
            + "session_id TEXT, "
            + "app_key TEXT, "
            + "log_count INTEGER, "
            + "time_stamp INTEGER, "
            + "property TEXT, "
            + "event_property TEXT, "
            + "custom_property TEXT, "
            + "priority INTEGER, "
            + "process_name TEXT, "
            + "is_ready INTEGER, "
            + "report_count INTEGER, "
            + "status INTEGER, "
            + "tracker INTEGER, "
            + "report_type INTEGER)";

    /**
     * Also a template; %s is filled the same way as in SQL_CREATE_TABLE.
     */
    public static final String SQL_DROP_TABLE = "DROP TABLE IF EXISTS %s";

    private final SolarEngineEvent event;
    private final String processName;
    /**
     * The only mutable row-only field, changed through setReportCount.
     */
    private int reportCount;

    public SolarEngineEventTable(SolarEngineEvent event, String processName, int reportCount) {
        this.event = event;
        this.processName = processName;
        this.reportCount = reportCount;
    }

    public SolarEngineEvent getEvent() {
        return event;
    }

    public String getEventID() {
        return event.getEventId();
    }

    public String getSessionID() {
        return event.getSessionId();
    }

    public int getLogCount() {
        return event.getLogCount();
    }

    public int getPriority() {
        return event.getPriority();
    }

    public boolean isReady() {
        return event.isReady();
    }

    public int getStatus() {
        return event.getStatus();
    }

    public void setStatus(int status) {
        event.setStatus(status);
    }

    public String getProcessName() {
        return processName;
    }

    public int getReportCount() {
        return reportCount;
    }

    public void setReportCount(int reportCount) {
        this.reportCount = reportCount;
    }
}
