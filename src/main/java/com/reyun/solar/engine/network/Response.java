/*
 * Carries the outcome of parsing a reply, either a result with its caching headers or an error.
 * The constructor is private, so the two factories are the only way to build one. isSuccess tests
 * the error alone, so a success may still carry a null result.
 */
package com.reyun.solar.engine.network;

import java.util.Map;

/**
 * The outcome of parsing a reply: a result with the reply's caching headers, or an error.
 */
public class Response<T> {

    public interface Listener<T> {
        void onResponse(T response, Request request);
    }

    public interface ErrorListener {
        void onErrorResponse(VolleyError error, Request request);
    }

    public final T result;
    public final VolleyError error;
    /**
     * Always null for an error outcome.
     */
    public final Map<String, String> cacheEntry;

    private Response(T result, Map<String, String> cacheEntry, VolleyError error) {
        this.result = result;
        this.cacheEntry = cacheEntry;
        this.error = error;
    }

    public static <T> Response<T> success(T result, Map<String, String> cacheEntry) {
        return new Response<>(result, cacheEntry, null);
    }

    public static <T> Response<T> error(VolleyError error) {
        return new Response<>(null, null, error);
    }

    public boolean isSuccess() {
        return error == null;
    }
}
