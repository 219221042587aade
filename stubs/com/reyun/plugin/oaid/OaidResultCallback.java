package com.reyun.plugin.oaid;

/**
 * Stand-in for the OAID plugin library's result callback (see GetOaidManager). The SDK implements
 * it with a dynamic proxy.
 */
public interface OaidResultCallback {

    void doGetSuccess(IdSupplier supplier);

    void doGetFailed(String reason);
}
