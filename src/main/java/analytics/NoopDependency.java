/*
 * Defines a dependency item whose apply does nothing; it only contributes readiness, with or
 * without a target name.
 */
package analytics;

public class NoopDependency extends DependencyItem {
    public NoopDependency(String dependencyName, String dependencyTarget, boolean isReady) {
        super(dependencyName, dependencyTarget, isReady);
    }

    public NoopDependency(String dependencyName, boolean isReady) {
        super(dependencyName, isReady);
    }

    /**
     * @param event SDK事件参数
     */
    @Override
    public void apply(SolarEngineEvent event) {

    }
}
