/*
 * Receives the page's request for app data through a JavaScript bridge method, checks the request
 * URL, and answers by calling the page's named callback with a JSON snapshot of SDK identifiers
 * and device properties. getSEAppData checks the scheme prefix, gets the callback name from
 * UrlUtil.getFuncName and stores it in jsFunction, then builds the payload with buildAppData and
 * passes the script to JsEvaluator.evaluateOnWebView. JsEvaluator's callJs methods read jsFunction
 * and webView back through the getters, so later pushes reach the page only after a request has
 * recorded a callback name. Each outcome is reported through LogReporter under its own code.
 */
package jsbridge;

import analytics.LogReporter;
import analytics.SolarEngineSdk;

import android.content.Context;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;

import analytics.util.Logger;
import analytics.util.NetworkUtils;
import analytics.util.NullUtils;
import analytics.util.OsUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 保证js代码中调用getSEAppData能获取到appData
 */
public final class JsAppInterface {
    /**
     * Callback name from the last accepted request; a rejected request leaves it unchanged, so
     * JsEvaluator keeps using the earlier name.
     */
    public String jsFunction;
    /**
     * Held as Object so it can be a platform WebView or the X5 WebView; while it is null,
     * getSEAppData still builds the payload but evaluates nothing.
     */
    public Object webView;

    /**
     * Returns the payload as JSON text, or an empty string when any put throws JSONException,
     * which getSEAppData treats as a build failure. Identifier keys are added only when non-empty,
     * so the page must tolerate missing keys; device details go under a nested "properties"
     * object.
     */
    private String buildAppData() {
        JSONObject appDataJson = null;
        try {
            SolarEngineSdk core =  SolarEngineSdk.getInstance();
            Context context = core.getAppContext();
            appDataJson = new JSONObject();
            String appKey = SolarEngineSdk.getInstance().getAppId();
            String accountId = core.getAccountId();
            String visitorId = core.getVisitorId();
            String sessionId = core.getSessionId();
            String uuid = core.getUuid();
            String gaid = core.getGaidHolder().getGaid();
            String androidId = core.getDeviceInfoManager().getAndroidId(context);

            if (NullUtils.isNotEmpty(appKey)) appDataJson.put("_appkey", appKey);
            if (NullUtils.isNotEmpty(accountId)) appDataJson.put("_account_id", accountId);
            if (NullUtils.isNotEmpty(visitorId)) appDataJson.put("_visitor_id", visitorId);
            if (NullUtils.isNotEmpty(sessionId)) appDataJson.put("_session_id", sessionId);
            if (NullUtils.isNotEmpty(uuid)) appDataJson.put("_uuid", uuid);
            if (NullUtils.isNotEmpty(gaid)) appDataJson.put("_gaid", gaid);
            if (NullUtils.isNotEmpty(androidId)) appDataJson.put("_android_id", androidId);

            String distinctId = core.getDistinctIdManager().getDistinctId();

            appDataJson.put("_package_type", 2);
            // The type is sent only alongside a non-empty distinct id, so the two keys appear
            // together or not at all.
            if (!TextUtils.isEmpty(distinctId)) {
                appDataJson.put("_distinct_id", distinctId);
                appDataJson.put("_distinct_id_type", core.getDistinctIdManager().getDistinctIdType());
            }
            // _out is wall-clock time in milliseconds at build time; _upt comes from the SDK's
            // getBootTimeMillis.
            appDataJson.put("_out", System.currentTimeMillis());
            appDataJson.put("_upt", SolarEngineSdk.getInstance().getBootTimeMillis());

            JSONObject properties = new JSONObject();
            properties.put("_language", OsUtils.getLanguage());
            properties.put("_locale", OsUtils.getLocale());
            properties.put("_time_zone", OsUtils.getTimeZoneOffset());
            String manufacturer = OsUtils.getManufacturer();
            if (NullUtils.isNotEmpty(manufacturer))
                properties.put("_manufacturer", manufacturer);
            properties.put("_platform", 1);
            properties.put("_os_version", OsUtils.getOsVersion());
            properties.put("_screen_height", OsUtils.getScreenHeight(context));
            properties.put("_screen_width", OsUtils.getScreenWidth(context));
            properties.put("_device_model", OsUtils.getDeviceModel());
            // 2 marks a tablet, 1 any other device.
            properties.put("_device_type", OsUtils.isTablet(context) ? 2 : 1);
            properties.put("_network_type", NetworkUtils.getNetworkStatus(context));
            properties.put("_app_version", OsUtils.getAppVersionName(context));
            properties.put("_app_version_code", String.valueOf(OsUtils.getAppVersionCode(context)));
            properties.put("_package_name", OsUtils.getPackageName(context));
            properties.put("_app_name", OsUtils.getAppName(context));
            String channel = core.getChannel();
            // An empty configured channel falls back to the app channel that OsUtils reads under
            // the given key.
            if (NullUtils.isEmpty(channel)) {
                channel = OsUtils.getAppChannel(context, "UMENG_CHANNEL");
            }
            properties.put("_channel", channel);
            properties.put("_lib", 1);
            properties.put("_lib_version", "1.3.1.1");
            properties.put("_os_type", OsUtils.getOsType());

            appDataJson.put("properties", properties);
        } catch (JSONException e) {
            Logger.error("SEJsAppInterface", "json parse err", e);
            appDataJson = null;
        }
        return NullUtils.isNull(appDataJson) ? "" : appDataJson.toString();
    }

    public String getJsFunction() {
        return jsFunction;
    }

    public Object getWebView() {
        return webView;
    }

    /**
     * Called from page script on the WebView's bridge thread rather than the UI thread;
     * JsEvaluator posts the evaluation onto the view.
     */
    @JavascriptInterface
    public void getSEAppData(String scheme) {
        String errMsg = null;
        String jsCode;
        Logger.debug("SEJsAppInterface", "get Js scheme:" + scheme);
        // Every rejection only sets errMsg and falls through to the single 20010 report at the
        // end.
        if (NullUtils.isEmpty(scheme)) {
            Logger.warn("SEJsAppInterface", "get Js scheme is null");
            errMsg = "get Js scheme is null";
        } else if (!scheme.startsWith("sesdk://interface/getSEAppData")) {
            Logger.warn("SEJsAppInterface", "scheme is illegal");
            errMsg = "scheme is illegal";
        } else {
            // An empty result covers a missing funcName, a name that fails UrlUtil's identifier
            // pattern, or a URI that cannot be parsed.
            String function = UrlUtil.getFuncName(scheme);
            if (!NullUtils.isEmpty(function)) {
                jsFunction = function;
                LogReporter.create(20011)
                        .putString("class_name", "SEJsAppInterface")
                        .putString("function_name", "getSEAppData()")
                        .putString("record_msg", "get js request success! jsFunction :" + function)
                        .putInt("retry", 0)
                        .report();

                String appData = buildAppData();
                if (NullUtils.isNotEmpty(appData)) {
                    // quote turns the JSON text into a JavaScript string literal, so the page
                    // receives a string to parse, e.g. onData("{\"_appkey\":\"k\"}").
                    jsCode = function + "(" + JSONObject.quote(appData) + ")";
                    if (NullUtils.isNotNull(webView)) {
                        // 上报
                        LogReporter.create(20012)
                                .putString("class_name", "SEJsAppInterface")
                                .putString("function_name", "getSEAppData()")
                                .putString("record_msg", "send appData to js success! jsCode :" + jsCode)
                                .putInt("retry", 0)
                                .report();
                        JsEvaluator.evaluateOnWebView(webView, jsCode);
                    }
                } else {
                    // appData is empty
                    LogReporter.create(20013)
                            .putString("class_name", "SEJsAppInterface")
                            .putString("function_name", "getSEAppData()")
                            .putString("record_msg", "send appData to js failed! app data compose failed!")
                            .putInt("retry", 0)
                            .report();
                }
                // Returning here keeps the accepted path, even when the payload build fails, from
                // also sending the 20010 report below.
                return;
            } else {
                Logger.warn("SEJsAppInterface", "js function is null");
                errMsg = "js function is null";
            }
        }

        LogReporter.create(20010)
                .putString("class_name", "SEJsAppInterface")
                .putString("function_name", "getSEAppData()")
                .putString("record_msg", errMsg)
                .putInt("retry", 0)
                .report();

    }

}
