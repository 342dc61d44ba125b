/*
 * Runs CornersHolder under Host with faked traffic totals and checks what it shows and stores: the
 * overlay's place and speed text, its foreground and posted notifications, and the today figures
 * it writes back. startMeter grants the overlay permission before starting, then has Host create
 * the service and deliver the start command. The last test drives SpeedometerView alone to pin
 * down its number format.
 */
package internet.speed.meter.on.status.bar;

import static internet.speed.meter.on.status.bar.Host.overlay;
import static internet.speed.meter.on.status.bar.Host.text;
import static internet.speed.meter.on.status.bar.UsageRows.MB;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.WindowManager;

import internet.speed.meter.on.status.bar.utils.Tools;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowTrafficStats;

@RunWith(RobolectricTestRunner.class)
public class CornersHolderTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Host host = new Host();

    @After
    public void stopServices() {
        host.stopServices();
    }

    private CornersHolder startMeter() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        app.startService(new Intent(app, CornersHolder.class));
        host.startServices();
        return host.service(CornersHolder.class);
    }

    @Test
    public void meterShowsOverlayAndNotificationAndStoresTodaysTraffic() throws Exception {
        // Today's stored row starts with MB + MB / 2 on the mobile side and nothing on Wi-Fi,
        // which the notification should show as 1.50 MB and 0.00 MB.
        UsageRows.write(0, MB, MB / 2, 0, 0);
        Tools.writeIntPreferences(app, "extra.overlay.position.value", 20);
        Tools.writeIntPreferences(app, "extra.notification.type", MainActivity.NOTIFICATION_TYPE_2_STANDARD);
        // The total at start is the baseline, and only growth after it should count as new
        // traffic.
        ShadowTrafficStats.setTotalRxBytes((int) (10 * MB));
        CornersHolder meter = startMeter();

        // (320 px screen - 60 dp overlay) * 20 / 100
        assertEquals(52, ((WindowManager.LayoutParams) overlay().getLayoutParams()).x);
        Notification notification = shadowOf(meter).getLastForegroundNotification();
        assertEquals(R.layout.notification_style_standart, notification.contentView.getLayoutId());
        View content = notification.contentView.apply(app, null);
        assertEquals("Mobile: 1.50 MB", text(content, R.id.notification_today_mobile_usage_text_view));
        assertEquals("Wi-Fi: 0.00 MB", text(content, R.id.notification_today_wifi_usage_text_view));

        ShadowTrafficStats.setTotalRxBytes((int) (13 * MB));
        // Raising the total by 3 * MB should be stored as 3.00 MB of today's Wi-Fi use within the
        // wait, while the mobile figure keeps its 1.50 MB.
        assertTrue(host.runUntil(13000, () -> "3.00 MB".equals(Tools.getTodayInfo(app).wifiTodayUsage)));
        assertEquals("1.50 MB", Tools.getTodayInfo(app).mobileTodayUsage);
    }

    @Test
    public void overlayShowsTheSpeedOfTheLastSecond() throws Exception {
        ShadowTrafficStats.setTotalRxBytes((int) (10 * MB));
        startMeter();
        // The 300 ms run lets the meter start at 10 * MB, so the rise of 2 * MB falls inside its
        // measuring.
        host.run(300);
        ShadowTrafficStats.setTotalRxBytes((int) (12 * MB));
        // A rise of 2 * MB within one second should read 2.0 with unit M on the overlay, and
        // "Speed: 2.0 MB/s" in the notification, which names no application here.
        assertTrue(host.runUntil(1500, () -> "2.0".equals(text(overlay(), R.id.overlay_speed_value_text_view))));
        assertEquals("M", text(overlay(), R.id.speed_unit_text_view));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        View content = shadowOf(nm).getAllNotifications().get(0).contentView.apply(app, null);
        assertEquals("No Application", text(content, R.id.notification_app_name));
        assertEquals("Speed: 2.0 MB/s", text(content, R.id.notification_app_speed));

        // stopped from outside, the meter takes its overlay away
        host.stopServices();
        assertNull(overlay());
    }

    @Test
    public void overlayPicksPrecisionAndUnitFromTheSpeed() {
        SpeedometerView view = new SpeedometerView(app);
        float[] speeds = {5.123f, 10f, 512.9f, 1000f};
        // Below 10 two decimals, from 10 one, from 100 none, with 512.9 cut to 512 rather than
        // rounded, and 1000 already shows as 1.0 M.
        String[] shown = {"5.12 K", "10.0 K", "512 K", "1.0 M"};
        for (int i = 0; i < speeds.length; i++) {
            view.setSpeedValue(speeds[i]);
            assertEquals(shown[i], text(view, R.id.overlay_speed_value_text_view) + " " + text(view, R.id.speed_unit_text_view));
        }
    }
}
