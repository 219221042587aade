/*
 * An HTTP reply whose final fields are set once by the constructor. RequestQueue.send fills it,
 * and perform uses statusCode to choose between parsing the body and failing or retrying.
 */
package analytics.network;

import java.util.Map;

/**
 * A raw HTTP reply: status, body (the error body for a failed status, empty when none), the first
 * value of each response header, and the time from connecting to the end of the body.
 */
public class NetworkResponse {

    public final int statusCode;
    public final byte[] data;
    public final Map<String, String> headers;
    public final long networkTimeMs;

    public NetworkResponse(int statusCode, byte[] data, Map<String, String> headers, long networkTimeMs) {
        this.statusCode = statusCode;
        this.data = data;
        this.headers = headers;
        this.networkTimeMs = networkTimeMs;
    }
}
