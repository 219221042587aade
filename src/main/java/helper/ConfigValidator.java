/*
 * Checks for remote config inputs. The two property checks only test for null, while the default
 * config check walks every item.
 */
package helper;

import analytics.util.NullUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class ConfigValidator {

    public static boolean isValidEventProperties(JSONObject eventProperties) {
        return NullUtils.isNotNull(eventProperties);
    }

    public static boolean isValidUserProperties(JSONObject userProperties) {
        return NullUtils.isNotNull(userProperties);
    }

    /**
     * Every item must be an object with a non-empty name and a value.
     */
    public static boolean isValidDefaultConfig(JSONArray defaultConfig) {
        // An empty but non-null array passes, since the loop then never runs.
        if (NullUtils.isNull(defaultConfig)) {
            return false;
        }
        for (int i = 0; i < defaultConfig.length(); i++) {
            JSONObject item = defaultConfig.optJSONObject(i);
            // Example: {"name":"a","value":null} fails, because isNull treats JSON null like a
            // missing value.
            if (NullUtils.isNull(item) || NullUtils.isEmpty(item.optString("name")) || item.isNull("value")) {
                return false;
            }
        }
        return true;
    }
}
