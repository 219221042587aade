/*
 * Calls facebookInit and appEventByFacebook through MainActivity's channel and checks both the
 * replies and the Facebook SDK's resulting state. Arguments are built as maps, as the Dart side
 * sends them.
 */
package com.dordatia.dordatia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.facebook.FacebookSdk;
import java.util.HashMap;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** facebookInit and appEventByFacebook through MainActivity's channel, on the served facebook-core. */
@RunWith(RobolectricTestRunner.class)
public class FacebookChannelTest {
    /**
     * Pairs alternate key then value, so args("a", 1, "b", 2) gives {a=1, b=2}; an odd count
     * throws on the missing value.
     */
    private static Map<String, Object> args(Object... keysAndValues) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    @Test
    public void facebookInitWithAnIdAndTokenElseTheError() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        // Empty id and token must give error code "-1" and leave the SDK uninitialized, so the
        // later success is what initializes it.
        Dart.Reply empty = Dart.call(activity, "facebookInit", args("fbId", "", "fbToken", ""));
        assertEquals("error", empty.kind);
        assertEquals("-1", empty.code);
        assertFalse(FacebookSdk.isInitialized());

        Dart.Reply reply = Dart.call(activity, "facebookInit", args("fbId", "1234567890", "fbToken", "token"));
        assertEquals("success", reply.kind);
        assertTrue(FacebookSdk.isInitialized());
        // The id and token passed in are the ones the SDK reports back.
        assertEquals("1234567890", FacebookSdk.getApplicationId());
        assertEquals("token", FacebookSdk.getClientToken());
    }

    @Test
    public void appEventByFacebookWithAnAmountElseTheError() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A money value gives a success reply of true.
        assertEquals(true, Dart.call(activity, "appEventByFacebook", args("money", 2.5)).value);
        // With no money argument the reply is an error whose message is "error name".
        Dart.Reply none = Dart.call(activity, "appEventByFacebook", args());
        assertEquals("error", none.kind);
        assertEquals("error name", none.message);
    }
}
