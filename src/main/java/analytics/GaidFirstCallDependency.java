/*
 * Readiness-only dependency: apply adds nothing to the event, so it matters only through its ready
 * state.
 */
package analytics;

public class GaidFirstCallDependency extends DependencyItem {
    public GaidFirstCallDependency(String dependencyName, boolean isReady) {
        super(dependencyName, "", isReady);
    }

    @Override // analytics.DependencyItem
    public void apply(SolarEngineEvent solarEngineEvent) {
    }
}
