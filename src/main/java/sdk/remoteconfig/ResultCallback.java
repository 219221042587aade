/*
 * Single-method callback that receives the result of a one-key asynchronous remote config fetch.
 */
package sdk.remoteconfig;

public interface ResultCallback {
    void onResult(Object object);
}
