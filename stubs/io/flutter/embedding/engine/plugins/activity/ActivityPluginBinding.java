// Stand-in for the Flutter embedding's ActivityPluginBinding: the attached activity and its lifecycle.
package io.flutter.embedding.engine.plugins.activity;

import android.app.Activity;
import androidx.lifecycle.LifecycleOwner;
import io.flutter.embedding.engine.plugins.lifecycle.HiddenLifecycleReference;

/**
 * The real one is an interface that also adds permission and result listeners.
 */
public class ActivityPluginBinding {
    private final Activity activity;

    public ActivityPluginBinding(Activity activity) {
        this.activity = activity;
    }

    public Activity getActivity() {
        return activity;
    }

    public Object getLifecycle() {
        return new HiddenLifecycleReference(((LifecycleOwner) activity).getLifecycle());
    }
}
