// Stand-in for the IM library's push notification helper: removes the app's notifications.
package io.rong.push.notification;

import android.app.NotificationManager;
import android.content.Context;

public class RongNotificationInterface {
    public static void removeAllNotification(Context context) {
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
    }
}
