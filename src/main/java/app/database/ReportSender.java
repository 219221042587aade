/*
 * Uploads one report batch. send stores the batch, builds an EventRequest with retry and cache
 * flags, headers and params, and adds it to the queue. The request's error and response callbacks
 * go to reportError and handleResponse, and each outcome ends in exactly one onSuccess or
 * onFailure call that carries the stored batch. Every failure uses code 0, so only the message
 * text tells failures apart.
 */
package app.database;

import analytics.network.NetworkResponse;
import analytics.network.RequestQueue;

import com.reyun.solar.engine.network.Request;
import com.reyun.solar.engine.network.VolleyError;

import analytics.util.Logger;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Sends one report batch as an EventRequest and tells its listener the outcome.
 */
public class ReportSender {

    public ReportListener listener;
    public ReportBatch reportData;

    /**
     * The batch is kept in a field, so callbacks report whichever batch was passed to the most
     * recent send.
     */
    public void send(RequestQueue requestQueue, ReportBatch reportData, Map extraParams, Map commonHeaders, JSONArray body) {
        // Set before the request is built, so the catch below and the later callbacks all refer to
        // this batch.
        this.reportData = reportData;
        try {
            // An exception while building or queueing is reported at once with code 0 and the
            // exception message.
            requestQueue.add(createRequest(extraParams, commonHeaders, body));
        } catch (Exception e) {
            if (EventCursorUtils.isNotNull(listener)) {
                listener.onFailure(reportData, 0, e.getMessage());
            }
        }
    }

    private EventRequest createRequest(Map extraParams, Map commonHeaders, JSONArray jsonArray) {
        // The first lambda handles errors and the second handles responses; both read the listener
        // and reportData fields when they fire, not when the request is built.
        EventRequest request = new EventRequest(jsonArray, (error, req) -> {
            reportError(error, req);
        }, (response, req) -> {
            handleResponse((JSONObject) response, req);
        });
        request.setShouldRetryServerErrors(true);
        request.setShouldCache(true);
        request.setShouldRetryConnectionErrors(true);
        request.setHeaders(commonHeaders);
        request.setParams(extraParams);
        return request;
    }

    /**
     * Builds the failure message from error class, request type and, when a response exists,
     * status, headers and body; missing headers or body become empty. The listener gets code 0,
     * not the HTTP status.
     */
    private void reportError(VolleyError error, Request request) {
        NetworkResponse networkResponse = error.networkResponse;
        // The debug log prints the raw body with Arrays.toString, e.g. "[123, 34]", while the
        // failure message below decodes it as text.
        Logger.debug("ReportManager", "report error: error name = " + error.getClass().getSimpleName() + " ,statusCode = " + (EventCursorUtils.isNull(networkResponse) ? "null" : networkResponse.statusCode) + " ,message = " + error.getMessage() + " ,response = " + (EventCursorUtils.isNull(networkResponse) ? "null" : Arrays.toString(networkResponse.data)));
        String requestType = "unKnown";
        if (EventCursorUtils.isNotNull(request.getActiveChannel())) {
            // A request type of 2 maps to "http" and any other value to "socket"; with no active
            // channel the type stays "unKnown".
            requestType = request.getActiveChannel().getRequestType() == 2 ? "http" : "socket";
        }
        String message = "error type = " + error.getClass().getSimpleName() + " ,request type = " + requestType;
        if (networkResponse != null) {
            Map headers = networkResponse.headers;
            if (headers == null) {
                headers = Collections.emptyMap();
            }
            int statusCode = networkResponse.statusCode;
            byte[] responseData = networkResponse.data;
            if (responseData == null) {
                // An empty array makes the decoded body "" rather than failing on null.
                responseData = "".getBytes();
            }
            // new String(byte[]) decodes the body with the platform default charset.
            String data = new String(responseData);
            // Example: "error type = E ,request type = http ,statusCode = 500 ,headers = [k=v]
            // ,response = ..."; with no network response the message stops after the request type.
            message = message + " ,statusCode = " + statusCode + " ,headers = " + Arrays.toString(headers.entrySet().toArray()) + " ,response = " + data;
        }
        if (EventCursorUtils.isNotNull(listener)) {
            listener.onFailure(reportData, 0, message);
        }
    }

    /**
     * Any response with a "status" key counts as success whatever its value; only a missing key is
     * a failure.
     */
    private void handleResponse(JSONObject response, Request request) {
        Logger.debug("ReportManager", "report response: " + response.toString());
        if (response.has("status")) {
            String status = response.optString("status", "unKnown status");
            Logger.debug("ReportManager", "report response status: " + status);
            if (EventCursorUtils.isNotNull(listener)) {
                listener.onSuccess(reportData);
            }
        } else {
            Logger.debug("ReportManager", "response status is not found, report failed");
            // The same channel-to-text mapping as in reportError.
            String requestType = "unKnown";
            if (EventCursorUtils.isNotNull(request.getActiveChannel())) {
                requestType = request.getActiveChannel().getRequestType() == 2 ? "http" : "socket";
            }
            if (EventCursorUtils.isNotNull(listener)) {
                listener.onFailure(reportData, 0, "response status is not found by " + requestType);
            }
        }
    }

    /**
     * With no listener, outcomes are only logged.
     */
    public void setListener(ReportListener listener) {
        this.listener = listener;
    }
}
