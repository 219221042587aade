package analytics;

import android.content.Context;

import sdk.remoteconfig.RemoteConfigSettings;

/**
 * Remote configuration holder class. Manages remote configuration data.
 */
public class RemoteConfigHolder {
    public RemoteConfigSettings remoteConfig;

    /**
     * Only remoteConfig is kept. Context and configKey are not stored.
     */
    public RemoteConfigHolder(Context context, String configKey, RemoteConfigSettings remoteConfig) {
        this.remoteConfig = remoteConfig;
    }

    /**
     * Gets the remote configuration instance.
     * If no remote configuration is set, creates a default one.
     *
     * @return The remote configuration instance.
     */
    public RemoteConfigSettings getRemoteConfig() {
        // A null config is replaced once by a default and then reused.
        if (this.remoteConfig == null) {
            this.remoteConfig = new RemoteConfigSettings();
        }
        return this.remoteConfig;
    }
}
