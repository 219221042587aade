/*
 * Process-wide holder of the OAID and its limit state, backed by shared preferences. requestOaid
 * runs through a fixed order of gates: privacy, a value already in memory, plugin presence, the
 * persisted cache, the config switch and the context. Each gate that ends the request marks both
 * "oaid_first_call" and "oaid" ready, so waiters are released. Only when every gate passes does it
 * hand fetchOaid to the common pool, whose callback stores and persists the result and marks
 * "oaid". The getters and load methods read memory first and fall back to preferences, filling
 * memory as they go.
 */
package app.oaid;

import analytics.SolarEngineSdk;

import analytics.util.Logger;
import analytics.util.ThreadPools;

import jsbridge.JsEvaluator;

import android.content.Context;
import android.text.TextUtils;

import com.reyun.solar.engine.utils.SharedPreferenceManager;
import com.reyun.solar.engine.utils.SolarEngineUtils;

public class OaidManager {
    private static final String TAG = "OaidManager";

    private static volatile OaidManager instance = null;
    /**
     * Written on pool threads by the fetch callback and read by callers, hence volatile. A
     * non-empty value here short-circuits both requestOaid and getCachedOaid.
     */
    private volatile String oaid;
    private volatile String limitState;
    private volatile long allDuration;
    private volatile long currentDuration;
    private volatile int attemptTimes;
    /**
     * Null until isSupported first runs; it then holds the plugin-library check so the check is
     * not repeated.
     */
    private Boolean supported;

    /**
     * Double-checked locking; the volatile instance field makes other threads see a fully built
     * object.
     */
    public static OaidManager getInstance() {
        if (instance == null) {
            synchronized (OaidManager.class) {
                if (instance == null) {
                    instance = new OaidManager();
                }
            }
        }
        return instance;
    }

    /**
     * 获取oaid，先从缓存中取，取不到再从库里取，然后缓存
     */
    private void requestOaidInternal(Context context) {
        Logger.debug(TAG, "getOaid start get oaid.");

        // 隐私合规检查：如果启用了隐私合规（GDPR/COPPA/KidsApp），不采集OAID
        if (
                SolarEngineUtils.usesOaid()
                        && !SolarEngineSdk.getInstance().canReportIds()
        ) {
            // Wipes the persisted OAID and limit state, so nothing stored earlier can be read back
            // from preferences by this class after this point.
            SharedPreferenceManager.getInstance().putString("oaid", null);
            SharedPreferenceManager.getInstance().putString("oaid_limit_solarengine_state", null);
            Logger.debug(TAG, "getOaid failed：OAID access blocked due to privacy compliance (GDPR/COPPA/KidsApp).");
            SolarEngineSdk.getInstance().getDependencyRegistry().noticeDependencyReady("oaid_first_call");
            SolarEngineSdk.getInstance().getDependencyRegistry().noticeDependencyReady("oaid");
            return;
        }

        // oaid 由外部设置,以外部设置的oaid为准
        if (!TextUtils.isEmpty(oaid)) {
            Logger.debug(TAG, "getOaid success from set id = :" + oaid + " limitState:" + limitState);
            SharedPreferenceManager.getInstance().putString("oaid", oaid);
            SharedPreferenceManager.getInstance().putString("oaid_limit_solarengine_state", "close");
            // Every path that yields an ID pushes it to the JS side under "_oaid".
            JsEvaluator.callJs("_oaid", oaid);
            SolarEngineSdk.getInstance().getDependencyRegistry().noticeDependencyReady("oaid_first_call");
            SolarEngineSdk.getInstance().getDependencyRegistry().noticeDependencyReady("oaid");
            return;
        }

        // Without the plugin library this path returns before the persisted cache below is read,
        // so even a stored OAID is not loaded here.
        if (!isSupported()) {
            Logger.debug(TAG, "getOaid failed：OAID library not found.");
            SolarEngineSdk.getInstance().getDependencyRegistry().noticeDependencyReady("oaid_first_call");
            SolarEngineSdk.getInstance().getDependencyRegistry().noticeDependencyReady("oaid");
            return;
        }

        // A missing key leaves the field null.
        oaid = SharedPreferenceManager.getInstance().getString("oaid", null);
        limitState = SharedPreferenceManager.getInstance().getString("oaid_limit_solarengine_state", null);

        if (!TextUtils.isEmpty(oaid)) {
            Logger.debug(TAG, "getOaid cache oaid:" + oaid);
            JsEvaluator.callJs("_oaid", oaid);
            // An OAID cached without a state gets "close" in memory and in preferences, the same
            // state the reflection fetch always sets.
            if (TextUtils.isEmpty(limitState)) {
                limitState = "close";
                SharedPreferenceManager.getInstance().putString("oaid_limit_solarengine_state", limitState);
            }

            SolarEngineSdk.getInstance().getDependencyRegistry().noticeDependencyReady("oaid_first_call");
            SolarEngineSdk.getInstance().getDependencyRegistry().noticeDependencyReady("oaid");
            return;
        }

        // Check oaid fetch switch before calling fetchByLibrary
        if (
                SolarEngineSdk.getInstance().getConfig() == null
                        || !SolarEngineSdk.getInstance().getConfig().isOaidFetchEnabled()
        ) {
            // A missing config counts as disabled, so a fetch only starts once config exists and
            // the switch is on.
            Logger.debug(TAG, "getOaid failed：OAID fetch skipped: disabled in config.");
            SolarEngineSdk.getInstance().getDependencyRegistry().noticeDependencyReady("oaid_first_call");
            SolarEngineSdk.getInstance().getDependencyRegistry().noticeDependencyReady("oaid");
            return;
        }

        if (context == null) {
            Logger.debug(TAG, "getOaid failed：context is null.");
            SolarEngineSdk.getInstance().getDependencyRegistry().noticeDependencyReady("oaid_first_call");
            SolarEngineSdk.getInstance().getDependencyRegistry().noticeDependencyReady("oaid");
            return;
        }

        // fetchOaid goes to the common pool because fetchByLibrary blocks its thread for up to the
        // sum of all attempt timeouts. On this path the bridge, not this class, marks
        // "oaid_first_call".
        ThreadPools.executeCommon(() -> fetchOaid(context));
    }

    /**
     * Returns "" while IDs may not be reported, else the in-memory OAID, else the persisted one,
     * which may be null. A persisted value is kept in memory for later calls. Never starts a
     * fetch.
     */
    public String getCachedOaid() {
        if (
                SolarEngineUtils.usesOaid()
                        && !SolarEngineSdk.getInstance().canReportIds()
        ) {
            return "";
        }

        if (!TextUtils.isEmpty(oaid)) {
            if (TextUtils.isEmpty(limitState)) {
                limitState = "close";
                SharedPreferenceManager.getInstance().putString("oaid_limit_solarengine_state", limitState);
            }

            return oaid;
        }

        oaid = SharedPreferenceManager.getInstance().getString("oaid", null);
        return oaid;
    }

    /**
     * Memory first, then the count persisted by a successful fetch. Only that success path writes
     * it, and attempts start at 1, so 0 means no success has been recorded.
     */
    public int loadAttemptTimes() {
        if (attemptTimes > 0) {
            return attemptTimes;
        }

        int persisted = SharedPreferenceManager.getInstance().getInt("oaid_attempt_times", 0);
        if (persisted > 0) {
            attemptTimes = persisted;
            return attemptTimes;
        }

        return 0;
    }

    /**
     * 0 means no duration has been recorded. A persisted duration is copied into memory on first
     * read.
     */
    public long loadAllDuration() {
        // The stored value is the bridge's time from the start of the first attempt to the
        // successful reply.
        if (allDuration > 0) {
            return allDuration;
        }

        long persisted = SharedPreferenceManager.getInstance().getLong("oaid_all_duration", 0L);
        if (persisted > 0) {
            allDuration = persisted;
            return allDuration;
        }

        return 0;
    }

    /**
     * Same privacy gate as getCachedOaid. If an OAID is held but no state, "close" is assumed and
     * persisted; otherwise the persisted state is returned, possibly null.
     */
    public String getCachedLimitState() {
        if (
                SolarEngineUtils.usesOaid()
                        && !SolarEngineSdk.getInstance().canReportIds()
        ) {
            return "";
        }

        if (!TextUtils.isEmpty(limitState)) {
            return limitState;
        }

        if (!TextUtils.isEmpty(oaid)) {
            limitState = "close";
            SharedPreferenceManager.getInstance().putString("oaid_limit_solarengine_state", limitState);
            return limitState;
        }

        limitState = SharedPreferenceManager.getInstance().getString("oaid_limit_solarengine_state", null);
        return limitState;
    }

    /**
     * Does not wait for the plugin; any fetch continues on a pool thread.
     */
    public void requestOaid(Context context) {
        requestOaidInternal(context);
    }

    /**
     * Caches the plugin-library check in supported after the first call.
     */
    public boolean isSupported() {
        if (supported == null) {
            supported = OaidPluginBridge.getInstance().isLibraryAvailable();
        }
        return supported;
    }

    private void fetchOaid(Context context) {
        // fetchByLibrary blocks this pool thread and calls back before it returns, so the fields
        // below are set by the time fetchOaid ends.
        OaidPluginBridge.getInstance().fetchByLibrary(context, new OaidCallback() {
            @Override
            public void onSuccess(OaidInfo oaidInfo) {
                Logger.debug(TAG, "getOaid success oaid:" + oaidInfo.oaid);
                // Memory is updated before the preference writes, so getters see the new OAID
                // before it is persisted.
                oaid = oaidInfo.oaid;
                allDuration = oaidInfo.allDuration;
                currentDuration = oaidInfo.currentDuration;
                limitState = oaidInfo.limitState;
                attemptTimes = oaidInfo.attemptTimes;

                JsEvaluator.callJs("_oaid", oaid);
                SharedPreferenceManager.getInstance().putString("oaid", oaid);
                SharedPreferenceManager.getInstance().putString("oaid_limit_solarengine_state", limitState);
                SharedPreferenceManager.getInstance().putLong("oaid_currenttime_duration", currentDuration);
                SharedPreferenceManager.getInstance().putLong("oaid_all_duration", allDuration);
                SharedPreferenceManager.getInstance().putInt("oaid_attempt_times", attemptTimes);
                // Only "oaid" is marked here; the bridge marks "oaid_first_call" when the plugin
                // replies or the fetch ends early.
                SolarEngineSdk.getInstance().getDependencyRegistry().noticeDependencyReady("oaid");
            }

            @Override
            public void onFailed(String errMsg) {
                Logger.debug(TAG, "getOaid failed msg:" + errMsg);
                // Memory and preferences stay unchanged, so a later requestOaid reaches the fetch
                // path again.
                SolarEngineSdk.getInstance().getDependencyRegistry().noticeDependencyReady("oaid");
            }
        });
    }
}
