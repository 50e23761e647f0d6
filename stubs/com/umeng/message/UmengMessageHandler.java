// Stand-in for com.umeng.message.UmengMessageHandler of the Umeng push SDK (umsdk:push): what the app
// subclasses to receive pushed messages; PushAgent hands them over.
package com.umeng.message;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.umeng.message.entity.UMessage;

public class UmengMessageHandler {

    /** Shows the notification that getNotification builds for the message, if any. */
    public void dealWithNotificationMessage(Context context, UMessage msg) {
        Notification notification = getNotification(context, msg);
        if (notification != null) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            manager.notify((int) System.currentTimeMillis(), notification);
        }
    }

    /** A custom message carries no notification; the base handler does nothing with it. */
    public void dealWithCustomMessage(Context context, UMessage msg) {
    }

    /** Null: the message has no notification style of its own. */
    public Notification getNotification(Context context, UMessage msg) {
        return null;
    }
}
