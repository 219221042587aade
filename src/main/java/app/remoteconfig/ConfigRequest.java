/*
 * Sends a JSON body as a network request and turns the raw response bytes into a JSONObject that
 * is handed to a listener, together with the request itself. The network layer calls
 * parseNetworkResponse first and, on success, deliverResponse with the parsed object. Parse
 * failures go back as a ParseError instead. Three values are built on first use and reused for the
 * rest of the request's life: the body bytes, the timeout configuration and the retry policy.
 */
package app.remoteconfig;

import network.DefaultRetryPolicy;
import analytics.network.NetworkResponse;
import network.RetryPolicy;

import toolbox.HeaderParser;
import analytics.network.RequestConfig;

import analytics.config.ConfigSettings;

import com.reyun.solar.engine.network.ParseError;
import com.reyun.solar.engine.network.Request;
import com.reyun.solar.engine.network.Response;
import com.reyun.solar.engine.utils.SolarEngineUtils;

import analytics.util.Logger;
import analytics.util.NullUtils;

import java.util.Map;

import org.json.JSONObject;

public class ConfigRequest extends Request {
    /**
     * Fixed at NORMAL; getPriority simply returns it.
     */
    public final Priority priority = Priority.NORMAL;


    public Map headers;
    public Map params;
    public byte[] bodyBytes;
    public final JSONObject body;
    public final Response.Listener listener;
    public volatile RetryPolicy cachedRetryPolicy;
    public RequestConfig cachedNetworkConfig;
    /**
     * Stays -1 until a response has been decoded into a String; it is not set if reading the
     * charset or decoding the bytes throws.
     */
    public int statusCode = -1;

    public ConfigRequest(JSONObject body, Response.ErrorListener errorListener, Response.Listener listener) {
        super(errorListener);
        this.body = body;
        this.listener = listener;
    }


    @Override
    public Response parseNetworkResponse(NetworkResponse response) {
        try {
            // Uses the charset named in the response headers, or UTF-8 when none is given.
            String jsonString = new String(response.data, HeaderParser.parseCharset(response.headers, "utf-8"));
            statusCode = response.statusCode;
            return Response.success(new JSONObject(jsonString), HeaderParser.parseCacheHeaders(response));
        } catch (Exception e) {
            Logger.error("SERequestUtil", "parseNetworkResponse Exception", e);
            // Any failure, including malformed JSON, becomes an error result, so the error
            // listener runs instead of deliverResponse.
            return Response.error(new ParseError(e));
        }
    }

    @Override
    public void deliverResponse(Object response) {
        // The cast holds because the only success result built here wraps a JSONObject.
        deliverResult((JSONObject) response);
    }

    public void deliverResult(JSONObject response) {
        if (listener != null) {
            // Passes this request along so the listener can read details of it, such as the
            // channel it was sent on.
            listener.onResponse(response, this);
        }
    }


    public void setHeaders(Map headers) {
        this.headers = headers;
    }

    public void setParams(Map params) {
        this.params = params;
    }

    @Override
    public byte[] getBody() {
        // The JSON is serialized once, with the platform default charset. A null body yields null
        // and is checked again on every call.
        if (bodyBytes == null) {
            bodyBytes = body == null ? null : body.toString().getBytes();
        }
        return bodyBytes;

    }

    @Override
    public Map getHeaders() {
        return headers;
    }

    @Override
    public Map getParams() {
        return params;
    }

    @Override
    public Priority getPriority() {
        return priority;
    }


    @Override
    public RequestConfig getRequestConfig() {
        // Built once per request, so settings changed after the first call do not affect this
        // request.
        if(NullUtils.isNotNull(cachedNetworkConfig)) {
            return cachedNetworkConfig;
        }
        boolean useTcp = SolarEngineUtils.isTcpPreferred();
        // Settings are in seconds. For example, 60 becomes 60000 ms. A zero or negative setting
        // falls back to the default.
        int ruleTimeout = ConfigSettings.getInstance().getInt("ruleTimeout", 60) * 1000;
        if (ruleTimeout <= 0) {
            ruleTimeout = 60 * 1000;
        }
        int tcpTimeout = ConfigSettings.getInstance().getInt("tcpTimeout", 30) * 1000;
        if (tcpTimeout <= 0) {
            tcpTimeout = 30 * 1000;
        }
        RequestConfig.Builder builder = new RequestConfig.Builder();
        RequestConfig.TimeoutConfig httpsTimeoutConfig = SolarEngineUtils.createHttpsTimeoutConfig(5, ruleTimeout);
        RequestConfig.TimeoutConfig tcpTimeoutConfig = SolarEngineUtils.createTcpTimeoutConfig(5, tcpTimeout);
        // When no TCP config can be made, only the HTTPS config is added, flagged true. Otherwise
        // each config's flag is true only for the transport that isTcpPreferred selects.
        if (NullUtils.isNotNull(tcpTimeoutConfig)) {
            builder = builder
                    .addTimeoutConfig(httpsTimeoutConfig, !useTcp)
                    .addTimeoutConfig(tcpTimeoutConfig, useTcp);
        } else {
            builder = builder.addTimeoutConfig(httpsTimeoutConfig, true);
        }
        cachedNetworkConfig = builder.build();
        return cachedNetworkConfig;
    }

    @Override
    public RetryPolicy getRetryPolicy() {
        // Double-checked locking on the volatile field means the policy is created once even if
        // several threads ask at the same time. The lock is class-wide.
        if(cachedRetryPolicy == null) {
            synchronized (ConfigRequest.class) {
                if(cachedRetryPolicy == null) {
                    cachedRetryPolicy = new DefaultRetryPolicy(2500,4,1.0F);
                }
            }
        }
        return cachedRetryPolicy;
    }
}
