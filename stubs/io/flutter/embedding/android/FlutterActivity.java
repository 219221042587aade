// Stand-in for the Flutter embedding's FlutterActivity (no Flutter engine here): it creates the engine,
// registers the app's plugins through io.flutter.plugins.GeneratedPluginRegistrant as the real embedding
// does, and attaches itself to the ActivityAware plugins.
package io.flutter.embedding.android;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;
import io.flutter.embedding.engine.FlutterEngine;

public class FlutterActivity extends Activity implements LifecycleOwner {
    private final LifecycleRegistry lifecycle = new LifecycleRegistry(this);
    private FlutterEngine engine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_CREATE);
        // Only the engine is created here and no view is set, so nothing is drawn. Flutter's own
        // FlutterActivity instead shows the engine's output in a FlutterView that it sets as the
        // content view.
        engine = new FlutterEngine(this);
        configureFlutterEngine(engine);
        engine.getPlugins().attachActivity(this);
    }

    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        try {
            Class.forName("io.flutter.plugins.GeneratedPluginRegistrant")
                    .getDeclaredMethod("registerWith", FlutterEngine.class).invoke(null, flutterEngine);
        } catch (Exception e) {
            Log.w("FlutterActivity", "GeneratedPluginRegistrant not registered: " + e);
        }
    }

    public FlutterEngine getFlutterEngine() {
        return engine;
    }

    @Override
    public Lifecycle getLifecycle() {
        return lifecycle;
    }

    @Override
    protected void onStart() {
        super.onStart();
        lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_START);
    }

    @Override
    protected void onResume() {
        super.onResume();
        lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_RESUME);
    }

    @Override
    protected void onPause() {
        lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE);
        super.onPause();
    }

    @Override
    protected void onStop() {
        lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_STOP);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        engine.getPlugins().detachActivity();
        engine.destroy();
        lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY);
        super.onDestroy();
    }
}
