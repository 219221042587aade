/*
 * Assembles the JSON body of the remote config request from the RemoteConfigSettings singleton,
 * the distinct id and three ids kept in shared preferences. Settings and preferences are read
 * again on every call, so the body reflects their state at send time.
 */
package helper;

import analytics.SolarEngineSdk;
import analytics.util.Logger;
import analytics.util.NullUtils;

import com.reyun.solar.engine.utils.SharedPreferenceManager;

import org.json.JSONException;
import org.json.JSONObject;

import sdk.remoteconfig.RemoteConfigSettings;

/**
 * Builds the body of the rule/config/get request.
 */
public class ConfigBodyBuilder {

    public static JSONObject build() {
        JSONObject body = new JSONObject();
        try {
            RemoteConfigSettings settings = RemoteConfigSettings.getInstance();
            SharedPreferenceManager prefs = SharedPreferenceManager.getInstance();
            body.put("_appkey", settings.getAppKey());
            body.put("_distinct_id", SolarEngineSdk.getInstance().getDistinctIdManager().getDistinctId());
            // An id missing from preferences goes out as an empty string rather than being left
            // out.
            body.put("_combination_id", prefs.getString("combination_id", ""));
            body.put("group_id_list", prefs.getString("group_id_list", ""));
            body.put("experiments_group_id_list", prefs.getString("experiments_group_id_list", ""));
            if (NullUtils.isNotNull(settings.getEventProperties())) {
                body.put("event_properties", settings.getEventProperties());
            }
            if (NullUtils.isNotNull(settings.getUserProperties())) {
                body.put("user_properties", settings.getUserProperties());
            }
        } catch (JSONException e) {
            Logger.error("ConfigBodyBuilder", "build Exception:", e);
        }
        return body;
    }
}
