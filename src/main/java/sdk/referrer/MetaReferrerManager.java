/*
 * Looks up the install referrer for a given app ID in the content provider of one installed app
 * and passes it to a callback as JSON. The singleton keeps no state. Each fetch checks three
 * provider authorities in a fixed order and queries the first one that resolves. It reads one row
 * and reports through the callback only when a callback is given. The cursor is closed on every
 * path that opened one.
 */
package sdk.referrer;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import org.json.JSONObject;

public class MetaReferrerManager {
    private MetaReferrerManager() {
    }

    /**
     * The holder class is loaded only when getInstance first runs, and class initialization
     * creates the single instance once, even across threads.
     */
    public static MetaReferrerManager getInstance() {
        return SingletonHolder.instance;
    }

    public void logError(String tag, String message) {
        Log.e(tag, message);
    }

    public void logDebug(String tag, String message) {
        Log.d(tag, message);
    }

    /**
     * The app ID is appended as the last path segment of the provider URI. If context is null, the
     * method fails before any provider is checked.
     */
    public void fetchMetaInstallReferrer(Context context, String facebookAppID, boolean enableLog, MetaReferrerCallback callback) {
        if (context == null) {
            this.logError("SESDK.MetaInstallReferrerManager", "getMetaInstallReferrer failed, context is invalid!");
            if (callback != null) {
                callback.onFailure("Context is null!!");
            }

            return;
        }

        Cursor cursor = null;
        try {
            Uri uri;
            if (enableLog) {
                this.logDebug("SESDK.MetaInstallReferrerManager", "start resolveContentProvider!");
            }
            // Only these three columns are requested, and the same names are used as keys in the
            // JSON result.
            final String[] projection = new String[]{"install_referrer", "is_ct", "actual_timestamp"};
            final String katanaUri =
                    "content://com.facebook.katana.provider.InstallReferrerProvider/" +
                            facebookAppID;

            final String instagramUri =
                    "content://com.instagram.contentprovider.InstallReferrerProvider/" +
                            facebookAppID;
            final String liteUri =
                    "content://com.facebook.lite.provider.InstallReferrerProvider/" +
                            facebookAppID;

            // The first authority that resolves wins. For example, if the first and third
            // providers are both installed, the first one is queried.
            if (context.getPackageManager()
                    .resolveContentProvider(
                            "com.facebook.katana.provider.InstallReferrerProvider",
                            0) != null) {
                uri = Uri.parse(katanaUri);
            } else if (context.getPackageManager()
                       .resolveContentProvider(
                               "com.instagram.contentprovider.InstallReferrerProvider",
                               0) !=
                               null) {
                uri = Uri.parse(instagramUri);
            } else {
                // If none of the three authorities resolves, the method reports a failure and
                // returns. The finally block still runs, with a null cursor.
                if (context.getPackageManager()
                        .resolveContentProvider(
                                "com.facebook.lite.provider.InstallReferrerProvider",
                                0) == null) {
                    if (enableLog) {
                        this.logDebug("SESDK.MetaInstallReferrerManager", "resolve providerUri failed!");
                    }
                    if (callback != null) {
                        callback.onFailure("Can not resolve ContentProvider!!");
                    }

                    return;
                }

                uri = Uri.parse(liteUri);
            }

            if (enableLog) {
                this.logDebug("SESDK.MetaInstallReferrerManager", "resolve providerUri success!");
            }
            ContentResolver resolver = context.getContentResolver();
            // query may return null, for example when the provider is missing or fails. That case
            // falls through to the failure below.
            cursor = resolver.query(uri, projection, null, null, null);
            JSONObject result;
            // Only the first row is read. An empty cursor is treated the same as a null one.
            if (cursor != null && cursor.moveToFirst()) {
                if (enableLog) {
                    this.logDebug("SESDK.MetaInstallReferrerManager", "resolveContentProvider success!");
                }
                // getColumnIndex returns -1 for a missing column. Any exception from reading at
                // that index goes to the catch block.
                final int referrerIndex = cursor.getColumnIndex("install_referrer");
                final int timestampIndex = cursor.getColumnIndex("actual_timestamp");
                final int isCtIndex = cursor.getColumnIndex("is_ct");
                long actual_timestamp = cursor.getLong(timestampIndex);
                int is_ct = cursor.getInt(isCtIndex);
                String install_referrer = cursor.getString(referrerIndex);
                // The columns are read even when there is no callback. In that case nothing is
                // reported and the method returns at the end of this block.
                if (callback != null) {
                    // A null or empty referrer string counts as a failure, even though the row
                    // itself exists.
                    if (TextUtils.isEmpty(install_referrer)) {
                        if (enableLog) {
                            this.logDebug("SESDK.MetaInstallReferrerManager", "meta install referrer is empty!");
                        }
                        callback.onFailure("Cursor is null or invalid!!");
                        return;
                    }
                    result = new JSONObject();
                    result.put("is_ct", is_ct);
                    result.put("actual_timestamp", actual_timestamp);
                    result.put("install_referrer", install_referrer);
                    if (result.length() > 0) {
                        callback.onSuccess(result);
                    } else {
                        if (enableLog) {
                            this.logDebug("SESDK.MetaInstallReferrerManager", "meta install referrer result length < 0!!");
                        }
                        callback.onFailure("result length < 0!!");
                        return;
                    }
                }

                return;
            }

            // Reached only when the cursor is null or has no rows.
            this.logError("SESDK.MetaInstallReferrerManager", "resolve content resolver failed!");
            if (callback != null) {
                callback.onFailure("Cursor is null or invalid!!");
            }
        } catch (Exception e) {
            if (callback != null) {
                callback.onFailure("Get install referrer cause exception, info:" + e);
            }
        } finally {
            // Runs after every return inside the try block, so a cursor that was opened is always
            // closed.
            if (cursor != null) {
                cursor.close();
            }

        }

    }

    private abstract static class SingletonHolder {
        private static final MetaReferrerManager instance = new MetaReferrerManager();
    }
}
