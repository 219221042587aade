/*
 * Static helpers over a reply's header map. Both public methods look names up through get, which
 * ignores case.
 */
package toolbox;

import analytics.network.NetworkResponse;

import java.util.HashMap;
import java.util.Map;

/**
 * Reads the charset and the caching headers of a reply.
 */
public class HeaderParser {

    private static final String[] CACHE_HEADERS = {"Cache-Control", "Expires", "ETag", "Last-Modified", "Date"};

    /**
     * The charset parameter of Content-Type, e.g. "utf-8" from "application/json; charset=utf-8",
     * else the default.
     */
    public static String parseCharset(Map<String, String> headers, String defaultCharset) {
        String contentType = get(headers, "Content-Type");
        if (contentType != null) {
            // Example: "application/json; charset=\"UTF-8\"" splits into "application/json" and
            // "charset=\"UTF-8\"". The second part gives the pair charset and "UTF-8" once the
            // quotes are removed.
            for (String part : contentType.split(";")) {
                // The limit of 2 keeps any later "=" inside the value.
                String[] pair = part.trim().split("=", 2);
                if (pair.length == 2 && pair[0].trim().equalsIgnoreCase("charset")) {
                    return pair[1].trim().replace("\"", "");
                }
            }
        }
        return defaultCharset;
    }

    /**
     * The caching headers the reply carries (Cache-Control, Expires, ETag, Last-Modified, Date).
     */
    public static Map<String, String> parseCacheHeaders(NetworkResponse response) {
        Map<String, String> entry = new HashMap<>();
        for (String name : CACHE_HEADERS) {
            String value = get(response.headers, name);
            // Absent headers are left out rather than stored as null, and the keys use the
            // spelling in CACHE_HEADERS, whatever case the reply used.
            if (value != null) {
                entry.put(name, value);
            }
        }
        return entry;
    }

    private static String get(Map<String, String> headers, String name) {
        if (headers == null) {
            return null;
        }
        // A map holding the same name in two cases returns whichever entry the iteration meets
        // first.
        for (Map.Entry<String, String> header : headers.entrySet()) {
            if (name.equalsIgnoreCase(header.getKey())) {
                return header.getValue();
            }
        }
        return null;
    }
}
