/*
 * Lists the app lifecycle events that support property presets, plus one value covering all three.
 */
package com.reyun.solar.engine.infos;

/**
 * The preset events whose custom properties can be preset; All stands for the three at once. The
 * order is read by ordinal().
 */
public enum PresetEventType {
    AppInstall,
    AppStart,
    AppEnd,
    All
}
