/*
 * Base error of the request layer. Only the NetworkResponse constructor sets networkResponse, and
 * its message is "HTTP " followed by the status code, for example "HTTP 503".
 */
package com.reyun.solar.engine.network;

import analytics.network.NetworkResponse;

/**
 * A failed request: an HTTP error reply (networkResponse set), a connection failure or a parse
 * failure.
 */
public class VolleyError extends Exception {

    public final NetworkResponse networkResponse;

    public VolleyError(String message) {
        super(message);
        this.networkResponse = null;
    }

    public VolleyError(Throwable cause) {
        super(cause);
        this.networkResponse = null;
    }

    public VolleyError(NetworkResponse response) {
        // Reads statusCode directly, so response must not be null.
        super("HTTP " + response.statusCode);
        this.networkResponse = response;
    }
}
