/*
 * Two independent fetches, each guarded by its own item in the SDK's dependency registry. The Play
 * install referrer comes through InstallReferrerClient, and the meta referrer through
 * MetaReferrerManager using the app's com.facebook.sdk.ApplicationId manifest entry. Each result
 * is kept in a volatile field and persisted as JSON text under its own preference, so later runs
 * can rebuild it. The getters read the Play values through getReferrer, which loads the stored
 * JSON at most once it exists and yields "", 0 or false for absent fields.
 */
package analytics.referrer;

import analytics.DependencyItem;
import analytics.SolarEngineSdk;
import analytics.util.Logger;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;
import com.reyun.solar.engine.utils.SharedPreferenceManager;

import org.json.JSONObject;

import sdk.referrer.MetaReferrerCallback;
import sdk.referrer.MetaReferrerManager;

/**
 * Fetches the Google Play install referrer and the Meta install referrer on a first start and
 * holds them (prefs install_referrer and meta_install_referrer) for the install event.
 */
public class InstallReferrerManager {
    /**
     * Built eagerly at class load, so getInstance needs no locking.
     */
    private static final InstallReferrerManager INSTANCE = new InstallReferrerManager();
    /**
     * Volatile because the connection callback that writes it and the getters that read it may run
     * on different threads.
     */
    private volatile JSONObject referrer;
    private volatile JSONObject metaInstallReferrer;

    public static InstallReferrerManager getInstance() {
        return INSTANCE;
    }

    /**
     * Each fetch runs only while its item waits, and notices it on every outcome.
     */
    public void requestReferrer(Context context) {
        // isWaiting is false both for an item that is already ready and for one never registered,
        // so in either case that fetch is skipped.
        if (isWaiting("google_install_referrer")) {
            requestGoogleReferrer(context);
        }
        if (isWaiting("meta_install_referrer")) {
            requestMetaReferrer(context);
        }
    }

    private boolean isWaiting(String name) {
        DependencyItem item = SolarEngineSdk.getInstance().getDependencyRegistry().getDependency(name);
        return item != null && !item.isReady();
    }

    private void notice(String name) {
        SolarEngineSdk.getInstance().getDependencyRegistry().noticeDependencyReady(name);
    }

    private void requestGoogleReferrer(Context context) {
        try {
            // A failure in build or startConnection goes to the outer catch, which still notices
            // the item.
            final InstallReferrerClient client = InstallReferrerClient.newBuilder(context).build();
            client.startConnection(new InstallReferrerStateListener() {
                @Override
                public void onInstallReferrerSetupFinished(int responseCode) {
                    try {
                        // Any response code other than OK is only logged. The field and the
                        // preference stay as they were, so a referrer stored earlier still serves
                        // the getters.
                        if (responseCode == InstallReferrerClient.InstallReferrerResponse.OK) {
                            ReferrerDetails details = client.getInstallReferrer();
                            JSONObject json = new JSONObject();
                            json.put("install_referrer", details.getInstallReferrer());
                            json.put("referrer_click_timestamp_seconds", details.getReferrerClickTimestampSeconds());
                            json.put("referrer_click_timestamp_server_seconds", details.getReferrerClickTimestampServerSeconds());
                            json.put("install_begin_timestamp_seconds", details.getInstallBeginTimestampSeconds());
                            json.put("install_begin_timestamp_server_seconds", details.getInstallBeginTimestampServerSeconds());
                            json.put("install_version", details.getInstallVersion());
                            json.put("google_play_instant", details.getGooglePlayInstantParam());
                            // The keys written here are the ones the getters below read with
                            // optString, optLong and optBoolean.
                            referrer = json;
                            SharedPreferenceManager.getInstance().putString("install_referrer", json.toString());
                        } else {
                            Logger.debug("InstallReferrer", "install referrer setup failed, code = " + responseCode);
                        }
                    } catch (Exception e) {
                        Logger.error("InstallReferrer", "getInstallReferrer error", e);
                    } finally {
                        // The finally block closes the connection and notices the item on every
                        // outcome, including exceptions from getInstallReferrer or from put.
                        client.endConnection();
                        notice("google_install_referrer");
                    }
                }

                @Override
                public void onInstallReferrerServiceDisconnected() {
                    // A dropped service connection also counts as done: the item is noticed
                    // without a retry, so work waiting on it is not held up.
                    client.endConnection();
                    notice("google_install_referrer");
                }
            });
        } catch (Exception e) {
            Logger.error("InstallReferrer", "startConnection error", e);
            notice("google_install_referrer");
        }
    }

    private void requestMetaReferrer(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // metaData is null when the manifest has no meta-data entries. The value is read as an
            // Object and turned into text with toString, since a manifest value can be stored as a
            // number.
            Object appId = info.metaData == null ? null : info.metaData.get("com.facebook.sdk.ApplicationId");
            if (appId == null || TextUtils.isEmpty(appId.toString())) {
                Logger.debug("InstallReferrer", "no com.facebook.sdk.ApplicationId, meta install referrer skipped");
            } else {
                // The request is handed to MetaReferrerManager; the callbacks fill the field and
                // the preference whenever a result comes.
                MetaReferrerManager.getInstance().fetchMetaInstallReferrer(context, appId.toString(),
                        SolarEngineSdk.getInstance().getConfig().isDebug(), new MetaReferrerCallback() {
                            @Override
                            public void onSuccess(JSONObject result) {
                                metaInstallReferrer = result;
                                SharedPreferenceManager.getInstance().putString("meta_install_referrer", result.toString());
                            }

                            @Override
                            public void onFailure(String message) {
                                Logger.debug("InstallReferrer", "meta install referrer failed: " + message);
                            }
                        });
            }
        } catch (Exception e) {
            Logger.error("InstallReferrer", "meta install referrer error", e);
        }
        // Noticed once the request has been handed off, whether or not a callback has run yet, and
        // also when the app id is missing or an exception was caught.
        notice("meta_install_referrer");
    }

    private JSONObject getReferrer() {
        // A lazy load from the preference. While nothing is stored, the field stays null, each
        // call re-reads the preference, and a fresh empty object is returned, so the getters give
        // "", 0 or false.
        if (referrer == null) {
            referrer = parse(SharedPreferenceManager.getInstance().getString("install_referrer", ""));
        }
        return referrer == null ? new JSONObject() : referrer;
    }

    private static JSONObject parse(String json) {
        try {
            // Empty text gives null without a log entry; text that fails to parse is logged and
            // also gives null.
            return TextUtils.isEmpty(json) ? null : new JSONObject(json);
        } catch (Exception e) {
            Logger.error("InstallReferrer", "stored referrer unreadable", e);
            return null;
        }
    }

    public String getInstallReferrer() {
        return getReferrer().optString("install_referrer");
    }

    public long getReferrerClickTimestamp() {
        return getReferrer().optLong("referrer_click_timestamp_seconds");
    }

    public long getReferrerClickTimestampServer() {
        return getReferrer().optLong("referrer_click_timestamp_server_seconds");
    }

    public long getInstallBeginTimestampSeconds() {
        return getReferrer().optLong("install_begin_timestamp_seconds");
    }

    public long getInstallBeginTimestampServerSeconds() {
        return getReferrer().optLong("install_begin_timestamp_server_seconds");
    }

    public String getInstallVersion() {
        return getReferrer().optString("install_version");
    }

    public boolean isGooglePlayInstant() {
        // false when no referrer or no such field was stored.
        return getReferrer().optBoolean("google_play_instant");
    }

    /**
     * null when none was received.
     */
    public JSONObject getMetaInstallReferrer() {
        // Same lazy load as getReferrer, but the caller gets null instead of an empty object.
        if (metaInstallReferrer == null) {
            metaInstallReferrer = parse(SharedPreferenceManager.getInstance().getString("meta_install_referrer", ""));
        }
        return metaInstallReferrer;
    }
}
