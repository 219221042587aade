package com.reyun.plugin.oaid;

/**
 * Stand-in for the OAID plugin library's id supplier (see GetOaidManager): holds the OAID the SDK
 * reads through getOaid() by reflection.
 */
public class IdSupplier {

    private final String oaid;

    public IdSupplier(String oaid) {
        this.oaid = oaid;
    }

    public String getOaid() {
        return oaid;
    }
}
