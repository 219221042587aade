/*
 * Callback set through setDeepLinkCallback, receiving a code and a DeeplinkResult together.
 */
package analytics.sdk.api;

import analytics.model.DeeplinkResult;

public interface ResultCallback {

    void onResult(int code, DeeplinkResult deeplinkResult);
}
