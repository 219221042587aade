package app.database;

import analytics.SolarEngineEvent;

import java.util.List;

/**
 * Listener for tracked, updated, loaded and reported events, plus a log hook taking a level, tag,
 * message and optional exception.
 */
public interface EventCallback {
    void onEventTracked(SolarEngineEvent event);

    void onEventUpdated(SolarEngineEvent event);

    void onEventsLoaded(List events);

    void onEventsReported(List eventList, int httpCode, String result);

    void log(int level, String messageTag, String message, String string, Exception throwable);
}
