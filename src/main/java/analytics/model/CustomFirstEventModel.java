/*
 * Inherits eventName and checkId for the first-time check and adds two property objects, which may
 * be null because nothing here sets them.
 */
package analytics.model;

import org.json.JSONObject;

/**
 * A first-time custom event: properties become its custom properties, customProperties its event
 * properties.
 */
public class CustomFirstEventModel extends BaseFirstEventModel {
    public JSONObject properties;
    public JSONObject customProperties;

    public JSONObject getProperties() {
        return properties;
    }

    public JSONObject getCustomProperties() {
        return customProperties;
    }
}
