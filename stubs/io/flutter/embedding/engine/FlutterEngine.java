// Stand-in for the Flutter embedding's FlutterEngine (no Dart VM here): it owns the messenger that the
// plugins' channels use and the registry of the plugins.
package io.flutter.embedding.engine;

import android.content.Context;
import io.flutter.embedding.engine.plugins.PluginRegistry;
import io.flutter.plugin.common.BinaryMessenger;

public class FlutterEngine {
    private final BinaryMessenger messenger = new BinaryMessenger();
    private final PluginRegistry plugins;

    public FlutterEngine(Context context) {
        plugins = new PluginRegistry(context.getApplicationContext(), messenger);
    }

    public PluginRegistry getPlugins() {
        return plugins;
    }

    /**
     * A plain BinaryMessenger here; the real engine returns its DartExecutor, a BinaryMessenger.
     */
    public BinaryMessenger getDartExecutor() {
        return messenger;
    }

    public void destroy() {
        plugins.removeAll();
    }
}
