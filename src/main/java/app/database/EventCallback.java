package app.database;

import analytics.SolarEngineEvent;

import java.util.List;

/**
 * Listener for tracked, updated, loaded and reported events, plus a log hook taking a log type,
 * class name, method name, message and optional exception.
 */
public interface EventCallback {
    void onEventTracked(SolarEngineEvent event);

    void onEventUpdated(SolarEngineEvent event);

    void onEventsLoaded(List events);

    void onEventsReported(List events, int code, String message);

    void log(int type, String className, String method, String msg, Exception exception);
}
