package analytics.model;

/**
 * A first-time event: sent once per checkId under its event name.
 */
public class BaseFirstEventModel {
    public String eventName;
    public String checkId;

    public String getEventName() {
        return eventName;
    }

    public String getCheckId() {
        return checkId;
    }
}
