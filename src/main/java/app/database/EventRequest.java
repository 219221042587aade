/*
 * Wraps a JSON array of events as a network request and parses the server reply into a JSONObject
 * that is passed, together with this request, to the listener. The body is turned into bytes on
 * first use and then cached. Headers and params are whatever the caller set before sending.
 * Priority stays NORMAL, and the retry policy is created lazily on the first call that asks for
 * it.
 */
package app.database;

import analytics.SolarEngineSdk;

import network.DefaultRetryPolicy;
import analytics.network.NetworkResponse;
import network.RetryPolicy;

import toolbox.HeaderParser;
import analytics.network.RequestConfig;

import com.reyun.solar.engine.network.ParseError;
import com.reyun.solar.engine.network.Request;

import java.io.IOException;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class EventRequest extends Request {

    /**
     * May be null, in which case a parsed response is dropped without notice.
     */
    private final com.reyun.solar.engine.network.Response.Listener listener;

    private Map params;

    private final JSONArray body;

    private Map headers;

    private Request.Priority priority = Request.Priority.NORMAL;

    private byte[] bodyBytes;

    private volatile RetryPolicy retryPolicy;

    public EventRequest(JSONArray body, com.reyun.solar.engine.network.Response.ErrorListener errorListener, com.reyun.solar.engine.network.Response.Listener listener) {
        super(errorListener);
        this.body = body;
        this.listener = listener;
    }

    @Override
    public com.reyun.solar.engine.network.Response parseNetworkResponse(NetworkResponse response) {
        try {
            byte[] bytes = response.data;
            // A null payload is reported as a ParseError rather than as an empty object.
            if (bytes == null) {
                return com.reyun.solar.engine.network.Response.error(new ParseError(new IOException("The server returns empty data")));
            }
            // The charset comes from the response headers and falls back to utf-8 when they name
            // none.
            String jsonString =
                    new String(bytes, HeaderParser.parseCharset(response.headers, "utf-8"));

            return com.reyun.solar.engine.network.Response.success(
                    new JSONObject(jsonString), HeaderParser.parseCacheHeaders(response));
        } catch (Exception e) {
            // Any failure, such as malformed JSON or an unknown charset, becomes a ParseError, so
            // callers see every problem through the error path.
            return com.reyun.solar.engine.network.Response.error(new ParseError(e));
        }
    }

    @Override
    public void deliverResponse(Object response) {
        // Assumes the JSONObject that parseNetworkResponse produced.
        deliverResponse((JSONObject) response);
    }

    public void deliverResponse(JSONObject response) {
        if (listener != null) {
            listener.onResponse(response, this);
        }
    }

    @Override
    public RequestConfig getRequestConfig() {
        return SolarEngineSdk.getInstance().getSdkConfig();
    }

    public void setHeaders(Map headers) {
        this.headers = headers;
    }

    @Override
    public Map getHeaders() {
        // Returns null until setHeaders has been called.
        return headers;
    }

    public void setParams(Map params) {
        this.params = params;
    }

    @Override
    public Map getParams() {
        return params;
    }

    @Override
    public Request.Priority getPriority() {
        return priority;
    }

    @Override
    public RetryPolicy getRetryPolicy() {
        // Double-checked creation: the field is volatile and the lock is taken only while it is
        // still null, so each request builds its policy at most once even under concurrent calls.
        if (retryPolicy == null) {
            synchronized (EventRequest.class) {
                if (retryPolicy == null) {
                    retryPolicy =
                            new DefaultRetryPolicy(
                                    2500,
                                    4,
                                    1.0F);
                }
            }
        }

        return retryPolicy;
    }

    @Override
    public byte[] getBody() {
        // The bytes are computed once and reused on later calls. getBytes() with no argument uses
        // the platform default charset. A null body yields null on every call.
        if (bodyBytes == null) {
            bodyBytes = (body == null) ? null : body.toString().getBytes();
        }
        return bodyBytes;
    }
}
