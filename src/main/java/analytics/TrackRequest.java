/*
 * Network request base that sends a JSONObject as its body and passes the parsed JSON response,
 * together with the request itself, to a listener. Subclasses supply settings such as timeouts.
 * Headers and params are set by the caller and returned as they are. The body bytes are built once
 * from json on the first getBody call.
 */
package analytics;

import analytics.util.Logger;

import com.reyun.solar.engine.network.ParseError;
import com.reyun.solar.engine.network.Request;
import com.reyun.solar.engine.network.Response;

import java.util.Map;

import analytics.network.NetworkResponse;
import toolbox.HeaderParser;

import org.json.JSONObject;

public abstract class TrackRequest extends Request<Object> {

    /**
     * Network time of the last parsed response; -1 until one has been parsed.
     */
    public long responseTime = -1;
    /**
     * 优先级
     */
    public Priority priority = Priority.NORMAL;
    public byte[] body;
    public Map headers;
    public Map params;

    public final Response.Listener listener;
    public final JSONObject json;

    public TrackRequest(JSONObject json, Response.ErrorListener errorListener, Response.Listener listener) {
        super(errorListener);
        this.json = json;
        this.listener = listener;

        // If a subclass overrides prepare, it runs here before that subclass's own field
        // initialisers, so those fields still hold defaults.
        prepare();
    }

    public void deliverJson(JSONObject jsonObject) {
        // Marked delivered before the listener runs, and the request is passed along so handlers
        // can read its cancellation and duration.
        markDelivered();
        if (listener != null) {
            listener.onResponse(jsonObject, this);
        }
    }

    @Override
    public Response parseNetworkResponse(NetworkResponse response) {
        try {
            // The charset comes from the response headers, with UTF-8 as the fallback; a body that
            // is not valid JSON becomes a ParseError.
            String jsonString = new String(response.data, HeaderParser.parseCharset(response.headers, "utf-8"));
            responseTime = response.networkTimeMs;
            return Response.success(new JSONObject(jsonString), HeaderParser.parseCacheHeaders(response));
        } catch (Exception e) {
            Logger.error("SERequestUtil", "parseNetworkResponse Exception", e);
            return Response.error(new ParseError(e));
        }
    }

    public void setHeaders(Map headers) {
        this.headers = headers;
    }

    public void setParams(Map params) {
        this.params = params;
    }

    @Override
    public void deliverResponse(Object response) {
        // The cast holds because parseNetworkResponse produces only JSONObject results on success.
        deliverJson((JSONObject) response);
    }

    @Override
    public byte[] getBody() {
        if (body == null) {
            // getBytes uses the platform default charset, and a null json gives a null body; the
            // result is cached in body.
            body = json == null ? null : json.toString().getBytes();
        }
        return body;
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
}
