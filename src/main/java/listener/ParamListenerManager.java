/*
 * Process-wide fan-out point. Callers add to the public listeners list, and notifyListeners passes
 * the same infos list to each of them in insertion order.
 */
package listener;

import analytics.util.Logger;

import com.reyun.remote.config.info.RemoteConfigInfo;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hands each fetched parameter list to the listeners in {@link #listeners}.
 */
public class ParamListenerManager {
    public interface ParamListener {
        void onParamsUpdated(List<RemoteConfigInfo> infos);
    }

    /**
     * Copy-on-write lets listeners be added or removed while notifyListeners is iterating; the
     * loop sees the list as it was when it began.
     */
    public final List<ParamListener> listeners = new CopyOnWriteArrayList<>();

    public static ParamListenerManager getInstance() {
        return SingletonHolder.instance;
    }

    public void notifyListeners(List<RemoteConfigInfo> infos) {
        for (ParamListener listener : listeners) {
            try {
                listener.onParamsUpdated(infos);
            } catch (Exception e) {
                Logger.error("ParamListenerManager", "notifyListeners Exception:", e);
            }
        }
    }

    private static class SingletonHolder {
        private static final ParamListenerManager instance = new ParamListenerManager();
    }
}
