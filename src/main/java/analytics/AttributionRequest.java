/*
 * Attribution request for the request queue: a TrackRequest that carries the RequestConfig set by
 * AttributionManager and its own retry policy.
 */
package analytics;

import analytics.network.RequestConfig;

import com.reyun.solar.engine.network.Response;

import network.DefaultRetryPolicy;
import network.RetryPolicy;

import org.json.JSONObject;

public class AttributionRequest extends TrackRequest {
    public RequestConfig requestConfig;
    public RetryPolicy retryPolicy;

    public AttributionRequest(JSONObject json, Response.ErrorListener volleyErrorListener,
                              Response.Listener<JSONObject> listener) {
        super(json, volleyErrorListener, listener);
    }

    public void setRequestConfig(RequestConfig requestConfig) {
        this.requestConfig = requestConfig;
    }

    @Override
    public RequestConfig getRequestConfig() {
        return requestConfig;
    }

    @Override
    public RetryPolicy getRetryPolicy() {
        // The policy is built on the first call and the same instance is returned after that.
        if (null == retryPolicy) {
            retryPolicy = new DefaultRetryPolicy(2500, 0, 1.0f);
        }
        return retryPolicy;
    }
}
