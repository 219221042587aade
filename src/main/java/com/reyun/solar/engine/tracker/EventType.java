/*
 * Maps each tracked event type to its wire name and back. getEventType resolves a name by scanning
 * values() in declaration order. It then falls back to a fixed set of user-property call names,
 * and finally to custom events, so unknown or null names never fail.
 */
package com.reyun.solar.engine.tracker;

import android.text.TextUtils;

/**
 * Event types with the name each is reported and configured under. The names are the keys of the
 * dependency table in DependencyRegistry. A timer event is a custom event with a duration.
 */
public enum EventType {
    TRACK_EVENT_TYPE_APPLICATION_INSTALL("_appInstall"),
    TRACK_EVENT_TYPE_APPLICATION_START("_appStart"),
    TRACK_EVENT_TYPE_APPLICATION_QUIT("_appEnd"),
    TRACK_EVENT_TYPE_APPLICATION_LOGIN("_appLogin"),
    TRACK_EVENT_TYPE_APPLICATION_REGISTER("_appReg"),
    TRACK_EVENT_TYPE_APPLICATION_ORDER("_appOrder"),
    TRACK_EVENT_TYPE_APPLICATION_PURCHASE("_appPur"),
    TRACK_EVENT_TYPE_APPLICATION_IMPRESSION("_appImp"),
    TRACK_EVENT_TYPE_AD_CLICK("_appClick"),
    TRACK_EVENT_TYPE_APPLICATION_CLICK("_applicationClick"),
    TRACK_EVENT_TYPE_APPLICATION_APP_VIEW_SCREEN("_appViewScreen"),
    TRACK_EVENT_TYPE_APP_RE_ENGAGEMENT("_appReEngagement"),
    TRACK_EVENT_TYPE_APP_ATTR("_appAttr"),
    TRACK_EVENT_TYPE_APP_CRASH("_appCrash"),
    TRACK_EVENT_TYPE_ABTESTING_SHUNT("_abtesting_shunt"),
    /**
     * TIMER_EVENT shares "custom_event" with this constant and is declared after it. The lookup
     * loop therefore stops here first, and getEventType never returns TIMER_EVENT.
     */
    TRACK_EVENT_TYPE_CUSTOM_EVENT("custom_event"),
    TRACK_EVENT_TYPE_TIMER_EVENT("custom_event"),
    TRACK_EVENT_TYPE_USER_SET("userset"),
    TRACK_EVENT_TYPE_DELETE("_appDelete"),
    TRACK_EVENT_TYPE_SDK_RECORD("_sdkRecord");

    private final String eventName;

    EventType(String eventName) {
        this.eventName = eventName;
    }

    public String getEventName() {
        return eventName;
    }

    /**
     * The type of a stored event name: the first type with that name, the user-set type for the
     * user property calls, else a custom event (rows keep a custom event's own name). Never null.
     */
    public static EventType getEventType(String eventName) {
        for (EventType type : values()) {
            // TextUtils.equals counts two nulls as equal, but no constant has a null name, so a
            // null input falls through to the switch.
            if (TextUtils.equals(type.eventName, eventName)) {
                return type;
            }
        }
        // A String switch throws on null, so null is swapped out and reaches default. For example,
        // "userAdd" gives USER_SET and "level_up" gives CUSTOM_EVENT.
        switch (eventName == null ? "" : eventName) {
            case "userInit":
            case "userUpdate":
            case "userAdd":
            case "userAppend":
            case "userUnset":
            case "userDeleteByAccountId":
            case "userDeleteByVisitorId":
                return TRACK_EVENT_TYPE_USER_SET;
            default:
                return TRACK_EVENT_TYPE_CUSTOM_EVENT;
        }
    }
}
