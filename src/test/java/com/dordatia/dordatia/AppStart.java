/*
 * Runs MainActivity under Robolectric from a command line and replays method-channel calls against
 * it. main stores the first argument as the "calls" property and runs this class through JUnit,
 * exiting 0 on success and 1 otherwise. run builds the launch intent, starts the activity, and
 * passes each call to Dart.call, printing the method, its arguments and the reply. For example,
 * "facebookInit {\"fbId\":\"1\"}; hideMyAppToHome" gives two calls: the first with a one-entry map
 * and the second with null arguments.
 */
package com.dordatia.dordatia;

import android.content.Intent;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start (README): MainActivity under Robolectric, then the Dart-side calls given as
 * "method [JSON object of arguments]; method ...", each reply printed. -Dmessage=TEXT puts TEXT as the
 * launching intent's "message" extra (a tapped notification's payload).
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    public static void main(String[] args) {
        // With no argument "calls" is set to "", so run skips its only, empty entry and makes no
        // calls.
        System.setProperty("calls", args.length > 0 ? args[0] : "");
        System.exit(JUnitCore.runClasses(AppStart.class).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        Intent intent = new Intent();
        String message = System.getProperty("message", "");
        // The extra is added only when -Dmessage is non-empty, so the activity sees no "message"
        // key otherwise.
        if (!message.isEmpty()) {
            intent.putExtra("message", message);
        }
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        System.out.println("MainActivity started; channel " + Dart.CHANNEL);
        for (String call : System.getProperty("calls").split(";")) {
            call = call.trim();
            if (call.isEmpty()) {
                continue;
            }
            // After trim the first character is never a space, so space is -1 (method only) or
            // above 0 (method, then JSON).
            int space = call.indexOf(' ');
            String method = space < 0 ? call : call.substring(0, space);
            Map<String, Object> arguments = null;
            if (space > 0) {
                JSONObject json = new JSONObject(call.substring(space + 1));
                arguments = new HashMap<>();
                for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    // json.get returns JSON values, so a nested object or array reaches the
                    // channel as a JSONObject or JSONArray, not as a Map or List.
                    arguments.put(key, json.get(key));
                }
            }
            System.out.println(method + (arguments == null ? "" : " " + arguments) + " -> "
                    + Dart.call(activity, method, arguments));
        }
    }
}
