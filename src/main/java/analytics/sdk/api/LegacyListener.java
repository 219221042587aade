package analytics.sdk.api;

/**
 * Type of SolarEngineSdk.getLegacyListener(); no listener of this kind is registered.
 */
public interface LegacyListener {
}
