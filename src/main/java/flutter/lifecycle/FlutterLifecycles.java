/*
 * Gets the AndroidX Lifecycle of the activity a Flutter plugin is attached to, by casting the
 * binding's lifecycle object to HiddenLifecycleReference and unwrapping it.
 */
package flutter.lifecycle;

import androidx.lifecycle.Lifecycle;

import io.flutter.embedding.engine.plugins.lifecycle.HiddenLifecycleReference;

import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;

public abstract class FlutterLifecycles {

    public static Lifecycle getActivityLifecycle(final ActivityPluginBinding binding) {
        HiddenLifecycleReference reference = (HiddenLifecycleReference)binding.getLifecycle();
        return reference.getLifecycle();
    }
}
