/*
 * Entry point for tracking: drops null events, checks the SDK-wide reporting switch, and hands
 * each remaining event to the handler the event supplies. trackEvent is an alias for track.
 */
package analytics;

import analytics.util.Logger;

/**
 * 事件追踪管理类
 */
public class TrackManager {

    /**
     * 事件追踪
     */
    public void track(SolarEngineEvent event) {
        if (event == null) {
            return;
        }

        // 追踪开关校验
        if (!SolarEngineSdk.getInstance().isReportEventEnabled()) {
            Logger.warn("TrackManager", "Event tracking is disabled");
            return;
        }
        event.getTracker().handle(event);
    }

    public void trackEvent(SolarEngineEvent event) {
        track(event);
    }
}
