/*
 * Holds the two fields the first-time check needs. Subclasses either fix eventName themselves, as
 * the register model does in its constructor, or leave it to the caller.
 */
package analytics.model;

/**
 * A first-time event: skipped only when its checkId repeats the last one sent under its event
 * name (A, A, B, A sends three).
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
