/*
 * Provides a per-install user identifier and its source type, kept both in memory and in shared
 * preferences. initDistinctId reads the stored pair. When the id is empty, it derives one from the
 * device ID or from a random UUID and persists both values. getDistinctId calls it lazily, but
 * only after SDK init has succeeded.
 */
package analytics;

import analytics.util.Logger;

import android.text.TextUtils;

import com.reyun.solar.engine.utils.SharedPreferenceManager;

import java.util.UUID;

public class DistinctIdManager {
    public String distinctId;
    public int distinctIdType;

    /**
     * 载入SDK内置的设备ID
     * 如果为空 则获取 UUID+当前时间戳
     */
    private void loadOrCreateDistinctId() {
        String distinctIdStr = SolarEngineSdk.getInstance().getDeviceInfoManager()
                .getDeviceId(SolarEngineSdk.getInstance().getAppContext());

        if (TextUtils.isEmpty(distinctIdStr)) {
            // 1002 marks a generated id, which is a random UUID followed by the current
            // millisecond count; 1001 below marks a device ID.
            distinctIdType = 1002;
            distinctIdStr = UUID.randomUUID().toString() + System.currentTimeMillis();
        } else {
            distinctIdType = 1001;
        }

        distinctId = distinctIdStr;
    }

    /**
     * 获取用户标识
     * @return 返回用户标识
     */
    public String getDistinctId() {
        // An id already in memory is returned without touching storage.
        if (!TextUtils.isEmpty(distinctId)) {
            return distinctId;
        } else if (SolarEngineSdk.getInstance().isInitSuccess()) {
            Logger.debug("DistinctIDManager", "getDistinctID() distinctID is empty, init() invoked");
            initDistinctId();
            return distinctId;
        } else {
            Logger.debug("DistinctIDManager", "getDistinctID() distinctID is empty, but sdk init not success");
        }
        // Before SDK init succeeds no id is created, and callers get an empty string.
        return "";
    }

    public int getDistinctIdType() {
        return distinctIdType;
    }

    public void initDistinctId() {
        distinctId = SharedPreferenceManager.getInstance().getString("distinct_id", "");
        // -1 is the default when no type was stored. A stored id keeps whatever type was saved
        // with it.
        distinctIdType = SharedPreferenceManager.getInstance().getInt("distinct_id_type", -1);

        if (TextUtils.isEmpty(distinctId)) {
            loadOrCreateDistinctId();

            SharedPreferenceManager.getInstance().putString("distinct_id",
                    distinctId == null ? "" : distinctId);
            SharedPreferenceManager.getInstance().putInt("distinct_id_type",
                    distinctIdType);
        }
    }
}
