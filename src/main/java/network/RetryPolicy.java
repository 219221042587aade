/*
 * Contract for per-request retry state: callers read the timeout, and after a failure call retry,
 * which allows another attempt or rethrows.
 */
package network;

import com.reyun.solar.engine.network.VolleyError;

/**
 * Decides the connect timeout of each attempt and whether a failed attempt is tried again.
 */
public interface RetryPolicy {

    int getCurrentTimeout();

    /**
     * Prepares the next attempt, or throws the error when no attempt is left.
     */
    void retry(VolleyError error) throws VolleyError;
}
