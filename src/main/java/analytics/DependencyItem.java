/*
 * Base for a named dependency whose ready flag tells whether it can be applied, while subclasses
 * define how apply writes into an event. Listeners register under a unique key and are told of
 * changes through notifyListeners. The listener map is created lazily by the first addListener.
 * Adding, clearing and notifying listeners all lock the same object.
 */
package analytics;

import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 依赖数据项抽象类，用于管理依赖状态与通知监听器
 *
 */
public abstract class DependencyItem {
    public final String dependencyName;
    public final String dependencyTarget;
    public final Object lock = new Object();

    public boolean ready;

    /**
     * Null until the first addListener; clearListeners and notifyListeners check for null before
     * locking.
     */
    public ConcurrentHashMap listeners;

    public DependencyItem(String dependencyName, String dependencyTarget, boolean isReady) {
        this.dependencyName = dependencyName; // 属性名称
        this.dependencyTarget = dependencyTarget; // 匹配的属性名称
        this.ready = isReady; // 是否准备就绪
    }

    public DependencyItem(String dependencyName, boolean isReady) {
        this.dependencyName = dependencyName; // 属性名称
        this.dependencyTarget = ""; // 无目标属性
        this.ready = isReady; // 是否准备就绪
    }

    public abstract void apply(SolarEngineEvent event);

    public boolean isReady() {
        return ready;
    }

    public void setReady(boolean ready) {
        this.ready = ready;
    }

    /**
     * 添加属性变化监听器
     *
     * @param key      监听器唯一标识
     * @param listener 回调接口
     */
    public void addListener(String key, DependencyListener listener) {
        synchronized (lock) {
            if (listeners == null) {
                listeners = new ConcurrentHashMap();
            }
            // The first listener for a key wins; a later add with the same key is ignored rather
            // than replacing it.
            if (!listeners.containsKey(key)) {
                listeners.put(key, listener);
            }
        }
    }

    public String getDependencyName() {
        return dependencyName;
    }

    public String getDependencyTarget() {
        return dependencyTarget;
    }

    /**
     * 清空所有监听器
     */
    public void clearListeners() {
        // The null check outside the lock holds because nothing in this class sets listeners back
        // to null once it is created.
        if (listeners == null) return;
        synchronized (lock) {
            listeners.clear();
        }
    }

    @Override
    public String toString() {
        return "isReady = " + ready +
                ", dependencyTarget = " + dependencyTarget + ", dependencyName = " + dependencyName;
    }

    /**
     * 触发所有监听器的 onDependencyChanged 回调
     */
    public void notifyListeners() {
        if (listeners == null || listeners.isEmpty()) {
            return;
        }
        // Listeners run while the lock is held, so a listener that adds to or clears this item
        // re-enters the same monitor, which Java allows on one thread. The map's iterator
        // tolerates such changes without throwing.
        synchronized (lock) {
            Iterator<DependencyListener> iterator = listeners.values().iterator();
            while (iterator.hasNext()) {
                DependencyListener listener = iterator.next();
                if (listener != null) {
                    listener.onDependencyChanged(this);
                }
            }
        }
    }
}
