/*
 * A plain holder for ad-click input. Callers set the public fields and the getters read them when
 * the event is built; nothing is checked or defaulted, so adType is 0 and the rest null unless
 * set.
 */
package analytics.model;

import org.json.JSONObject;

/**
 * Fields of an _appClick (ad click) event; properties are its custom properties.
 */
public class AdClickEventModel {
    public String adPlatform;
    public String mediationPlatform;
    public String adId;
    public int adType;
    public JSONObject properties;

    public String getAdPlatform() {
        return adPlatform;
    }

    public String getMediationPlatform() {
        return mediationPlatform;
    }

    public String getAdId() {
        return adId;
    }

    public int getAdType() {
        return adType;
    }

    public JSONObject getProperties() {
        return properties;
    }
}
