/*
 * Base for event processors: handle runs track and then report, and report receives whatever track
 * returns, which may be null. onPrepare and onFinish are not called by handle.
 */
package analytics;

public abstract class EventHandler {
    public void handle(SolarEngineEvent event) {
        event = track(event);
        report(event);
    }

    /**
     * 事件类型
     */
    public abstract int getType();

    public abstract void onPrepare(SolarEngineEvent event);

    public abstract void report(SolarEngineEvent event);

    /**
     * 事件追踪阶段，更新事件属性
     * @return 返回更新属性后的待上报事件，可能为 null
     */
    public abstract SolarEngineEvent track(SolarEngineEvent event);

    public abstract void onFinish(SolarEngineEvent event);
}
