/*
 * Checks that TimeoutConfig.getTimeout reports 60, so any change to that figure fails here.
 */
package app.constants;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TimeoutConfigTest {

    @Test
    public void timeoutIsSixty() {
        assertEquals(60, TimeoutConfig.getTimeout());
    }
}
