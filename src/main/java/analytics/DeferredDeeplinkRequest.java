/*
 * Deferred-deeplink request that inherits JSON body and response handling from TrackRequest and
 * overrides only its timeout and retry settings.
 */
package analytics;

import com.reyun.solar.engine.network.Response;
import com.reyun.solar.engine.utils.SolarEngineUtils;

import network.DefaultRetryPolicy;
import network.RetryPolicy;
import analytics.network.RequestConfig;

import org.json.JSONObject;

public class DeferredDeeplinkRequest extends TrackRequest {

  /**
   * Both fields stay null until the first getter call, which builds the default and reuses it
   * afterwards; a value assigned earlier replaces the default.
   */
  public RequestConfig requestConfig;
  public RetryPolicy retryPolicy;

  public DeferredDeeplinkRequest(JSONObject json, Response.ErrorListener errorListener, Response.Listener listener) {
    super(json, errorListener, listener);
  }

  @Override
  public RequestConfig getRequestConfig() {
    if (requestConfig == null) requestConfig = new RequestConfig.Builder().addTimeoutConfig(
            SolarEngineUtils.createHttpsTimeoutConfig(6, 1000),
            true)
            .build();
    return requestConfig;
  }

  @Override
  public RetryPolicy getRetryPolicy() {
    if (retryPolicy == null) retryPolicy =
            new DefaultRetryPolicy(1000, 1, 1f);
    return retryPolicy;
  }

}
