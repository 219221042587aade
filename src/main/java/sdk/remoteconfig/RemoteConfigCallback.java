/*
 * Single-method callback that receives a fetch result for all remote config values as an Object.
 */
package sdk.remoteconfig;

public interface RemoteConfigCallback {
    void onResult(Object object);
}
