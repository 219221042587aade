/*
 * Wraps the cause of a failed parse as a VolleyError whose networkResponse stays null.
 */
package com.reyun.solar.engine.network;

/**
 * A reply that came but could not be turned into a result; never retried.
 */
public class ParseError extends VolleyError {

    public ParseError(Throwable cause) {
        super(cause);
    }
}
