/*
 * Callback contract: JSON attribution on success, an int error code on failure.
 */
package analytics.sdk.api;

import org.json.JSONObject;

public interface DeepLinkCallback {

    void onSuccess(JSONObject attribution);

    void onFailed(int errorCode);

}
