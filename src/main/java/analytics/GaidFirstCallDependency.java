package analytics;

/**
 * apply adds nothing. This item only holds sdk_init until it is marked ready.
 */
public class GaidFirstCallDependency extends DependencyItem {
    public GaidFirstCallDependency(String str, boolean z) {
        super(str, "", z);
    }

    @Override // analytics.DependencyItem
    public void apply(SolarEngineEvent solarEngineEvent) {
    }
}
