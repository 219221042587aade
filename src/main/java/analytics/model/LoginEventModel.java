/*
 * Login-event input as public fields with getters; nothing is validated, so unset fields read
 * null.
 */
package analytics.model;

import org.json.JSONObject;

/**
 * Fields of an _appLogin event; properties are its custom properties.
 */
public class LoginEventModel {
    public String loginType;
    public String status;
    public JSONObject properties;

    public String getLoginType() {
        return loginType;
    }

    public String getStatus() {
        return status;
    }

    public JSONObject getProperties() {
        return properties;
    }
}
