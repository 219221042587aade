/*
 * Holds a fixed timeout value of 60, returned by a static getter.
 */
package app.constants;

public final class TimeoutConfig {
    public static final TimeoutConfig INSTANCE = new TimeoutConfig();
    private TimeoutConfig() { }

    public static final int getTimeout() {
        return 60;
    }
}
