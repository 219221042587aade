/*
 * Keeps the SDK's global settings as one JSON object. setServerConfig first loads the copy stored
 * in shared preferences, then defers the server request until the SDK runs its deferred tasks.
 * requestServerConfig builds a signed POST. onResponse swaps in the reply's data and stores it.
 * getInt and getBoolean always read whichever object is current.
 */
package analytics.config;

import analytics.RequestBodyBuilder;
import analytics.SolarEngineSdk;
import analytics.TrackRequest;

import analytics.network.RequestConfig;
import analytics.network.RequestQueue;

import analytics.util.Logger;

import android.text.TextUtils;
import android.util.Pair;

import com.reyun.solar.engine.network.VolleyError;
import com.reyun.solar.engine.utils.SharedPreferenceManager;
import com.reyun.solar.engine.utils.SolarEngineUtils;

import java.util.HashMap;
import java.util.Map;

import network.DefaultRetryPolicy;
import network.RetryPolicy;

import org.json.JSONObject;

/**
 * The SDK's global settings, as the rule server last gave them (kept in prefs
 * "se_global_config"); a key the server did not give reads as the caller's default.
 */
public class ConfigSettings {
    private static final String PREFS_KEY = "se_global_config";

    /**
     * Double-checked locking; the field is volatile so another thread never sees a half-built
     * instance.
     */
    private static volatile ConfigSettings instance;

    /**
     * Replaced as a whole rather than edited, so readers see either the old or the new settings;
     * it is never null.
     */
    private volatile JSONObject settings = new JSONObject();
    private volatile boolean customDomain;

    public static ConfigSettings getInstance() {
        if (instance == null) {
            synchronized (ConfigSettings.class) {
                if (instance == null) {
                    instance = new ConfigSettings();
                }
            }
        }
        return instance;
    }

    /**
     * optInt also converts a numeric string, and returns defValue for a missing or unconvertible
     * key.
     */
    public int getInt(String key, int defValue) {
        return settings.optInt(key, defValue);
    }

    public boolean getBoolean(String key, boolean defValue) {
        return settings.optBoolean(key, defValue);
    }

    /**
     * Loads the stored settings, then asks the rule server for fresh ones once init has succeeded
     * (the custom domain, if any, is applied by then). The caller is never blocked.
     */
    public void setServerConfig(boolean customDomain) {
        this.customDomain = customDomain;
        String cached = SharedPreferenceManager.getInstance().getString(PREFS_KEY, "");
        if (!TextUtils.isEmpty(cached)) {
            try {
                // A corrupt stored copy is only logged; the previous settings, empty at first,
                // stay in use.
                settings = new JSONObject(cached);
            } catch (Exception e) {
                Logger.error("ConfigSettings", "cached global config error", e);
            }
        }
        SolarEngineSdk.getInstance().addDeferredTask(this::requestServerConfig);
    }

    private void requestServerConfig() {
        try {
            Pair<JSONObject, String> body = RequestBodyBuilder.composeBody();
            // ruleTimeout is in seconds, so the default 60 gives 60000 ms; a zero or negative
            // result falls back to 60000 below.
            int timeout = getInt("ruleTimeout", 60) * 1000;
            RequestConfig config = new RequestConfig.Builder()
                    .addTimeoutConfig(SolarEngineUtils.createHttpsTimeoutConfig(1, timeout > 0 ? timeout : 60000), true)
                    .setMethod(1)
                    .build();
            TrackRequest request = new TrackRequest(body.first,
                    (error, req) -> onError(error),
                    (response, req) -> onResponse((JSONObject) response)) {
                @Override
                public RequestConfig getRequestConfig() {
                    return config;
                }

                @Override
                public RetryPolicy getRetryPolicy() {
                    // RequestQueue takes the connect timeout from this policy's current timeout,
                    // and the read timeout from the channel built above.
                    return new DefaultRetryPolicy(2500, 0, 1.0f);
                }
            };
            Map<String, String> headers = SolarEngineUtils.getRequestHeaders();
            // The second part of the composed body is its signature, sent as the Sig header.
            headers.put("Sig", body.second);
            request.setHeaders(headers);
            // An empty params map keeps the URL free of a query string, since RequestQueue adds
            // none for it.
            request.setParams(new HashMap<String, String>());
            Logger.debug("ConfigSettings", "request global config, customDomain = " + customDomain);
            RequestQueue.getInstance().add(request);
        } catch (Exception e) {
            Logger.error("ConfigSettings", "request global config error", e);
        }
    }

    private void onResponse(JSONObject response) {
        // Only the data object is kept; a reply without one leaves both the current and the stored
        // settings unchanged.
        JSONObject data = response == null ? null : response.optJSONObject("data");
        if (data == null) {
            Logger.warn("ConfigSettings", "global config without data: " + response);
            return;
        }
        settings = data;
        // Stored so the next start begins with these settings before its own request returns.
        SharedPreferenceManager.getInstance().putString(PREFS_KEY, data.toString());
        Logger.debug("ConfigSettings", "global config: " + data);
    }

    private void onError(VolleyError error) {
        // A failed request only logs; the stored or default settings stay in effect.
        Logger.warn("ConfigSettings", "global config request failed: " + error.getMessage());
    }
}
