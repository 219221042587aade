package com.reyun.plugin.oaid;

import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Stand-in for the OAID plugin library (not to be had here). The SDK finds it by reflection
 * (app.oaid.OaidPluginBridge) and calls getInstance() and doGetOaid(Context, OaidResultCallback).
 * This stand-in derives the device's OAID from Settings.Secure.ANDROID_ID; without an Android id it
 * reports a failure. When the user limits ad tracking (Settings.Secure "limit_ad_tracking" 1) it
 * reports success with an empty OAID, as some devices do.
 */
public class GetOaidManager {

    private static final GetOaidManager INSTANCE = new GetOaidManager();

    public static GetOaidManager getInstance() {
        return INSTANCE;
    }

    public void doGetOaid(Context context, OaidResultCallback callback) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (TextUtils.isEmpty(androidId)) {
            if (OAIDLog.enable) {
                android.util.Log.d("OAIDLog", "no android id");
            }
            callback.doGetFailed("no android id");
            return;
        }
        if (Settings.Secure.getInt(context.getContentResolver(), "limit_ad_tracking", 0) == 1) {
            callback.doGetSuccess(new IdSupplier(""));
            return;
        }
        String oaid = UUID.nameUUIDFromBytes(androidId.getBytes(StandardCharsets.UTF_8)).toString();
        callback.doGetSuccess(new IdSupplier(oaid));
    }
}
