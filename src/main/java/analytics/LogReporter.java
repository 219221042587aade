package analytics;

import analytics.config.ConfigSettings;

import com.reyun.solar.engine.utils.SharedPreferenceManager;

import analytics.util.Logger;
import analytics.util.ThreadPools;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Log event reporter. Handles reporting of log events with additional metadata.
 * Supports chaining calls for adding data to reduce boilerplate.
 */
public class LogReporter {
    public final int recordType;
    public final JSONObject data;

    /**
     * @param recordType The type of the record
     */
    public LogReporter(int recordType) {
        // Finish all put* calls before report(): the background task reads and writes this same
        // object.
        this.recordType = recordType;
        this.data = new JSONObject();
    }

    /**
     * Populates the log with app key and event metadata, then reports it.
     * This method is executed in a background thread to avoid blocking the main thread.
     */
    private void populateAndSend() {
        // 通过日志事件开关确定日志事件的存储策略
        SolarEngineEvent eventParams = EventFactory.createLogEvent(ConfigSettings.getInstance().getInt("allowLogEventStorage", 0) == 1);
        // These keys are written after the caller's put* values, so a caller key with the same
        // name is overwritten. If one put throws, the remaining keys are skipped, but the event is
        // still tracked below.
        try {
            this.data.put("record_type", this.recordType);
            this.data.put("user_appkey", SolarEngineSdk.getInstance().getAppId());
            this.data.put("event_id", eventParams.getEventId());
            this.data.put("event_time", eventParams.getTimestamp());
            this.data.put("install_insert", SharedPreferenceManager.getInstance().getBoolean("install_track", false));
            this.data.put("install_send", SharedPreferenceManager.getInstance().getBoolean("install_send", false));
            this.data.put("install_state", SharedPreferenceManager.getInstance().getInt("install_state", 0));
        } catch (Exception e) {
            Logger.error("LogReporter", "Error adding app key", e);
        }

        // Runs even if some metadata puts failed, so the event can go out with only part of the
        // metadata.
        eventParams.setCustomProperties(this.data);
        eventParams.getTracker().handle(eventParams);
    }

    /**
     * Factory method to create a new LogReporter instance with the specified record type.
     *
     * @param recordType The type of the record
     * @return A new LogReporter instance
     */
    public static LogReporter create(int recordType) {
        return new LogReporter(recordType);
    }

    /**
     * Reports the log event. Checks if recording is enabled and executes the report in a background thread.
     */
    public void report() {
        // The switch is read on the calling thread when report() runs. If it is off, everything
        // added with put* is discarded and nothing is queued.
        if (!SolarEngineSdk.getInstance().isRecordLogEnabled()) {
            Logger.debug("LogReporter", "Log tracking is disabled");
            return;
        }

        // Execute in background thread to avoid blocking the main thread
        // 日志事件的线程池
        ThreadPools.executeLogReport(this::populateAndSend);
    }

    /**
     * Adds an integer value to the log data.
     *
     * @param key The key
     * @param value The value
     * @return This LogReporter instance for chaining
     */
    public LogReporter putInt(String key, int value) {
        try {
            // On failure the pair is dropped and the error logged. The same instance is still
            // returned, so chaining continues.
            this.data.put(key, value);
        } catch (JSONException e) {
            Logger.error("LogReporter", "Error adding key-value pair to log data", e);
        }
        return this;
    }

    /**
     * Adds a long value to the log data.
     *
     * @param key The key
     * @param value The value
     * @return This LogReporter instance for chaining
     */
    public LogReporter putLong(String key, long value) {
        try {
            this.data.put(key, value);
        } catch (JSONException e) {
            Logger.error("LogReporter", "Error adding key-value pair to log data", e);
        }
        return this;
    }

    /**
     * Adds a string value to the log data.
     *
     * @param key The key
     * @param value The value
     * @return This LogReporter instance for chaining
     */
    public LogReporter putString(String key, String value) {
        try {
            // In org.json a null value removes the key rather than storing null.
            this.data.put(key, value);
        } catch (JSONException e) {
            Logger.error("LogReporter", "Error adding key-value pair to log data", e);
        }
        return this;
    }
}
