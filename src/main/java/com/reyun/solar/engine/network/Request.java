/*
 * Defines what a request queue drives. Subclasses supply the channel config, retry policy, body,
 * headers, params and priority, then parse the raw reply and deliver the result. Errors go to the
 * listener given at construction. The base class holds state that other threads may read: a cancel
 * flag, retry switches, the channel in use and two nanoTime stamps. prepare must run before
 * sending and markDelivered before the result is handed on, or getDuration reports nothing useful.
 */
package com.reyun.solar.engine.network;

import analytics.network.NetworkResponse;
import analytics.network.RequestConfig;

import java.util.Map;

import network.RetryPolicy;

/**
 * One HTTP exchange run by a RequestQueue: subclasses give the channel, the body, headers and
 * params, and turn the reply into a result.
 */
public abstract class Request<T> {

    public enum Priority {
        LOW,
        NORMAL,
        HIGH
    }

    /**
     * May be null; deliverError then drops the error without any notice.
     */
    private final Response.ErrorListener errorListener;
    private Object tag;
    /**
     * Volatile so that a cancel from any thread is seen by the thread running the request.
     */
    private volatile boolean canceled;
    private boolean shouldCache;
    private boolean shouldRetryServerErrors;
    private boolean shouldRetryConnectionErrors;
    /**
     * Volatile because the channel chosen for the current attempt may be read from another thread.
     */
    private volatile RequestConfig.TimeoutConfig activeChannel;
    private volatile long startNanos;
    private volatile long endNanos;

    public Request(Response.ErrorListener listener) {
        this.errorListener = listener;
    }

    public abstract Response<T> parseNetworkResponse(NetworkResponse response);

    public abstract void deliverResponse(T response);

    public void deliverError(VolleyError error) {
        if (errorListener != null) {
            // Passes the request itself, so one listener can serve many requests and tell them
            // apart.
            errorListener.onErrorResponse(error, this);
        }
    }

    public abstract RequestConfig getRequestConfig();

    public abstract RetryPolicy getRetryPolicy();

    public abstract byte[] getBody();

    public abstract Map<String, String> getHeaders();

    public abstract Map<String, String> getParams();

    public abstract Priority getPriority();

    /**
     * Stamps the start of the request; getDuration measures from here.
     */
    public void prepare() {
        startNanos = System.nanoTime();
    }

    /**
     * Stamps the end of the request, just before its result is handed on.
     */
    public void markDelivered() {
        endNanos = System.nanoTime();
    }

    /**
     * Milliseconds from prepare() to markDelivered(), 0 when either was not called.
     */
    public long getDuration() {
        // A zero stamp means that call never happened. For example, start 5,000,000 ns and end
        // 17,500,000 ns give 12 ms, because integer division drops the remainder.
        if (startNanos == 0 || endNanos == 0) {
            return 0;
        }
        return (endNanos - startNanos) / 1000000L;
    }

    public RequestConfig.TimeoutConfig getActiveChannel() {
        return activeChannel;
    }

    public void setActiveChannel(RequestConfig.TimeoutConfig channel) {
        this.activeChannel = channel;
    }

    /**
     * Kept for the callers; the queue keeps no response cache, since every reply must come from the
     * server.
     */
    public void setShouldCache(boolean shouldCache) {
        this.shouldCache = shouldCache;
    }

    public void setShouldRetryServerErrors(boolean retry) {
        this.shouldRetryServerErrors = retry;
    }

    public boolean shouldRetryServerErrors() {
        return shouldRetryServerErrors;
    }

    public void setShouldRetryConnectionErrors(boolean retry) {
        this.shouldRetryConnectionErrors = retry;
    }

    public boolean shouldRetryConnectionErrors() {
        return shouldRetryConnectionErrors;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public Object getTag() {
        return tag;
    }

    public void cancel() {
        canceled = true;
    }

    public boolean isCanceled() {
        return canceled;
    }
}
