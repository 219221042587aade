/*
 * Static builders that turn SDK calls and app activity into SolarEngineEvent objects:
 * user-property operations, install, start and end, page views, clicks, commerce and ad events,
 * attribution, custom and first-time events, restored database rows, log records, timer events,
 * A/B shunt events and crashes. Most builders go through createBaseEvent, which stamps a random
 * UUID, the current time, the next daily log count, the SDK session id and a status, then calls
 * fillEventState. fillEventState asks the SDK's DependencyRegistry for the report type, priority,
 * dependencies and readiness. User-property events are built by createUserSetEvent instead, then
 * renamed, with the same name written to _userset_type. Most builders catch every exception, log
 * it and return null, so callers must handle a null event. Shared state comes from outside the
 * class: the page referrer held by ReferrerHelper, the daily log counter, and first-event check
 * ids stored through SharedPreferenceManager under lock.
 */
package analytics;

import app.oaid.OaidManager;

import analytics.model.AdClickEventModel;
import analytics.model.AdImpressionEventModel;
import analytics.model.AppClickEventModel;
import analytics.model.AppReEngagementEventModel;
import analytics.model.AppRegisterFirstEventModel;
import analytics.model.AttrEventModel;
import analytics.model.BaseFirstEventModel;
import analytics.model.CustomEventModel;
import analytics.model.CustomFirstEventModel;
import analytics.model.LoginEventModel;
import analytics.model.OrderEventModel;
import analytics.model.PurchaseEventModel;
import analytics.model.RegisterEventModel;
import analytics.model.PageInfo;

import analytics.referrer.InstallReferrerManager;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;

import com.reyun.solar.R;
import com.reyun.solar.engine.core.EventProperty;
import com.reyun.solar.engine.infos.PresetEventType;
import com.reyun.solar.engine.tracker.EventType;
import com.reyun.solar.engine.tracker.SEUserDeleteType;
import com.reyun.solar.engine.tracker.TrackEvent;
import com.reyun.solar.engine.utils.SharedPreferenceManager;
import com.reyun.solar.engine.utils.SolarEngineUtils;
import com.reyun.solar.engine.utils.TrackerUtils;

import analytics.navigation.ReferrerHelper;
import analytics.navigation.ReferrerInfo;

import analytics.util.Logger;
import analytics.util.NullUtils;

import analytics.ui.ActivityUtils;
import analytics.ui.ViewUtils;

import java.util.UUID;

import org.json.JSONObject;

/**
 * A collection of generator methods.
 */
public abstract class EventFactory {
    private static final String TAG = "EventFactory";

    /**
     * Monitor that makes the read-then-store of a stored check id in checkEventIdUnique atomic.
     * Because the field is public, any other code that synchronizes on it contends with that
     * check.
     */
    public static final Object lock = new Object();

    /**
     * 初始化事件
     *
     * @param presetProperty 预置属性
     * @return 事件对象
     */
    public static SolarEngineEvent createUserInitEvent(JSONObject presetProperty) {
        try {
            // The base user-set event carries the id, time, session and dependency state; only the
            // name and the _userset_type marker are changed afterwards. Any exception here is
            // logged by the catch below and becomes a null return.
            SolarEngineEvent event = createUserSetEvent(presetProperty);
            event.setEventName("userInit");
            // _userset_type always holds the same string as the event name. The append, add,
            // update, unset and delete builders follow the same pattern and differ only in this
            // string.
            event.updateProperty("_userset_type", "userInit");
            Logger.debug(TAG, "createSolarEngineEventUserInit: " + event);
            return event;
        } catch (Exception e) {
            Logger.error(TAG, "createSolarEngineEventUserInit error", e);
        }
        return null;
    }

    /**
     * 设置用户属性事件
     *
     * @param properties 预制属性
     * @return 事件对象
     */
    public static SolarEngineEvent createUserSetEvent(JSONObject properties) {
        // Common builder for all user-property operations. It uses a UserSetTracker rather than a
        // SolarEngineTracker. Unlike createBaseEvent it sets neither a max count nor a daily log
        // count, so user-set events leave the daily counter unchanged. It has no try/catch, so
        // failures reach the wrapping builder's catch.
        SolarEngineEvent result = new SolarEngineEvent(EventType.TRACK_EVENT_TYPE_USER_SET, new UserSetTracker());

        result.setEventId(UUID.randomUUID().toString());
        result.setTimestamp(System.currentTimeMillis());
        result.setSessionId(SolarEngineSdk.getInstance().getSessionId());

        // fillEventState runs only after the id, time, session and status are in place, in the
        // same order createBaseEvent uses.
        result.setStatus(1);
        fillEventState(result);

        // properties may be null; createUserDeleteEvent passes null, so a delete event carries no
        // custom properties.
        result.setCustomProperties(properties);

        return result;
    }

    public static SolarEngineEvent createUserDeleteEvent(SEUserDeleteType seUserDeleteType) {
        // A null delete type returns null at once and logs at debug level only, without building
        // an event.
        if (seUserDeleteType == null) {
            Logger.debug(TAG, "createSolarEngineEventUserDelete: seUserDeleteType is null");
            return null;
        }
        try {
            SolarEngineEvent event = createUserSetEvent(null);
            // Only DELETE_BY_ACCOUNTID maps to userDeleteByAccountId; every other value of the
            // type maps to userDeleteByVisitorId.
            String typeName = seUserDeleteType == SEUserDeleteType.DELETE_BY_ACCOUNTID ?
                    "userDeleteByAccountId" : "userDeleteByVisitorId";
            event.setEventName(typeName);
            event.updateProperty("_userset_type", typeName);
            Logger.debug(TAG, "createSolarEngineEventUserDelete: " + event);
            return event;
        } catch (Exception e) {
            Logger.error(TAG, "createSolarEngineEventUserDelete error", e);
        }
        return null;
    }

    /**
     * 用户属性追加事件
     *
     * @param presetProperty 预置属性
     * @return 事件对象
     */
    public static SolarEngineEvent createUserAppendEvent(JSONObject presetProperty) {
        try {
            // Same flow as createUserInitEvent. Only the name and the _userset_type value differ.
            SolarEngineEvent event = createUserSetEvent(presetProperty);
            event.setEventName("userAppend");
            event.updateProperty("_userset_type", "userAppend");
            Logger.debug(TAG, "createSolarEngineEventUserAppend: " + event);
            return event;
        } catch (Exception e) {
            Logger.error(TAG, "createSolarEngineEventUserAppend error", e);
        }
        return null;
    }

    /**
     * 用户属性累加事件
     *
     * @param presetProperty 预置属性
     * @return 事件对象
     */
    public static SolarEngineEvent createUserAddEvent(JSONObject presetProperty) {
        try {
            // Same flow as createUserInitEvent, marked as userAdd.
            SolarEngineEvent event = createUserSetEvent(presetProperty);
            event.setEventName("userAdd");
            event.updateProperty("_userset_type", "userAdd");
            Logger.debug(TAG, "createSolarEngineEventUserAdd: " + event);
            return event;
        } catch (Exception e) {
            Logger.error(TAG, "createSolarEngineEventUserAdd error", e);
        }
        return null;
    }

    /**
     * 用户属性覆盖事件
     *
     * @param presetProperty 预置属性
     * @return 事件对象
     */
    public static SolarEngineEvent createUserUpdateEvent(JSONObject presetProperty) {
        try {
            // Same flow as createUserInitEvent, marked as userUpdate.
            SolarEngineEvent event = createUserSetEvent(presetProperty);
            event.setEventName("userUpdate");
            event.updateProperty("_userset_type", "userUpdate");
            Logger.debug(TAG, "createSolarEngineEventUserUpdate: " + event);
            return event;
        } catch (Exception e) {
            Logger.error(TAG, "createSolarEngineEventUserUpdate error", e);
        }
        return null;
    }

    /**
     * 用户重置（清除）指定属性事件
     *
     * @param propertyNames 用户属性
     * @return 事件对象
     */
    public static SolarEngineEvent createUserUnsetEvent(String... propertyNames) {
        try {
            // Each named property is sent with an empty-string value. For example, ("age", "",
            // "city") becomes {"age":"","city":""}. Empty or null names are skipped, and a
            // repeated name writes the same key again, so it appears once.
            JSONObject propertiesData = new JSONObject();
            // A null varargs array throws here and the catch returns null. An empty array gives an
            // event with an empty property object.
            for (String propertyName : propertyNames) {
                if (!TextUtils.isEmpty(propertyName)) {
                    propertiesData.put(propertyName, "");
                }
            }
            // The empty-valued map becomes the custom properties. The name and _userset_type are
            // then switched to userUnset.
            SolarEngineEvent event = createUserSetEvent(propertiesData);
            event.setEventName("userUnset");
            event.updateProperty("_userset_type", "userUnset");
            Logger.debug(TAG, "createSolarEngineEventUserUnset: " + event);
            return event;
        } catch (Exception e) {
            Logger.error(TAG, "createSolarEngineEventUserUnset error", e);
        }
        return null;
    }

    public static void fillEventState(SolarEngineEvent event) {
        // The registry is read from the SDK singleton on every call, so each event gets the report
        // type and dependencies that apply when it is created.
        DependencyRegistry dependencyRegistry = SolarEngineSdk.getInstance().getDependencyRegistry();
        int reportType = dependencyRegistry.getReportType(event);
        event.setReportType(reportType);
        // Report type 1 maps to priority 3, and every other report type maps to priority 2. For
        // example, an event with report type 0 gets priority 2.
        event.setPriority(reportType == 1 ? 3 : 2);

        // The dependency proxy is attached to the event. The ready flag is a snapshot of
        // areAllReady() taken at creation time, so it reflects only the dependencies known then.
        DependencyProxy dependencyProxy = dependencyRegistry.getEventDependencies(event);
        event.setDependency(dependencyProxy);
        event.setReady(dependencyProxy.areAllReady());
    }

    public static SolarEngineEvent createAppInstallEvent() {
        try {
            // Install event with max count 1 and status 1.
            SolarEngineEvent event = createBaseEvent(EventType.TRACK_EVENT_TYPE_APPLICATION_INSTALL, 1, new SolarEngineTracker(), 1);


            // Diagnostics about OAID and GAID loading and SDK setup are added as custom properties
            // before the preset AppInstall properties are merged.
            event.putCustomProperty("get_oaid_duration", OaidManager.getInstance().loadAllDuration());
            event.putCustomProperty("oaid_retry_times", OaidManager.getInstance().loadAttemptTimes());

            event.putCustomProperty("get_gaid_duration", SolarEngineSdk.getInstance().getGaidHolder().getGaidDuration());
            event.putCustomProperty("gaid_retry_times", SolarEngineSdk.getInstance().getGaidHolder().getGaidRetryTimes());

            event.putCustomProperty("sdk_set_up_time", SolarEngineSdk.getInstance().getInitDuration());
            // Preset properties configured for AppInstall are merged into the custom properties.
            // When none are configured, getEventProperty returns null and the merge is skipped.
            EventProperty eventProperty = SolarEngineSdk.getInstance().getPresetPropertyHolder().getEventProperty(PresetEventType.AppInstall);
            if (eventProperty != null) {
                JSONObject jsonObject = eventProperty.getProperties();
                SolarEngineUtils.mergeJson(SolarEngineUtils.MergeJSONType.CUSTOM_PROPERTY, event, jsonObject);
            }

            // install_type is added after the preset merge.
            event.putCustomProperty("install_type", InstallStateChecker.getCommonInstallFlag());

            // All install-referrer values are read once into locals. The checks below then decide
            // which of them reach the event.
            InstallReferrerManager referrerClient = InstallReferrerManager.getInstance();
            String referrer = referrerClient.getInstallReferrer();
            long clickTimestampSeconds = referrerClient.getReferrerClickTimestamp();
            long clickTimestampServerSeconds = referrerClient.getReferrerClickTimestampServer();
            long installBeginTimestampSeconds = referrerClient.getInstallBeginTimestampSeconds();
            long installBeginTimestampServerSeconds = referrerClient.getInstallBeginTimestampServerSeconds();
            String installVersion = referrerClient.getInstallVersion();
            boolean googlePlayInstant = referrerClient.isGooglePlayInstant();

            // Each referrer value is added only when present: strings must be non-empty and
            // timestamps must be above 0. For example, a click timestamp of 0 leaves
            // _referrer_click_timestamp_seconds off the event.
            if (!TextUtils.isEmpty(referrer)) {
                event.putEventProperty("_install_referrer", referrer);
            }

            if (clickTimestampSeconds > 0) {
                event.putEventProperty("_referrer_click_timestamp_seconds", clickTimestampSeconds);
            }
            if (clickTimestampServerSeconds > 0) {
                event.putEventProperty("_referrer_click_timestamp_server_seconds", clickTimestampServerSeconds);
            }

            if (installBeginTimestampSeconds > 0) {
                event.putEventProperty("_install_begin_timestamp_seconds", installBeginTimestampSeconds);
            }
            if (installBeginTimestampServerSeconds > 0) {
                event.putEventProperty("_install_begin_timestamp_server_seconds", installBeginTimestampServerSeconds);
            }

            if (!TextUtils.isEmpty(installVersion)) {
                event.putEventProperty("_install_version", installVersion);
            }
            // The instant flag is sent when either the install version or the referrer is
            // non-empty. For example, an empty referrer with install version "1" still adds
            // _google_play_instant.
            if (!TextUtils.isEmpty(installVersion) || !TextUtils.isEmpty(referrer)) {
                event.putEventProperty("_google_play_instant", googlePlayInstant);
            }

            // The extra install referrer object is attached only when the manager returns one.
            JSONObject metaInstallReferrer = referrerClient.getMetaInstallReferrer();
            if (metaInstallReferrer != null) {
                event.putEventProperty("_meta_install_referrer", metaInstallReferrer);
            }

            Logger.debug(TAG, "createAppInstallEvent: " + event);
            return event;
        } catch (Exception e) {
            Logger.error(TAG, "createAppInstallEvent error", e);
        }
        return null;
    }

    public static SolarEngineEvent createViewScreenEvent(PageInfo seViewScreenModel, boolean autoTrack) {
        // A null model or a model without an Activity yields null. No event is built and the daily
        // log count is not consumed.
        if (seViewScreenModel == null) {
            Logger.debug(TAG, "createSolarEngineEventViewScreen: seViewScreenModel is null");
            return null;
        }
        try {
            Activity activity = seViewScreenModel.getActivity();
            if (activity == null) {
                return null;
            }
            // Automatically tracked page views get max count 2 and manual ones get 3.
            SolarEngineEvent event = createBaseEvent(
                    EventType.TRACK_EVENT_TYPE_APPLICATION_APP_VIEW_SCREEN,
                    autoTrack ? 2 : 3,
                    new SolarEngineTracker(),
                    1
            );

            // The page title comes from ActivityUtils and the page name is the Activity's
            // canonical class name. Each is added only when non-empty.
            String _page_title = ActivityUtils.getPageTitle(activity);
            if (!NullUtils.isEmpty(_page_title)) {
                event.putEventProperty("_page_title", _page_title);
            }
            // getCanonicalName returns null for anonymous and local classes, and NullUtils.isEmpty
            // then keeps _page_name off the event.
            String _page_name = activity.getClass().getCanonicalName();
            if (!NullUtils.isEmpty(_page_name)) {
                event.putEventProperty("_page_name", _page_name);
            }
            // ReferrerInfo is shared state holding the previous page. Its title and name are read
            // into this event first and then overwritten with the current page, so the next page
            // view reports this page as its referrer. Reversing the read and write would make a
            // page its own referrer.
            ReferrerInfo referrerInfo = ReferrerHelper.getInstance().getInfo();
            String _referrer_title = referrerInfo.getTitle();
            if (!NullUtils.isEmpty(_referrer_title)) {
                event.putEventProperty("_referrer_title", _referrer_title);
            }
            // The title is overwritten even when the current title is empty, so the next page view
            // then sends no _referrer_title.
            referrerInfo.setTitle(_page_title);
            String _referrer_name = referrerInfo.getName();
            if (!NullUtils.isEmpty(_referrer_name)) {
                event.putEventProperty("_referrer_name", _referrer_name);
            }
            // The name is overwritten the same way, so the next page view sends no _referrer_name
            // when this page had no canonical name.
            referrerInfo.setName(_page_name);

            Logger.debug(TAG, "createSolarEngineEventViewScreen: " + event);
            return event;
        } catch (Exception e) {
            Logger.error(TAG, "createSolarEngineEventViewScreen error", e);
        }
        return null;
    }

    public static SolarEngineEvent createAppClickEvent(AppClickEventModel seAppClickModel, boolean autoTrack) {
        if (seAppClickModel == null) {
            Logger.debug(TAG, "createSolarEngineEventAppClick: seAppClickModel is null");
            return null;
        }
        try {
            // A click without a View yields null. No event is built and the daily log count is not
            // consumed.
            View view = seAppClickModel.getView();
            if (view == null) {
                return null;
            }
            // Automatic clicks get max count 2 and manual clicks get 3, the same rule as page
            // views.
            SolarEngineEvent event = createBaseEvent(
                    EventType.TRACK_EVENT_TYPE_APPLICATION_CLICK,
                    autoTrack ? 2 : 3,
                    new SolarEngineTracker(),
                    1
            );
            // The model's properties become the custom properties. The element fields below go
            // into the event properties.
            event.setCustomProperties(seAppClickModel.getProperties());
            // An explicit id stored in the view's solar_engine_tag_view_id tag takes precedence
            // over the id from ViewUtils. A tag that is not a String makes the cast throw, and the
            // outer catch returns null.
            String _element_id = (String) view.getTag(R.id.solar_engine_tag_view_id);
            if (NullUtils.isNotEmpty(_element_id)) {
                event.putEventProperty("_element_id", _element_id);
            } else {
                // A failure to resolve the fallback id only leaves _element_id out. The click
                // event itself is still returned.
                try {
                    _element_id = ViewUtils.getViewId(view);
                    if (!NullUtils.isEmpty(_element_id)) {
                        event.putEventProperty("_element_id", _element_id);
                    }
                } catch (Exception e) {
                    // 获取ID失败无所谓
                }
            }
            // The pair's first value is the element's text content and its second value is the
            // element type. Each is added only when non-empty.
            Pair<String, String> elementContents = ViewUtils.getViewContent(view); // 获取控件的文字内容
            String _element_content = elementContents.first;
            if (!NullUtils.isEmpty(_element_content)) {
                event.putEventProperty("_element_content", _element_content);
            }

            String _element_type = elementContents.second;
            if (!NullUtils.isEmpty(_element_type)) {
                event.putEventProperty("_element_type", _element_type);
            }
            Logger.debug(TAG, "createSolarEngineEventAppClick: " + event);
            return event;
        } catch (Exception e) {
            Logger.error(TAG, "createSolarEngineEventAppClick error", e);
        }
        return null;
    }

    public static SolarEngineEvent createAppEndEvent() {
        try {
            // App end uses status 0, while the other lifecycle events use status 1. Otherwise it
            // follows createAppStartEvent, merging the preset AppEnd properties when configured.
            SolarEngineEvent event = createBaseEvent(EventType.TRACK_EVENT_TYPE_APPLICATION_QUIT, 1, new SolarEngineTracker(), 0);
            EventProperty eventProperty = SolarEngineSdk.getInstance().getPresetPropertyHolder().getEventProperty(PresetEventType.AppEnd);
            if (eventProperty != null) {
                JSONObject jsonObject = eventProperty.getProperties();
                SolarEngineUtils.mergeJson(SolarEngineUtils.MergeJSONType.CUSTOM_PROPERTY, event, jsonObject);
            }
            Logger.debug(TAG, "createSolarEngineEventAppEnd: " + event);
            return event;
        } catch (Exception e) {
            Logger.error(TAG, "createSolarEngineEventAppEnd error", e);
        }
        return null;
    }

    public static SolarEngineEvent createAppStartEvent() {
        try {
            // App start event with max count 1 and status 1. Preset AppStart properties are merged
            // into the custom properties when configured.
            SolarEngineEvent event = createBaseEvent(EventType.TRACK_EVENT_TYPE_APPLICATION_START, 1, new SolarEngineTracker(), 1);
            EventProperty eventProperty = SolarEngineSdk.getInstance().getPresetPropertyHolder().getEventProperty(PresetEventType.AppStart);
            if (eventProperty != null) {
                JSONObject jsonObject = eventProperty.getProperties();
                SolarEngineUtils.mergeJson(SolarEngineUtils.MergeJSONType.CUSTOM_PROPERTY, event, jsonObject);
            }
            Logger.debug(TAG, "createSolarEngineEventAppStart: " + event);
            return event;
        } catch (Exception e) {
            Logger.error(TAG, "createSolarEngineEventAppStart error", e);
        }
        return null;
    }

    public static SolarEngineEvent createLoginEvent(LoginEventModel seLoginEventModel) {
        if (seLoginEventModel == null) {
            Logger.debug(TAG, "createSolarEngineEventLogin: seLoginEventModel is null");
            return null;
        }
        try {
            // Login events use max count 3. Null strings are replaced with "", so _login_type and
            // _status are always present on the event.
            SolarEngineEvent event = createBaseEvent(EventType.TRACK_EVENT_TYPE_APPLICATION_LOGIN, 3, new SolarEngineTracker(), 1);
            event.setCustomProperties(seLoginEventModel.getProperties());
            String _login_type = seLoginEventModel.getLoginType();
            event.putEventProperty("_login_type", _login_type != null ? _login_type : "");
            String _status = seLoginEventModel.getStatus();
            event.putEventProperty("_status", _status != null ? _status : "");
            Logger.debug(TAG, "createSolarEngineEventLogin: " + event);
            return event;
        } catch (Exception e) {
            Logger.error(TAG, "createSolarEngineEventLogin error", e);
        }
        return null;
    }

    public static SolarEngineEvent createRegisterEvent(RegisterEventModel seRegisterEventModel) {
        if (seRegisterEventModel == null) {
            Logger.debug(TAG, "createSolarEngineEventRegister: seRegisterEventModel is null");
            return null;
        }
        try {
            // Same pattern as login: max count 3, and null strings become "" so the keys are
            // always sent.
            SolarEngineEvent event = createBaseEvent(EventType.TRACK_EVENT_TYPE_APPLICATION_REGISTER, 3, new SolarEngineTracker(), 1);
            event.setCustomProperties(seRegisterEventModel.getProperties());
            String _reg_type = seRegisterEventModel.getRegType();
            event.putEventProperty("_reg_type", _reg_type != null ? _reg_type : "");
            String _status = seRegisterEventModel.getStatus();
            event.putEventProperty("_status", _status != null ? _status : "");
            Logger.debug(TAG, "createSolarEngineEventRegister: " + event);
            return event;
        } catch (Exception e) {
            Logger.error(TAG, "createSolarEngineEventRegister error", e);
        }
        return null;
    }

    public static SolarEngineEvent createOrderEvent(OrderEventModel seOrderEventModel) {
        if (seOrderEventModel == null) {
            Logger.debug(TAG, "createSolarEngineEventOrder: seOrderEventModel is null");
            return null;
        }
        try {
            // Order event with max count 3. Its string fields become "" when null.
            SolarEngineEvent event = createBaseEvent(EventType.TRACK_EVENT_TYPE_APPLICATION_ORDER, 3, new SolarEngineTracker(), 1);
            event.setCustomProperties(seOrderEventModel.getProperties());
            String _order_id = seOrderEventModel.getOrderId();
            event.putEventProperty("_order_id", _order_id != null ? _order_id : "");
            // The pay amount is put as the model returns it, without a null check or conversion.
            event.putEventProperty("_pay_amount", seOrderEventModel.getPayAmount());

            String _currency_type = seOrderEventModel.getCurrencyType();
            event.putEventProperty("_currency_type", _currency_type != null ? _currency_type : "");
            String _pay_type = seOrderEventModel.getPayType();
            event.putEventProperty("_pay_type", _pay_type != null ? _pay_type : "");
            String _status = seOrderEventModel.getStatus();
            event.putEventProperty("_status", _status != null ? _status : "");
            Logger.debug(TAG, "createSolarEngineEventOrder: " + event);
            return event;
        } catch (Exception e) {
            Logger.error(TAG, "createSolarEngineEventOrder error", e);
        }
        return null;
    }

    public static SolarEngineEvent createPurchaseEvent(PurchaseEventModel sePurchaseEventModel) {
        if (sePurchaseEventModel == null) {
            Logger.debug(TAG, "createSolarEngineEventPurchase: sePurchaseEventModel is null");
            return null;
        }
        try {
            // Purchase events carry the order fields plus the product and failure fields. Every
            // string field becomes "" when null, so each key is always present.
            SolarEngineEvent event = createBaseEvent(EventType.TRACK_EVENT_TYPE_APPLICATION_PURCHASE, 3, new SolarEngineTracker(), 1);
            event.setCustomProperties(sePurchaseEventModel.getProperties());
            String _order_id = sePurchaseEventModel.getOrderId();
            event.putEventProperty("_order_id", _order_id != null ? _order_id : "");
            event.putEventProperty("_pay_amount", sePurchaseEventModel.getPayAmount());
            String _currency_type = sePurchaseEventModel.getCurrencyType();
            event.putEventProperty("_currency_type", _currency_type != null ? _currency_type : "");
            String _pay_type = sePurchaseEventModel.getPayType();
            event.putEventProperty("_pay_type", _pay_type != null ? _pay_type : "");
            String _product_id = sePurchaseEventModel.getProductId();
            event.putEventProperty("_product_id", _product_id != null ? _product_id : "");
            String _product_name = sePurchaseEventModel.getProductName();
            event.putEventProperty("_product_name", _product_name != null ? _product_name : "");
            // The product count and pay status are passed through as returned by the model,
            // without defaults.
            event.putEventProperty("_product_num", sePurchaseEventModel.getProductNum());
            event.putEventProperty("_pay_status", sePurchaseEventModel.getPayStatus());
            String _fail_reason = sePurchaseEventModel.getFailReason();
            event.putEventProperty("_fail_reason", _fail_reason != null ? _fail_reason : "");
            Logger.debug(TAG, "createSolarEngineEventPurchase: " + event);
            return event;
        } catch (Exception e) {
            Logger.error(TAG, "createSolarEngineEventPurchase error", e);
        }
        return null;
    }

    public static SolarEngineEvent createAdImpressionEvent(AdImpressionEventModel adImpEventModel) {
        if (adImpEventModel == null) {
            Logger.debug(TAG, "createSolarEngineEventAdImpression: adImpEventModel is null");
            return null;
        }
        try {
            // Ad impression event with max count 3. String fields default to ""; the ad type, eCPM
            // and rendered flag are passed through unchanged.
            SolarEngineEvent event = createBaseEvent(EventType.TRACK_EVENT_TYPE_APPLICATION_IMPRESSION, 3, new SolarEngineTracker(), 1);
            event.setCustomProperties(adImpEventModel.getProperties());
            String _ad_platform = adImpEventModel.getAdPlatform();
            event.putEventProperty("_ad_platform", _ad_platform != null ? _ad_platform : "");
            String _mediation_platform = adImpEventModel.getMediationPlatform();
            event.putEventProperty("_mediation_platform", _mediation_platform != null ? _mediation_platform : "");
            String _ad_app_id = adImpEventModel.getAdAppId();
            event.putEventProperty("_ad_appid", _ad_app_id != null ? _ad_app_id : "");
            String _ad_id = adImpEventModel.getAdId();
            event.putEventProperty("_ad_id", _ad_id != null ? _ad_id : "");
            event.putEventProperty("_ad_type", adImpEventModel.getAdType());
            event.putEventProperty("_ad_ecpm", adImpEventModel.getEcpm());
            String _currency_type = adImpEventModel.getCurrencyType();
            event.putEventProperty("_currency_type", _currency_type != null ? _currency_type : "");
            event.putEventProperty("_is_rendered", adImpEventModel.isRendered());
            Logger.debug(TAG, "createSolarEngineEventAdImpression: " + event);
            return event;
        } catch (Exception e) {
            Logger.error(TAG, "createSolarEngineEventAdImpression error", e);
        }
        return null;
    }

    public static SolarEngineEvent createAdClickEvent(AdClickEventModel seAdClickEventModel) {
        if (seAdClickEventModel == null) {
            Logger.debug(TAG, "createSolarEngineEventAdClick: seAdClickEventModel is null");
            return null;
        }
        try {
            // Ad click event with max count 3. It carries the same platform and id fields as an
            // impression, without the eCPM, currency and render fields.
            SolarEngineEvent event = createBaseEvent(EventType.TRACK_EVENT_TYPE_AD_CLICK, 3, new SolarEngineTracker(), 1);
            event.setCustomProperties(seAdClickEventModel.getProperties());
            String _ad_platform = seAdClickEventModel.getAdPlatform();
            event.putEventProperty("_ad_platform", _ad_platform != null ? _ad_platform : "");
            String _mediation_platform = seAdClickEventModel.getMediationPlatform();
            event.putEventProperty("_mediation_platform", _mediation_platform != null ? _mediation_platform : "");
            String _ad_id = seAdClickEventModel.getAdId();
            event.putEventProperty("_ad_id", _ad_id != null ? _ad_id : "");
            event.putEventProperty("_ad_type", seAdClickEventModel.getAdType());
            Logger.debug(TAG, "createSolarEngineEventAdClick: " + event);
            return event;
        } catch (Exception e) {
            Logger.error(TAG, "createSolarEngineEventAdClick error", e);
        }
        return null;
    }

    public static SolarEngineEvent createAppReEngagementEvent(AppReEngagementEventModel seAppReEngagementModel) {
        if (seAppReEngagementModel == null) {
            Logger.debug(TAG, "createSolarEngineEventAppReEngagement: seAppReEngagementModel is null");
            return null;
        }
        try {
            // Re-engagement event with max count 3. The model's public fields are read directly.
            SolarEngineEvent event = createBaseEvent(EventType.TRACK_EVENT_TYPE_APP_RE_ENGAGEMENT, 3, new SolarEngineTracker(), 1);
            event.setCustomProperties(seAppReEngagementModel.getProperties());
            String sedpLink = seAppReEngagementModel.sedpLink;
            // Unlike login and purchase, empty or null link fields are left off entirely rather
            // than sent as "".
            if (NullUtils.isNotEmpty(sedpLink)) {
                event.putEventProperty("_sedp_link", sedpLink);
            }

            String _turl_id = seAppReEngagementModel.turlId;
            if (NullUtils.isNotEmpty(_turl_id)) {
                event.putEventProperty("_turl_id", _turl_id);
            }

            String _se_from = seAppReEngagementModel.seFrom;
            if (NullUtils.isNotEmpty(_se_from)) {
                event.putEventProperty("_se_from", _se_from);
            }

            String _deeplink_url = seAppReEngagementModel.deeplinkUrl;
            if (NullUtils.isNotEmpty(_deeplink_url)) {
                event.putEventProperty("_deeplink_url", _deeplink_url);
            }


            Logger.debug(TAG, "createSolarEngineEventAppReEngagement: " + event);
            return event;
        } catch (Exception e) {
            Logger.error(TAG, "createSolarEngineEventAppReEngagement error", e);
        }
        return null;
    }

    public static SolarEngineEvent createAttrEvent(AttrEventModel attrEventModel) {
        if (attrEventModel == null) {
            Logger.debug(TAG, "createSolarEngineEventAttr: seAttrEventModel is null");
            return null;
        }
        try {
            SolarEngineEvent event = createBaseEvent(EventType.TRACK_EVENT_TYPE_APP_ATTR, 3, new SolarEngineTracker(), 1);
            event.setCustomProperties(attrEventModel.getProperties());
            // _is_attr is always true for attribution events. Each string field below becomes ""
            // when null, so every attribution key is present.
            event.putEventProperty("_is_attr", Boolean.TRUE);
            String _adnetwork = attrEventModel.getAdNetwork();
            event.putEventProperty("_adnetwork", _adnetwork != null ? _adnetwork : "");
            String _sub_channel = attrEventModel.getSubChannel();
            event.putEventProperty("_sub_channel", _sub_channel != null ? _sub_channel : "");
            String _adaccount_id = attrEventModel.getAdAccountId();
            event.putEventProperty("_adaccount_id", _adaccount_id != null ? _adaccount_id : "");
            String _adaccount_name = attrEventModel.getAdAccountName();
            event.putEventProperty("_adaccount_name", _adaccount_name != null ? _adaccount_name : "");
            String _adcampaign_id = attrEventModel.getAdCampaignId();
            event.putEventProperty("_adcampaign_id", _adcampaign_id != null ? _adcampaign_id : "");
            String _adcampaign_name = attrEventModel.getAdCampaignName();
            event.putEventProperty("_adcampaign_name", _adcampaign_name != null ? _adcampaign_name : "");
            String _adoffer_id = attrEventModel.getAdOfferId();
            event.putEventProperty("_adoffer_id", _adoffer_id != null ? _adoffer_id : "");
            String _adoffer_name = attrEventModel.getAdOfferName();
            event.putEventProperty("_adoffer_name", _adoffer_name != null ? _adoffer_name : "");
            String _adcreative_id = attrEventModel.getAdCreativeId();
            event.putEventProperty("_adcreative_id", _adcreative_id != null ? _adcreative_id : "");
            String _adcreative_name = attrEventModel.getAdCreativeName();
            event.putEventProperty("_adcreative_name", _adcreative_name != null ? _adcreative_name : "");
            String _attribution_platform = attrEventModel.getAttributionPlatform();
            event.putEventProperty("_attribution_platform", _attribution_platform != null ? _attribution_platform : "");
            Logger.debug(TAG, "createSolarEngineEventAttr: " + event);
            return event;
        } catch (Exception e) {
            Logger.error(TAG, "createSolarEngineEventAttr error", e);
        }
        return null;
    }

    public static SolarEngineEvent createCustomEvent(CustomEventModel seCustomEventModel) {
        if (seCustomEventModel == null) {
            Logger.debug(TAG, "createSolarEngineEventCustom: seCustomEventModel is null");
            return null;
        }
        try {
            // Custom events use max count 4. The caller's event name is stored both as the event
            // name and as the _event_name property.
            SolarEngineEvent event = createBaseEvent(EventType.TRACK_EVENT_TYPE_CUSTOM_EVENT, 4, new SolarEngineTracker(), 1);
            String eventName = seCustomEventModel.getEventName();
            event.setEventName(eventName);
            event.updateProperty("_event_name", eventName);
            // The model's getProperties() becomes the custom properties, and the result of
            // copyJson on its getCustomProperties() becomes the event properties.
            event.setCustomProperties(seCustomEventModel.getProperties());
            event.setEventProperties(TrackerUtils.copyJson(seCustomEventModel.getCustomProperties()));
            Logger.debug(TAG, "createSolarEngineEventCustom: " + event);
            return event;
        } catch (Exception e) {
            Logger.error(TAG, "createSolarEngineEventCustom error", e);
        }
        return null;
    }

    public static SolarEngineEvent createFirstEvent(BaseFirstEventModel seBaseFirstEventModel) {
        if (seBaseFirstEventModel == null) {
            Logger.debug(TAG, "createSolarEngineEventFirst: seBaseFirstEventModel is null");
            return null;
        }
        try {
            // The event stays null when the model is neither an AppRegisterFirstEventModel nor a
            // CustomFirstEventModel, so such models produce a logged null.
            SolarEngineEvent event = null;

            String name = seBaseFirstEventModel.getEventName();
            String checkId = seBaseFirstEventModel.getCheckId();
            // The stored-id key is built from the event name. For example, an event named
            // "purchase" is checked under "se_first_purchase".
            String key = "se_first_" + name;
            if (seBaseFirstEventModel instanceof AppRegisterFirstEventModel) {
                // The check stores the new checkId before the event is built. A true result means
                // the id was empty or equal to the stored one, and creation stops.
                boolean checkEventIdUniqueRet = checkEventIdUnique(key, checkId);
                if (checkEventIdUniqueRet) {
                    Logger.debug(TAG, "createSolarEngineEventFirst: SEAppRegisterFirstEventModel event create break by checkId");
                    return null;
                }
                // The checkId is passed on so the created event carries it.
                event = createAppRegisterFirstEvent((AppRegisterFirstEventModel) seBaseFirstEventModel, checkId);
            }
            // The second instanceof test is not an else branch. Each branch runs its own check and
            // builder for the model type it matches.
            if (seBaseFirstEventModel instanceof CustomFirstEventModel) {
                boolean checkEventIdUniqueRet = checkEventIdUnique(key, checkId);
                if (checkEventIdUniqueRet) {
                    Logger.debug(TAG, "createSolarEngineEventFirst: SECustomFirstEventModel event create break by checkId");
                    return null;
                }
                event = createCustomFirstEvent((CustomFirstEventModel) seBaseFirstEventModel, checkId);
            }

            Logger.debug(TAG, "createSolarEngineEventFirst: " + event);
            return event;
        } catch (Exception e) {
            Logger.error(TAG, "createSolarEngineEventFirst error", e);
        }
        return null;
    }

    public static SolarEngineEvent createAppRegisterFirstEvent(AppRegisterFirstEventModel registerFirstEventModel, String checkId) {
        // createBaseEvent runs outside the try, so a failure there reaches the catch in
        // createFirstEvent. The inner try covers only property filling, so a failure there still
        // returns a partly filled event.
        SolarEngineEvent event = createBaseEvent(EventType.TRACK_EVENT_TYPE_APPLICATION_REGISTER, 3, new SolarEngineTracker(), 1);
        try {
            String _reg_type = registerFirstEventModel.getRegType();
            event.putEventProperty("_reg_type", _reg_type != null ? _reg_type : "");
            String _status = registerFirstEventModel.getStatus();
            event.putEventProperty("_status", _status != null ? _status : "");
            event.setCustomProperties(registerFirstEventModel.getProperties());
            // The checkId is recorded on the event itself, alongside the copy stored in shared
            // preferences.
            event.setCheckId(checkId);
        } catch (Exception e) {
            Logger.error(TAG, "createAppRegisterFirstEvent exception : ", e);
        }
        return event;
    }

    public static SolarEngineEvent createCustomFirstEvent(CustomFirstEventModel seCustomFirstEventModel, String checkId) {
        // There is no try/catch here, so errors reach createFirstEvent's catch. Unlike
        // createCustomEvent, this builder does not write _event_name into the properties.
        SolarEngineEvent event = createBaseEvent(EventType.TRACK_EVENT_TYPE_CUSTOM_EVENT, 4, new SolarEngineTracker(), 1);
        String eventName = seCustomFirstEventModel.getEventName();
        event.setEventName(eventName);
        event.setCustomProperties(seCustomFirstEventModel.getProperties());
        event.setEventProperties(TrackerUtils.copyJson(seCustomFirstEventModel.getCustomProperties()));
        event.setCheckId(checkId);
        return event;
    }

    public static SolarEngineEvent createDeleteEvent() {
        // Delete event with max count -1 and status 1. It goes through createBaseEvent like the
        // other tracked events.
        return createBaseEvent(EventType.TRACK_EVENT_TYPE_DELETE, -1, new SolarEngineTracker(), 1);
    }

    public static SolarEngineEvent createDatabaseRestoreEvent(String eventName, String eventId, JSONObject jsonObject) {
        try {
            // The event type is looked up from the stored event name.
            EventType eventType = EventType.getEventType(eventName);
            SolarEngineEvent event = new SolarEngineEvent(eventType, new SolarEngineTracker());
            // getJSONObject throws when custom_properties or properties is missing, and the catch
            // then returns null.
            event.setCustomProperties(jsonObject.getJSONObject("custom_properties"));
            JSONObject eventProperties = jsonObject.getJSONObject("properties");
            event.setEventProperties(eventProperties);
            // The two nested objects are removed from the caller's JSON object itself, after they
            // have been read. What remains becomes the base properties.
            jsonObject.remove("custom_properties");
            jsonObject.remove("properties");
            event.setProperties(jsonObject);

            // A restored event does not go through fillEventState. It is marked ready with a fixed
            // priority of 2 and gets no dependency proxy.
            event.setReady(true);
            event.setStatus(1);
            event.setEventName(eventName);
            event.setEventId(eventId);
            event.setPriority(2);
            // The log count falls back to -1 and the session id to "" when the stored values are
            // missing. The max count is read from the _type key, with -1 as its fallback.
            event.setLogCount(eventProperties.optInt("_log_count", -1));
            event.setSessionId(jsonObject.optString("_session_id", ""));
            event.setMaxCount(jsonObject.optInt("_type", -1));
            // The timestamp falls back to the current time when _ts is missing.
            event.setTimestamp(jsonObject.optLong("_ts", System.currentTimeMillis()));

            Logger.debug(TAG, "createSolarEngineDatabaseRestoreEvent: " + event);
            return event;
        } catch (Exception e) {
            Logger.error(TAG, "createSolarEngineEventUserSet error", e);
        }
        return null;
    }

    public static SolarEngineEvent createLogEvent(boolean storage) {
        // Log records use a LogEventTracker and max count -1. They skip fillEventState and the
        // daily log counter, and are marked ready at once.
        SolarEngineEvent event = new SolarEngineEvent(EventType.TRACK_EVENT_TYPE_SDK_RECORD, new LogEventTracker());

        event.setEventId(UUID.randomUUID().toString());
        event.setMaxCount(-1);
        event.setTimestamp(System.currentTimeMillis());
        event.setSessionId(SolarEngineSdk.getInstance().getSessionId());

        event.setStatus(1);
        event.setReady(true);
        // The storage flag comes straight from the caller.
        event.setStorage(storage);

        Logger.debug(TAG, "createSolarEngineLogEvent: " + event);
        return event;
    }

    public static SolarEngineEvent createTimerEvent(TrackEvent trackEvent) {
        if (trackEvent == null) {
            Logger.debug(TAG, "createSolarEngineTimerEvent: trackEvent is null");
            return null;
        }
        // All building is delegated to createTrackEvent, so a null from it is logged and returned
        // here.
        SolarEngineEvent event = createTrackEvent(trackEvent);

        try {

            Logger.debug(TAG, "createSolarEngineTimerEvent: " + event);
            return event;
        } catch (Exception e) {
            Logger.error(TAG, "createSolarEngineTimerEvent error", e);
        }
        return null;
    }

    public static SolarEngineEvent createTrackEvent(TrackEvent trackEvent) {
        if (trackEvent == null) {
            Logger.debug(TAG, "createSolarEngineEvent: trackEvent is null");
            return null;
        }

        try {
            EventType eventType = trackEvent.getTrackEventType();
            // The type comes from the TrackEvent itself, with max count 4 and status 1.
            SolarEngineEvent event = createBaseEvent(eventType, 4, new SolarEngineTracker(), 1);
            event.setCustomProperties(trackEvent.getCustomData());
            JSONObject propertyData = trackEvent.getTrackEventData();
            // The track data is merged into the event properties first and the predefined data
            // second.
            if (propertyData != null) {
                SolarEngineUtils.mergeJson(SolarEngineUtils.MergeJSONType.EVENT_PROPERTY, event, propertyData);
            }
            JSONObject predefinedData = trackEvent.getPredefinedData();
            if (predefinedData != null) {
                SolarEngineUtils.mergeJson(SolarEngineUtils.MergeJSONType.EVENT_PROPERTY, event, predefinedData);
            }

            // The event name is set after both merges and is taken from the TrackEvent's custom
            // event name.
            event.setEventName(trackEvent.getCustomEventName());

            long duration = trackEvent.getDuration();

            // _duration is added only when positive. For example, 1500 is added as is, while 0 or
            // a negative value leaves the key out.
            if (duration > 0) {
                event.putEventProperty("_duration", duration);
            }

            return event;
        } catch (Exception e) {
            Logger.error(TAG, "createSolarEngineEvent error", e);
        }
        return null;
    }

    public static SolarEngineEvent createAbTestShuntEvent(String experimentId, String experimentGroupId, int experimentStatus) {
        try {
            // A/B shunt event with max count 2. The three experiment values are put
            // unconditionally, including null ids.
            SolarEngineEvent event = createBaseEvent(EventType.TRACK_EVENT_TYPE_ABTESTING_SHUNT, 2, new SolarEngineTracker(), 1);
            event.putEventProperty("_experiment_id", experimentId);
            event.putEventProperty("_experiment_group_id", experimentGroupId);
            event.putEventProperty("_experiment_status", experimentStatus);
            Logger.debug(TAG, "createSolarEngineEventABtestShunt: " + event);
            return event;
        } catch (Exception e) {
            Logger.error(TAG, "createSolarEngineEventABtestShunt error", e);
        }
        return null;
    }

    public static SolarEngineEvent createCrashEvent(JSONObject crashInfo) {
        if (crashInfo == null) {
            Logger.debug(TAG, "createSolarEngineEventCrash: crashInfo is null");
            return null;
        }
        try {
            // Crash event with max count 2. The crash info object becomes the custom properties as
            // given.
            SolarEngineEvent event = createBaseEvent(EventType.TRACK_EVENT_TYPE_APP_CRASH, 2, new SolarEngineTracker(), 1);
            event.setCustomProperties(crashInfo);
            Logger.debug(TAG, "createSolarEngineEventCrash: " + event);
            return event;
        } catch (Exception e) {
            Logger.error(TAG, "createSolarEngineEventCrash error", e);
        }
        return null;
    }

    public static SolarEngineEvent createBaseEvent(EventType eventType, int maxCount, SolarEngineTracker tracker,
                                                   int status) {
        // Shared skeleton for tracked events: a new event with a fresh UUID, the given max count
        // and status, the current time and the SDK session id.
        SolarEngineEvent result = new SolarEngineEvent(eventType, tracker);

        result.setEventId(UUID.randomUUID().toString());
        result.setMaxCount(maxCount);
        result.setTimestamp(System.currentTimeMillis());
        // Each call advances the daily log counter, including calls from builders that later fail
        // and return null.
        result.setLogCount(LogCounterManager.incrementDailyLogCount());
        result.setSessionId(SolarEngineSdk.getInstance().getSessionId());

        result.setStatus(status);
        // Report type, priority and dependencies are derived last, after every identity field is
        // set.
        fillEventState(result);

        return result;
    }

    /**
     * 记录本次 checkId，返回 true 表示 checkId 为空或与上次记录相同，应跳过创建
     */
    public static boolean checkEventIdUnique(String key, String eventId) {
        // Holding lock makes the read of the previous id and the store of the new id one step, so
        // two callers cannot both see the old value.
        synchronized (lock) {
            // The new id is stored on every call, even when the method returns true. For example,
            // with "a" stored, "a" returns true, while "b" returns false and replaces it. An empty
            // id is stored as "" and returns true.
            String prevEventId = SharedPreferenceManager.getInstance().getString(key, "");
            SharedPreferenceManager.getInstance().putString(key, eventId);
            return TextUtils.isEmpty(eventId) || TextUtils.equals(prevEventId, eventId);
        }
    }
}
