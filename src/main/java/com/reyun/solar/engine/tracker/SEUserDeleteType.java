/*
 * Two constants with no fields; the value alone picks the delete target.
 */
package com.reyun.solar.engine.tracker;

/**
 * Which user profile userDelete removes: the one of the account id or of the visitor id.
 */
public enum SEUserDeleteType {
    DELETE_BY_ACCOUNTID,
    DELETE_BY_VISITORID
}
