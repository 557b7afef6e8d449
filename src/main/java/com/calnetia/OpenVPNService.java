/*
 * Extends the OpenVPN library service to handle a stop action, keep a foreground notification that
 * reflects the VPN state, and tell the home-screen widget about each state change. A start intent
 * runs the base service and then shows a connecting notification. Each later state update
 * broadcasts to VPNWidget and, except for not-connected and auth-failed, rewrites the notification
 * text. The notification title always comes from shared preferences.
 */
package com.calnetia;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import de.blinkt.openvpn.core.VpnStatus;

public class OpenVPNService extends de.blinkt.openvpn.core.OpenVPNService {
    /**
     * One fixed id, so each startForeground call replaces the same notification instead of adding
     * another.
     */
    private final int FOREGROUND_NOTIFICATION_ID = 99;
    private final String SERVICE_NOTIFICATION_CHANNEL_ID = "service-notification-channel";
    private final String SERVICE_NOTIFICATION_CHANNEL_NAME = "VPN Status";
    private String lastTitle; // NOTE: not thread-safe

    public OpenVPNService() { }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This is the action OpenVPNProvider.disconnect sends.
        if (intent != null && intent.getAction() != null && intent.getAction().equals("de.blinkt.openvpn.STOP_SERVICE")) {
            if (getManagement() != null)
                getManagement().stopVPN(false);

            // Passing true also removes the foreground notification.
            stopForeground(true);

            return START_NOT_STICKY;
        } else {
            // remember the name passed with the start intent
            if(intent != null && intent.hasExtra("name")) {
                lastTitle = intent.getStringExtra("name");
            }
            // The base service does the actual start; its return mode decides whether a
            // notification is shown.
            int mode = super.onStartCommand(intent, flags, startId);
            // show the connecting notification unless the base service returned START_NOT_STICKY
            if(mode != START_NOT_STICKY) {
                showNotification(getNotificationTitle(), getString(R.string.connecting));
            }
            return mode;
        }
    }

    @Override
    public void updateState(String state, String logmessage, int resid, VpnStatus.ConnectionStatus level) {
        super.updateState(state, logmessage, resid, level);

        // Broadcast widgets
        Intent intent = new Intent(VPNWidget.UPDATE_STATUS_ACTION);
        // The explicit component delivers the broadcast only to VPNWidget.
        intent.setComponent(new ComponentName(this, VPNWidget.class));
        intent.putExtra("status", level.toString());
        intent.putExtra("detailstatus", state);
        // Only receivers that hold ACCESS_NETWORK_STATE get this broadcast.
        this.sendBroadcast(intent, Manifest.permission.ACCESS_NETWORK_STATE);
        Log.d("Widget", "Sent broadcast with status: " + level.toString());

        // For these two levels the notification is left as it was last shown.
        if (((level != VpnStatus.ConnectionStatus.LEVEL_NOTCONNECTED) &&
             (level != VpnStatus.ConnectionStatus.LEVEL_AUTH_FAILED))) {
            String status = Utils.convertStatus(level);

            // Update notification
            // Change notification text
            String notificationText;
            // Any status string other than CONNECTED or CONNECTING shows the disconnected text.
            switch (status) {
                case "CONNECTED":
                    notificationText = getString(R.string.vpn_connected);
                    break;
                case "CONNECTING":
                    notificationText = getString(R.string.connecting);
                    break;
                case "DISCONNECTED":
                default:
                    notificationText = getString(R.string.vpn_disconnected);
                    break;
            }
            showNotification(getNotificationTitle(), notificationText);
        }
    }

    private void showNotification(String title, String text) {
        Notification.Builder builder = new Notification.Builder(this);
        builder.setSmallIcon(R.mipmap.ic_launcher_transparent);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            builder.setColor(getColor(R.color.COLOR_LOGO));
        // Tapping the notification opens MainActivity.
        builder.setContentIntent(PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), PendingIntent.FLAG_IMMUTABLE));
        builder.setContentTitle(title);
        builder.setContentText(text);
        builder.setPriority(Notification.PRIORITY_LOW);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The service channel uses low importance, unlike the high-importance limit warnings.
            String channelId = NotificationsPublisher.createNotificationChannel(this, SERVICE_NOTIFICATION_CHANNEL_ID, SERVICE_NOTIFICATION_CHANNEL_NAME, NotificationManager.IMPORTANCE_LOW);
            builder.setChannelId(channelId);
        }
        Notification notification = builder.build();

        // Calling startForeground again with the same id updates the notification already shown.
        startForeground(FOREGROUND_NOTIFICATION_ID, notification);
    }

    private String getNotificationTitle() {
        // The title is the stored localizedCountry value, or VPN99 if it is missing, and is reread
        // on every call.
        lastTitle = getSharedPreferences("vpn_credentials", Context.MODE_PRIVATE).getString("localizedCountry", "VPN99");
        return lastTitle;
    }

}
