/*
 * Attribution input held as public string fields with matching getters: id and name pairs for each
 * ad level, plus network, channel and platform. Nothing is validated or defaulted, so every unset
 * field reads null and the code that builds the event must handle missing values.
 */
package analytics.model;

import org.json.JSONObject;

/**
 * Fields of an _appAttr event; properties are its custom properties.
 */
public class AttrEventModel {
    public String adNetwork;
    public String subChannel;
    public String adAccountId;
    public String adAccountName;
    public String adCampaignId;
    public String adCampaignName;
    public String adOfferId;
    public String adOfferName;
    public String adCreativeId;
    public String adCreativeName;
    public String attributionPlatform;
    public JSONObject properties;

    public String getAdNetwork() {
        return adNetwork;
    }

    public String getSubChannel() {
        return subChannel;
    }

    public String getAdAccountId() {
        return adAccountId;
    }

    public String getAdAccountName() {
        return adAccountName;
    }

    public String getAdCampaignId() {
        return adCampaignId;
    }

    public String getAdCampaignName() {
        return adCampaignName;
    }

    public String getAdOfferId() {
        return adOfferId;
    }

    public String getAdOfferName() {
        return adOfferName;
    }

    public String getAdCreativeId() {
        return adCreativeId;
    }

    public String getAdCreativeName() {
        return adCreativeName;
    }

    public String getAttributionPlatform() {
        return attributionPlatform;
    }

    public JSONObject getProperties() {
        return properties;
    }
}
