/*
 * Main event tracker (type 1): prepares an event and fills in its standard properties. track
 * records whether dependencies are ready, asking for them with a TrackerCallback if not. It then
 * adds tracking properties, the event name, the log count and the channel, and merges super
 * properties, whether or not the event is ready. TrackerCallback finishes an event through its
 * tracker's onFinish once every dependency is ready.
 */
package analytics;

import com.reyun.solar.engine.utils.TrackerUtils;

import java.util.concurrent.ConcurrentHashMap;

import analytics.util.Logger;
import analytics.util.NullUtils;
import analytics.util.OsUtils;

public class SolarEngineTracker extends AbstractEventTracker {

    @Override
    public int getType() {
        return 1;
    }

    @Override
    public SolarEngineEvent track(SolarEngineEvent event) {
        if (null == event) return null;
        try {
            /// check resources
            DependencyProxy dependency = event.getDependency();
            boolean isReady = dependency == null || dependency.areAllReady();
            event.setReady(isReady);
            // The properties below are filled in either way; the callback finishes the event when
            // the dependencies arrive.
            if (!isReady) dependency.requestDependencies(event, new TrackerCallback(this, event));
            TrackerUtils.setTrackProperties(SolarEngineSdk.getInstance().getAppContext(), event);
            event.updateProperty("_event_name", event.getEventName());
            event.putEventProperty("_log_count", event.getLogCount());
            String channel = SolarEngineSdk.getInstance().getChannel();
            // Falls back to the app channel under the UMENG_CHANNEL key when the SDK has none; a
            // null result leaves _channel out, because putEventProperty skips null.
            if (NullUtils.isEmpty(channel)) {
                channel = OsUtils.getAppChannel(SolarEngineSdk.getInstance().getAppContext(), "UMENG_CHANNEL");
            }
            event.putEventProperty("_channel", channel);
            TrackerUtils.mergeSuperProperties(event);
        } catch (Exception e) {
            // Any failure is logged and the event is still returned, possibly with only some
            // properties set.
            Logger.error("SolarEngineTracker", "trackEvent error", e);
        }

        return event;
    }

    public static class TrackerCallback implements DependencyCallback {
        public final EventHandler tracker;
        public final SolarEngineEvent event;

        public TrackerCallback(EventHandler tracker, SolarEngineEvent event) {
            this.tracker = tracker;
            this.event = event;
        }

        @Override
        public void onDependenciesReady(ConcurrentHashMap deps) {
            // Checked again because this may fire while other dependencies are still pending; in
            // that case onFinish is not called.
            if (event.getDependency().areAllReady()) {
                event.setReady(true);
                tracker.onFinish(event);
            }
        }
    }
}
