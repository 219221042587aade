/*
 * Defines a dependency item with no target whose apply adds nothing; only its readiness counts.
 */
package analytics;

public class EmptyDependency extends DependencyItem {
    public EmptyDependency(String dependencyName, boolean isReady) {
        super(dependencyName, "", isReady);
    }

    @Override
    public void apply(SolarEngineEvent params) {

    }
}
