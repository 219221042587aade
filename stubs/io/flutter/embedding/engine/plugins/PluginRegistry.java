// Stand-in for the Flutter embedding's plugin registry: keeps one plugin per class and attaches it to the
// engine, and to the activity when one is attached.
package io.flutter.embedding.engine.plugins;

import android.app.Activity;
import android.content.Context;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.BinaryMessenger;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A class here, whereas in the Flutter embedding PluginRegistry is an interface that the engine
 * implements.
 */
public class PluginRegistry {
    private final Map<Class<? extends FlutterPlugin>, FlutterPlugin> plugins = new LinkedHashMap<>();
    private final FlutterPlugin.FlutterPluginBinding binding;
    private ActivityPluginBinding activityBinding;

    public PluginRegistry(Context appContext, BinaryMessenger messenger) {
        binding = new FlutterPlugin.FlutterPluginBinding(appContext, messenger);
    }

    public void add(FlutterPlugin plugin) {
        if (plugins.containsKey(plugin.getClass())) {
            return;
        }
        plugins.put(plugin.getClass(), plugin);
        plugin.onAttachedToEngine(binding);
        if (activityBinding != null && plugin instanceof ActivityAware) {
            ((ActivityAware) plugin).onAttachedToActivity(activityBinding);
        }
    }

    public FlutterPlugin get(Class<? extends FlutterPlugin> pluginClass) {
        return plugins.get(pluginClass);
    }

    public void attachActivity(Activity activity) {
        activityBinding = new ActivityPluginBinding(activity);
        for (FlutterPlugin plugin : plugins.values()) {
            if (plugin instanceof ActivityAware) {
                ((ActivityAware) plugin).onAttachedToActivity(activityBinding);
            }
        }
    }

    public void detachActivity() {
        for (FlutterPlugin plugin : plugins.values()) {
            if (plugin instanceof ActivityAware) {
                ((ActivityAware) plugin).onDetachedFromActivity();
            }
        }
        activityBinding = null;
    }

    /**
     * Only calls onDetachedFromEngine, whereas the real registry first detaches ActivityAware
     * plugins from an attached activity.
     */
    public void removeAll() {
        for (FlutterPlugin plugin : plugins.values()) {
            plugin.onDetachedFromEngine(binding);
        }
        plugins.clear();
    }
}
