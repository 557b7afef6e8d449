/*
 * Drives a home screen widget that shows the VPN state and toggles the connection. Redraws go from
 * onUpdate through updateAppWidget to setUpViews, which reads the status and the saved config from
 * a lazily built VpnManager. Taps come back as broadcasts to onReceive. The toggle action connects
 * or disconnects, and the update action redraws every instance of this widget. Without a saved
 * config, the widget shows a placeholder that opens MainActivity.
 */
package com.calnetia;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.yandex.metrica.YandexMetrica;

public class VPNWidget extends AppWidgetProvider {
    private static final String TOGGLE_VPN_ACTION = "com.calnetia.startVPNAction";
    public static final String UPDATE_STATUS_ACTION = "com.calnetia.updateVPNStatus";

    /**
     * Created on first use in updateAppWidget or onReceive; setUpViews relies on it already being
     * set.
     */
    private VpnManager vpnManager;

    void updateAppWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        if (vpnManager == null) {
            Log.d("Widget","VPNManager is null");
            vpnManager = new VpnManager(context);
        }

        RemoteViews views = setUpViews(context, appWidgetId);
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        for (int appWidgetId : appWidgetIds) {
            updateAppWidget(context, appWidgetManager, appWidgetId);
        }
    }

    @Override
    public void onEnabled(Context context) {
        logEvent("Widget Enabled");
    }

    @Override
    public void onDisabled(Context context) {

    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String intentAction = intent.getAction();
        // Acts only when a config exists: a connected VPN is disconnected, and otherwise the last
        // saved config is connected. With no config the widget is just redrawn, which shows the
        // placeholder.
        if (intentAction != null && intentAction.equals(TOGGLE_VPN_ACTION)) {
            if (vpnManager == null) {
                vpnManager = new VpnManager(context);
            }

            if (vpnManager.hasConfig()) {
                if (vpnManager.isConnected()) {
                    vpnManager.disconnect();
                } else {
                    vpnManager.prepare();
                    vpnManager.connectLast();

                    logEvent("VPN Connect Via Widget");
                }
            } else {
                forceUpdate(context);
            }
        }

        if (intentAction != null && intentAction.equals(UPDATE_STATUS_ACTION)) {
            // The status extra is only logged; the redraw reads the state from vpnManager.
            Log.d("Widget", "Got intent with extra: " + intent.getStringExtra("status"));

            forceUpdate(context);
        }

        // Passing the intent on lets the standard widget broadcasts still reach onUpdate and
        // onEnabled.
        super.onReceive(context, intent);
    }

    private void forceUpdate(Context context) {
        ComponentName thisWidget = new ComponentName(context, VPNWidget.class);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        // Collects every placed instance of this widget so that each one is redrawn.
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
        onUpdate(context, AppWidgetManager.getInstance(context), appWidgetIds);
    }

    private RemoteViews setUpViews(Context context, int appWidgetId) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.vpn_widget);
        // This is the config the manager loaded from storage when it was built; null means nothing
        // is saved.
        VPNConfig config = vpnManager.getConfig();

        if (config != null) {
            String status;
            int statuscolor;
            int image;

            VPNProvider.VPNStatus vpnStatus = vpnManager.getStatus();
            // Picks the label, text color and power icon for each status. Any status other than
            // connected or connecting is drawn as disconnected.
            switch (vpnStatus) {
                case CONNECTED:
                    status = context.getString(R.string.vpn_connected);
                    statuscolor = Color.parseColor("#7ef478");
                    image = R.drawable.ic_power_on;
                    break;
                case CONNECTING:
                    status = context.getString(R.string.connecting);
                    statuscolor = Color.parseColor("#e0e0e0");
                    image = R.drawable.ic_power_pending;
                    break;
                default:
                    status = context.getString(R.string.vpn_disconnected);
                    statuscolor = Color.parseColor("#ff8679");
                    image = R.drawable.ic_power_off;
                    break;
            }

            Intent toggleVPNIntent = new Intent(context, VPNWidget.class);
            // While connecting, the intent gets no action, so a tap reaches onReceive without
            // matching either branch and does nothing.
            if (vpnStatus != VPNProvider.VPNStatus.CONNECTING) {
                toggleVPNIntent.setAction(TOGGLE_VPN_ACTION);
            }
            // Using the widget id as the request code keeps each widget's PendingIntent distinct,
            // and FLAG_UPDATE_CURRENT refreshes it in place. For example, widget 5 gets toggle
            // code 5.
            PendingIntent onTapPending = PendingIntent.getBroadcast(context, appWidgetId, toggleVPNIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

            views.setTextViewText(R.id.widget_status, status);
            views.setTextColor(R.id.widget_status, statuscolor);

            views.setTextViewText(R.id.widget_country, config.getServerName());

            views.setImageViewResource(R.id.widget_toggle_btn, image);
            views.setImageViewResource(R.id.widget_change_server_btn, R.drawable.globe);

            //Set views visibility
            views.setViewVisibility(R.id.widget_placeholder, View.GONE);
            views.setViewVisibility(R.id.widget_content, View.VISIBLE);

            views.setOnClickPendingIntent(R.id.widget_toggle_btn, onTapPending);

            Intent switchCountryIntent = new Intent(Intent.ACTION_VIEW);
            // Opens the activity that handles this app URI, and single top reuses an instance
            // already on top.
            switchCountryIntent.setData(Uri.parse("vpn99://SwitchCountry"));
            switchCountryIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

            // Multiplying by 13 gives each widget's switch-country activity intent its own code,
            // 65 for widget 5. This keeps it apart from the MainActivity launcher, which uses
            // appWidgetId.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, appWidgetId * 13, switchCountryIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

            views.setOnClickPendingIntent(R.id.widget_change_server_group, pendingIntent);
            views.setOnClickPendingIntent(R.id.widget_change_server_btn, pendingIntent);
        } else {
            views.setViewVisibility(R.id.widget_placeholder, View.VISIBLE);
            views.setViewVisibility(R.id.widget_content, View.GONE);

            Intent launchMainActivityIntent = new Intent(context, MainActivity.class);
            PendingIntent pendingIntent = PendingIntent.getActivity(context, appWidgetId, launchMainActivityIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

            views.setOnClickPendingIntent(R.id.widget_placeholder, pendingIntent);
        }

        return views;
    }

    private void logEvent(String eventName) {
        // Analytics errors are swallowed so a failed report cannot break the widget callback.
        try {
            YandexMetrica.reportEvent(eventName);
        } catch (Exception ignore) { }
    }
}
