/*
 * Keeps one tracking manager per token and runs event operations on the core's executor, so
 * callers return at once. Track, update, notice, start and query calls each queue a task that
 * reaches the processor, report manager or database held by the TrackerCore. Every queued task
 * except the query catches its exceptions and logs them.
 */
package app.database;

import analytics.SolarEngineEvent;

import android.content.Context;
import android.text.TextUtils;

import analytics.util.Logger;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public final class TrackManager {

    /**
     * Maps each token to its manager for getInstance.
     */
    public static final ConcurrentHashMap instances = new ConcurrentHashMap();

    public final TrackerCore core;

    public TrackManager(String token, Context context, ReportConfig config) {
        this.core = new TrackerCore(token, this);
        // The core is initialized with the context before the config is applied.
        core.initialize(context);
        core.configure(config);
    }

    /**
     * Synchronized so two callers with the same token cannot both create a manager; once one
     * exists, later context and config arguments are ignored.
     */
    public static synchronized TrackManager getInstance(String token, Context context, ReportConfig config) {
        // 检查 token 是否非空
        if (TextUtils.isEmpty(token)) {
            // Null or empty tokens get no manager, so callers must handle a null result.
            return null;
        }

        // 查找或创建 TrackManager 实例
        TrackManager manager = (TrackManager) instances.get(token);
        if (EventCursorUtils.isNull(manager)) {
            manager = new TrackManager(token, context, config);
            instances.put(token, manager);
        }
        return manager;
    }

    public void startEvent(SolarEngineEvent event) {
        core.getExecutor().execute(() -> doStartEvent(event));
    }

    public void start() {
        // Starting is a flush with a null event.
        startEvent(null);
    }

    public void trackEvent(SolarEngineEvent event) {
        // Null events are dropped before queueing, whereas startEvent accepts null.
        if (event == null) {
            return;
        }
        core.getExecutor().execute(() -> doTrackEvent(event));
    }

    public void updateEvent(SolarEngineEvent event) {
        if (event == null) {
            return;
        }
        core.getExecutor().execute(() -> doUpdateEvent(event));
    }

    public void notice(String eventId) {
        core.getExecutor().execute(() -> doNotice(eventId));
    }

    private void doStartEvent(SolarEngineEvent event) {
        try {
            core.getReportManager().flushEvent(event);
        } catch (Exception e) {
            Logger.error("TrackManager", "start error", e);
        }
    }

    /**
     * Order matters: prepare, then process (which inserts the row when storage is on and notifies
     * the report manager), then tell the listener. Failures are only logged.
     */
    private void doTrackEvent(SolarEngineEvent event) {
        try {
            core.getProcessor().prepareEvent(event);
            core.getProcessor().trackEvent(event);
            core.getListener().onEventTracked(event);
        } catch (Exception e) {
            Logger.error("TrackManager", "trackEvent error", e);
        }
    }

    private void doUpdateEvent(SolarEngineEvent event) {
        try {
            core.getProcessor().updateEvent(event);
            core.getListener().onEventUpdated(event);
        } catch (Exception e) {
            Logger.error("TrackManager", "updateEvent error", e);
        }
    }

    private void doNotice(String eventId) {
        try {
            core.getReportManager().noticeEventId(eventId);
        } catch (Exception e) {
            Logger.error("TrackManager", "notice error", e);
        }
    }

    public void queryEvents(String eventName, String[] subEventNames, EventsCallback callback) {
        core.getExecutor().execute(() -> doQuery(eventName, subEventNames, callback));
    }

    private void doQuery(String eventName, String[] subEventNames, EventsCallback callback) {
        // This method has no try-catch, so a database exception ends the task and the callback is
        // not called.
        List list = core.getDatabase().getEventsByName(eventName, subEventNames);
        if (callback != null) {
            callback.onEventsReady(list);
        }
    }

    public TrackerCore getCore() {
        return core;
    }

    public void flush() {
        // Runs on the caller's thread rather than through the executor.
        core.flush();
    }

    public interface EventsCallback {
        void onEventsReady(List events);
    }

}
