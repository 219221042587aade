/*
 * A parsed deep link whose fields are all final and set once in the constructor. customParams is
 * stored as given and not copied, so a later change by whoever passed the map shows through here.
 */
package analytics.model;

import java.util.Map;

/**
 * What DeepLinkManager read from an opened link; handed to the deep-link ResultCallback.
 */
public class DeeplinkResult {
    public final String sedpLink;
    public final String turlId;
    public final String seFrom;
    public final Map<String, String> customParams;
    public final String baseUrl;
    public final String url;

    public DeeplinkResult(String sedpLink, String turlId, String seFrom,
            Map<String, String> customParams, String baseUrl, String url) {
        this.sedpLink = sedpLink;
        this.turlId = turlId;
        this.seFrom = seFrom;
        this.customParams = customParams;
        this.baseUrl = baseUrl;
        this.url = url;
    }
}
