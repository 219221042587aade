/*
 * Settings for event reporting are assembled through Builder: cache count, timeout, batch limit,
 * body formatter, event callback and request queue. The Builder setters replace out-of-range
 * numbers with the defaults, so the cache count and timeout are always positive and the batch
 * limit is never negative.
 */
package app.database;

import analytics.network.RequestQueue;

public class ReportConfig {
    public final int maxCacheCount;

    public final int timeoutMs;

    public final EventDecorator formatter;
    public final EventCallback listener;
    /**
     * Unlike the other fields this one is not final, so it can be replaced after build().
     */
    public RequestQueue requestQueue;

    /**
     * ReportManager also reads this as its per-event retry cap.
     */
    public final int maxBatchLimit;

    private ReportConfig(Builder builder) {
        this.maxCacheCount = builder.maxCacheCount;
        this.timeoutMs = builder.timeoutMs;
        this.maxBatchLimit = builder.maxBatchLimit;
        this.formatter = builder.formatter;
        this.listener = builder.listener;
        this.requestQueue = builder.requestQueue;
    }

    public static final class Builder {
        private int maxCacheCount = 50;
        private int timeoutMs = 15000;
        private int maxBatchLimit = 200;

        private EventDecorator formatter;

        private EventCallback listener;

        private RequestQueue requestQueue;

        public Builder setFormatter(EventDecorator formatter) {
            this.formatter = formatter;
            return this;
        }

        public Builder setListener(EventCallback listener) {
            this.listener = listener;
            return this;
        }

        public ReportConfig build() {
            return new ReportConfig(this);
        }

        public Builder setTimeoutMs(int timeoutMs) {
            // Zero or a negative value falls back to 15000, so setTimeoutMs(-1) leaves 15000.
            this.timeoutMs = timeoutMs <= 0 ? 15000 : timeoutMs;
            return this;
        }

        public Builder setMaxBatchLimit(int maxBatchLimit) {
            // Only negative values reset to 200. Zero is kept, unlike in the other two numeric
            // setters.
            this.maxBatchLimit = maxBatchLimit < 0 ? 200 : maxBatchLimit;
            return this;
        }

        public Builder setMaxCacheCount(int maxCacheCount) {
            this.maxCacheCount = maxCacheCount <= 0 ? 50 : maxCacheCount;
            return this;
        }

        public Builder setRequestQueue(RequestQueue requestQueue) {
            this.requestQueue = requestQueue;
            return this;
        }
    }
}
