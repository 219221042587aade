/*
 * Fetches the OAID from an optional plugin library that is reached only through reflection.
 * fetchByLibrary runs on the caller's thread. It checks the context and library, reads the timeout
 * and retry count from ConfigSettings, then loops over attempts, each calling fetchByReflection
 * and blocking on a latch until the plugin replies or the attempt's timeout passes.
 * fetchByReflection wraps the callback in a dynamic proxy of the plugin's callback interface.
 * Results pass from the reply thread to the waiting loop through the volatile fetchSuccess and
 * oaidInfo fields, and "oaid_first_call" is marked at the first plugin reply or early exit.
 */
package app.oaid;

import analytics.DependencyItem;
import analytics.LogReporter;
import analytics.SolarEngineSdk;

import analytics.config.ConfigSettings;
import analytics.util.Logger;
import analytics.util.NullUtils;
import analytics.util.ReflectionUtils;

import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class OaidPluginBridge {

    private static final String TAG = "OaidManager";
    private static volatile OaidPluginBridge instance;
    /**
     * Static and set before the first attempt. With retry disabled, only one fetch per process
     * reaches the plugin, and later calls fail at the check below.
     */
    private static boolean oaidFetched = false;

    /**
     * Cleared at the start of each fetchByLibrary and set by a successful reply; it ends the
     * attempt loop.
     */
    private volatile boolean fetchSuccess = false;
    /**
     * Latest successful result, written on the plugin's reply thread and read by the loop after it
     * ends.
     */
    private volatile OaidInfo oaidInfo = null;

    public static OaidPluginBridge getInstance() {
        if (instance == null) {
            synchronized (OaidPluginBridge.class) {
                if (instance == null) {
                    instance = new OaidPluginBridge();
                }
            }
        }
        return instance;
    }

    /**
     * 获取 OAID 回调，线程回调
     *
     * @param context  上下文
     * @param callback 回调
     */
    public void fetchByLibrary(Context context, final OaidCallback callback) {
        Logger.debug(TAG, "getOAIDByLibrary start");

        if (NullUtils.isNull(context)) {
            markFirstCallReady();
            if (callback != null) {
                callback.onFailed("Failed to get OAID: context is null.");
            }
            return;
        }
        if (!isLibraryAvailable()) {
            markFirstCallReady();
            if (callback != null) {
                callback.onFailed("Failed to get OAID: not support oaid plugin lib.");
            }
            return;
        }

        // Cleared so the loop below runs at least one attempt even after an earlier success.
        fetchSuccess = false;

        /**
         * 获取更多配置信息 oaidTimeout  oaidRetryTimes
         */
        long oaidTimeOut = ConfigSettings.getInstance().getInt("oaidTimeout", 3);
        // The timeout is read in seconds; 3 is passed as the fallback for both values.
        int oaidRetryTimes = ConfigSettings.getInstance().getInt("oaidRetryTimes", 3);

        // 关闭 oaid 失败重试功能 只请求一次
        Boolean isGetOaidRetryDisabled = SolarEngineSdk.getInstance().getConfig() == null ? null : SolarEngineSdk.getInstance().getConfig().isOaidRetryDisabled();
        // A null config or null flag leaves retries on. With the flag on, the first call gets
        // exactly one attempt and any later call fails at once.
        if (isGetOaidRetryDisabled != null && isGetOaidRetryDisabled) {
            if (oaidFetched) {
                Logger.debug(TAG, "OAID retry is disabled, but OAID has already been fetched.");
                // The first-call dependency is marked on this early exit too, so anything waiting
                // on it is released.
                markFirstCallReady();
                if (callback != null) {
                    callback.onFailed("Failed to get OAID: retry is disabled and OAID has already been fetched.");
                }
                return;
            }
            oaidRetryTimes = 1;
        }

        // 超时时间单位修改，兼容配置秒值
        oaidTimeOut = oaidTimeOut <= 0 ? 3 * 1000 : oaidTimeOut * 1000;


        // The timeout is now in milliseconds, so a configured 5 becomes 5000 and 0 or less falls
        // back to 3000. A retry count of 0 or less falls back to 3.
        oaidRetryTimes = oaidRetryTimes <= 0 ? 3 : oaidRetryTimes;

        Logger.debug(TAG, "getOaidBylib getOaidTimeOut:" + oaidTimeOut + " getOaidRetryTimes:" + oaidRetryTimes + " isGetOaidSuccess:" + fetchSuccess);

        oaidFetched = true;
        // Start of the whole fetch; on success allDuration is measured from here, across all
        // attempts.
        long startTime = SystemClock.elapsedRealtime();


        // Each attempt waits timeout times its number: with 3000 ms and 3 attempts the waits are
        // at most 3000, 6000 and 9000 ms, 18 s in all. The loop stops once a reply sets
        // fetchSuccess, including a late reply from an earlier attempt that lands between
        // attempts.
        for (int currentAttempt = 1; currentAttempt <= oaidRetryTimes && !fetchSuccess; currentAttempt++) {
            final int curAttempt = currentAttempt;

            Logger.debug(TAG, "getOaidBylib for start currentAttempt:" + currentAttempt + " isGetOaidSuccess:" + fetchSuccess);
            // A fresh latch per attempt, so a late reply from an earlier attempt only counts down
            // its own latch and cannot cut the current wait short.
            final CountDownLatch countDownLatch = new CountDownLatch(1);

            fetchByReflection(context, new OaidCallback() {
                @Override
                public void onSuccess(OaidInfo oaidInfo) {
                    // Each reply, success or failure, marks the first-call dependency;
                    // markFirstCallReady does nothing once it is ready.
                    onPluginReply();
                    Logger.debug(TAG, "getOaidBylib for onGetSuccess oaidInfo: " + (oaidInfo == null ? "null" : oaidInfo.oaid));
                    // A null info is how an empty OAID arrives. It releases the latch without
                    // setting fetchSuccess, so the next attempt starts at once.
                    if (oaidInfo != null) {
                        OaidPluginBridge.this.oaidInfo = oaidInfo;

                        // attemptTimes and allDuration are filled in here; currentDuration was
                        // already set by fetchByReflection for this attempt alone.
                        OaidPluginBridge.this.oaidInfo.attemptTimes = curAttempt;
                        OaidPluginBridge.this.oaidInfo.allDuration = SystemClock.elapsedRealtime() - startTime;
                        fetchSuccess = true;
                    }

                    countDownLatch.countDown();
                }

                @Override
                public void onFailed(String errMsg) {
                    onPluginReply();
                    Logger.debug(TAG, "getOaidBylib for onGetFailed errMsg:" + errMsg);
                    // Released before the log report, so the waiting loop goes on without waiting
                    // for the report.
                    countDownLatch.countDown();

                    LogReporter.create(20022)
                            .putString("class_name", "OaidPluginBridge")
                            .putString("function_name", "getOaidBylib()").putString("record_msg", "get oaid failed:" + errMsg)
                            .putInt("retry", 0)
                            .report();

                }
            });
            try {
                // Returning on timeout is not an error; the loop simply moves to the next attempt.
                countDownLatch.await(oaidTimeOut * (currentAttempt), TimeUnit.MILLISECONDS);
            } catch (Throwable throwable) {
                // An interrupted wait is only logged and the loop goes on.
                Logger.warn(TAG, "getOaidBylib awaiterr getOaidTimeOut:" + oaidTimeOut + " getOaidRetryTimes:" + oaidRetryTimes + " isGetOaidSuccess:" + fetchSuccess + " err:" + throwable.getMessage());
            }
        }

        // The outcome is decided from oaidInfo rather than fetchSuccess, so a result that landed
        // after the last wait ran out still counts if it is set by now.
        if (oaidInfo != null && NullUtils.isNotEmpty(oaidInfo.oaid)) {
            Logger.debug(TAG, "getOaidBylib getSuccess oaid:" + oaidInfo.oaid);
            if (callback != null) {
                callback.onSuccess(oaidInfo);
            }
        } else {
            if (callback != null) {
                callback.onFailed("Failed to get OAID:maximum number of retries has been exceeded.");
            }
        }

    }

    /**
     * Makes one plugin call. It loads the plugin's manager and callback types by name, gets the
     * singleton through the static getInstance, and calls doGetOaid with a proxy that turns
     * doGetSuccess and doGetFailed into the given callback. A reflection failure, including an
     * exception thrown inside the plugin call, becomes onFailed.
     */
    private void fetchByReflection(Context context, final OaidCallback callback) {
        try {
            Logger.debug(TAG, "getOaidByReflect start");
            // Turns on the plugin's own logging before each attempt; a failure there is only
            // logged.
            enableOaidLog();

            Class<?> clsGetOaid = ReflectionUtils.loadClass("com.reyun.plugin.oaid.GetOaidManager");
            Class<?> clsCallback = ReflectionUtils.loadClass("com.reyun.plugin.oaid.OaidResultCallback");


            if (NullUtils.isNull(clsGetOaid)) {
                //获取oaid插件库失败
            } else {
                if (NullUtils.isNotNull(context)) {
                    Method mGetInstance = clsGetOaid.getDeclaredMethod("getInstance");
                    Method mDoGetOaid = clsGetOaid.getDeclaredMethod("doGetOaid", Context.class, clsCallback);

                    // Start of this attempt, used for currentDuration.
                    final long startTime = SystemClock.elapsedRealtime();

                    // The proxy acts only on the two reply methods. Any other method, or either
                    // reply called with no arguments, returns null and fires no callback.
                    Object oaidCall = Proxy.newProxyInstance(clsCallback.getClassLoader(), new Class[]{clsCallback}, (proxy, method, args) -> {
                        try {
                            if (NullUtils.isNotNull(method) && NullUtils.isNotNull(args)) {
                                if ("doGetSuccess".equals(method.getName())) {
                                    Object idSupplier = args[0];
                                    // The argument's type is unknown at compile time, so its
                                    // getOaid method is looked up and called reflectively.
                                    Method mGetOid = idSupplier.getClass().getMethod("getOaid");
                                    String oaid = (String) mGetOid.invoke(idSupplier);
                                    // An empty OAID from the plugin is passed on as a null info, so
                                    // the attempt ends at once and the next one runs.
                                    if (!TextUtils.isEmpty(oaid)) {
                                        Logger.debug(TAG, "getOaidByReflect invoke get success oaid:" + oaid);
                                        OaidInfo oaidInfo = new OaidInfo();
                                        oaidInfo.oaid = oaid;
                                        oaidInfo.limitState = "close";
                                        oaidInfo.currentDuration = SystemClock.elapsedRealtime() - startTime;
                                        if (callback != null) {
                                            callback.onSuccess(oaidInfo);
                                        }
                                    } else if (callback != null) {
                                        callback.onSuccess(null);
                                    }
                                } else if ("doGetFailed".equals(method.getName())) {
                                    String errMsg = "";
                                    if (args != null && args.length > 0) {
                                        // Only the first argument becomes the message;
                                        // String.valueOf turns a null into "null".
                                        errMsg = errMsg + String.valueOf(args[0]);
                                    }
                                    if (callback != null) {
                                        callback.onFailed("getOaidByReflect failed ,failed reason:" + errMsg);
                                    }
                                }
                            }
                        } catch (Exception e) {
                            // Errors while reading the reply, such as a missing getOaid or a
                            // non-String result, become onFailed.
                            if (callback != null) {
                                callback.onFailed("getOaidByReflect invoke failed:" + e.getMessage());
                            }
                        }
                        return null;
                    });
                    //调用doGetOaid
                    mDoGetOaid.invoke(mGetInstance.invoke(null), context, oaidCall);
                } else {
                    //传入的Context为null
                }

            }


        } catch (Exception e) {
            // Reached when a plugin class or method is missing or doGetOaid throws. The attempt
            // then fails at once instead of waiting out its timeout.
            Logger.error(TAG, "getOaidByReflect end err", e);
            if (callback != null) {
                callback.onFailed("getOaidByReflect end err:" + e.getMessage());
            }
        }
    }

    /**
     * Called on each plugin reply; it only forwards to markFirstCallReady.
     */
    public static void onPluginReply() {
        markFirstCallReady();
    }

    public static void markFirstCallReady() {
        // Notices the dependency only if it is registered and not yet ready, so repeated calls
        // across attempts do not notice it again. If it is not registered, nothing happens.
        DependencyItem firstCallItem = SolarEngineSdk.getInstance().getDependencyRegistry().getDependency("oaid_first_call");
        if (firstCallItem != null && !firstCallItem.isReady()) {
            SolarEngineSdk.getInstance().getDependencyRegistry().noticeDependencyReady("oaid_first_call");
        }
    }


    /**
     * 启用 OAIDLog
     */
    public static void enableOaidLog() {
        try {
            Class<?> clsOaidLog = ReflectionUtils.loadClass("com.reyun.plugin.oaid.OAIDLog");
            Field mEnable = clsOaidLog.getDeclaredField("enable");
            mEnable.setAccessible(true);
            // Field.set ignores its target argument for a static field, so the Class object passed
            // here serves only as a placeholder in that case.
            mEnable.set(clsOaidLog, Boolean.TRUE);
        } catch (Exception e) {
            Logger.error(TAG, "configOAIDLogEnable error", e);
        }
    }

    /**
     * 判断是否存在oaid插件库
     *
     * @return true 存在， false不存在
     */
    public boolean isLibraryAvailable() {
        // Presence of the plugin's manager class is taken as presence of the whole library.
        return NullUtils.isNotNull(ReflectionUtils.loadClass("com.reyun.plugin.oaid.GetOaidManager"));
    }
}
