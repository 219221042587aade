/*
 * Public entry points for remote config, each synchronized on the singleton. The fetch and
 * fast-read methods only log a warning, returning null where they return a value, until the shared
 * settings' enabled flag is set, which requestRemoteConfig does. Async fetches go through a new
 * RemoteConfigService with a callback, while fast reads use FastRemoteConfigReader's local
 * lookups. The property and default setters validate their input and store it whether or not
 * remote config is enabled.
 */
package sdk.remoteconfig;

import app.remoteconfig.RemoteConfigService;

import analytics.SolarEngineSdk;

import analytics.util.Logger;

import cache.LocalConfigCache;
import helper.ConfigValidator;

import org.json.JSONArray;
import org.json.JSONObject;

public class RemoteConfigManager {
    public static RemoteConfigManager getInstance() {
        return SingletonHolder.getInstance();
    }

    /**
     * The remote config module is part of this build.
     */
    public synchronized boolean isSupportRemoteConfig() {
        return true;
    }

    /**
     * Called from SDK init: turns remote config on for the SDK's app key and fetches every value
     * once; remote_config_init is noticed when that fetch delivers, whatever its outcome.
     */
    public synchronized void requestRemoteConfig() {
        RemoteConfigSettings settings = RemoteConfigSettings.getInstance();
        // appKey is set before enabled, so a method that sees enabled also finds the app key used
        // for reports and tracking.
        settings.appKey = SolarEngineSdk.getInstance().getAppId();
        settings.enabled = true;
        // The settings executor has a single thread, so this returns without waiting, and repeated
        // calls run their fetches one after another in order.
        settings.initExecutor.execute(() -> new RemoteConfigService().fetchConfigWithDefault("se_param_key_fetch_all", new JSONObject(),
                value -> SolarEngineSdk.getInstance().getDependencyRegistry().noticeDependencyReady("remote_config_init")));
    }

    /**
     * When remote config is disabled, callBack is never invoked. The lock is held only while the
     * fetch is started.
     */
    public synchronized void asyncFetchRemoteConfig(final String paramKey, ResultCallback callBack) {
        if (!RemoteConfigSettings.getInstance().enabled) {
            Logger.warn("RemoteConfigManager", "SolarEngineSDK Version:1.3.1.1,not support remote config!");
        } else {
            Logger.debug("RemoteConfigManager", "SolarEngineSDK Version:1.3.1.1,asyncFetchRemoteConfig:paramKey = " + paramKey);
            new RemoteConfigService().fetchConfig(paramKey, callBack);
        }
    }

    /**
     * Uses the same fetch-all key and empty default as requestRemoteConfig. When disabled,
     * callBack is never invoked.
     */
    public synchronized void asyncFetchAllRemoteConfig(RemoteConfigCallback callBack) {
        if (!RemoteConfigSettings.getInstance().enabled) {
            Logger.warn("RemoteConfigManager", "SolarEngineSDK Version:1.3.1.1,not support remote config!");
        } else {
            Logger.debug("RemoteConfigManager", "SolarEngineSDK Version:1.3.1.1,asyncFetchRemoteConfig:callBack = " + callBack);
            new RemoteConfigService().fetchConfigWithDefault("se_param_key_fetch_all", new JSONObject(), callBack);
        }

    }

    /**
     * Returns null both when disabled and when neither source has the key, so callers cannot tell
     * these cases apart.
     */
    public synchronized Object fastFetchRemoteConfig(String paramKey) {
        if (!RemoteConfigSettings.getInstance().enabled) {
            Logger.warn("RemoteConfigManager", "SolarEngineSDK Version:1.3.1.1,not support remote config!");
            return null;
        }

        Logger.debug("RemoteConfigManager", "SolarEngineSDK Version:1.3.1.1,fastFetchRemoteConfig:paramKey = " + paramKey);
        return FastRemoteConfigReader.getInstance().fetchRemoteConfigValue(paramKey);
    }

    /**
     * Returns null when disabled. Otherwise it returns a JSONObject, which is empty if neither
     * source has entries, and saves a fetch report.
     */
    public synchronized JSONObject fastFetchAllRemoteConfig() {
        if (!RemoteConfigSettings.getInstance().enabled) {
            Logger.warn("RemoteConfigManager", "SolarEngineSDK Version:1.3.1.1,not support remote config!");
            return null;
        } else {
            Logger.debug("RemoteConfigManager", "SolarEngineSDK Version:1.3.1.1,fastFetchRemoteConfig！");
            return FastRemoteConfigReader.getInstance().getAllRemoteConfigValues();
        }
    }

    /**
     * Invalid input is dropped without any error. Valid input replaces the stored object rather
     * than merging with it.
     */
    public synchronized void setRemoteConfigEventProperties(JSONObject eventProperties) {
        Logger.debug("RemoteConfigManager", "SolarEngineSDK Version:1.3.1.1,setRemoteConfigEventProperties:eventProperties = " + eventProperties);
        if (ConfigValidator.isValidEventProperties(eventProperties)) {
            RemoteConfigSettings.getInstance().setEventProperties(eventProperties);
        }
    }

    public synchronized void setRemoteConfigUserProperties(JSONObject userProperties) {
        Logger.debug("RemoteConfigManager", "SolarEngineSDK Version:1.3.1.1,setRemoteConfigUserProperties:userProperties = " + userProperties);
        if (ConfigValidator.isValidUserProperties(userProperties)) {
            RemoteConfigSettings.getInstance().setUserProperties(userProperties);
        }
    }

    /**
     * Defaults go to LocalConfigCache, which the fast reader uses for names the store lacks.
     */
    public synchronized void setRemoteDefaultConfig(JSONArray defaultConfig) {
        Logger.debug("RemoteConfigManager", "SolarEngineSDK Version:1.3.1.1,setRemoteDefaultConfig:defaultConfig = " + defaultConfig);
        if (ConfigValidator.isValidDefaultConfig(defaultConfig)) {
            LocalConfigCache.getInstance().setDefaultConfigs(defaultConfig);
        }
    }

    /**
     * The instance is created when the holder class first loads.
     */
    public static abstract class SingletonHolder {
        public static final RemoteConfigManager instance = new RemoteConfigManager();

        public static RemoteConfigManager getInstance() {
            return instance;
        }
    }
}
