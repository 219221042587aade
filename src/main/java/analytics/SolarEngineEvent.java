/*
 * Holds one analytics event: its type, ids, timing, delivery state and three JSON property sets.
 * Each property set has its own lock. Getters create an empty object on first use and return the
 * live object, so code that iterates or edits it across several calls should hold the lock from
 * the matching get...Lock method. The put and remove helpers ignore an empty key, the put helpers
 * also ignore a null value, and they log rather than throw when JSONObject rejects a value.
 */
package analytics;

import android.text.TextUtils;

import com.reyun.solar.engine.tracker.EventType;

import analytics.util.Logger;

import org.json.JSONObject;

public class SolarEngineEvent {
    public String eventName;
    /**
     * Defaults until set: priority 2, report type 2, logCount -1, storage true.
     */
    public int priority = 2;
    public final EventType eventType;
    public int logCount = -1;
    public volatile int status;
    public long timestamp;
    public volatile JSONObject properties;
    public String sessionId;
    public String eventId;
    public String checkId;
    /**
     * Set by trackers: true when the event has no dependency or all its dependencies are ready.
     */
    public boolean ready;
    public boolean storage = true;
    public volatile boolean sending = false;
    public DependencyProxy dependency;
    public EventHandler tracker;
    public int reportType = 2;
    public int maxCount;
    public volatile JSONObject customProperties;
    public volatile JSONObject eventProperties;
    /**
     * Separate locks let the three property sets be changed at the same time from different
     * threads.
     */
    public final Object propertyLock = new Object();
    public final Object eventLock = new Object();
    public final Object customLock = new Object();

    public SolarEngineEvent(EventType type, EventHandler tracker) {
        this.eventType = type;
        this.tracker = tracker;
    }

    public void setCheckId(String checkId) {
        this.checkId = checkId;
    }

    public void setDependency(DependencyProxy dependency) {
        this.dependency = dependency;
    }

    public void setEventId(String eventId) {
        this.eventId = eventId;
    }

    public void setEventName(String eventName) {
        this.eventName = eventName;
    }

    public void setReportType(int eventReportType) {
        this.reportType = eventReportType;
    }

    public void setLogCount(int count) {
        this.logCount = count;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public void setProperties(JSONObject properties) {
        synchronized (propertyLock) {
            this.properties = properties;
        }
    }

    public void setCustomProperties(JSONObject customObj) {
        synchronized (customLock) {
            this.customProperties = customObj;
        }
    }
    public void setEventProperties(JSONObject eventProperties) {
        synchronized (eventLock) {
            this.eventProperties = eventProperties;
        }
    }

    public void setReady(boolean ready) {
        this.ready = ready;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setStorage(boolean storage) {
        this.storage = storage;
    }

    public void setTimestamp(long time) {
        this.timestamp = time;
    }

    public void setSending(boolean sending) {
        this.sending = sending;
    }

    public void setTracker(EventHandler eventTrack) {
        this.tracker = eventTrack;
    }

    public void setMaxCount(int maxCount) {
        this.maxCount = maxCount;
    }

    public String getCheckId() {
        return checkId;
    }

    public DependencyProxy getDependency() {
        return dependency;
    }

    public String getEventId() {
        return eventId;
    }

    /**
     * Falls back to the event type's name when no name was set, and stores it so later calls
     * return it.
     */
    public String getEventName() {
        if (!TextUtils.isEmpty(eventName)) {
            return eventName;
        }
        eventName = eventType.getEventName();
        return eventName;
    }

    public int getReportType() {
        return reportType;
    }

    public EventType getEventType() {
        return eventType;
    }

    public int getLogCount() {
        return logCount;
    }

    public int getPriority() {
        return priority;
    }

    /**
     * The lock covers only creation and return; reads and writes through the returned object need
     * the lock taken again.
     */
    public JSONObject getProperties() {
        synchronized (propertyLock) {
            if (null == properties) properties = new JSONObject();
            return properties;
        }
    }

    public JSONObject getCustomProperties() {
        synchronized (customLock) {
            if (null == customProperties) customProperties = new JSONObject();
            return customProperties;
        }
    }

    public Object getCustomLock() {
        return customLock;
    }

    public JSONObject getEventProperties() {
        synchronized (eventLock) {
            if (null == eventProperties) {
                eventProperties = new JSONObject();
            }
            return eventProperties;
        }
    }

    public Object getEventLock() {
        return eventLock;
    }

    public Object getPropertyLock() {
        return propertyLock;
    }

    public String getSessionId() {
        return sessionId;
    }

    public int getStatus() {
        return status;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public EventHandler getTracker() {
        return tracker;
    }

    public int getMaxCount() {
        return maxCount;
    }

    public boolean hasProperty(String key) {
        if (TextUtils.isEmpty(key)) return false;
        synchronized (propertyLock) {
            return getProperties().has(key);
        }
    }

    public boolean hasCustomProperty(String key) {
        if (TextUtils.isEmpty(key)) return false;
        synchronized (customLock) {
            return getCustomProperties().has(key);
        }
    }

    public boolean isReady() {
        return ready;
    }

    public boolean isStorage() {
        return storage;
    }

    public boolean isSending() {
        return sending;
    }

    /**
     * True once the server accepted the batch holding this event (status 3).
     */
    public boolean isReportSuccess() {
        return status == 3;
    }

    public void putProperty(String key, Object value) {
        // JSONObject.put throws for a non-finite number; that is logged and the value dropped.
        if (null == value || TextUtils.isEmpty(key)) return;
        try {
            synchronized (propertyLock) {
                getProperties().put(key, value);
            }
        } catch (Exception e) {
            Logger.error("SolarEngineEvent", "putProperty error", e);
        }
    }

    public void putCustomProperty(String key, Object value) {
        if (null == value || TextUtils.isEmpty(key)) return;
        try {
            synchronized (customLock) {
                getCustomProperties().put(key, value);
            }
        } catch (Exception e) {
            Logger.error("SolarEngineEvent", "putPropertyCustom error", e);
        }
    }

    public void putEventProperty(String key, Object value) {
        if (null == value || TextUtils.isEmpty(key)) return;
        try {
            synchronized (eventLock) {
                getEventProperties().put(key, value);
            }
        } catch (Exception e) {
            Logger.error("SolarEngineEvent", "putPropertyEvent error", e);
        }
    }


    public void removeEventProperty(String key) {
        if (TextUtils.isEmpty(key)) return;
        synchronized (eventLock) {
            JSONObject obj = getEventProperties();
            if (obj.has(key)) getEventProperties().remove(key);
        }
    }

    public void removeCustomProperty(String key) {
        if (TextUtils.isEmpty(key)) return;
        synchronized (customLock) {
            JSONObject obj = getCustomProperties();
            if (obj.has(key)) getCustomProperties().remove(key);
        }
    }

    /**
     * Same effect as putProperty: put replaces any existing value under the key.
     */
    public void updateProperty(String key, Object value) {
        if (null == value || TextUtils.isEmpty(key)) return;
        try {
            synchronized (propertyLock) {
                getProperties().put(key, value);
            }
        } catch (Exception e) {
            Logger.error("SolarEngineEvent", "updateProperty error", e);
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("\nSolarEngineEvent name = ").append(getEventName());
        sb.append(", type = ").append(getEventType().getEventName());
        sb.append(", eventID = ").append(getEventId());
        sb.append(", sessionID = ").append(getSessionId());
        sb.append(", timestamp = ").append(getTimestamp());
        sb.append(", checkID = ").append(getCheckId());
        sb.append(", logCount = ").append(getLogCount());
        sb.append(", priority = ").append(getPriority());
        sb.append(", status = ").append(getStatus());
        sb.append(", isReady = ").append(isReady());
        sb.append(", eventReportType = ").append(getReportType());
        sb.append(" ,tracker = ").append(getTracker().getClass().getSimpleName());
        sb.append(", isStorage = ").append(isStorage());
        return sb.toString();
    }
}
