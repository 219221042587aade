package com.reyun.plugin.oaid;

/**
 * Stand-in for the OAID plugin library's log switch (see GetOaidManager); the SDK sets it by
 * reflection.
 */
public class OAIDLog {

    public static boolean enable = false;
}
