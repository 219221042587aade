package analytics;

import transport.RequestConfig;

import com.reyun.solar.engine.network.b_2;

import volley.DefaultRetryPolicy;
import volley.RetryPolicy;

import org.json.JSONObject;

/**
 * Each request carries its own RequestConfig; it stays null until setRequestConfig is called.
 */
public class AttributionRequest extends TrackRequest {
    public RequestConfig requestConfig;
    public RetryPolicy retryPolicy;

    public AttributionRequest(JSONObject _body, b_2.a_2 volleyErrorListener,
                              b_2.b_3<JSONObject> listener) {
        super(_body, volleyErrorListener, listener);
    }

    public void setRequestConfig(RequestConfig requestConfig) {
        this.requestConfig = requestConfig;
    }

    @Override
    public RequestConfig p() {
        return requestConfig;
    }

    /**
     * Built once and reused; zero retries here, since AttributionManager schedules its own.
     */
    @Override
    public RetryPolicy w() {
        if (null == retryPolicy) {
            retryPolicy = new DefaultRetryPolicy(2500, 0, 1.0f);
        }
        return retryPolicy;
    }
}
