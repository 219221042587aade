/*
 * Process-wide settings shared by the remote config classes: app key, enabled flag, several JSON
 * objects and a single-thread executor. The fields are public and can be written directly.
 * RemoteConfigManager sets appKey and enabled, and it sets the event and user properties through
 * the setters.
 */
package sdk.remoteconfig;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public final class RemoteConfigSettings {
    public String appKey;
    /**
     * Stays false until something sets it, such as requestRemoteConfig. While it is false,
     * RemoteConfigManager's fetch methods do nothing.
     */
    public boolean enabled = false;
    public JSONObject cachedConfig;
    public JSONObject fetchedConfig;
    public JSONObject defaultConfig;
    public JSONObject eventProperties;
    public JSONObject userProperties;
    public final ExecutorService initExecutor;

    public RemoteConfigSettings() {
        // The single thread runs queued tasks one at a time in submission order. The executor
        // creates it, named SE_RC_INITIALIZE, when it needs one.
        this.initExecutor = Executors.newSingleThreadExecutor((runnable) -> new Thread(runnable, "SE_RC_INITIALIZE"));
    }

    public static RemoteConfigSettings getInstance() {
        return SingletonHolder.getInstance();
    }

    public String getAppKey() {
        return this.appKey;
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    public JSONObject getCachedConfig() {
        return this.cachedConfig;
    }

    public JSONObject getFetchedConfig() {
        return this.fetchedConfig;
    }

    public JSONObject getDefaultConfig() {
        return this.defaultConfig;
    }

    public JSONObject getEventProperties() {
        return this.eventProperties;
    }

    public JSONObject getUserProperties() {
        return this.userProperties;
    }

    /**
     * Replaces the stored reference. Values set earlier are not merged in.
     */
    public void setEventProperties(JSONObject eventProperties) {
        this.eventProperties = eventProperties;
    }

    public void setUserProperties(JSONObject userProperties) {
        this.userProperties = userProperties;
    }

    public abstract static class SingletonHolder {
        public static final RemoteConfigSettings instance = new RemoteConfigSettings();

        public static RemoteConfigSettings getInstance() {
            return instance;
        }
    }
}
