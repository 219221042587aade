package analytics;

import analytics.model.CustomEventModel;
import analytics.sdk.api.AnalyticsTracker;
import analytics.sdk.api.InitConfig;

import android.app.Application;

import config.CustomDomainConfig;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.SdkServerStub;

/**
 * The SDK example (README): starts the server stand-in, starts the SDK against it through
 * AnalyticsTracker, tracks the custom events given as arguments "name" or "name:key=value,key=value",
 * sends them and prints every event the stand-in received.
 */
@RunWith(RobolectricTestRunner.class)
public class SdkExample {
    public static void main(String[] args) {
        // Arguments are joined with spaces and split on spaces again in run, so an argument
        // holding a space becomes two items.
        System.setProperty("events", String.join(" ", args));
        Result result = JUnitCore.runClasses(SdkExample.class);
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    private static boolean allReceived(SdkServerStub server, List<String> names) {
        List<String> received = new ArrayList<>();
        for (JSONObject event : server.events("example-app-key")) {
            received.add(SdkHarness.nameOf(event));
        }
        // _appInstall is always required, so even with no arguments the loop waits for the install
        // event.
        return received.contains("_appInstall") && received.containsAll(names);
    }

    @Test
    public void run() throws Exception {
        SdkServerStub server = new SdkServerStub().start();
        Application app = RuntimeEnvironment.getApplication();
        AnalyticsTracker tracker = AnalyticsTracker.getInstance();
        tracker.initialize(app, "example-app-key");

        CustomDomainConfig domain = new CustomDomainConfig();
        domain.enable = true;
        domain.receiverDomain = server.baseUrl();
        domain.ruleDomain = server.baseUrl();
        InitConfig config = new InitConfig.Builder().setCustomDomain(domain).build();
        int[] initCode = {-1};
        tracker.initialize(app, "example-app-key", config, code -> initCode[0] = code);

        List<String> tracked = new ArrayList<>();
        // Splitting an empty property gives one empty item, which the isEmpty check skips.
        for (String item : System.getProperty("events", "").split(" ")) {
            if (item.isEmpty()) {
                continue;
            }
            // A limit of 2 keeps later colons inside the properties part.
            String[] nameAndProperties = item.split(":", 2);
            CustomEventModel event = new CustomEventModel();
            event.eventName = nameAndProperties[0];
            event.properties = new JSONObject();
            if (nameAndProperties.length > 1) {
                for (String pair : nameAndProperties[1].split(",")) {
                    String[] keyValue = pair.split("=", 2);
                    String value = keyValue.length > 1 ? keyValue[1] : "";
                    // A value of an optional minus and digits becomes a Long, for example
                    // "price=12" gives 12L, while "tier=gold" stays a string. A pair without "="
                    // gets "". Digits beyond the range of a long make Long.valueOf throw.
                    event.properties.put(keyValue[0], value.matches("-?\\d+") ? (Object) Long.valueOf(value) : value);
                }
            }
            tracker.track(event);
            tracked.add(event.eventName);
        }
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end && !allReceived(server, tracked)) {
            // initCode stays -1 until the callback runs; a send is asked for only after it
            // reported 0, once every 200 ms round.
            if (initCode[0] == 0) {
                tracker.reportEventImmediately();
            }
            SdkHarness.idle(200);
        }
        System.out.println("init callback: " + initCode[0] + "; server " + server.baseUrl() + " received:");
        for (JSONObject received : server.events("example-app-key")) {
            // optJSONObject gives null for an event without custom_properties, which prints as
            // "null" rather than failing.
            System.out.println("  " + SdkHarness.nameOf(received) + " custom_properties "
                    + received.optJSONObject("custom_properties") + " _log_count "
                    + received.getJSONObject("properties").opt("_log_count"));
        }
        server.stop();
    }
}
