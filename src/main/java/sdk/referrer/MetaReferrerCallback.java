/*
 * Receives the outcome of an install referrer lookup: a JSON result or a failure message.
 */
package sdk.referrer;

import org.json.JSONObject;

public interface MetaReferrerCallback {
    void onSuccess(JSONObject result);

    void onFailure(String message);
}
