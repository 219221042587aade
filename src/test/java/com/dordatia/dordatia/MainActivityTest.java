/*
 * Checks MainActivity's start-up wiring for the messaging plugin. On first resume, posted
 * notifications must be cleared and the custom message type registered under TAG. A registered
 * type lets the plugin's engine decode PAYLOAD into a PrivateChatCustomMessage. The second test
 * covers round trips through encode and through a Parcel, and an empty payload.
 */
package com.dordatia.dordatia;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Parcel;
import cn.rongcloud.im.wrapper.flutter.RCIMWrapperEngine;
import cn.rongcloud.im.wrapper.flutter.RCIMWrapperPlugin;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String TAG = "s:privateChatCustomMessage";
    private static final String PAYLOAD = "{\"context\":\"hi\",\"type\":\"gift\",\"extra\":\"x\","
            + "\"user\":{\"id\":\"u1\",\"name\":\"Ann\",\"portrait\":\"p.png\"}}";

    private static RCIMWrapperEngine startImEngine() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The engine is read from the plugin instance registered on the activity's Flutter engine,
        // so decoding uses the registrations made during setup.
        return ((RCIMWrapperPlugin) activity.getFlutterEngine().getPlugins().get(RCIMWrapperPlugin.class)).engine;
    }

    @Test
    public void firstResumeClearsNotificationsAndRegistersTheCustomMessage() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        // Notifications need a channel on this API level, so one is created before posting.
        notifications.createNotificationChannel(new NotificationChannel("im", "im", NotificationManager.IMPORTANCE_DEFAULT));
        notifications.notify(1, new Notification.Builder(app, "im").setSmallIcon(android.R.drawable.ic_dialog_info).build());

        RCIMWrapperEngine im = startImEngine();

        // The notification was posted before the activity started, so a count of 0 shows that
        // start-up cleared it.
        assertEquals(0, shadowOf(notifications).size());
        // The cast succeeds only if TAG is registered to PrivateChatCustomMessage; the nested user
        // object fills getUserInfo.
        PrivateChatCustomMessage message = (PrivateChatCustomMessage) im.decodeMessage(TAG, PAYLOAD.getBytes(UTF_8));
        assertEquals("hi", message.getContext());
        assertEquals("gift", message.getType());
        assertEquals("x", message.getExtra());
        assertEquals("u1", message.getUserInfo().getUserId());
        assertEquals("Ann", message.getUserInfo().getName());
        assertEquals("p.png", message.getUserInfo().getPortrait());
    }

    @Test
    public void customMessageSurvivesEncodeAndParcelAndEmptyPayloadLeavesFieldsNull() throws Exception {
        RCIMWrapperEngine im = startImEngine();
        PrivateChatCustomMessage sent = (PrivateChatCustomMessage) im.decodeMessage(TAG, PAYLOAD.getBytes(UTF_8));

        // Decoding the encoded bytes must give back every field, including the user's name.
        PrivateChatCustomMessage received = (PrivateChatCustomMessage) im.decodeMessage(TAG, sent.encode());
        assertEquals("hi", received.getContext());
        assertEquals("gift", received.getType());
        assertEquals("x", received.getExtra());
        assertEquals("Ann", received.getUserInfo().getName());

        Parcel parcel = Parcel.obtain();
        sent.writeToParcel(parcel, 0);
        // Writing leaves the position at the end, so it is reset to 0 before CREATOR reads.
        parcel.setDataPosition(0);
        PrivateChatCustomMessage unparcelled = PrivateChatCustomMessage.CREATOR.createFromParcel(parcel);
        assertEquals("hi", unparcelled.getContext());
        assertEquals("gift", unparcelled.getType());
        assertEquals("x", unparcelled.getExtra());

        // An empty byte array must still decode to a message, with every field null, not throw.
        PrivateChatCustomMessage empty = (PrivateChatCustomMessage) im.decodeMessage(TAG, new byte[0]);
        assertNull(empty.getContext());
        assertNull(empty.getType());
        assertNull(empty.getUserInfo());
        assertNull(empty.getExtra());
    }
}
