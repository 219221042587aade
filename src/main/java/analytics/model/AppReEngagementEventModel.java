/*
 * Holds re-engagement link data in public fields. Only properties has a getter, so the link fields
 * are read directly and stay null unless set.
 */
package analytics.model;

import org.json.JSONObject;

/**
 * Fields of an _appReEngagement event; properties are its custom properties.
 */
public class AppReEngagementEventModel {
    public String sedpLink;
    public String turlId;
    public String seFrom;
    public String deeplinkUrl;
    public JSONObject properties;

    public AppReEngagementEventModel() {
    }

    public JSONObject getProperties() {
        return properties;
    }
}
