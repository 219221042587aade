/*
 * Process-wide singleton that owns SDK state and lazily builds its collaborators. preInit must run
 * first: it opens the preferences and stores a per-package flag that init checks. init validates
 * input and fills process, session and first-start state on the caller's thread, then hands the
 * rest to doInit on a background thread. doInit starts the senders, identity, attribution and
 * remote config work and waits on the sdk_init dependencies. Their readiness callback marks init
 * successful and drains the events that dispatchEvent queued meanwhile. Most getters create and
 * cache their object on first call, some under the class-level lock.
 */
package analytics;

import analytics.appset.AppSetIdProvider;
import analytics.autotrack.AutoTrackManager;
import analytics.config.ConfigSettings;
import analytics.device.DeviceIdentityManager;
import analytics.lifecycle.AppExitTracker;
import analytics.network.RequestConfig;
import analytics.network.RequestQueue;
import analytics.partner.PartnerSdkManager;
import analytics.push.GaidHolder;
import analytics.referrer.InstallReferrerManager;
import sdk.remoteconfig.RemoteConfigManager;
import analytics.sdk.api.DeepLinkCallback;
import analytics.sdk.api.DelayDeepLinkCallback;
import analytics.sdk.api.InitCallback;
import analytics.sdk.api.InitConfig;
import analytics.sdk.api.LegacyListener;
import analytics.sdk.api.ResultCallback;
import analytics.sdk.api.SeSdkSource;
import analytics.startup.StartupReporter;

import analytics.util.CrashHandler;
import analytics.util.DelayedTaskScheduler;
import analytics.util.GaidManager;
import analytics.util.Logger;
import analytics.util.NullUtils;
import analytics.util.OsUtils;
import analytics.util.PresetProperties;
import analytics.util.ThreadPools;

import app.database.ReportConfig;
import app.database.ReportDecorator;
import app.database.SolarEngineEventListener;

import app.oaid.OaidManager;

import jsbridge.JsAppInterface;
import jsbridge.JsEvaluator;

import android.app.Application;
import android.content.Context;
import android.net.Uri;
import android.os.Process;
import android.os.SystemClock;
import android.text.TextUtils;

import com.reyun.solar.engine.core.DeviceInfoManager;
import com.reyun.solar.engine.core.EventProperty;
import com.reyun.solar.engine.utils.SharedPreferenceManager;
import com.reyun.solar.engine.utils.SolarEngineUtils;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public class SolarEngineSdk {

    /**
     * Created by getInstance with double-checked locking. It is volatile so other threads see a
     * fully constructed object.
     */
    public static volatile SolarEngineSdk instance;

    public static SolarEngineSdk getInstance() {
        if (instance == null) {
            synchronized (SolarEngineSdk.class) {
                if (instance == null) {
                    instance = new SolarEngineSdk();
                }
            }
        }
        return instance;
    }

    /**
     * Returns a new listener on each call. The listener reads the attribution callback from the
     * config only when a result arrives, so a callback set after registration is still used. With
     * no callback set, the result is only logged. config must be non-null by then.
     */
    public static AttributionManager.AttributionListener getAttributionCallback() {
        return new AttributionManager.AttributionListener() {
            @Override
            public void onAttributed(JSONObject data) {
                DeepLinkCallback dl = SolarEngineSdk.getInstance().getConfig().getAttributionCallback();
                if (dl != null) {
                    dl.onSuccess(data);
                } else {
                    Logger.debug("AttributionManager", "OnAttributionCallback onAttributionSuccess.");
                }
            }

            @Override
            public void onFailed(int errorCode) {
                DeepLinkCallback dl = SolarEngineSdk.getInstance().getConfig().getAttributionCallback();
                if (dl != null) {
                    dl.onFailed(errorCode);
                } else {
                    Logger.debug("AttributionManager", "OnAttributionCallback onAttributionFail.");
                }
            }
        };
    }

    /**
     * 初始化完成之前缓存的任务
     */
    public CopyOnWriteArrayList deferredTasks;
    public Context appContext;
    public String appId;
    /**
     * True only during the first init against this preference store; init clears the stored value
     * right after reading it.
     */
    public boolean firstSdkStart = false;
    public String uuid;
    public String visitorId;
    public String accountId;
    public String packageName;
    public String processName;

    /**
     * Null means not yet set; isPrivacyAgreed then falls back to the config value.
     */
    public Boolean privacyAgreed;
    /**
     * 是否是主进程
     */
    public boolean mainProcess;

    /**
     * Stored in preferences together with which kind of process wrote it, so several processes can
     * share one session; loadSessionId decides reuse or replacement.
     */
    public String sessionId;

    // whether track event/save log can work properly
    public Boolean reportEventEnabled;

    // whether record event can work properly, include disable track event
    public Boolean recordLogEnabled;

    // 当前渠道号
    public String channel;

    public JSONObject staticInfo;
    public InitConfig config;

    //记录init自身耗时，不包含依赖项的初始化耗时
    public long initDuration = 0;

    /**
     * Both flags stay null until init or a notify method creates them, and the is* checks treat
     * null as false.
     */
    public volatile AtomicBoolean initSuccessFlag;
    public volatile AtomicBoolean initInProgressFlag;
    public OnceInitListener initCallback;
    public JsAppInterface jsInterface;
    public ResultCallback deepLinkCallback;
    public DelayDeepLinkCallback pluginCallback;
    public SeSdkSource attributionListener;
    public volatile TrackManager trackManager;
    /**
     * Null while event reporting is disabled; getEventSender builds it on first use.
     */
    public volatile app.database.TrackManager eventSender;
    /**
     * Null while log recording is disabled; getLogSender builds it on first use.
     */
    public volatile app.database.TrackManager logSender;
    public volatile EventProperty userProperty;
    public RemoteConfigManager remoteConfigManager;
    public RemoteConfigHolder remoteConfigHolder;
    public volatile DelayedTaskScheduler delayedTaskScheduler;
    /**
     * Tasks run synchronously by preInit and init right after the preferences load. deferredTasks,
     * by contrast, waits for init success.
     */
    public CopyOnWriteArrayList pendingTasks;

    /**
     * 设备标识管理器
     */
    public volatile DeviceIdentityManager deviceIdentityManager;
    public volatile DependencyRegistry dependencyRegistry;//依赖项管理器
    public volatile PresetPropertyHolder presetPropertyHolder; //默认事件属性管理器
    public volatile DistinctIdManager distinctIdManager; //distinctId管理器
    public volatile AttributionManager attribution;
    /**
     * Set by doInit from the sdk_init dependencies. notifyInitSuccess does nothing until this
     * exists and reports every dependency ready.
     */
    public DependencyProxy initProgress;
    public volatile RequestConfig sdkConfig;
    public volatile DeviceInfoManager deviceInfoManager; // 设备信息管理器

    /**
     * Static cache filled on first use by getBootTimeMillis.
     */
    public static long bootTimeMillis;

    /**
     * The package name is part of the key, so init reads the flag that preInit wrote for the same
     * package.
     */
    private String getPreInitKey(Context context) {
        return "is_pre_init" + "-" + OsUtils.getPackageName(context);
    }

    /**
     * Only logs. The whole body sits in a try, so a failure while gathering these values is logged
     * and never fails init. In CN builds the GDPR, COPPA and kids flags are logged as warnings,
     * and only when set, because canReportIds ignores them there.
     */
    private void logInitInfo(InitConfig initConfig, String uuid) {
        try {
            Logger.debug("Init", "packageName = " + packageName + " isMainProcess = " + mainProcess + " processName = " + processName + " isSDKFirstStart = " + firstSdkStart + " sdkVersion = 1.3.1.1 packageType = vg");
            Logger.debug("Init", "isEnableImei = " + initConfig.isImeiEnabled());
            Logger.debug("Init", "isEnableAndroidID = " + initConfig.isAndroidIdEnabled());
            Logger.debug("Init", "isEnableOAID = " + initConfig.isOaidFetchEnabled());
            Logger.debug("Init", "isDebugModel = " + initConfig.isDebugModel());
            Logger.debug("Init", "isDeferredDelayDeeplink = " + initConfig.isDeferredDeeplinkEnabled());
            Logger.debug("Init", "isSupportMultiProcess = " + initConfig.isMultiProcessEnabled());
            Logger.debug("Init", "isDebug = " + initConfig.isDebug());
            Logger.debug("Init", "isRemoteConfigEnable = " + getRemoteConfigHolder().getRemoteConfig().isEnabled() + " isSupportRemoteConfig = " + getRemoteConfig().isSupportRemoteConfig());
            Logger.debug("Init", "sessionID = " + sessionId);
            Logger.debug("Init", "uuid = " + uuid);
            Logger.debug("Init", "isEnableAutoTrack = " + AutoTrackManager.getInstance().isAutoTrackEnabled());
            Logger.debug("Init", "isAutoTrackAppClick = " + AutoTrackManager.getInstance().isAutoTrackAppClick());
            Logger.debug("Init", "isFirstDay = " + FirstDayManager.getInstance().checkFirstDay());
            Logger.debug("Init", "distinctID = " + getDistinctIdManager().getDistinctId());
            Logger.debug("Init", "isSupportIDLib = " + OaidManager.getInstance().isSupported());
            Logger.debug("Init", "isAppExitTimeout = " + isAppExitTimeout());
            Logger.debug("Init", "isSupportAppSetId = " + AppSetIdProvider.getInstance().isSupported());
            if (SolarEngineUtils.isCnBuild()) {
                if (isGdprArea()) {
                    Logger.warn("Init", "Warning isGDPRArea = " + isGdprArea() + ", CN invalid configuration");
                }
                if (isCoppaEnabled()) {
                    Logger.warn("Init", "Warning isCoppaEnabled = " + isCoppaEnabled() + ", CN invalid configuration");
                }
                if (isKidsApp()) {
                    Logger.warn("Init", "Warning isKidsAppEnabled = " + isKidsApp() + ", CN invalid configuration");
                }
            } else {
                Logger.debug("Init", "isGDPRArea = " + isGdprArea());
                Logger.debug("Init", "isCoppaEnabled = " + isCoppaEnabled());
                Logger.debug("Init", "isKidsAppEnabled = " + isKidsApp());
            }
        } catch (Exception exception) {
            Logger.error("Init", "logMessageByInit error", exception);
        }
    }


    /**
     * SDK 初始化接口
     *
     * @param context  应用上下文
     * @param appId    唯一标识
     * @param initConfig 初始化配置参数
     */
    public void init(Context context, String appId, InitConfig initConfig, InitCallback initCallback) {
        // Logging is configured before any check so that the duplicate-init and failure messages
        // below can print.
        boolean isDebug = initConfig.isDebug();
        Logger.init(isDebug, context);
        Logger.setDebugEnabled(new AtomicBoolean(isDebug));

        // A repeat call after success still gets a success callback with code 0. It goes through a
        // new wrapper, so the stored initCallback is left untouched.
        if (isInitSuccess()) {
            Logger.debug("Init", "Initialization of SolarEngineSDK has already been completed. Please avoid repeated initialization.");
            new OnceInitListener(initCallback).onInitialization(0);
            return;
        }

        // While an init is running, a second call returns with no callback at all; only the first
        // caller's callback is kept.
        if (isInitInProgress()) {
            Logger.debug("Init", "solar engine sdk is initializing");
            return;
        }

        // Stored before the checks below because notifyInitFailed reports through this field.
        this.initCallback = new OnceInitListener(initCallback);

        long initTimeStart = SystemClock.elapsedRealtime();

        // Marked in progress before validation. Every failure path goes through notifyInitFailed,
        // which clears the flag so init can be called again.
        this.initInProgressFlag = new AtomicBoolean(true);
        if (context == null) {
            Logger.error("Init", "context can not be null");
            notifyInitFailed(103);
            return;
        }
        this.appContext = context.getApplicationContext();
        // Preferences are opened with the given appId before appId is validated. Tasks queued by
        // addPendingTask run as soon as the preferences are loaded.
        SharedPreferenceManager.getInstance().open(getAppContext(), appId);
        SharedPreferenceManager.getInstance().loadAll();
        runPendingTasks();
        if (TextUtils.isEmpty(appId)) {
            Logger.error("Init", "advertiserID appID userId or token can not be empty");
            notifyInitFailed(102);
            return;
        }
        this.appId = appId;
        // Fails with code 101 unless preInit has stored its flag under this package's key.
        if (!SharedPreferenceManager.getInstance().getBoolean(getPreInitKey(context), false)) {//检查是否预初始化
            Logger.error("Init", "please preInit first !");
            notifyInitFailed(101);
            return;
        }
        this.config = initConfig;
        new InstallStateChecker().checkInstallState(context);
        packageName = context.getPackageName();
        List runningAppProcesses = SolarEngineUtils.getRunningAppProcesses(context);
        int myPid = Process.myPid();
        // mainProcess must be known before loadSessionId, which branches on isMainProcess.
        mainProcess = SolarEngineUtils.isMainProcess(runningAppProcesses, myPid, packageName);
        sessionId = loadSessionId(false);
        // A fresh UUID on every init. It is also saved under UUID, where getVisitorId uses it as
        // the last fallback.
        uuid = generateUuid();
        setPrivacyAgreed(initConfig.isPrivacyAgreed());
        staticInfo = SolarEngineUtils.buildStaticInfo(context);
        // Read with a default of true and then cleared, so later inits read false.
        firstSdkStart = SharedPreferenceManager.getInstance().getBoolean("is_first_sdk_start", true);
        if (firstSdkStart) {
            SharedPreferenceManager.getInstance().putBoolean("is_first_sdk_start", false);
        }
        processName = SolarEngineUtils.getProcessName(runningAppProcesses, myPid, packageName);
        // Measured before initAsync, so it covers only the synchronous part of init.
        initDuration = SystemClock.elapsedRealtime() - initTimeStart;
        SolarEngineUtils.setWebViewDataDirectory(isMainProcess(), processName);
        ConfigSettings.getInstance().setServerConfig(SolarEngineUtils.isCustomDomainEnabled(this.config.getCustomDomain()));
        // Everything from here runs on a background thread. init returns before success or failure
        // is reported.
        initAsync(getAppContext(), this.config, uuid);
    }

    /**
     * With a null context or an empty appId nothing is stored, and a later init fails with code
     * 101.
     */
    public void preInit(Context context, String appId) {
        if (context != null && !TextUtils.isEmpty(appId)) {
            SharedPreferenceManager.getInstance().open(context, appId);
            SharedPreferenceManager.getInstance().loadAll();
            runPendingTasks();
            // Written after the pending tasks run, so those tasks see preferences that are loaded
            // but not yet flagged as pre-initialized.
            SharedPreferenceManager.getInstance().putBoolean(getPreInitKey(context), true);
            Logger.debug("SolarEngine", "solar engine sdk preInit success!");
            return;
        }
        Logger.warn("SolarEngine", "solar engine sdk preInit failed!");
    }

    /**
     * Saves the new id along with the kind of process that made it. loadSessionId reads that flag
     * to decide whether the main process may keep the id.
     */
    private void generateSessionId(boolean isMainProcess) {
        this.sessionId = UUID.randomUUID().toString();
        SharedPreferenceManager.getInstance().putString("session_id", sessionId);
        SharedPreferenceManager.getInstance().putBoolean("session_id_by_main_process", isMainProcess);
    }

    /**
     * In the main process, a stored id that the main process wrote is kept unless isForce is set
     * or the exit timeout has passed. A stored id from another process, or no stored id, is
     * replaced. Other processes reuse any stored id and create one, flagged non-main, only when
     * none exists. Example: main process, stored main-process id, isForce true gives a new id
     * whatever the exit time.
     */
    private String loadSessionId(boolean isForce) {
        String sessionId = SharedPreferenceManager.getInstance().getString("session_id", "");
        if (isMainProcess()) {
            if (!TextUtils.isEmpty(sessionId)) {
                boolean sessionIdByMainProcess = SharedPreferenceManager.getInstance().getBoolean("session_id_by_main_process", true);
                if (sessionIdByMainProcess) {
                    if (isForce || isAppExitTimeout()) {
                        generateSessionId(true);
                    } else {
                        // Keeps an id already in memory, so a non-forced load does not swap the
                        // live session for the stored one.
                        if (TextUtils.isEmpty(this.sessionId)) {
                            this.sessionId = sessionId;
                        }
                    }
                } else {
                    // A secondary process's session is not the main process's: it starts its own.
                    generateSessionId(true);
                }
            } else {
                generateSessionId(true);
            }
        } else {
            if (TextUtils.isEmpty(sessionId)) {
                generateSessionId(false);
            } else {
                this.sessionId = sessionId;
            }
        }
        return this.sessionId;
    }

    /**
     * Each call starts a new single-thread executor to run doInit.
     */
    private void initAsync(Context context, InitConfig initConfig, String uuid) {
        ExecutorService executorService = Executors.newSingleThreadExecutor();
        executorService.execute(() -> {
            doInit(initConfig, context, uuid);
        });
    }

    private String generateUuid() {
        String uuid = UUID.randomUUID().toString();
        SharedPreferenceManager.getInstance().putString("UUID", uuid);
        return uuid;
    }

    /**
     * Runs off the caller's thread, and any exception ends init with code 105. The steps after
     * requestInitDependencies keep running while the dependencies settle. Success is reported only
     * from the dependency callback, never at the end of this method.
     */
    private void doInit(final InitConfig initConfig, Context context, String uuid) {
        try {
            getDistinctIdManager().initDistinctId();
            DomainNameManager.getInstance().applyCustomDomain(initConfig.getCustomDomain());
            // An invalid custom domain stops init here with code 110, before the scheduler or any
            // sender starts.
            if (!DomainNameManager.getInstance().isValidCustomDomain(initConfig.getCustomDomain())) {
                notifyInitFailed(110);
                return;
            }
            getDelayedTaskScheduler().start();
            /* 启动事件发送服务 */
            flushEventSender();
            /* 初始化联盟sdk */
            initPartnerSdks(context, initConfig);
            /* 初始化依赖项 */
            getDependencyRegistry().initialize(initConfig.isDebugModel());

            // These are the dependencies whose areAllReady result gates notifyInitSuccess.
            this.initProgress = getDependencyRegistry().getEventDependenciesByName("sdk_init");
            // The callback may fire only later, after the remaining steps below have started their
            // work.
            this.initProgress.requestInitDependencies(uuid, (task) -> {
                onDependenciesReady(task);
            });

            InstallReferrerManager.getInstance().requestReferrer(context);
            getDeviceIdentityManager().requestIds(context);
            new InstallManager().start();
            // 设备信息获取
            getDeviceInfoManager().loadAndroidId(context);
            getDeviceInfoManager().fetchUserAgent(context);
            getDeviceInfoManager().loadImeis(context);
            // 注册全埋点监听
            registerLifecycle(context);
            // 启动远程配置服务
            initRemoteConfig();
            new StartupReporter().report();
            new CrashHandler(context).start();
            // 启动日志发送服务
            flushLogSender();
            // 启动归因相关操作
            setupAttribution();
            // js脚本调度
            getJsInterface();
            // Logged last so that the values reflect the state after every start step has run.
            logInitInfo(initConfig, uuid);
        } catch (Exception e) {
            Logger.error("Init", "init exception", e);
            notifyInitFailed(105);
        }
    }

    /**
     * Does nothing until initProgress exists and all its dependencies are ready, so an early call
     * is harmless. The flags are created on demand because they may still be null here.
     */
    public void notifyInitSuccess() {
        if (initProgress != null && initProgress.areAllReady()) {
            if (initSuccessFlag == null) {
                initSuccessFlag = new AtomicBoolean();
            }
            initSuccessFlag.set(true);
            if (initInProgressFlag == null) {
                initInProgressFlag = new AtomicBoolean();
            }
            initInProgressFlag.set(false);
            Logger.debug("Init", "will eject SDK initiate success callback");
            initCallback.onInitialization(0);
        }

    }

    /**
     * 初始化接口调用失败
     *
     * @param errorCode
     */
    public void notifyInitFailed(int errorCode) {
        // Clears both flags so that isInitInProgress no longer blocks a new init, then passes the
        // code to the stored callback.
        if (initSuccessFlag == null) {
            initSuccessFlag = new AtomicBoolean();
        }
        initSuccessFlag.set(false);
        if (initInProgressFlag == null) {
            initInProgressFlag = new AtomicBoolean();
        }
        initInProgressFlag.set(false);
        Logger.debug("Init", "checkCallbackStatus callback init failed by code = " + errorCode);
        initCallback.onInitialization(errorCode);
    }

    // 其他外部接口
    public boolean isPrivacyAgreed() {
        // Falls back to config, so config must already be set when privacyAgreed is null.
        if (privacyAgreed == null) {
            privacyAgreed = config.isPrivacyAgreed();
        }
        return privacyAgreed;
    }

    public void setPrivacyAgreed(Boolean privacyAgreed) {
        this.privacyAgreed = privacyAgreed;
    }

    public String getChannel() {
        return channel;
    }

    /**
     * The channel is stored even when empty, but is pushed to JS only when non-empty.
     */
    public void setChannel(String channel) {
        this.channel = channel;
        if (!TextUtils.isEmpty(channel)) {
            JsEvaluator.callJsWithProperty("_channel", channel);
        }
    }

    /**
     * true: 符合GDPR合规地区
     */
    public boolean isGdprArea() {
        // Reads config directly, so this and the other compliance checks need init to have set
        // config first.
        return config.isGdprArea();
    }

    public void setGaid(String gaid) {
        getGaidHolder().setGaid(gaid);
    }

    /**
     * 是否开启coppa模式
     *
     * @return true: 开启合规 false: 关闭合规
     */
    public boolean isCoppaEnabled() {
        return config.isCoppaEnabled();
    }

    /**
     * 当前应用是否为kids应用。
     *
     * @return true: 面向儿童 false: 不是面向儿童的应用。
     */
    public boolean isKidsApp() {
        return config.isKidsApp();
    }

    public void setTrackingEnabled(boolean enable) {
        // Writes into the config object, so config must be non-null.
        getConfig().setTrackingEnabled(enable);
    }

    public void setDeepLinkCallback(ResultCallback deepLinkCallback) {
        this.deepLinkCallback = deepLinkCallback;
    }

    public void setPluginCallback(DelayDeepLinkCallback delayDeepLinkCallback) {
        pluginCallback = delayDeepLinkCallback;
    }

    public SeSdkSource getSeSdkSource() {
        return attributionListener;
    }

    public void setAttributionListener(SeSdkSource seSdkSource) {
        attributionListener = seSdkSource;
    }

    /**
     * 暂停所有的计时器
     */
    public void pauseAllTimers() {
        // Uses the fields rather than the getters, so a sender not built yet is not created just
        // to be paused.
        Logger.debug("SolarEngine", "pauseAllTimers invoked");
        if (eventSender != null) {
            eventSender.getCore().getReportManager().onBackground();
        }
        if (logSender != null) {
            logSender.getCore().getReportManager().onBackground();
        }
        if (attribution != null) {
            attribution.stop();
        }
    }

    /**
     * 恢复全部的计时器
     */
    public void resumeAllTimers() {
        // Like pauseAllTimers, this only touches objects that already exist; attribution resumes
        // its retries rather than restarting.
        Logger.debug("SolarEngine", "resumeAllTimers invoked");
        if (eventSender != null) {
            eventSender.getCore().getReportManager().onForeground();
        }
        if (logSender != null) {
            logSender.getCore().getReportManager().onForeground();
        }
        if (attribution != null) {
            attribution.resumeRetry();
        }
    }


    /**
     * 处理Uri数据
     *
     * @param uri
     */
    public void handleDeepLink(Uri uri) {
        // The analysis result goes to the current deepLinkCallback when one is set; otherwise it
        // is only logged.
        DeepLinkManager.getInstance().analyzeUri(uri, (code, resultCallback) -> {
            if (NullUtils.isNotNull(getInstance().deepLinkCallback)) {
                getInstance().deepLinkCallback.onResult(code, resultCallback);
            } else {
                Logger.error("SE.%s", "not found deepLinkCallBack.");
            }
        });
    }

    /**
     * 初始化完成后直接执行事件处理，否则先缓存，待依赖项就绪后再执行
     *
     * @param params 事件参数
     */
    public void dispatchEvent(SolarEngineEvent params) {
        // Before init success the event waits in deferredTasks and later runs on the common pool
        // when drained. After success it runs on the tracker pool.
        if (params == null) {
            return;
        }
        Runnable runnable = () -> params.getTracker().handle(params);
        if (isInitSuccess()) {
            ThreadPools.executeTracker(runnable);
        } else {
            // addDeferredTask checks init success again, so an event that races with init
            // completion is not stranded.
            addDeferredTask(runnable);
        }
    }

    private void setupAttribution() {
        // Attribution is always initialized, but a request is made at start only when the
        // install_send preference is true.
        getAttribution().initialize(getAttributionCallback());
        if (SharedPreferenceManager.getInstance().getBoolean("install_send", false)) {
            getAttribution().requestAttribution(true);
        }
    }

    private void flushEventSender() {
        // 启动事件发送服务
        app.database.TrackManager engine = getEventSender();
        // getEventSender returns null while event reporting is disabled, and then no sender is
        // started.
        if (engine != null) {
            engine.flush();
        }
    }

    private void flushLogSender() {
        app.database.TrackManager engine = getLogSender();
        if (engine != null) {
            engine.flush();
        }
    }

    private void initRemoteConfig() {
        // Requests remote config only when it is both supported and enabled. Otherwise
        // remote_config_init is reported to the registry as ready without any request.
        if (getRemoteConfig().isSupportRemoteConfig() && getRemoteConfigHolder().getRemoteConfig().isEnabled()) {
            // start request the remote config
            getRemoteConfig().requestRemoteConfig();
        } else {
            getDependencyRegistry().noticeDependencyReady("remote_config_init");
        }
    }

    public void runDeferredTasks() {
        // The loop walks a snapshot of the copy-on-write list. remove returns true for just one
        // caller, so when two threads drain at once each task is submitted only once.
        if ((deferredTasks != null) && (!deferredTasks.isEmpty())) {
            for (Runnable r : (CopyOnWriteArrayList<Runnable>) deferredTasks) {
                if (deferredTasks.remove(r)) ThreadPools.executeCommon(r);
            }
        }
    }

    /**
     * 延迟任务
     *
     * @param r
     */
    public synchronized void addDeferredTask(Runnable r) {
        // Synchronized so that two first callers cannot each create a separate list and lose
        // tasks.
        if (deferredTasks == null) {
            deferredTasks = new CopyOnWriteArrayList();
        }
        deferredTasks.add(r);
        // Init may have succeeded and run the earlier tasks since the caller checked.
        if (isInitSuccess()) runDeferredTasks();
    }

    private void runPendingTasks() {
        if ((pendingTasks != null) && (!pendingTasks.isEmpty())) {
            // Each task runs on the calling thread before it is removed. A task that throws stops
            // the drain and stays in the list.
            for (Runnable r : (CopyOnWriteArrayList<Runnable>) pendingTasks) {
                r.run();
                pendingTasks.remove(r);
            }
        }
    }

    /**
     * 添加等待任务
     *
     * @param r
     */
    public void addPendingTask(Runnable r) {
        // Unlike addDeferredTask, this is not synchronized and runs nothing itself; the tasks wait
        // for the next preInit or init.
        if (pendingTasks == null) {
            pendingTasks = new CopyOnWriteArrayList();
        }
        pendingTasks.add(r);
    }

    public void refreshSessionId() {
        // Forces a new id in the main process. In other processes the stored id is still reused.
        sessionId = loadSessionId(true);
    }

    public void reCheckIds() {
        Logger.debug("SolarEngine", "reCheckID invoked");
        // Nothing is fetched when ids may not be reported; see canReportIds.
        if (!canReportIds()) {
            Logger.debug("SolarEngine", "reCheckID isCanReportIDs is false, not request IDs");
            return;
        }
        getDeviceInfoManager().loadAndroidId(getAppContext());
        getGaidHolder().reloadGaid(getAppContext());
        OaidManager.getInstance().requestOaid(getAppContext());
        GaidManager.getInstance().fetchGaid(getAppContext());
        AppSetIdProvider.getInstance().fetch(getAppContext());
    }

    public boolean canReportIds() {
        // CN builds always allow ids. Elsewhere any one of GDPR, COPPA or kids mode blocks them.
        // Example: a non-CN build with GDPR false and COPPA true returns false.
        if (SolarEngineUtils.isCnBuild()) {
            return true;
        }
        if (isGdprArea() || isCoppaEnabled() || isKidsApp()) {
            return false;
        }
        return true;
    }

    public DeviceInfoManager getDeviceInfoManager() {
        // Created without a lock, unlike the getters that synchronize on the class.
        if (deviceInfoManager == null) {
            deviceInfoManager = new DeviceInfoManager();
        }
        return deviceInfoManager;
    }

    public LegacyListener getLegacyListener() {
        // Always returns null.
        return null;
    }

    public static void initPartnerSdks(Context context, InitConfig initConfig) {
        // Skipped when no partner SDKs are configured. Any Throwable from their init is logged so
        // it does not abort doInit.
        if (initConfig.getPartnerSdks() != null && !initConfig.getPartnerSdks().isEmpty()) {
            try {
                PartnerSdkManager.getInstance().init(context, initConfig.getPartnerSdks());
            } catch (Throwable th) {
                Logger.error("SE.%s", "Error in initializePartnerSDKs", th);
            }
        }
    }

    public static void registerLifecycle(Context context) {
        // Only the main process registers. The cast needs an Application, which doInit passes as
        // the context saved from getApplicationContext in init.
        if (SolarEngineSdk.getInstance().isMainProcess()) {
            ((Application) context).registerActivityLifecycleCallbacks(new AutoTrackLifecycleCallbacks());
            new AppExitTracker(SolarEngineSdk.getInstance().isAppExitTimeout());
        }
    }

    public boolean isAppExitTimeout() {
        // With no stored exit time the default 0 makes timePass the whole current epoch time in
        // milliseconds, so a launch with no recorded exit counts as timed out unless exitTimeout
        // is larger than that.
        long appExitTime = SharedPreferenceManager.getInstance().getLong("app_exit_time", 0L);
        long timePass = System.currentTimeMillis() - appExitTime;
        return timePass > AppExitTracker.exitTimeout;
    }


    private void onDependenciesReady(ConcurrentHashMap model) {
        // Success is set before draining, so any event dispatched during the drain goes straight
        // to the tracker pool instead of the deferred list.
        Logger.debug("Init", "init dependency success");
        notifyInitSuccess();
        runDeferredTasks();
    }

    // #region 依赖关系获取
    public DistinctIdManager getDistinctIdManager() {
        // Double-checked under the class lock so that concurrent callers share one manager.
        if (distinctIdManager == null) {
            synchronized (SolarEngineSdk.class) {
                if (distinctIdManager == null) {
                    distinctIdManager = new DistinctIdManager();
                }
            }
        }
        return distinctIdManager;
    }

    public DelayDeepLinkCallback getPluginCallback() {
        return pluginCallback;
    }

    public PresetPropertyHolder getPresetPropertyHolder() {
        if (presetPropertyHolder == null) {
            presetPropertyHolder = new PresetPropertyHolder();
        }
        return presetPropertyHolder;
    }

    public RemoteConfigManager getRemoteConfig() {
        if (remoteConfigManager == null) {
            remoteConfigManager = new RemoteConfigManager();
        }
        return remoteConfigManager;
    }

    public RemoteConfigHolder getRemoteConfigHolder() {
        // Built from appContext, appId and the config's server URL, so init must have set config
        // before the first call.
        if(remoteConfigHolder == null) {
            remoteConfigHolder = new RemoteConfigHolder(appContext,appId,config.getServerUrl());
        }
        return remoteConfigHolder;
    }

    public boolean isInitSuccess() {
        // False until a notify method has created the flag and notifyInitSuccess has set it.
        return initSuccessFlag != null && initSuccessFlag.get();
    }

    public boolean isInitInProgress() {
        return initInProgressFlag != null && initInProgressFlag.get();
    }

    public boolean isRecordLogEnabled() {
        // Computed once and cached. Logging needs disableRecordLog to be 0, no custom domain,
        // event reporting enabled and debug model off, so debug model alone turns log recording
        // off.
        if (recordLogEnabled == null) {
            recordLogEnabled = ConfigSettings.getInstance().getInt("disableRecordLog", 0) == 0 && !SolarEngineUtils.isCustomDomainEnabled(getConfig().getCustomDomain()) && isReportEventEnabled() && !getConfig().isDebugModel();
        }
        return recordLogEnabled;
    }

    public boolean isReportEventEnabled() {
        if (reportEventEnabled == null) {
            // Computed once from disableReportEvent and cached; later changes to that setting are
            // not seen.
            reportEventEnabled = ConfigSettings.getInstance().getBoolean("disableReportEvent", false) == false;
        }
        return reportEventEnabled;
    }

    public RequestConfig getSdkConfig() {
        if (sdkConfig == null) {
            synchronized (SolarEngineSdk.class) {
                if (sdkConfig == null) {
                    sdkConfig = SolarEngineUtils.createReportRequestConfig();
                }
            }
        }
        return sdkConfig;
    }

    public TrackManager getTrackManager() {
        if (trackManager == null) {
            trackManager = new TrackManager();
        }
        return trackManager;
    }

    public app.database.TrackManager getEventSender() {
        // The enabled check repeats on every call until the sender exists; the sender is then
        // built once under the class lock. It uses the event queue, a listener and a session-aware
        // formatter.
        if (eventSender == null && isReportEventEnabled()) {
            synchronized (SolarEngineSdk.class) {
                if (eventSender == null) {
                    ReportConfig eventConfig = buildEventConfig(
                            new SolarEngineEventListener(),
                            RequestQueue.getEventQueue(),
                            true);
                    eventSender = app.database.TrackManager.getInstance("se_event", appContext, eventConfig);
                }
            }
        }
        return eventSender;
    }

    public GaidHolder getGaidHolder() {
        return getDeviceIdentityManager().getGaidHolder();
    }

    public String getUuid() {
        return uuid;
    }

    public JSONObject getDynamicInfo() {
        JSONObject dynamicInfo = null;
        // Returns null until init has succeeded.
        if (getInstance().isInitSuccess()) {
            dynamicInfo = PresetProperties.build();
        }
        return dynamicInfo;
    }

    private ReportConfig buildEventConfig(SolarEngineEventListener solarEngineEventListener, RequestQueue requestQueue, boolean useSession) {
        // Debug model flushes after every event (cache count 1); otherwise flushBulkSize applies,
        // default 5. The polling interval setting is in seconds: the default 5 gives a 5000 ms
        // timeout. The batch limit is always 200.
        return new ReportConfig.Builder().setListener(solarEngineEventListener)
                .setRequestQueue(requestQueue)
                .setMaxCacheCount(getConfig().isDebugModel()
                        ? 1
                        : ConfigSettings.getInstance().getInt("flushBulkSize", 5))
                .setFormatter(new ReportDecorator(useSession))
                .setTimeoutMs(ConfigSettings.getInstance().getInt("eventPollingInterval", 5) * 1000)
                .setMaxBatchLimit(200).build();
    }

    public app.database.TrackManager getLogSender() {
        // Same build pattern as getEventSender, but with the log queue, no listener and no session
        // in the formatter.
        if (logSender == null && isRecordLogEnabled()) {
            synchronized (SolarEngineSdk.class) {
                if (logSender == null) {
                    ReportConfig logConfig = buildEventConfig(
                            null,
                            RequestQueue.getLogQueue(),
                            false
                    );
                    logSender = app.database.TrackManager.getInstance(
                            "se_log",
                            appContext,
                            logConfig);
                }
            }
        }
        return logSender;
    }

    public DeviceIdentityManager getDeviceIdentityManager() {
        if (deviceIdentityManager == null) {
            synchronized (SolarEngineSdk.class) {
                if (deviceIdentityManager == null) {
                    deviceIdentityManager = new DeviceIdentityManager();
                }
            }
        }
        return deviceIdentityManager;
    }

    public EventProperty getUserProperty() {
        if (userProperty == null) {
            userProperty = new EventProperty("se_user_property");
        }
        return userProperty;
    }

    public String getProcessName() {
        return processName;
    }

    public Context getAppContext() {
        return appContext;
    }

    public String getSessionId() {
        // Loads or creates an id on demand when none is in memory yet, which works before init has
        // run.
        if (TextUtils.isEmpty(sessionId)) {
            sessionId = loadSessionId(false);
        }
        return sessionId;
    }

    public String getVisitorId() {
        // Fallback order: cached field, stored visitor_id, distinct id, device id, then the stored
        // UUID. Only the first two values are cached in the field; a fallback id is returned
        // without being saved.
        if (!TextUtils.isEmpty(visitorId)) return visitorId;
        visitorId = SharedPreferenceManager.getInstance().getString("visitor_id", "");
        if (!TextUtils.isEmpty(visitorId)) return visitorId;
        String fallbackId = getDistinctIdManager().getDistinctId();
        if (TextUtils.isEmpty(fallbackId)) {
            fallbackId = getDeviceInfoManager().getDeviceId(getAppContext());
            if (TextUtils.isEmpty(fallbackId)) {
                fallbackId = SharedPreferenceManager.getInstance().getString("UUID", "");
            }
        }
        return fallbackId;
    }

    public void setVisitorId(String visitorId) {
        this.visitorId = visitorId;
        // Null is stored as an empty string. JS is notified only for a non-empty id.
        SharedPreferenceManager.getInstance().putString("visitor_id", visitorId == null ? "" : visitorId);
        if (!TextUtils.isEmpty(visitorId)) {
            JsEvaluator.callJs("_visitor_id", visitorId);
        }
    }

    public String getAccountId() {
        if (!TextUtils.isEmpty(accountId)) return accountId;
        // An empty stored value leaves the field empty, so the next call reads the preferences
        // again.
        accountId = SharedPreferenceManager.getInstance().getString("account_id", "");
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
        // Same storage and JS rules as setVisitorId.
        SharedPreferenceManager.getInstance().putString("account_id", accountId == null ? "" : accountId);
        if (!TextUtils.isEmpty(accountId)) {
            JsEvaluator.callJs("_account_id", accountId);
        }
    }

    public void clearAccountId() {
        this.accountId = "";
        SharedPreferenceManager.getInstance().putString("account_id", "");
        // Unlike setAccountId, this always pushes the empty value to JS.
        JsEvaluator.callJs("_account_id", "");
    }

    public long getInitDuration() {
        return initDuration;
    }

    public boolean isMainProcess() {
        return mainProcess;
    }

    public boolean isFirstSdkStart() {
        return firstSdkStart;
    }

    public JSONObject getStaticInfo() {
        return staticInfo;
    }

    public String getAppId() {
        return appId;
    }

    public boolean hasLocalCache() {
        // Reports whether the preference store has finished loading; preInit and init trigger that
        // load.
        return SharedPreferenceManager.getInstance().isLoaded();
    }

    public InitConfig getConfig() {
        return config;
    }

    public DelayedTaskScheduler getDelayedTaskScheduler() {
        if (delayedTaskScheduler == null) {
            synchronized (SolarEngineSdk.class) {
                if (delayedTaskScheduler == null) {
                    delayedTaskScheduler = new DelayedTaskScheduler();
                }
            }
        }
        return delayedTaskScheduler;
    }

    public DependencyRegistry getDependencyRegistry() {
        if (dependencyRegistry == null) {
            synchronized (SolarEngineSdk.class) {
                if (dependencyRegistry == null) {
                    dependencyRegistry = new DependencyRegistry();
                }
            }
        }
        return dependencyRegistry;
    }

    public JsAppInterface getJsInterface() {
        if (jsInterface == null) {
            jsInterface = new JsAppInterface();
        }
        return jsInterface;
    }

    public AttributionManager getAttribution() {
        if (attribution == null) {
            synchronized (SolarEngineSdk.class) {
                if (attribution == null) {
                    attribution = new AttributionManager();
                }
            }
        }
        return attribution;
    }

    public long getBootTimeMillis() {
        // Fetched again on each call while the cached value is zero or negative.
        if (bootTimeMillis <= 0) {
            bootTimeMillis = SolarEngineUtils.getBootTime();
        }
        return bootTimeMillis;
    }
    // #endregion
}
