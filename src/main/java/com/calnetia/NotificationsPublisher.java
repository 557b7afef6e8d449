/*
 * Broadcast receiver that posts the notification carried in an alarm intent scheduled by
 * LimitedUseNotificator, under the id sent with it. It also offers a helper that creates a
 * notification channel on Android O and later and returns the channel id. The service notification
 * code uses that helper too.
 */
package com.calnetia;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

public class NotificationsPublisher extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Notification notification = intent.getParcelableExtra(LimitedUseNotificator.EXTRA_NOTIFICATION);
        if(notification != null) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // The channel is created before notify() because, from Android O on, a notification
            // posted to a channel that does not exist is not shown.
            createNotificationChannel(context, LimitedUseNotificator.NOTIFICATION_CHANNEL_ID, LimitedUseNotificator.NOTIFICATION_CHANNEL_NAME);
            // If the extra is missing, the id falls back to 0.
            int id = intent.getIntExtra(LimitedUseNotificator.EXTRA_NOTIFICATION_ID, 0);
            // The timestamp is set at delivery time, not at the time the notification was built
            // before scheduling.
            notification.when = System.currentTimeMillis();
            notificationManager.notify(id, notification);
        }
    }

    public static String createNotificationChannel(Context context, String channelId, String channelName) {
        // Without an explicit importance, channels are created with IMPORTANCE_HIGH.
        return createNotificationChannel(context, channelId, channelName, NotificationManager.IMPORTANCE_HIGH);
    }

    public static String createNotificationChannel(Context context, String channelId, String channelName, int importance) {
        NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from Android O. Below it nothing is created, but the id is still
        // returned.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The importance is passed as a plain int, which the lint check for importance
            // constants cannot verify, so that warning is suppressed here.
            @SuppressLint("WrongConstant") NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, importance);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // Returning the id lets callers pass the result straight to setChannelId.
        return channelId;
    }
}
