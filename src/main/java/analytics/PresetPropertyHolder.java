/*
 * Stores one EventProperty per preset app event type, each built from a JSONObject of properties.
 * The map is created on the first put, and reads before that return null. putEventProperty picks
 * the entries to write by the type's declaration position, so one call can set a single type or
 * all three.
 */
package analytics;

import com.reyun.solar.engine.core.EventProperty;
import com.reyun.solar.engine.infos.PresetEventType;

import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * Holds preset properties for different event types.
 * Stores EventProperty instances for App events.
 */
public class PresetPropertyHolder {
    public ConcurrentHashMap eventProperties;


    public EventProperty getEventProperty(PresetEventType type) {
        if (this.eventProperties == null) {
            return null;
        }
        return (EventProperty) this.eventProperties.get(type);
    }

    public void putEventProperty(PresetEventType type, JSONObject properties) {
        if (this.eventProperties == null) {
            this.eventProperties = new ConcurrentHashMap();
        }

        // Cases go by declaration position; any ordinal above 3 stores nothing.
        switch (type.ordinal()) {
            case 0:
                this.eventProperties.put(PresetEventType.AppInstall, new EventProperty(properties));
                break;

            case 1:
                this.eventProperties.put(PresetEventType.AppStart, new EventProperty(properties));
                break;

            case 2:
                this.eventProperties.put(PresetEventType.AppEnd, new EventProperty(properties));
                break;

            // Ordinal 3 fills AppInstall, AppStart and AppEnd, each with its own EventProperty
            // built from the same properties.
            case 3:
                this.eventProperties.put(PresetEventType.AppInstall, new EventProperty(properties));
                this.eventProperties.put(PresetEventType.AppStart, new EventProperty(properties));
                this.eventProperties.put(PresetEventType.AppEnd, new EventProperty(properties));
        }
    }
}
