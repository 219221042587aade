/*
 * Public entry point that app code calls to start the SDK, track events, change user and super
 * properties, manage account and visitor ids and register callbacks. Each method logs its name and
 * arguments through ApiLogger, then hands the work to the SDK singleton by one of three routes.
 * Event tracking, including the user* property events, checks init success and either runs on a
 * thread pool or goes to the deferred-task list. Account, visitor, preset-property and
 * super-property changes check for a local cache and either run inline or go to the pending-task
 * list. Callback, channel, GAID, attribution, distinct-id and preset-property calls go straight
 * through, and timed events pair eventStart with eventFinish or trackTimerEvent, linked only by
 * the event name kept in TimeRecorder.
 */
package analytics.sdk.api;

import analytics.SolarEngineSdk;
import analytics.EventFactory;
import analytics.TimeRecorder;

import analytics.model.AdClickEventModel;
import analytics.model.AdImpressionEventModel;
import analytics.model.AppReEngagementEventModel;
import analytics.model.AttrEventModel;
import analytics.model.BaseFirstEventModel;
import analytics.model.CustomEventModel;
import analytics.model.LoginEventModel;
import analytics.model.OrderEventModel;
import analytics.model.PurchaseEventModel;
import analytics.model.RegisterEventModel;

import android.content.Context;
import android.net.Uri;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.reyun.solar.engine.infos.PresetEventType;
import com.reyun.solar.engine.tracker.EventType;
import com.reyun.solar.engine.tracker.SEUserDeleteType;
import com.reyun.solar.engine.tracker.TrackEvent;
import com.reyun.solar.engine.utils.SolarEngineUtils;

import analytics.util.ApiLogger;
import analytics.util.Logger;
import analytics.util.ThreadPools;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds no fields of its own: everything a call reads or changes lives on the SDK singleton, so
 * any two instances behave the same.
 */
public final class AnalyticsTracker {

    /**
     * Public, so more instances can be made besides the singleton; each construction writes one
     * debug line with the SDK version and package type.
     */
    public AnalyticsTracker() {
        Log.d("SolarEngineSDK", "--------------- SDK version: " + "1.3.1.1" + " SDK package type: vg ---------------");
    }

    /**
     * Runs the task on the tracker pool once init has succeeded, else hands it to addDeferredTask;
     * the user* property calls route through here with the same checks as runInSdk.
     */
    private void postToSdk(final Runnable runnable) {
        if (SolarEngineSdk.getInstance().isInitSuccess()) {
            ThreadPools.executeTracker(runnable);
        } else {
            SolarEngineSdk.getInstance().addDeferredTask(runnable);
        }
    }

    /**
     * Returns the object created when SingletonHolder is first initialized; the JVM runs that
     * initialization once, so every caller gets the same instance.
     */
    public static AnalyticsTracker getInstance() {
        return SingletonHolder.getInstance();
    }

    /**
     * A null config is replaced by a default built from InitConfig.Builder, so the SDK's init
     * always receives a config object; initCallback may be null and is passed on as is.
     */
    private void initSdk(Context context, String appKey, String customProperties, InitConfig config, InitCallback initCallback) {
        SolarEngineSdk.getInstance().init(context, appKey, config == null ? new InitConfig.Builder().build() : config, initCallback);
    }

    /**
     * Decides where track work runs: tracker pool after a successful init, deferred-task list
     * before it. The check happens at call time, so a task added just before init succeeds still
     * goes to the deferred list.
     */
    private void runInSdk(final Runnable runnable) {
        if (SolarEngineSdk.getInstance().isInitSuccess()) {
            ThreadPools.executeTracker(runnable);
        } else {
            SolarEngineSdk.getInstance().addDeferredTask(runnable);
        }
    }

    /**
     * Logs the call, drops a null model with a warning, and otherwise tracks an order event.
     * EventFactory builds the event inside the task, so changes the caller makes to the model
     * before the task runs are what get read.
     */
    public void trackOrder(OrderEventModel seOrderEventModel) {
        ApiLogger.logOpenApiWithParams("SolarEngine", "trackOrder", new ApiLogger.ParamLogBuilder()
                .addParam("seOrderEventModel", seOrderEventModel));
        // The null check runs on the caller's thread, so nothing is queued for a null model.
        if (seOrderEventModel == null) {
            Logger.warn("SolarEngine", "seOrderEventModel is null, [trackOrder] event will not be tracked.");
            return;
        }
        runInSdk(() -> SolarEngineSdk.getInstance().getTrackManager().track(EventFactory.createOrderEvent(seOrderEventModel)));
    }

    /**
     * Same flow as trackOrder, with createPurchaseEvent turning the purchase model into an event.
     */
    public void trackPurchase(PurchaseEventModel sePurchaseEventModel) {
        ApiLogger.logOpenApiWithParams("SolarEngine", "trackPurchase", new ApiLogger.ParamLogBuilder()
                .addParam("sePurchaseEventModel", sePurchaseEventModel));
        if (sePurchaseEventModel == null) {
            Logger.warn("SolarEngine", "sePurchaseEventModel is null, [trackPurchase] event will not be tracked.");
            return;
        }
        runInSdk(() -> SolarEngineSdk.getInstance().getTrackManager().track(EventFactory.createPurchaseEvent(sePurchaseEventModel)));
    }

    /**
     * Hands a deep link URI to the SDK. After init succeeds it runs on the common pool rather than
     * the tracker pool; before that it joins the same deferred list as track calls. The uri is
     * passed on without a null check.
     */
    public void openDeepLink(Uri uri) {
        ApiLogger.logOpenApiWithParams("SolarEngine", "appDeeplinkOpenURI", new ApiLogger.ParamLogBuilder()
                .addParam("uri", uri));
        Runnable runnable = () -> SolarEngineSdk.getInstance().handleDeepLink(uri);
        if (SolarEngineSdk.getInstance().isInitSuccess()) {
            ThreadPools.executeCommon(runnable);
        } else {
            SolarEngineSdk.getInstance().addDeferredTask(runnable);
        }
    }

    /**
     * Fills in the caller's TrackEvent with the duration TimeRecorder reports for its custom event
     * name, then tracks it as a timer event; the event object itself is changed in place.
     */
    public void trackTimerEvent(TrackEvent trackEvent) {
        ApiLogger.logOpenApiWithParams("SolarEngine", "trackTimerEvent", new ApiLogger.ParamLogBuilder()
                .addParam("trackEvent", trackEvent));
        if (trackEvent == null) {
            Logger.warn("SolarEngine", "trackEvent is null, [trackTimerEvent] event will not be tracked.");
            return;
        }
        String eventName = trackEvent.getCustomEventName();
        // A null or empty name ends the call before any duration is looked up.
        if (TextUtils.isEmpty(eventName)) {
            Logger.warn("SolarEngine", "eventName is null, [trackTimerEvent] event will not be tracked.");
            return;
        }
        // The duration is read now on the caller's thread, not when the task runs. If eventStart
        // was called before init succeeded and init still hasn't, its start time is still waiting
        // in the deferred list, so TimeRecorder has nothing recorded for this name yet.
        trackEvent.setDuration(TimeRecorder.getElapsedTime(eventName));
        runInSdk(() -> SolarEngineSdk.getInstance().getTrackManager().track(EventFactory.createTimerEvent(trackEvent)));
    }

    /**
     * Removes one super property. The gate here is hasLocalCache, not init success: with a cache
     * the change applies on the caller's thread, without one it is queued through addPendingTask.
     */
    public void unsetSuperProperty(Context context, String key) {
        ApiLogger.logOpenApiWithParams("SolarEngine", "unsetSuperProperty", new ApiLogger.ParamLogBuilder()
                .addParam("key", key));
        if (SolarEngineSdk.getInstance().hasLocalCache()) {
            SolarEngineSdk.getInstance().getUserProperty().unsetSuperProperty(key);
        } else {
            SolarEngineSdk.getInstance().addPendingTask(() -> SolarEngineSdk.getInstance().getUserProperty().unsetSuperProperty(key));
        }
    }

    /**
     * Sends a user-add event for the given properties; no null check is made, so null reaches
     * EventFactory as is.
     */
    public void userAdd(JSONObject properties) {
        ApiLogger.logOpenApiWithParams("SolarEngine", "userAdd", new ApiLogger.ParamLogBuilder()
                .addParam("properties", properties));
        postToSdk(() -> SolarEngineSdk.getInstance().getTrackManager().track(EventFactory.createUserAddEvent(properties)));
    }

    /**
     * User-append event, routed like userAdd.
     */
    public void userAppend(JSONObject properties) {
        ApiLogger.logOpenApiWithParams("SolarEngine", "userAppend", new ApiLogger.ParamLogBuilder()
                .addParam("properties", properties));
        postToSdk(() -> SolarEngineSdk.getInstance().getTrackManager().track(EventFactory.createUserAppendEvent(properties)));
    }

    /**
     * A null delete type is rejected before anything is queued; otherwise a user-delete event is
     * built from it.
     */
    public void userDelete(SEUserDeleteType seUserDeleteType) {
        ApiLogger.logOpenApiWithParams("SolarEngine", "userDelete", new ApiLogger.ParamLogBuilder()
                .addParam("seUserDeleteType", seUserDeleteType));
        if (seUserDeleteType == null) {
            Logger.warn("SolarEngine", "seUserDeleteType is null, [userDelete] event will not be tracked.");
            return;
        }
        postToSdk(() -> SolarEngineSdk.getInstance().getTrackManager().track(EventFactory.createUserDeleteEvent(seUserDeleteType)));
    }

    /**
     * Clears all super properties, inline with a local cache or through addPendingTask otherwise,
     * as unsetSuperProperty does.
     */
    public void clearSuperProperties(Context context) {
        ApiLogger.logOpenApi("SolarEngine", "clearSuperProperties");
        if (SolarEngineSdk.getInstance().hasLocalCache()) {
            SolarEngineSdk.getInstance().getUserProperty().clearSuperProperties();
        } else {
            SolarEngineSdk.getInstance().addPendingTask(() -> SolarEngineSdk.getInstance().getUserProperty().clearSuperProperties());
        }
    }

    /**
     * User-init event, routed like userAdd.
     */
    public void userInit(JSONObject properties) {
        ApiLogger.logOpenApiWithParams("SolarEngine", "userInit", new ApiLogger.ParamLogBuilder()
                .addParam("properties", properties));
        postToSdk(() -> SolarEngineSdk.getInstance().getTrackManager().track(EventFactory.createUserInitEvent(properties)));
    }

    /**
     * The task captures the keys varargs array and reads it when it runs; a call with no keys
     * passes a zero-length array.
     */
    public void userUnset(String... keys) {
        ApiLogger.logOpenApiWithParams("SolarEngine", "userUnset", new ApiLogger.ParamLogBuilder()
                .addParam("keys", keys));
        postToSdk(() -> SolarEngineSdk.getInstance().getTrackManager().track(EventFactory.createUserUnsetEvent(keys)));
    }

    /**
     * User-update event, routed like userAdd.
     */
    public void userUpdate(JSONObject properties) {
        ApiLogger.logOpenApiWithParams("SolarEngine", "userUpdate", new ApiLogger.ParamLogBuilder()
                .addParam("properties", properties));
        postToSdk(() -> SolarEngineSdk.getInstance().getTrackManager().track(EventFactory.createUserUpdateEvent(properties)));
    }

    /**
     * Ends a timer started by eventStart: builds a fresh timer-type TrackEvent carrying the name
     * and custom properties, with the two middle constructor arguments null, and tracks it with
     * the elapsed duration.
     */
    public void eventFinish(String eventName, JSONObject customProperties) {
        ApiLogger.logOpenApiWithParams("SolarEngine", "eventFinish", new ApiLogger.ParamLogBuilder()
                .addParam("eventName", eventName)
                .addParam("customProperties", customProperties));
        if (TextUtils.isEmpty(eventName)) {
            Logger.warn("SolarEngine", "eventName is null, [eventFinish] event will not be tracked.");
            return;
        }
        TrackEvent trackEvent = new TrackEvent(EventType.TRACK_EVENT_TYPE_TIMER_EVENT, eventName, null, null, customProperties);
        // As in trackTimerEvent, the duration is fixed here before the task is queued, so a start
        // time still waiting in the deferred list is not seen.
        trackEvent.setDuration(TimeRecorder.getElapsedTime(eventName));
        runInSdk(() -> SolarEngineSdk.getInstance().getTrackManager().track(EventFactory.createTimerEvent(trackEvent)));
    }

    /**
     * Starts a timer under eventName for a later eventFinish or trackTimerEvent with the same
     * name; the name is the only key, so starting it again passes a new time to recordStartTime
     * for that name.
     */
    public void eventStart(String eventName) {
        ApiLogger.logOpenApiWithParams("SolarEngine", "eventStart", new ApiLogger.ParamLogBuilder()
                .addParam("eventName", eventName));
        if (TextUtils.isEmpty(eventName)) {
            Logger.warn("SolarEngine", "eventName is null, [eventStart] event will not be tracked.");
            return;
        }
        // The start time is taken at this call; before init succeeds it is stored when the deferred
        // task runs.
        long startTime = SystemClock.elapsedRealtime();
        if (SolarEngineSdk.getInstance().isInitSuccess()) {
            TimeRecorder.recordStartTime(eventName, startTime);
        } else {
            SolarEngineSdk.getInstance().addDeferredTask(() -> TimeRecorder.recordStartTime(eventName, startTime));
        }
    }

    /**
     * Returns an empty string, not null, while no local cache exists, and queues nothing; a caller
     * can't tell that case from an empty stored id.
     */
    public String getAccountId() {
        ApiLogger.logOpenApi("SolarEngine", "getAccountID");
        if (SolarEngineSdk.getInstance().hasLocalCache()) {
            return SolarEngineSdk.getInstance().getAccountId();
        }
        return "";
    }

    /**
     * Reads attribution straight from the SDK's attribution holder, with no init or cache gate.
     */
    public JSONObject getAttribution() {
        ApiLogger.logOpenApi("SolarEngine", "getAttribution");
        return SolarEngineSdk.getInstance().getAttribution().getAttribution();
    }

    /**
     * Distinct id from the SDK's manager, also ungated.
     */
    public String getDistinctId() {
        ApiLogger.logOpenApi("SolarEngine", "getDistinctId");
        return SolarEngineSdk.getInstance().getDistinctIdManager().getDistinctId();
    }

    /**
     * Returns the SDK's dynamic info as the preset properties, ungated.
     */
    public JSONObject getPresetProperties() {
        ApiLogger.logOpenApi("SolarEngine", "getPresetProperties");
        return SolarEngineSdk.getInstance().getDynamicInfo();
    }

    /**
     * Same empty-string fallback as getAccountId when no local cache exists.
     */
    public String getVisitorId() {
        ApiLogger.logOpenApi("SolarEngine", "getVisitorID");
        if (SolarEngineSdk.getInstance().hasLocalCache()) {
            return SolarEngineSdk.getInstance().getVisitorId();
        }
        return "";
    }

    /**
     * Full init with an empty customProperties and no callback.
     */
    public void initialize(Context context, String appKey, InitConfig config) {
        ApiLogger.logOpenApiWithParams("SolarEngine", "initialize", new ApiLogger.ParamLogBuilder()
                .addParam("appKey", appKey)
                .addParam("config", config));
        initSdk(context, appKey, "", config, null);
    }

    /**
     * Full init with a callback that receives the init result code.
     */
    public void initialize(Context context, String appKey, InitConfig config,
                           InitCallback initCallback) {
        ApiLogger.logOpenApiWithParams("SolarEngine", "initialize", new ApiLogger.ParamLogBuilder()
                .addParam("appKey", appKey)
                .addParam("config", config)
                .addParam("onInitializationCallback", initCallback));
        initSdk(context, appKey, "", config, initCallback);
    }

    /**
     * customProperties is logged under the label userId and passed to initSdk; no callback is
     * registered.
     */
    public void initialize(Context context, String appKey, String customProperties, InitConfig config) {
        ApiLogger.logOpenApiWithParams("SolarEngine", "initialize", new ApiLogger.ParamLogBuilder()
                .addParam("appKey", appKey)
                .addParam("userId", customProperties)
                .addParam("config", config));
        initSdk(context, appKey, customProperties, config, null);
    }

    /**
     * Sets the account id inline when a local cache exists, else queues it with addPendingTask;
     * the id is not checked, so null or empty passes through.
     */
    public void login(String accountId) {
        ApiLogger.logOpenApiWithParams("SolarEngine", "login", new ApiLogger.ParamLogBuilder()
                .addParam("accountID", accountId));
        if (SolarEngineSdk.getInstance().hasLocalCache()) {
            SolarEngineSdk.getInstance().setAccountId(accountId);
        } else {
            SolarEngineSdk.getInstance().addPendingTask(() -> SolarEngineSdk.getInstance().setAccountId(accountId));
        }
    }

    /**
     * Clears the account id, inline or queued as login does.
     */
    public void logout() {
        ApiLogger.logOpenApi("SolarEngine", "logout");
        if (SolarEngineSdk.getInstance().hasLocalCache()) {
            SolarEngineSdk.getInstance().clearAccountId();
        } else {
            // The method reference calls getInstance() here and binds clearAccountId to that
            // object now; only the clear itself waits for the pending task.
            SolarEngineSdk.getInstance().addPendingTask(SolarEngineSdk.getInstance()::clearAccountId);
        }
    }

    /**
     * The two-argument form calls preInit rather than init, so no InitConfig or callback is
     * involved.
     */
    public void initialize(final Context context, String appKey) {
        ApiLogger.logOpenApiWithParams("SolarEngine", "initialize", new ApiLogger.ParamLogBuilder()
                .addParam("appKey", appKey));
        SolarEngineSdk.getInstance().preInit(context, appKey);
    }

    /**
     * Asks the event sender to flush at once, but only after init success; calls made earlier are
     * not queued, only logged at info level.
     */
    public void reportEventImmediately() {
        ApiLogger.logOpenApi("SolarEngine", "reportEventImmediately");
        if (SolarEngineSdk.getInstance().isInitSuccess()) {
            SolarEngineSdk.getInstance().getEventSender().flush();
        } else {
            Logger.info("SolarEngine", "SolarEngine SDK init is false");
        }
    }

    /**
     * Passes the channel straight to the SDK with no gate.
     */
    public void setChannel(String channel) {
        ApiLogger.logOpenApiWithParams("SolarEngine", "setChannel", new ApiLogger.ParamLogBuilder()
                .addParam("channel", channel));
        SolarEngineSdk.getInstance().setChannel(channel);
    }

    /**
     * Stores the deep link result callback on the SDK, ungated.
     */
    public void setDeepLinkCallback(ResultCallback seResultCallback) {
        ApiLogger.logOpenApiWithParams("SolarEngine", "setDeepLinkCallback", new ApiLogger.ParamLogBuilder()
                .addParam("callback", seResultCallback));
        SolarEngineSdk.getInstance().setDeepLinkCallback(seResultCallback);
    }

    /**
     * The delayed deep link callback is handed to setPluginCallback.
     */
    public void setDelayDeepLinkCallback(final DelayDeepLinkCallback callback) {
        ApiLogger.logOpenApiWithParams("SolarEngine", "setDelayDeepLinkCallback", new ApiLogger.ParamLogBuilder()
                .addParam("callback", callback));
        SolarEngineSdk.getInstance().setPluginCallback(callback);
    }

    /**
     * Takes effect at once, with no init or cache gate, unlike the property setters.
     */
    public void setGdprArea(boolean isGdprArea) {
        ApiLogger.logOpenApiWithParams("SolarEngine", "setGDPRArea", new ApiLogger.ParamLogBuilder()
                .addParam("isGDPRArea", isGdprArea));
        // This only warns. Tracking is enabled outside a GDPR area either way.
        if (SolarEngineUtils.isCnBuild()) {
            Logger.warn("SolarEngine", "isGDPRArea is true, CN invalid configuration");
        }
        SolarEngineSdk.getInstance().setTrackingEnabled(!isGdprArea);
    }

    /**
     * GAID goes straight to the SDK without checks.
     */
    public void setGaid(String gaid) {
        ApiLogger.logOpenApiWithParams("SolarEngine", "setGaid", new ApiLogger.ParamLogBuilder()
                .addParam("gaid", gaid));
        SolarEngineSdk.getInstance().setGaid(gaid);
    }

    /**
     * Attaches custom properties to one preset event type. A null type is rejected;
     * customProperties is not checked and may be null. Stored inline with a local cache, queued
     * otherwise.
     */
    public void setPresetEventProperties(PresetEventType presetEventType, JSONObject customProperties) {
        ApiLogger.logOpenApiWithParams("SolarEngine", "setPresetEventProperties", new ApiLogger.ParamLogBuilder()
                .addParam("presetEventType", presetEventType)
                .addParam("customProperties", customProperties));
        if (presetEventType == null) {
            Logger.warn("SolarEngine", "presetEventType is null, [setPresetEventProperties] event will not be tracked.");
            return;
        }
        if (SolarEngineSdk.getInstance().hasLocalCache()) {
            SolarEngineSdk.getInstance().getPresetPropertyHolder().putEventProperty(presetEventType, customProperties);
        } else {
            SolarEngineSdk.getInstance().addPendingTask(() -> SolarEngineSdk.getInstance().getPresetPropertyHolder().putEventProperty(presetEventType, customProperties));
        }
    }

    /**
     * The SDK source object is registered through setAttributionListener.
     */
    public void setSeSdkSource(final SeSdkSource seSdkSource) {
        ApiLogger.logOpenApiWithParams("SolarEngine", "setSeSdkSource", new ApiLogger.ParamLogBuilder()
                .addParam("seSdkSource", seSdkSource));
        SolarEngineSdk.getInstance().setAttributionListener(seSdkSource);
    }

    /**
     * First of eight overloads, one per value type: double, float, int, long, String, JSONArray,
     * JSONObject and boolean. Each logs the call, then sets the value inline when a local cache
     * exists or queues it through addPendingTask.
     */
    public void setSuperProperties(Context context, String key, double value) {
        ApiLogger.logOpenApiWithParams("SolarEngine", "setSuperProperties", new ApiLogger.ParamLogBuilder()
                .addParam("key", key)
                .addParam("value", value));
        if (SolarEngineSdk.getInstance().hasLocalCache()) {
            SolarEngineSdk.getInstance().getUserProperty().setSuperProperties(key, value);
        } else {
            SolarEngineSdk.getInstance().addPendingTask(() -> SolarEngineSdk.getInstance().getUserProperty().setSuperProperties(key, value));
        }
    }

    /**
     * Overload resolution goes by static type: a float argument lands here, an int literal goes to
     * the int form, and a double never narrows to this one.
     */
    public void setSuperProperties(Context context, String key, float value) {
        ApiLogger.logOpenApiWithParams("SolarEngine", "setSuperProperties", new ApiLogger.ParamLogBuilder()
                .addParam("key", key)
                .addParam("value", value));
        if (SolarEngineSdk.getInstance().hasLocalCache()) {
            SolarEngineSdk.getInstance().getUserProperty().setSuperProperties(key, value);
        } else {
            SolarEngineSdk.getInstance().addPendingTask(() -> SolarEngineSdk.getInstance().getUserProperty().setSuperProperties(key, value));
        }
    }

    /**
     * int values keep their type here rather than widening to long or double.
     */
    public void setSuperProperties(Context context, String key, int value) {
        ApiLogger.logOpenApiWithParams("SolarEngine", "setSuperProperties", new ApiLogger.ParamLogBuilder()
                .addParam("key", key)
                .addParam("value", value));
        if (SolarEngineSdk.getInstance().hasLocalCache()) {
            SolarEngineSdk.getInstance().getUserProperty().setSuperProperties(key, value);
        } else {
            SolarEngineSdk.getInstance().addPendingTask(() -> SolarEngineSdk.getInstance().getUserProperty().setSuperProperties(key, value));
        }
    }

    /**
     * Reached by long arguments such as 5L.
     */
    public void setSuperProperties(Context context, String key, long value) {
        ApiLogger.logOpenApiWithParams("SolarEngine", "setSuperProperties", new ApiLogger.ParamLogBuilder()
                .addParam("key", key)
                .addParam("value", value));
        if (SolarEngineSdk.getInstance().hasLocalCache()) {
            SolarEngineSdk.getInstance().getUserProperty().setSuperProperties(key, value);
        } else {
            SolarEngineSdk.getInstance().addPendingTask(() -> SolarEngineSdk.getInstance().getUserProperty().setSuperProperties(key, value));
        }
    }

    /**
     * A bare null value won't compile against this set, since the String, JSONArray and JSONObject
     * forms all accept it; the caller must cast.
     */
    public void setSuperProperties(Context context, String key, String value) {
        ApiLogger.logOpenApiWithParams("SolarEngine", "setSuperProperties", new ApiLogger.ParamLogBuilder()
                .addParam("key", key)
                .addParam("value", value));
        if (SolarEngineSdk.getInstance().hasLocalCache()) {
            SolarEngineSdk.getInstance().getUserProperty().setSuperProperties(key, value);
        } else {
            SolarEngineSdk.getInstance().addPendingTask(() -> SolarEngineSdk.getInstance().getUserProperty().setSuperProperties(key, value));
        }
    }

    /**
     * The queued task holds the caller's JSONArray, so changes made to it before the task runs are
     * what get stored.
     */
    public void setSuperProperties(Context context, String key, JSONArray value) {
        ApiLogger.logOpenApiWithParams("SolarEngine", "setSuperProperties", new ApiLogger.ParamLogBuilder()
                .addParam("key", key)
                .addParam("value", value));
        if (SolarEngineSdk.getInstance().hasLocalCache()) {
            SolarEngineSdk.getInstance().getUserProperty().setSuperProperties(key, value);
        } else {
            SolarEngineSdk.getInstance().addPendingTask(() -> SolarEngineSdk.getInstance().getUserProperty().setSuperProperties(key, value));
        }
    }

    /**
     * As with the JSONArray form, the JSONObject is captured as the caller's object.
     */
    public void setSuperProperties(Context context, String key, JSONObject value) {
        ApiLogger.logOpenApiWithParams("SolarEngine", "setSuperProperties", new ApiLogger.ParamLogBuilder()
                .addParam("key", key)
                .addParam("value", value));
        if (SolarEngineSdk.getInstance().hasLocalCache()) {
            SolarEngineSdk.getInstance().getUserProperty().setSuperProperties(key, value);
        } else {
            SolarEngineSdk.getInstance().addPendingTask(() -> SolarEngineSdk.getInstance().getUserProperty().setSuperProperties(key, value));
        }
    }

    public void setSuperProperties(Context context, String key, boolean value) {
        ApiLogger.logOpenApiWithParams("SolarEngine", "setSuperProperties", new ApiLogger.ParamLogBuilder()
                .addParam("key", key)
                .addParam("value", value));
        if (SolarEngineSdk.getInstance().hasLocalCache()) {
            SolarEngineSdk.getInstance().getUserProperty().setSuperProperties(key, value);
        } else {
            SolarEngineSdk.getInstance().addPendingTask(() -> SolarEngineSdk.getInstance().getUserProperty().setSuperProperties(key, value));
        }
    }

    /**
     * Sets the visitor id inline or through addPendingTask, matching login.
     */
    public void setVisitorId(String visitorId) {
        ApiLogger.logOpenApiWithParams("SolarEngine", "setVisitorID", new ApiLogger.ParamLogBuilder()
                .addParam("visitorID", visitorId));
        if (SolarEngineSdk.getInstance().hasLocalCache()) {
            SolarEngineSdk.getInstance().setVisitorId(visitorId);
        } else {
            SolarEngineSdk.getInstance().addPendingTask(() -> SolarEngineSdk.getInstance().setVisitorId(visitorId));
        }
    }

    /**
     * Custom event path: a null model is rejected, and createCustomEvent builds the event inside
     * the task.
     */
    public void track(CustomEventModel seCustomEventModel) {
        ApiLogger.logOpenApiWithParams("SolarEngine", "track", new ApiLogger.ParamLogBuilder()
                .addParam("seCustomEventModel", seCustomEventModel));
        if (seCustomEventModel == null) {
            Logger.warn("SolarEngine", "seCustomEventModel is null, [CustomEvent] event will not be tracked.");
            return;
        }
        runInSdk(() -> SolarEngineSdk.getInstance().getTrackManager().track(EventFactory.createCustomEvent(seCustomEventModel)));
    }

    /**
     * No argument checks: null ids and any status int reach the factory as given.
     */
    public void trackAbTestShunt(String experimentId, String experimentGroupId, int experimentStatus) {
        ApiLogger.logOpenApiWithParams("SolarEngine", "trackABtestShunt", new ApiLogger.ParamLogBuilder()
                .addParam("experimentId", experimentId)
                .addParam("experimentGroupId", experimentGroupId)
                .addParam("experimentStatus", experimentStatus));
        runInSdk(() -> SolarEngineSdk.getInstance().getTrackManager().track(EventFactory.createAbTestShuntEvent(experimentId, experimentGroupId, experimentStatus)));
    }

    /**
     * Ad click event, with the trackOrder null guard and routing.
     */
    public void trackAdClick(AdClickEventModel seAdClickEventModel) {
        ApiLogger.logOpenApiWithParams("SolarEngine", "trackAdClick", new ApiLogger.ParamLogBuilder()
                .addParam("seAdClickEventModel", seAdClickEventModel));
        if (seAdClickEventModel == null) {
            Logger.warn("SolarEngine", "seAdClickEventModel is null, [trackAdClick] event will not be tracked.");
            return;
        }
        runInSdk(() -> SolarEngineSdk.getInstance().getTrackManager().track(EventFactory.createAdClickEvent(seAdClickEventModel)));
    }

    /**
     * Ad impression event, same guard and routing.
     */
    public void trackAdImpression(AdImpressionEventModel seAdImpEventModel) {
        ApiLogger.logOpenApiWithParams("SolarEngine", "trackAdImpression", new ApiLogger.ParamLogBuilder()
                .addParam("seAdImpEventModel", seAdImpEventModel));
        if (seAdImpEventModel == null) {
            Logger.warn("SolarEngine", "seAdImpEventModel is null, [trackAdImpression] event will not be tracked.");
            return;
        }
        runInSdk(() -> SolarEngineSdk.getInstance().getTrackManager().track(EventFactory.createAdImpressionEvent(seAdImpEventModel)));
    }

    /**
     * App login event, guarded and routed like trackOrder.
     */
    public void trackAppLogin(LoginEventModel seLoginEventModel) {
        ApiLogger.logOpenApiWithParams("SolarEngine", "trackAppLogin", new ApiLogger.ParamLogBuilder()
                .addParam("seLoginEventModel", seLoginEventModel));
        if (seLoginEventModel == null) {
            Logger.warn("SolarEngine", "seLoginEventModel is null, [trackAppLogin] event will not be tracked.");
            return;
        }
        runInSdk(() -> SolarEngineSdk.getInstance().getTrackManager().track(EventFactory.createLoginEvent(seLoginEventModel)));
    }

    /**
     * Re-engagement event, same pattern.
     */
    public void trackAppReEngagement(AppReEngagementEventModel seAppReEngagementModel) {
        ApiLogger.logOpenApiWithParams("SolarEngine", "trackAppReEngagement", new ApiLogger.ParamLogBuilder()
                .addParam("seAppReEngagementModel", seAppReEngagementModel));
        if (seAppReEngagementModel == null) {
            Logger.warn("SolarEngine", "seAppReEngagementModel is null, [trackAppReEngagement] event will not be tracked.");
            return;
        }
        runInSdk(() -> SolarEngineSdk.getInstance().getTrackManager().track(EventFactory.createAppReEngagementEvent(seAppReEngagementModel)));
    }

    /**
     * Register event, same pattern.
     */
    public void trackAppRegister(RegisterEventModel seRegisterEventModel) {
        ApiLogger.logOpenApiWithParams("SolarEngine", "trackAppRegister", new ApiLogger.ParamLogBuilder()
                .addParam("seRegisterEventModel", seRegisterEventModel));
        if (seRegisterEventModel == null) {
            Logger.warn("SolarEngine", "seRegisterEventModel is null, [trackAppRegister] event will not be tracked.");
            return;
        }
        runInSdk(() -> SolarEngineSdk.getInstance().getTrackManager().track(EventFactory.createRegisterEvent(seRegisterEventModel)));
    }

    /**
     * Event built from the AttrEventModel, same pattern.
     */
    public void trackAttr(AttrEventModel seAttrEventModel) {
        ApiLogger.logOpenApiWithParams("SolarEngine", "trackAttr", new ApiLogger.ParamLogBuilder()
                .addParam("seAttrEventModel", seAttrEventModel));
        if (seAttrEventModel == null) {
            Logger.warn("SolarEngine", "seAttrEventModel is null, [trackAttr] event will not be tracked.");
            return;
        }
        runInSdk(() -> SolarEngineSdk.getInstance().getTrackManager().track(EventFactory.createAttrEvent(seAttrEventModel)));
    }

    /**
     * First-event model with the same null guard; the block lambda behaves like the expression
     * lambdas above.
     */
    public void trackFirstEvent(BaseFirstEventModel seBaseFirstEventModel) {
        ApiLogger.logOpenApiWithParams("SolarEngine", "trackFirstEvent", new ApiLogger.ParamLogBuilder()
                .addParam("seBaseFirstEventModel", seBaseFirstEventModel));
        if (seBaseFirstEventModel == null) {
            Logger.warn("SolarEngine", "seBaseFirstEventModel is null, [trackFirstEvent] event will not be tracked.");
            return;
        }
        runInSdk(() -> {
            SolarEngineSdk.getInstance().getTrackManager().track(EventFactory.createFirstEvent(seBaseFirstEventModel));
        });
    }

    /**
     * Abstract, so it cannot be instantiated; it only owns the eager INSTANCE field.
     */
    public abstract static class SingletonHolder {
        /**
         * Public, so code can read it directly as well as through getInstance.
         */
        public static final AnalyticsTracker INSTANCE = new AnalyticsTracker();

        public static AnalyticsTracker getInstance() {
            return INSTANCE;
        }
    }
}
