/*
 * Timeout and attempt counter for one request. retry grows them, and getCurrentTimeout is read
 * before each attempt.
 */
package network;

import com.reyun.solar.engine.network.VolleyError;

/**
 * Each retry adds timeout x backoffMultiplier to the timeout, up to maxNumRetries retries.
 */
public class DefaultRetryPolicy implements RetryPolicy {

    private int currentTimeoutMs;
    private int currentRetryCount;
    private final int maxNumRetries;
    private final float backoffMultiplier;

    public DefaultRetryPolicy(int initialTimeoutMs, int maxNumRetries, float backoffMultiplier) {
        this.currentTimeoutMs = initialTimeoutMs;
        this.maxNumRetries = maxNumRetries;
        this.backoffMultiplier = backoffMultiplier;
    }

    @Override
    public int getCurrentTimeout() {
        return currentTimeoutMs;
    }

    @Override
    public void retry(VolleyError error) throws VolleyError {
        currentRetryCount++;
        // The timeout grows before the limit check. Example: 2500 ms, multiplier 1, maxNumRetries
        // 1. The first retry gives 5000 ms and returns; the second makes the count 2 and throws.
        currentTimeoutMs += (int) (currentTimeoutMs * backoffMultiplier);
        if (currentRetryCount > maxNumRetries) {
            throw error;
        }
    }
}
