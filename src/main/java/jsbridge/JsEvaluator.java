/*
 * Pushes data into a page and runs script on whichever WebView type the bridge holds. callJs and
 * callJsWithProperty read the callback name and view from the SDK's JsAppInterface, wrap the key
 * and value as JSON, and call that callback with the JSON as a quoted string argument; they do
 * nothing until both a callback name and a view are present. evaluateOnWebView picks the path by
 * view type: a platform WebView goes to postEvaluateJs, an X5 WebView found by reflection goes to
 * evaluateJsX5, and anything else is dropped. Both paths post the evaluation onto the view and
 * report script failures with code 20013.
 */
package jsbridge;

import analytics.LogReporter;
import analytics.SolarEngineSdk;

import android.view.View;
import android.webkit.WebView;

import analytics.util.Logger;
import analytics.util.NullUtils;

import java.lang.reflect.Method;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class JsEvaluator {
    /**
     * add property to js mode
     */
    public static void callJs(String key, String value) {
        // The interface comes from the SDK singleton; while it is null the call ends silently.
        JsAppInterface jsAppInterface = SolarEngineSdk.getInstance().getJsInterface();
        if (NullUtils.isNull(jsAppInterface)) {
            return;
        }

        String function = jsAppInterface.getJsFunction();
        if (NullUtils.isNotEmpty(function)) {
            String jsonData = buildJsonObject(key, value);
            // An empty key still yields "{}" from buildJsonObject and is sent; only a
            // JSONException stops here.
            if (NullUtils.isEmpty(jsonData)) return;

            String jsCode = function + "(" + JSONObject.quote(jsonData) + ")";
            Object webView = jsAppInterface.getWebView();
            if (NullUtils.isNotNull(webView)) {
                evaluateOnWebView(webView, jsCode);
            }
        }

    }

    /**
     * add property to js mode, wrapped in a "properties" object
     */
    public static void callJsWithProperty(String key, Object value) {
        JsAppInterface jsAppInterface = SolarEngineSdk.getInstance().getJsInterface();
        if (NullUtils.isNull(jsAppInterface)) {
            return;
        }

        String function = jsAppInterface.getJsFunction();
        if (NullUtils.isNotEmpty(function)) {
            // buildPropertyJson returns an empty string only on JSONException, e.g. a null key or
            // a NaN or infinite Double value.
            String jsonData = buildPropertyJson(key, value);
            if (NullUtils.isEmpty(jsonData)) return;

            String jsCode = function + "(" + JSONObject.quote(jsonData) + ")";
            Object webView = jsAppInterface.getWebView();
            if (NullUtils.isNotNull(webView)) {
                evaluateOnWebView(webView, jsCode);
            }
        }

    }

    /**
     * For a non-empty name this returns e.g. {"k":"v"}; an empty name or a null value gives "{}".
     */
    public static String buildJsonObject(String name, String value) {
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject();
            if (NullUtils.isNotEmpty(name)) {
                jsonObject.put(name, value);
            }
        } catch (JSONException e) {
            jsonObject = null;
        }
        return NullUtils.isNull(jsonObject) ? "" : jsonObject.toString();
    }

    /**
     * build properties json for callJsWithProperty
     */
    public static String buildPropertyJson(String name, Object value) {
        // Wraps the pair as {"properties":{"k":value}}, the same shape as the properties object in
        // JsAppInterface's payload.
        JSONObject propertyWrapper = null;
        try {
            propertyWrapper = new JSONObject();
            JSONObject properties = new JSONObject();
            properties.put(name, value);
            propertyWrapper.put("properties", properties);
        } catch (JSONException e) {
            propertyWrapper = null;
        }
        return NullUtils.isNull(propertyWrapper) ? "" : propertyWrapper.toString();
    }

    /**
     * A view that is neither a platform WebView nor an instance of the X5 class, including null,
     * is ignored, and a missing X5 class is swallowed the same way.
     */
    public static void evaluateOnWebView(Object webView, String jsCode) {
        if (webView instanceof WebView) {
            postEvaluateJs(webView, jsCode);
        } else {
            try {
                Class x5WebView = Class.forName("com.tencent.smtt.sdk.WebView");
                if (x5WebView.isInstance(webView)) {
                    evaluateJsX5(webView, jsCode);
                }
            } catch (ClassNotFoundException ignore) {
            }
        }

    }

    /**
     * Posting runs evaluateJavascript on the view's thread; the null callback discards the
     * script's return value.
     */
    public static void postEvaluateJs(Object webView, final String jsCode) {
        if (webView instanceof WebView) {
            ((WebView) webView).post(new Runnable() {
                @Override
                public void run() {
                    // Exceptions inside the posted task are reported as 20013 instead of escaping
                    // onto the UI thread.
                    try {
                        ((WebView) webView).evaluateJavascript(jsCode, null);
                    } catch (Exception e) {
                        LogReporter.create(20013)
                                .putString("class_name", "NativeInteractiveH5Util")
                                .putString("function_name", "webviewPostEvaluateJs()")
                                .putString("record_msg", "send appData to js failed! excetion :" + e)
                                .putInt("retry", 0)
                                .report();
                    }

                }
            });
        }
    }

    public static void evaluateJsX5(Object webView, final String jsCode) {
        try {
            // The X5 evaluateJavascript overload is found by its parameter types, String and the
            // X5 ValueCallback, so a view without it fails here and is only logged by the outer
            // catch.
            final Method evaluateJsMethod = webView.getClass()
                    .getMethod("evaluateJavascript",
                            new Class[]{
                                    String.class,
                                    Class.forName("com.tencent.smtt.sdk.ValueCallback")
                            });

            ((View) webView).post(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Invoked with a null callback, so the result is discarded; failures
                        // inside the posted task are reported as 20013.
                        evaluateJsMethod.invoke(webView, jsCode, null);
                    } catch (Exception e) {
                        LogReporter.create(20013)
                                .putString("class_name", "NativeInteractiveH5Util")
                                .putString("function_name", "x5WebviewEvaluateJs()")
                                .putString("record_msg", "send appData to js failed! excetion :" + e)
                                .putInt("retry", 0)
                                .report();
                    }
                }
            });

        } catch (Exception e) {
            Logger.error("NativeInteractiveH5Util", "x5Webview evaluate js failed", e);
        }
    }
}
