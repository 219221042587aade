// Stand-in for the IM library's Flutter plugin (the IM library is not to be had here): it holds the IM
// engine that the app registers its custom message classes with.
package cn.rongcloud.im.wrapper.flutter;

import android.content.Context;
import io.flutter.embedding.engine.plugins.FlutterPlugin;

public class RCIMWrapperPlugin implements FlutterPlugin {
    public final RCIMWrapperEngine engine = new RCIMWrapperEngine();

    @Override
    public void onAttachedToEngine(FlutterPluginBinding binding) {
        engine.context = binding.getApplicationContext();
    }

    @Override
    public void onDetachedFromEngine(FlutterPluginBinding binding) {
        engine.context = null;
    }
}
