/*
 * Checks that FlutterLifecycles.getActivityLifecycle, given the activity binding a plugin was
 * handed, returns the Lifecycle object of the MainActivity the engine runs in. Robolectric builds
 * and resumes the activity first. A capturing plugin is then added to that activity's engine. The
 * test relies on the registry handing the existing activity binding to an ActivityAware plugin
 * during add, since nothing else attaches it afterwards.
 */
package flutter.lifecycle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import androidx.lifecycle.Lifecycle;

import com.dordatia.dordatia.MainActivity;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FlutterLifecyclesTest {

    /** A plugin that keeps the activity binding its engine hands it. */
    private static final class BindingKeeper implements FlutterPlugin, ActivityAware {
        /**
         * Stays null unless add attaches the plugin to an activity; in that case
         * getActivityLifecycle is handed null.
         */
        ActivityPluginBinding binding;

        @Override public void onAttachedToEngine(FlutterPluginBinding b) { }
        @Override public void onDetachedFromEngine(FlutterPluginBinding b) { }
        @Override public void onAttachedToActivity(ActivityPluginBinding b) { binding = b; }
        @Override public void onDetachedFromActivityForConfigChanges() { }
        @Override public void onReattachedToActivityForConfigChanges(ActivityPluginBinding b) { }
        @Override public void onDetachedFromActivity() { }
    }

    @Test
    public void givesTheLifecycleOfTheActivityTheEngineRunsIn() {
        // setup() runs create, start, postCreate, resume and visible in turn, so the lifecycle is
        // expected to stand at RESUMED.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        BindingKeeper keeper = new BindingKeeper();
        // Added after setup, so the binding can only arrive through add itself, not through the
        // activity attach made during creation.
        activity.getFlutterEngine().getPlugins().add(keeper);

        Lifecycle lifecycle = FlutterLifecycles.getActivityLifecycle(keeper.binding);

        // assertSame demands the very same object, not an equal one, so observers added through
        // the result watch the activity's own lifecycle.
        assertSame(activity.getLifecycle(), lifecycle);
        assertEquals(Lifecycle.State.RESUMED, lifecycle.getCurrentState());
    }
}
