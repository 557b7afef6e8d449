/*
 * Tracks how long the VPN stays connected each day and schedules a warning notification 10 minutes
 * before a 2-hour daily limit. It listens to VpnStatus state changes but acts only after enable().
 * On the switch to connected it stores the start time, resets the day's total when the CET day of
 * month has changed, and schedules an alarm. On the switch away from connected it cancels the
 * alarms, adds the session to the stored total and disables itself. Start time and total live in
 * shared preferences under lastConnectedAt and duration.
 */
package com.calnetia;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.text.format.DateFormat;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import de.blinkt.openvpn.core.VpnStatus;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

public class LimitedUseNotificator implements VpnStatus.StateListener {
    /**
     * The channel and extra keys are read back by NotificationsPublisher when the alarm fires.
     */
    static final String NOTIFICATION_CHANNEL_ID = "default-notifications";
    static final String NOTIFICATION_CHANNEL_NAME = "Default";
    static final String EXTRA_NOTIFICATION_ID = "extra-notification-id";
    static final String EXTRA_NOTIFICATION = "extra-notification";
    private static final String PREFS_KEY = "com.calnetia.limitedUse";
    /**
     * A notification id is this prefix plus the minutes before the limit, so the 10-minute warning
     * gets id 21010.
     */
    private static final int NOTIFICATION_ID_PREFIX = 21000;
    /**
     * Two hours in milliseconds: 7,200,000.
     */
    private static final int FREE_SERVER_LIMIT = 2 * 60 * 60 * 1000;
    /**
     * Every scheduled alarm's PendingIntent is kept here so a disconnect can cancel them.
     */
    private List<PendingIntent> pendingIntents = new ArrayList<>();
    private boolean isEnabled = false;
    /**
     * Starts as null, so the first LEVEL_CONNECTED seen after enabling counts as a connect.
     */
    private VpnStatus.ConnectionStatus lastStatus;
    private Context mContext;

    LimitedUseNotificator(Context context){
        this.mContext = context;

        VpnStatus.addStateListener(this);
    }

    void enable(){
        isEnabled = true;
    }

    private void disable(){
        isEnabled = false;
    }

    private void onVPNConnect(){
        // Modify saved data
        SharedPreferences prefs = this.mContext.getSharedPreferences(PREFS_KEY, 0);
        long lastConnectedAt = prefs.getLong("lastConnectedAt", 0);

        Calendar cal_lastConnected = Calendar.getInstance();
        cal_lastConnected.setTimeInMillis(lastConnectedAt);
        cal_lastConnected.setTimeZone(TimeZone.getTimeZone("CET"));
        // Only the two-digit day of month, taken in CET, is compared with today.
        String dayLastConnected = DateFormat.format("dd", cal_lastConnected).toString();

        SharedPreferences.Editor editor = prefs.edit();

        Calendar now = Calendar.getInstance();
        now.setTimeZone(TimeZone.getTimeZone("CET"));
        String today = DateFormat.format("dd", now).toString();

        // Reset duration if day has changed or on first launch.
        if (lastConnectedAt == 0 || (Integer.parseInt(dayLastConnected) != Integer.parseInt(today))){
            editor.putLong("duration", 0);
        }

        // Changing the zone does not change the instant, so the stored value is plain epoch
        // milliseconds.
        now.setTimeZone(TimeZone.getDefault());
        editor.putLong("lastConnectedAt", now.getTimeInMillis());
        editor.apply();

        // Schedule notification
        scheduleNotification(10, this.mContext.getString(R.string.free_limit_10_min_end));
    }

    private void onVPNDisconnect(){
        cancelNotifications();

        SharedPreferences prefs = this.mContext.getSharedPreferences(PREFS_KEY, 0);
        SharedPreferences.Editor editor = prefs.edit();
        long now = Calendar.getInstance().getTimeInMillis();
        // Defaulting to now makes a missing start time add 0 to the total.
        long lastConnectedAt = prefs.getLong("lastConnectedAt", now);
        long duration = prefs.getLong("duration", 0);
        // For example, a stored 1,800,000 plus a 600,000 ms session stores 2,400,000.
        editor.putLong("duration", duration + (now - lastConnectedAt));
        editor.apply();

        // After a disconnect, state updates are ignored until enable() is called again.
        disable();
    }

    private void scheduleNotification(int timeBeforeEnd, String text){
        SharedPreferences prefs = this.mContext.getSharedPreferences(PREFS_KEY, 0);
        // For example, a 90-minute total gives 7,200,000 − 5,400,000 − 600,000 = 1,200,000 ms, so
        // the warning fires in 20 minutes. A result of zero or less schedules nothing.
        long timeLeft = FREE_SERVER_LIMIT - prefs.getLong("duration", 0)- timeBeforeEnd * 60 * 1000;

        if (timeLeft > 0){
            scheduleNotification(timeLeft, getNotification(text), NOTIFICATION_ID_PREFIX + timeBeforeEnd);
        }
    }

    private void scheduleNotification(long delay, Notification notification, int id) {

        Intent notificationIntent = new Intent(this.mContext, NotificationsPublisher.class);
        notificationIntent.putExtra(EXTRA_NOTIFICATION_ID, id);
        notificationIntent.putExtra(EXTRA_NOTIFICATION, notification);

        // The id is also the request code, so scheduling the same id again reuses one
        // PendingIntent and FLAG_UPDATE_CURRENT replaces its extras.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this.mContext, id, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        pendingIntents.add(pendingIntent);
        // The alarm uses the elapsed-realtime clock to match ELAPSED_REALTIME_WAKEUP, so
        // wall-clock changes do not move it.
        long futureInMillis = SystemClock.elapsedRealtime() + delay;
        AlarmManager alarmManager = (AlarmManager)this.mContext.getSystemService(Context.ALARM_SERVICE);
        // From API 19, set() may deliver late, so setExact is used there to fire on time.
        if (Build.VERSION.SDK_INT >= 19) {
            alarmManager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, futureInMillis, pendingIntent);
        } else {
            alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, futureInMillis, pendingIntent);
        }

    }

    private void cancelNotifications(){
        // A cancelled PendingIntent can no longer be sent, so its alarm delivers nothing.
        for(PendingIntent intent : pendingIntents){
            intent.cancel();
        }
    }

    private Notification getNotification(String content) {

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this.mContext, NOTIFICATION_CHANNEL_ID);
        builder.setContentTitle("VPN99 Free Server");
        builder.setContentText(content);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.setSmallIcon(R.mipmap.ic_launcher_transparent);
            builder.setColor(this.mContext.getResources().getColor(R.color.COLOR_LOGO));
        } else {
            builder.setSmallIcon(R.mipmap.ic_launcher);
        }
        builder.setAutoCancel(true);

        builder.setChannelId(NOTIFICATION_CHANNEL_ID);

        Intent resultIntent = new Intent(this.mContext, MainActivity.class);
        // Tapping the notification opens MainActivity with this deep-link URI as the intent data.
        resultIntent.setData(Uri.parse("vpn99://Payment"));
        // The intent is wrapped with its parent activities, so Back from the opened screen follows
        // the declared parent chain.
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this.mContext);
        stackBuilder.addNextIntentWithParentStack(resultIntent);
        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(
            0,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
        builder.setContentIntent(resultPendingIntent);

        return builder.build();
    }

    @Override
    public void updateState(String state, String logmessage, int ltr, VpnStatus.ConnectionStatus level) {
        // While disabled, every state change is dropped, including lastStatus tracking.
        if (!isEnabled){
            return;
        }

        switch (level){
            case LEVEL_CONNECTED:
                // Only the transition into connected counts, so repeated connected updates do not
                // reset the start time or reschedule.
                if (lastStatus != VpnStatus.ConnectionStatus.LEVEL_CONNECTED){
                    onVPNConnect();
                }
                lastStatus = level;
                break;
            case LEVEL_NOTCONNECTED:
                // Levels other than these two, such as connecting, leave lastStatus unchanged, so
                // a later not-connected still closes the session.
                if (lastStatus == VpnStatus.ConnectionStatus.LEVEL_CONNECTED){
                    onVPNDisconnect();
                }
                lastStatus = level;
                break;
        }
    }
}
