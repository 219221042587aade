/*
 * Tracks a map of named dependency items and reports when all of them are ready. A caller
 * registers one listener per item through requestDependencies, which also copies item values into
 * an event, or through requestInitDependencies, which only waits. On each item change a listener
 * calls markInitialized, which checks readiness and sets the initialized flag in one synchronized
 * step, so only the caller that sets the flag runs the callback. The map and flag are shared by
 * every listener of this proxy; markInitialized holds this object's monitor and then takes lock
 * while areAllReady iterates.
 */
package analytics;

import analytics.util.Logger;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class DependencyProxy {
    /**
     * This is the caller's map itself, not a copy, so items its owner adds or removes show up in
     * every check here.
     */
    public final ConcurrentHashMap dependencies;
    /**
     * Set true by markInitialized once all items are ready; after that markInitialized returns
     * false until setInitialized(false) clears it.
     */
    public boolean initialized = false;
    /**
     * Guards iteration in areAllReady and both request methods. toJson and markInitialized
     * synchronize on this instead, a different monitor.
     */
    public final Object lock = new Object();

    public DependencyProxy(ConcurrentHashMap<String, DependencyItem> dependencyWaitList) {
        this.dependencies = dependencyWaitList;
    }

    /**
     * 获取依赖关系列表
     * @return ConcurrentHashMap实例
     */
    public ConcurrentHashMap getDependencies() {
        return dependencies;
    }

    /**
     * 将Dependency以json格式返回
     * @return JSONObject
     */
    public synchronized JSONObject toJson() {
        // Maps each key to its item's readiness; for example, item a ready and item b not ready
        // give {"a":true,"b":false}.
        JSONObject object = new JSONObject();
        // A null or empty map yields an empty object rather than an error.
        if (dependencies == null || dependencies.isEmpty()) {
            return object;
        }

        try {
            Iterator entries = dependencies.entrySet().iterator();

            while (entries.hasNext()) {
                Map.Entry entry = (Map.Entry) entries.next();
                DependencyItem dependencyItem = (DependencyItem) entry.getValue();
                if (dependencyItem == null) {
                    continue;
                }
                object.put((String) entry.getKey(), dependencyItem.isReady());
            }
        } catch (JSONException e) {
            // A JSONException from put is logged, and the object built so far is returned.
            Logger.error("DependencyProxy", "getDependency error", e);
        }

        return object;
    }

    /**
     * 返回依赖的初始化状态
     * @return 初始化状态，true为初始化完成，false为未初始化
     */
    public boolean isInitialized() {
        return initialized;
    }

    /**
     * 判断所有依赖关系是否已准备好
     * @return 1、如果所有依赖项都已准备好，或者依赖列表为空，则返回true
     *         2、如果有任何未准备好的依赖项，则返回false
     */
    public boolean areAllReady() {
        // This is checked before taking lock, so an empty map returns true without waiting on a
        // registration in progress.
        if (dependencies == null || dependencies.isEmpty()) {
            return true;
        }

        synchronized (lock) {
            for (Object valueObj : dependencies.values()) {
                DependencyItem value = (DependencyItem) valueObj;
                if (value == null) {
                    continue;
                }
                // One unready item is enough; the loop returns false at the first one it meets.
                if (!value.isReady()) {
                    return false;
                }
            }
            return true;
        }
    }

    /**
     * 添加依赖
     * @param params  SDK事件参数
     * @param callback 回调接口
     */
    public void requestDependencies(SolarEngineEvent params, DependencyCallback callback) {
        // Without a callback no listener is registered, so the event receives no dependency
        // values.
        if (callback == null) {
            return;
        }

        synchronized (lock) {
            for (Object o : dependencies.entrySet()) {
                Map.Entry entry = (Map.Entry) o;
                DependencyItem dependencyItem = (DependencyItem) entry.getValue();
                if (dependencyItem == null) {
                    continue;
                }
                // The event id keys the listener. Every listener shares this proxy, the event and
                // the callback, so whichever item change makes all items ready fires the callback.
                dependencyItem.addListener(params == null ? "" : params.getEventId(),
                        new DefaultDependencyListener(this, params, callback));
            }
        }
        // An item noticed between the caller's readiness check and these registrations told no
        // listener: when all are ready by now, do what their notices would have done.
        if (markInitialized()) {
            // Values go into the event before the callback runs, the same order
            // DefaultDependencyListener keeps.
            for (Object item : dependencies.values()) {
                ((DependencyItem) item).apply(params);
            }
            callback.onDependenciesReady(dependencies);
        }
    }

    /**
     * Sets the flag without checking readiness. True stops markInitialized from firing any
     * callback; false lets the next all-ready change fire again.
     */
    public void setInitialized(boolean finished) {
        this.initialized = finished;
    }

    /**
     * Sets initialized when every item is ready and it was not set yet, as one step, so that of
     * items noticed on several threads at once only one caller gets true.
     */
    public synchronized boolean markInitialized() {
        if (!areAllReady() || initialized) {
            return false;
        }
        initialized = true;
        return true;
    }

    /**
     * 初始化请求依赖
     * @param key 事件id
     * @param callback 回调接口
     */
    public void requestInitDependencies(String key, DependencyCallback callback) {
        if (callback == null) {
            return;
        }
        // A null map is ignored here, and the callback is never called.
        if (dependencies == null) {
            return;
        }

        synchronized (lock) {
            for (Object o : dependencies.entrySet()) {
                Map.Entry entry = (Map.Entry) o;
                DependencyItem dependencyItem = (DependencyItem) entry.getValue();
                if (dependencyItem == null) {
                    continue;
                }
                // The init listener holds no event, so item values are not applied; it only waits
                // for readiness.
                dependencyItem.addListener(key, new DefaultInitDependencyListener(this, callback));
            }
        }
    }

    /**
     * One instance is made per item, and all of them share the same event and callback.
     */
    public static class DefaultDependencyListener implements DependencyListener {
        public final DependencyProxy proxy;
        public final SolarEngineEvent params;
        public final DependencyCallback callback;

        public DefaultDependencyListener(DependencyProxy proxy, SolarEngineEvent params,
                DependencyCallback callback) {
            this.proxy = proxy;
            this.params = params;
            this.callback = callback;
        }

        @Override
        public void onDependencyChanged(DependencyItem dependencyItem) {
            // The changed item writes its value into the event before the readiness check, so the
            // callback sees an event that already holds this item's value. Items that changed
            // earlier were applied by their own listeners.
            dependencyItem.apply(params);
            Logger.debug("DependencyProxy",
                    "DefaultDependencyListener Dependency change: " + dependencyItem.getDependencyName()
                            + " isReady: " + dependencyItem.isReady());
            if (proxy.markInitialized()) {
                callback.onDependenciesReady(proxy.getDependencies());
            }
        }
    }

    /**
     * Fires the callback through markInitialized without touching any event.
     */
    public static class DefaultInitDependencyListener implements DependencyListener {
        public final DependencyProxy proxy;
        public final DependencyCallback callback;

        public DefaultInitDependencyListener(DependencyProxy proxy, DependencyCallback callback) {
            this.proxy = proxy;
            this.callback = callback;
        }

        @Override
        public void onDependencyChanged(DependencyItem dependencyItem) {
            Logger.debug("DependencyProxy",
                    "DefaultInitDependencyListener Dependency change: " + dependencyItem.getDependencyName()
                            + " isReady: " + dependencyItem.isReady());
            if (proxy.markInitialized()) {
                callback.onDependenciesReady(proxy.getDependencies());
            }
        }
    }
}
