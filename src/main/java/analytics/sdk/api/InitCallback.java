/*
 * Callback passed through initialize that receives the init result code.
 */
package analytics.sdk.api;

public interface InitCallback {

    void onInitialization(int code);

}
