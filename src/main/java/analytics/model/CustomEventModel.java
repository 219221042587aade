/*
 * Custom-event input as public fields with getters; neither the name nor the two property objects
 * are checked here, so any of them may be null.
 */
package analytics.model;

import org.json.JSONObject;

/**
 * A custom event: properties become its custom properties, customProperties its event properties.
 */
public class CustomEventModel {
    public String eventName;
    public JSONObject properties;
    public JSONObject customProperties;

    public String getEventName() {
        return eventName;
    }

    public JSONObject getProperties() {
        return properties;
    }

    public JSONObject getCustomProperties() {
        return customProperties;
    }
}
