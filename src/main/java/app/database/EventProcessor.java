/*
 * Default event handler. Tracking wraps the event as a table row for the current process, stores
 * the row when the event asks for storage, and hands the event to the report manager. Updates go
 * straight to the report manager.
 */
package app.database;

import analytics.SolarEngineSdk;
import analytics.SolarEngineEvent;

import com.reyun.solar.engine.report.SolarEngineEventTable;

import analytics.util.Logger;

public class EventProcessor implements EventHandler {

    public final DatabaseManager database;
    public final ReportManager reportManager;

    public EventProcessor(DatabaseManager database, ReportManager reportManager) {
        this.database = database;
        this.reportManager = reportManager;
    }

    /**
     * Preparation does nothing in this handler.
     */
    @Override
    public void prepareEvent(SolarEngineEvent event) {
    }

    @Override
    public void trackEvent(SolarEngineEvent event) {
        try {
            // A new row starts with a report count of 0.
            SolarEngineEventTable dbEvent = new SolarEngineEventTable(event, SolarEngineSdk.getInstance().getProcessName(), 0);
            // Events without storage skip the insert but are still announced to the report manager.
            if (event.isStorage()) {
                database.insertEvent(dbEvent);
            }
            reportManager.noticeEventStart(event);
        } catch (Exception e) {
            // Insert or notify failures are logged and not rethrown to the calling task.
            Logger.error("EventProcessor", "trackEvent error", e);
        }
    }

    @Override
    public void updateEvent(SolarEngineEvent event) {
        reportManager.updateEvent(event);
    }
}
