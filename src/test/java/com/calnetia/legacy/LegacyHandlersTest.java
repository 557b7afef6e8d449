/*
 * Checks the app's home-screen widget, the connection service's foreground notification and the
 * free-server limit alarm under Robolectric. Each test drives the app through its own entry points
 * and then lets LegacyAndroidHost run whatever service start the app queued. setUp builds a new
 * host for every test, and tearDown stops its services and clears the VPN status listeners, so
 * each test begins with no connection. Assertions read back what Robolectric's shadows recorded:
 * widget views, foreground notifications, scheduled alarms and posted notifications.
 */
package com.calnetia.legacy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;

import com.calnetia.R;
import com.calnetia.VPNConfig;
import com.calnetia.VPNWidget;
import com.calnetia.VpnManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class LegacyHandlersTest {
    /**
     * Robolectric supplies the Application for the running test, so this field and the host built
     * in setUp both refer to that test's instance.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private LegacyAndroidHost host;

    @Before
    public void setUp() {
        host = new LegacyAndroidHost(app);
    }

    @After
    public void tearDown() throws ReflectiveOperationException {
        host.stop();
    }

    /**
     * Reads from the view Robolectric's widget shadow holds for this widget id, so it reflects the
     * most recent update the provider pushed.
     */
    private View widgetView(int widgetId, int viewId) {
        return shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widgetId).findViewById(viewId);
    }

    /**
     * Casts without checking, so pass only ids of TextViews; any other view throws
     * ClassCastException.
     */
    private String widgetText(int widgetId, int viewId) {
        return ((TextView) widgetView(widgetId, viewId)).getText().toString();
    }

    @Test
    public void widgetShowsPlaceholderThenStatusAndItsToggleConnectsAndDisconnects() throws InterruptedException {
        // Before any config is saved, the new widget is expected to show its placeholder view.
        int id = shadowOf(AppWidgetManager.getInstance(app)).createWidget(VPNWidget.class, R.layout.vpn_widget);
        assertEquals(View.VISIBLE, widgetView(id, R.id.widget_placeholder).getVisibility());

        new VPNConfig("user", "pass", "Germany", LegacyAndroidHost.OPENVPN_CONFIG, false, "openvpn").save(app);
        // The explicit class makes the broadcast reach VPNWidget itself. Idling the main looper
        // then runs the work it queued, so the views are current before they are read.
        app.sendBroadcast(new Intent(VPNWidget.UPDATE_STATUS_ACTION).setClass(app, VPNWidget.class));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Germany", widgetText(id, R.id.widget_country));
        assertEquals(app.getString(R.string.vpn_disconnected), widgetText(id, R.id.widget_status));

        // The click sends the toggle's intent and idling delivers it. runStartedService then runs
        // the service start this produced and waits until the status is connected or not
        // connected. The second click takes the same path back to disconnected.
        widgetView(id, R.id.widget_toggle_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        host.runStartedService();
        assertEquals(app.getString(R.string.vpn_connected), widgetText(id, R.id.widget_status));

        widgetView(id, R.id.widget_toggle_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        host.runStartedService();
        assertEquals(app.getString(R.string.vpn_disconnected), widgetText(id, R.id.widget_status));
    }

    @Test
    public void serviceNotificationShowsServerAndStatus() throws InterruptedException {
        // connectLast is expected to use the config saved just before it, so its country name
        // becomes the notification title.
        new VPNConfig("user", "pass", "Japan", LegacyAndroidHost.OPENVPN_CONFIG, false, "openvpn").save(app);
        VpnManager manager = new VpnManager(app);
        manager.connectLast();
        // runStartedService returns the running service, and its shadow keeps the last
        // notification passed to startForeground.
        Notification notification = shadowOf(host.runStartedService()).getLastForegroundNotification();
        assertEquals("Japan", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(app.getString(R.string.vpn_connected), notification.extras.getString(Notification.EXTRA_TEXT));

        manager.disconnect();
        // The stop intent reaches the same controller, and the service is expected to have left
        // the foreground.
        assertTrue(shadowOf(host.runStartedService()).isForegroundStopped());
    }

    @Test
    public void freeServerConnectSchedulesLimitNoticeThatTheReceiverPosts() throws InterruptedException {
        VpnManager manager = new VpnManager(app);
        // The fifth argument marks this as a free server, which is what leads to the limit alarm
        // being scheduled.
        manager.connect(new VPNConfig("user", "pass", "Free", LegacyAndroidHost.OPENVPN_CONFIG, true, "openvpn"));
        host.runStartedService();

        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // The alarm is expected 110 × 60,000 ms = 6,600,000 ms (110 minutes) after now. The exact
        // equality holds because Robolectric's SystemClock does not follow real time, so the
        // sleeps in runStartedService do not move it.
        assertEquals(110 * 60_000L, alarm.triggerAtTime - SystemClock.elapsedRealtime());
        // Firing sends the alarm's pending intent, and idling delivers it to the receiver. The
        // receiver is expected to post the notice under id 21010.
        alarms.fireAlarm(alarm);
        shadowOf(Looper.getMainLooper()).idle();
        Notification posted = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(21010);
        assertEquals(app.getString(R.string.free_limit_10_min_end), posted.extras.getString(Notification.EXTRA_TEXT));
    }
}
