/*
 * A dependency item that, when applied, writes the cached OAID onto an event under the item's
 * target name. It also adds two custom properties: the fetch duration and the attempt count that
 * OaidManager recorded.
 */
package analytics;

import analytics.util.Logger;

import app.oaid.OaidManager;

public class OaidDependency extends DependencyItem {
    public OaidDependency(String dependencyName, String dependencyTarget, boolean isReady) {
        super(dependencyName, dependencyTarget, isReady);
    }

    /**
     * 将Oaid数据参数添加到Event
     * @param params SDK事件参数
     */
    @Override
    public void apply(SolarEngineEvent params) {
        // Any failure is logged and swallowed, so the event may go out with only some of these
        // properties.
        try {
            // 获取当前设备的 OAID
            String result = getOaid();

            // 将 OAID 添加到参数 params 对象中，并使用依赖项的目标名称作为键值。
            params.putProperty(getDependencyTarget(), result);
            params.putCustomProperty("get_oaid_duration", OaidManager.getInstance().loadAllDuration());
            params.putCustomProperty("oaid_retry_times", OaidManager.getInstance().loadAttemptTimes());
        } catch (Exception e) {
            Logger.error("DependencyGaid", "onDependencyChange json put error", e);
        }
    }

    /**
     * Reads only the value OaidManager already holds and starts no fetch of its own.
     */
    public String getOaid() {
        return OaidManager.getInstance().getCachedOaid();
    }
}
