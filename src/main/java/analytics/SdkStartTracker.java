/*
 * Event handler for SDK-start events that takes its parent's type but adds no properties. track
 * marks the event ready at once, or asks its dependencies to load with a TrackerCallback that
 * later calls onFinish here. report and that callback both end in onFinish, which passes the event
 * to the SDK's event sender through updateEvent.
 */
package analytics;

import analytics.util.Logger;

import app.database.TrackManager;

public class SdkStartTracker extends EventHandler {
    public final EventHandler parentTracker;

    public SdkStartTracker(EventHandler parentTracker) {
        this.parentTracker = parentTracker;
    }

    @Override
    public int getType() {
        // -1 when there is no parent.
        return parentTracker == null ? -1 : parentTracker.getType();
    }

    @Override
    public SolarEngineEvent track(SolarEngineEvent event) {
        if (null == event) return null;
        Logger.debug("SolarEngineEventTrackerForSDKStart", " trackEvent:  name = " + event.getEventType().getEventName()
                + " status = " + event.getStatus() + " isReady = " + event.isReady()
                + " dependency = " + (event.getDependency() == null ? null : event.getDependency().getDependencies()));
        DependencyProxy dependency = event.getDependency();
        boolean isReady = dependency == null || dependency.areAllReady();
        event.setReady(isReady);
        // dependency is non-null here, since a null dependency makes isReady true.
        if (!isReady) dependency.requestDependencies(event, new SolarEngineTracker.TrackerCallback(this, event));
        return event;
    }

    @Override
    public void report(SolarEngineEvent event) {
        if (null == event) return;
        // Events still waiting on dependencies are finished later by the callback.
        if (event.isReady()) {
            onFinish(event);
        }
    }

    @Override
    public void onFinish(SolarEngineEvent event) {
        TrackManager eventSender = SolarEngineSdk.getInstance().getEventSender();
        if (eventSender == null) {
            return;
        }
        eventSender.updateEvent(event);
    }

    @Override
    public void onPrepare(SolarEngineEvent event) {
    }
}
