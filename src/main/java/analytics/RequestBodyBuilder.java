/*
 * Builds the JSON body and signature for the attribution request. The signature is an HMAC-MD5 hex
 * string over a query-style text of the app key, the distinct id and its type when present, and
 * the timestamp. Device ids are added to the body after signing, and only when the SDK allows
 * reporting ids, so they are not part of the signed text.
 */
package analytics;

import app.oaid.OaidManager;

import android.content.Context;
import android.text.TextUtils;
import android.util.Pair;

import analytics.util.Logger;
import analytics.util.NullUtils;

import org.json.JSONObject;

public abstract class RequestBodyBuilder {

    /**
     * On any exception, the body built so far is returned, with an empty signature if signing was
     * not reached.
     */
    public static Pair<JSONObject, String> composeBody() {
        JSONObject body = new JSONObject();
        String si = "";
        try {
            StringBuilder sb = new StringBuilder();
            SolarEngineSdk sdk = SolarEngineSdk.getInstance();
            Context context = sdk.getAppContext();
            String appId = sdk.getAppId();
            body.put("_appkey", appId);
            body.put("_package_type", 2);
            sb.append("_appkey=").append(appId).append("&");
            String did = sdk.getDistinctIdManager().getDistinctId();
            int type = sdk.getDistinctIdManager().getDistinctIdType();
            if (!TextUtils.isEmpty(did)) {
                body.put("_distinct_id", did);
                // The signed text trims the distinct id, while the body keeps it as given.
                sb.append("_distinct_id=").append(did.trim()).append("&");
                body.put("_distinct_id_type", String.valueOf(type));
                sb.append("_distinct_id_type=").append(type).append("&");
            }
            long now = System.currentTimeMillis();
            body.put("_ts", String.valueOf(now));
            // Example: app key k, distinct id d, type 1 and time 5000 give
            // _appkey=k&_distinct_id=d&_distinct_id_type=1&_ts=5000.
            sb.append("_ts=").append(now);
            si = SecurityUtils.hmacMd5Hex(sb.toString(), SecurityUtils.getKeyString());
            if (SolarEngineSdk.getInstance().canReportIds()) {
                String gaid = sdk.getGaidHolder().getGaid();
                if (NullUtils.isNotEmpty(gaid)) body.put("_gaid", gaid);
                String androidId = sdk.getDeviceInfoManager().getAndroidId(context);
                if (NullUtils.isNotEmpty(androidId)) body.put("_android_id", androidId);
                String oaid = OaidManager.getInstance().getCachedOaid();
                if (NullUtils.isNotEmpty(oaid)) body.put("_oaid", oaid);
                if(!TextUtils.isEmpty("")){
                    String imei = SolarEngineSdk.getInstance().getDeviceInfoManager().getImei(SolarEngineSdk.getInstance().getAppContext());
                    if(!TextUtils.isEmpty(imei)) body.put("", imei);
                }
                if(!TextUtils.isEmpty("")){
                    String imei2 = SolarEngineSdk.getInstance().getDeviceInfoManager().getImei2(SolarEngineSdk.getInstance().getAppContext());
                    if(!TextUtils.isEmpty(imei2)) body.put("imei2", imei2);
                }
            }
        } catch (Exception e) {
            Logger.error("Attribution", "composeBody Exception:", e);
        }
        return new Pair<>(body, si);
    }
}
