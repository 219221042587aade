/*
 * Receives the dependency item whose state has just changed.
 */
package analytics;

abstract public interface DependencyListener {
    void onDependencyChanged(DependencyItem dependencyItem);
}
