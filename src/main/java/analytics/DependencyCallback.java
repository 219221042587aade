/*
 * Receives the shared dependency map once the proxy finds every dependency item ready.
 */
package analytics;

import java.util.concurrent.ConcurrentHashMap;

public interface DependencyCallback {
    void onDependenciesReady(ConcurrentHashMap dependencies);
}
