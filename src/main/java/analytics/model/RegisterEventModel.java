/*
 * Register-event input as public fields with getters. Unlike AppRegisterFirstEventModel it carries
 * no event name or checkId, so no first-time check applies to it.
 */
package analytics.model;

import org.json.JSONObject;

/**
 * Fields of an _appReg event; properties are its custom properties.
 */
public class RegisterEventModel {
    public String regType;
    public String status;
    public JSONObject properties;

    public String getRegType() {
        return regType;
    }

    public String getStatus() {
        return status;
    }

    public JSONObject getProperties() {
        return properties;
    }
}
