/*
 * Callback given to setDelayDeepLinkCallback: deep link JSON, or an error code.
 */
package analytics.sdk.api;

import org.json.JSONObject;

public interface DelayDeepLinkCallback {
    void onSuccess(JSONObject deeplinkData);

    void onFailed(int errorCode);
}
