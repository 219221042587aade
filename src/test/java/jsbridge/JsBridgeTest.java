/*
 * Runs the analytics SDK through SdkHarness and attaches its JsAppInterface to a Robolectric
 * WebView. It then plays the page's side by calling getSEAppData on the object the WebView holds
 * under its registered name. Malformed requests are expected to evaluate no script, register no
 * function and create no se_log.db. A well-formed request gets the app data as a JSON string
 * passed to the named function, and a later visitor id change is pushed to that same function. The
 * argument helper turns the evaluated call text back into a JSONObject.
 */
package jsbridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import analytics.SdkHarness;
import analytics.SolarEngineSdk;
import analytics.sdk.api.AnalyticsTracker;

import android.app.Activity;
import android.webkit.WebView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JsBridgeTest {

    @Test
    public void aPageAttachedToTheBridgeGetsTheAppDataAndLaterPushes() throws Exception {
        SdkHarness h = SdkHarness.start();
        // The SDK makes its bridge at the end of its start, on its own thread.
        h.waitUntil(() -> SolarEngineSdk.getInstance().jsInterface != null, 5000);
        // The host app attaches the SDK's bridge to its WebView under a name of its choice.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        WebView webView = new WebView(activity);
        activity.setContentView(webView);
        JsAppInterface bridge = SolarEngineSdk.getInstance().getJsInterface();
        webView.addJavascriptInterface(bridge, "SolarEngine");
        // The bridge gets the WebView through its field by hand; the assertions read the last
        // script evaluated in this WebView, so answers and pushes must go through it.
        bridge.webView = webView;
        // The shadow gives back the object registered under that name, here the bridge itself, so
        // calls made on page are the ones the page's script would make.
        JsAppInterface page = (JsAppInterface) shadowOf(webView).getJavascriptInterface("SolarEngine");

        // A wrong scheme or a function name that is no identifier registers and sends nothing.
        page.getSEAppData("https://example.invalid/getSEAppData?funcName=onSEData");
        // alert(1) holds parentheses and so is not a dotted identifier; like the https call above,
        // it is expected to be refused rather than spliced into script.
        page.getSEAppData("sesdk://interface/getSEAppData?funcName=alert(1)");
        // idle(100) lets work that the bridge hands off run before the checks, so the null
        // assertions cannot pass merely because nothing has run yet.
        SdkHarness.idle(100);
        assertNull(shadowOf(webView).getLastEvaluatedJavascript());
        assertNull(bridge.getJsFunction());
        // Their failure records are not kept with a custom domain: no log store is ever made.
        assertFalse(h.context.getDatabasePath("se_log.db").exists());

        // A dotted name is accepted, so the callback may sit inside a page object such as app.
        page.getSEAppData("sesdk://interface/getSEAppData?funcName=app.onSEData");
        SdkHarness.idle(100);
        // The expected script is app.onSEData("…"): one JavaScript string literal holding the JSON
        // text.
        JSONObject appData = argument(shadowOf(webView).getLastEvaluatedJavascript(), "app.onSEData");
        assertEquals(SdkHarness.APP_KEY, appData.getString("_appkey"));
        assertEquals(SolarEngineSdk.getInstance().getSessionId(), appData.getString("_session_id"));
        assertEquals(AnalyticsTracker.getInstance().getDistinctId(), appData.getString("_distinct_id"));
        assertTrue(appData.getJSONObject("properties").has("_os_version"));

        // Later values are pushed to the function the page registered.
        AnalyticsTracker.getInstance().setVisitorId("visitor-7");
        SdkHarness.idle(100);
        // The last script is again a call to app.onSEData, so the push reuses the function
        // registered earlier without a new getSEAppData.
        JSONObject pushed = argument(shadowOf(webView).getLastEvaluatedJavascript(), "app.onSEData");
        assertEquals("visitor-7", pushed.getString("_visitor_id"));
        h.stop();
    }

    /**
     * The JSON text passed as the single string argument of function in js.
     */
    private static JSONObject argument(String js, String function) throws Exception {
        // The message argument makes a failing assertion print the whole script.
        assertTrue(js, js.startsWith(function + "(") && js.endsWith(")"));
        // Cuts off the name, the opening parenthesis and the closing one: for app.onSEData("{}")
        // it starts at index 13 and leaves "{}" with its quotes.
        String literal = js.substring(function.length() + 1, js.length() - 1);
        // Wrapping the literal in brackets lets JSONArray parse it as a string and undo its
        // escapes; getString(0) gives the JSON text, which is then parsed as an object.
        return new JSONObject(new JSONArray("[" + literal + "]").getString(0));
    }
}
