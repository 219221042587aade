/*
 * A plain holder for ad-impression input, with public fields and matching getters. Nothing is
 * validated or defaulted here: unset strings and properties stay null, adType and ecpm 0, and
 * rendered false.
 */
package analytics.model;

import org.json.JSONObject;

/**
 * Fields of an _appImp event; properties are its custom properties.
 */
public class AdImpressionEventModel {
    public String adPlatform;
    public String mediationPlatform;
    public String adAppId;
    public String adId;
    public int adType;
    public double ecpm;
    public String currencyType;
    public boolean rendered;
    public JSONObject properties;

    public String getAdPlatform() {
        return adPlatform;
    }

    public String getMediationPlatform() {
        return mediationPlatform;
    }

    public String getAdAppId() {
        return adAppId;
    }

    public String getAdId() {
        return adId;
    }

    public int getAdType() {
        return adType;
    }

    public double getEcpm() {
        return ecpm;
    }

    public String getCurrencyType() {
        return currencyType;
    }

    public boolean isRendered() {
        return rendered;
    }

    public JSONObject getProperties() {
        return properties;
    }
}
