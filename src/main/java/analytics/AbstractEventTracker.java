/*
 * Base class for trackers whose events get reported. Each hook fetches the shared event sender
 * from the SolarEngineSdk singleton and passes the event on: notice on prepare, trackEvent on
 * report, updateEvent on finish. Every hook does nothing for a null event or a null sender, and
 * the sender is null whenever event reporting is disabled.
 */
package analytics;

import analytics.util.Logger;

import com.reyun.solar.engine.utils.TrackerUtils;

/**
 * 上报类事件处理器的基类，将事件交给事件发送器处理
 */
public abstract class AbstractEventTracker extends EventHandler {
    /**
     * 通知事件发送器有新事件
     *
     * @param params
     */
    @Override
    public void onPrepare(SolarEngineEvent params) {
        app.database.TrackManager eventSender = SolarEngineSdk.getInstance().getEventSender();
        if (params == null || eventSender == null) return;
        eventSender.notice(params.getEventId());
    }

    /**
     * 上报类事件的数据记录
     *
     * @param params 事件参数
     */
    @Override
    public void report(SolarEngineEvent params) {
        app.database.TrackManager eventSender = SolarEngineSdk.getInstance().getEventSender();
        if (params == null || eventSender == null) return;
        eventSender.trackEvent(params);
    }

    /**
     * 更新事件数据
     *
     * @param params
     */
    @Override
    public void onFinish(SolarEngineEvent params) {
        if (params == null) return;
        try {
            // refreshIds runs before the sender lookup, so it still runs when no sender exists.
            // Any exception from either step is logged rather than thrown to the caller.
            TrackerUtils.refreshIds(params);
            app.database.TrackManager eventSender = SolarEngineSdk.getInstance().getEventSender();
            if (eventSender == null) return;
            eventSender.updateEvent(params);
        } catch (Exception e) {
            Logger.error("SolarEngineTracker", "updateEvent error", e);
        }
    }
}
