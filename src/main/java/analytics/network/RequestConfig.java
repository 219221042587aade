/*
 * Describes how one request is sent, built through Builder. Every added channel joins the list,
 * and the last one added with isPrimary set becomes primary. RequestQueue reads getMethod to pick
 * POST or GET, and getTimeoutConfig for the URL and the read timeout.
 */
package analytics.network;

import java.util.ArrayList;
import java.util.List;

/**
 * How a request travels: its HTTP method (0 GET, 1 POST) and its channels, one of them primary.
 */
public class RequestConfig {

    private final int method;
    private final List<TimeoutConfig> channels;
    private final TimeoutConfig primary;

    private RequestConfig(Builder builder) {
        this.method = builder.method;
        // The builder's list is taken over rather than copied, so adding to the same builder after
        // build also changes this config.
        this.channels = builder.channels;
        this.primary = builder.primary;
    }

    public int getMethod() {
        return method;
    }

    /**
     * The primary channel, else the first one added.
     */
    public TimeoutConfig getTimeoutConfig() {
        if (primary != null) {
            return primary;
        }
        // Returns null when no channel was added; RequestQueue then hits a NullPointerException,
        // which it wraps and delivers as the request's error.
        return channels.isEmpty() ? null : channels.get(0);
    }

    public static class Builder {
        /**
         * Defaults to 1, which is POST, when setMethod is not called.
         */
        private int method = 1;
        private final List<TimeoutConfig> channels = new ArrayList<>();
        private TimeoutConfig primary;

        public Builder addTimeoutConfig(TimeoutConfig config, boolean isPrimary) {
            // A null config is ignored and cannot become primary.
            if (config != null) {
                channels.add(config);
                if (isPrimary) {
                    // A later primary call replaces an earlier one.
                    primary = config;
                }
            }
            return this;
        }

        public Builder setMethod(int method) {
            this.method = method;
            return this;
        }

        public RequestConfig build() {
            return new RequestConfig(this);
        }
    }

    /**
     * One channel: type 2 is http(s), any other type a TCP gateway. The url is the domain plus the
     * path; the timeout is the wait for the reply in milliseconds.
     */
    public static class TimeoutConfig {
        private final int requestType;
        private final String domain;
        private final String url;
        private final int timeout;

        public TimeoutConfig(int requestType, String domain, String url, int timeout) {
            this.requestType = requestType;
            this.domain = domain;
            this.url = url;
            this.timeout = timeout;
        }

        public int getRequestType() {
            return requestType;
        }

        public String getDomain() {
            return domain;
        }

        public String getUrl() {
            return url;
        }

        public int getTimeout() {
            return timeout;
        }
    }
}
