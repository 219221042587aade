/*
 * Holds one shared ReferrerInfo; callers change that same object in place, so every reader sees
 * the page written last.
 */
package analytics.navigation;

/**
 * Holds the previous page for page-view events: each page-view reads it as its referrer, then
 * stores its own page there.
 */
public class ReferrerHelper {

    private static final ReferrerHelper INSTANCE = new ReferrerHelper();

    private final ReferrerInfo info = new ReferrerInfo();

    public static ReferrerHelper getInstance() {
        return INSTANCE;
    }

    public ReferrerInfo getInfo() {
        return info;
    }
}
