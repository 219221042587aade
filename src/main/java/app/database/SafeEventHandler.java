/*
 * Wraps an EventProcessor and forwards each handler call to it, or does nothing when it was built
 * with a null processor.
 */
package app.database;

import analytics.SolarEngineEvent;

public class SafeEventHandler implements EventHandler {

    public final EventProcessor processor;

    public SafeEventHandler(EventProcessor processor) {
        this.processor = processor;
    }

    @Override
    public void prepareEvent(SolarEngineEvent event) {
        // The null check runs on every call rather than once in the constructor.
        if (EventCursorUtils.isNull(processor)) {
            return;
        }
        processor.prepareEvent(event);
    }

    @Override
    public void trackEvent(SolarEngineEvent event) {
        if (EventCursorUtils.isNull(processor)) {
            return;
        }
        processor.trackEvent(event);
    }

    @Override
    public void updateEvent(SolarEngineEvent event) {
        if (EventCursorUtils.isNull(processor)) {
            return;
        }
        processor.updateEvent(event);
    }

}
