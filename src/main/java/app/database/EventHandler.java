/*
 * Steps an event goes through: prepare, track, and later update.
 */
package app.database;

import analytics.SolarEngineEvent;

public interface EventHandler {
    void prepareEvent(SolarEngineEvent event);

    void trackEvent(SolarEngineEvent event);

    void updateEvent(SolarEngineEvent event);
}
