/*
 * Dependency item that copies the app set ID from AppSetIdProvider into the event property named
 * by dependencyTarget when apply runs.
 */
package analytics;

import analytics.appset.AppSetIdProvider;

import android.text.TextUtils;

/**
 * 属性赋值类：用于为目标属性设置源属性值
 *
 */
public class DependencyValueSetter extends DependencyItem {

    public DependencyValueSetter(String dependencyName, String dependencyTarget, boolean instanceIsReady) {
        super(dependencyName, dependencyTarget, instanceIsReady);
    }

    @Override
    public void apply(SolarEngineEvent event) {
        String value = getSourceValue();
        // An empty or missing ID leaves the event unchanged rather than writing an empty value.
        if (!TextUtils.isEmpty(value)) {
            event.updateProperty(getDependencyTarget(), value);
        }
    }

    public String getSourceValue() {
        return AppSetIdProvider.getInstance().getAppSetId();
    }
}
