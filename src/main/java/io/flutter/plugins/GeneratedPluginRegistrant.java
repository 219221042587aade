/*
 * Adds the two plugins to the engine's plugin registry in a fixed order.
 */
package io.flutter.plugins;

import android.util.Log;
import io.flutter.embedding.engine.FlutterEngine;

/**
 * Registers the app's plugins with the engine; the embedding's FlutterActivity calls it.
 */
public final class GeneratedPluginRegistrant {
  private static final String TAG = "GeneratedPluginRegistrant";

  public static void registerWith(FlutterEngine flutterEngine) {
    // Each plugin sits in its own try, so one that throws while being built or added is logged and
    // the next is still registered.
    try {
      flutterEngine.getPlugins().add(new cn.rongcloud.im.wrapper.flutter.RCIMWrapperPlugin());
    } catch (Exception e) {
      Log.e(TAG, "Error registering plugin rongcloud_im_wrapper_plugin, cn.rongcloud.im.wrapper.flutter.RCIMWrapperPlugin", e);
    }
    try {
      flutterEngine.getPlugins().add(new app.myapp.plugin.MyAppPlugin());
    } catch (Exception e) {
      Log.e(TAG, "Error registering plugin my_app_plugin, app.myapp.plugin.MyAppPlugin", e);
    }
  }
}
