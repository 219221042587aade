/*
 * Both fields are volatile, so each write is seen by other threads; title and name are written by
 * separate calls.
 */
package analytics.navigation;

/**
 * The page shown before the current one: its title and name.
 */
public class ReferrerInfo {
    public volatile String title;
    public volatile String name;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
