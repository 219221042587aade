/*
 * Gives the reporting code access to the tracker's storage, batch limits, threads, listener,
 * formatter and request queue; TrackerCore implements it.
 */
package app.database;

import analytics.network.RequestQueue;

/**
 * What a ReportManager reads from the tracker it reports for.
 */
public interface ReportContext {
    DatabaseManager getStorage();

    /**
     * Stored events that start a batch.
     */
    int getMaxReportSize();

    /**
     * Milliseconds between periodic flushes.
     */
    int getReportTimeout();

    ReportConfig getConfig();

    /**
     * Its serial thread handles events and database work, and its network thread sends the
     * batches.
     */
    TrackerCore.CoreExecutor getExecutor();

    /**
     * Never null.
     */
    EventCallback getListener();

    EventDecorator getFormatter();

    /**
     * The queue the batches are sent through.
     */
    RequestQueue getRequestQueue();
}
