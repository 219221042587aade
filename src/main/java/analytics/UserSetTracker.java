/*
 * Event tracker of type 3 that marks an event ready and fills in user-set properties, tagging it
 * with _type 'userset' and with _userset_type taken from the event name.
 */
package analytics;

import analytics.util.Logger;

import com.reyun.solar.engine.utils.TrackerUtils;

/**
 * 用户属性处理器
 */
public class UserSetTracker extends AbstractEventTracker {

    @Override
    public int getType() {
        return 3;
    }

    @Override
    public SolarEngineEvent track(SolarEngineEvent event) {
        if (event == null) {
            return null;
        }
        event.setReady(true);
        // Failures are logged and the event is still returned, possibly only partly filled.
        try {
            TrackerUtils.setUserSetProperties(SolarEngineSdk.getInstance().getAppContext(), event);
            event.updateProperty("_type", "userset");
            event.updateProperty("_userset_type", event.getEventName());
        } catch (Exception e) {
            Logger.error("SolarEngineTracker", "trackEvent error", e);
        }
        return event;
    }
}
