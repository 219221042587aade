/*
 * Register-event input in its first-time form. The constructor fixes eventName to _appReg, so the
 * inherited first-time check compares checkId under that name. The caller sets checkId and the
 * other fields.
 */
package analytics.model;

import org.json.JSONObject;

/**
 * A first-time _appReg event; properties are its custom properties.
 */
public class AppRegisterFirstEventModel extends BaseFirstEventModel {
    public String regType;
    public String status;
    public JSONObject properties;

    public AppRegisterFirstEventModel() {
        eventName = "_appReg";
    }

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
