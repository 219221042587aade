/*
 * Clears Rong push notifications and registers PrivateChatCustomMessage with the RCIMWrapperPlugin
 * engine on the first onResume; an atomic flag makes later resumes return early.
 */
package com.dordatia.dordatia

import android.os.Bundle
import cn.rongcloud.im.wrapper.flutter.RCIMWrapperPlugin
import io.flutter.embedding.android.FlutterActivity
import io.rong.imlib.model.MessageContent
import io.rong.push.notification.RongNotificationInterface
import java.util.ArrayList
import java.util.concurrent.atomic.AtomicBoolean

class MainActivity : FlutterActivity() {
    /**
     * Set only after registration finishes, so notifications are cleared and classes assigned once
     * per activity instance.
     */
    private var pluginRegistered: AtomicBoolean = AtomicBoolean(false)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }


    override fun onResume() {
        super.onResume()
        if(pluginRegistered.get()){
            return;
        }
        RongNotificationInterface.removeAllNotification(this);
        val plugin =
            flutterEngine!!.plugins.get(RCIMWrapperPlugin::class.java) as RCIMWrapperPlugin
        // The engine receives this single-entry list as its custom message class list.
        val list = ArrayList<Class<out MessageContent?>?>()
        list.add(PrivateChatCustomMessage::class.java)
        // 设置自定义消息的类名
        plugin.engine.messageContentClassList = list
        pluginRegistered.set(true);
    }
}
