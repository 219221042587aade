/*
 * Copies JSON objects one level deep and serializes them, logging failures instead of throwing.
 */
package analytics.util;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class JsonUtils {

    /**
     * Values are put by reference, so nested JSONObject or JSONArray values stay shared with the
     * source. A key that fails to copy is logged and skipped, an outer failure returns whatever
     * was copied so far, and null input gives null.
     */
    public static JSONObject shallowCopy(JSONObject jsonObject) {
        if (jsonObject == null) {
            return null;
        }
        JSONObject newJson = new JSONObject();
        try {
            Iterator<String> keys = jsonObject.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                try {
                    Object value = jsonObject.get(key);
                    newJson.put(key, value);
                } catch (JSONException e) {
                    Logger.error("JSONUtils", "Error copying JSONObject key: " + key, e);
                }
            }
        } catch (Exception e) {
            Logger.error("JSONUtils", "Error during JSONObject deep copy", e);
        }
        return newJson;
    }

    /**
     * Serializes a copy rather than the argument; null input gives "{}".
     */
    public static String toJsonString(JSONObject jsonObject) {
        JSONObject copy = shallowCopy(jsonObject);
        if (copy != null) {
            return copy.toString();
        }
        return "{}";
    }
}
