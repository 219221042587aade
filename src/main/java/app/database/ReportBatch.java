/*
 * Holds the event rows sent in one request, so that the success and failure callbacks act on
 * exactly the rows that were sent.
 */
package app.database;

import com.reyun.solar.engine.report.SolarEngineEventTable;

import java.util.List;

public class ReportBatch {
    private final List<SolarEngineEventTable> events;

    public ReportBatch(List<SolarEngineEventTable> events) {
        this.events = events;
    }

    public List<SolarEngineEventTable> getEvents() {
        return events;
    }
}
