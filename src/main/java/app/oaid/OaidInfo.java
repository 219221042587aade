/*
 * Mutable result of one OAID fetch. The plugin bridge fills it, and the manager copies it into
 * memory and preferences.
 */
package app.oaid;

public class OaidInfo {
    /**
     * oaid
     */
    public volatile String oaid;
    /**
     * 当前尝试次数
     */
    public volatile int attemptTimes;
    /**
     * 当前尝试耗时（成功）
     */
    public volatile long currentDuration;
    /**
     * 总耗时（成功）
     */
    public volatile long allDuration;
    /**
     * 设备是否开启LAT
     */
    public volatile String limitState;
}
