/*
 * Holds one tracking call as the caller handed it in: the type, an optional custom name and three
 * JSON bags. These are final and kept by reference, so later edits to the passed objects show
 * through. Only duration is mutable, and it starts at 0.
 */
package com.reyun.solar.engine.tracker;

import org.json.JSONObject;

/**
 * An event described by its type and name: trackEventData and predefinedData become event
 * properties, customData the custom properties; a duration above 0 is sent as _duration.
 */
public class TrackEvent {
    public final EventType trackEventType;
    public final String customEventName;
    public final JSONObject trackEventData;
    public final JSONObject predefinedData;
    public final JSONObject customData;
    /**
     * Public, so it can be set directly or through setDuration; it stays 0 unless one of them
     * changes it.
     */
    public long duration;

    public TrackEvent(EventType trackEventType, String customEventName, JSONObject trackEventData,
                      JSONObject predefinedData, JSONObject customData) {
        this.trackEventType = trackEventType;
        this.customEventName = customEventName;
        this.trackEventData = trackEventData;
        this.predefinedData = predefinedData;
        this.customData = customData;
    }

    public EventType getTrackEventType() {
        return trackEventType;
    }

    public String getCustomEventName() {
        return customEventName;
    }

    public JSONObject getTrackEventData() {
        return trackEventData;
    }

    public JSONObject getPredefinedData() {
        return predefinedData;
    }

    public JSONObject getCustomData() {
        return customData;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }
}
