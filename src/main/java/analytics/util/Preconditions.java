/*
 * Turns a false condition into an IllegalStateException for state checks at call sites.
 */
package analytics.util;

public abstract class Preconditions {

    /**
     * Throws IllegalStateException with the given message when the condition does not hold.
     */
    public static void check(boolean condition, String message) {
        if (!condition) {
            throw new IllegalStateException(message);
        }
    }
}
