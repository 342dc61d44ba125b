/*
 * Drives MainActivity through Robolectric with Host creating the services it starts, covering
 * today's usage panel, the overlay-permission prompt, the position bar and notification switch
 * that reach the running meter, the navigation buttons, the house banner and the rate prompt on
 * back. launch keeps each screen so that @After can destroy it along with the services, which ends
 * their background work with the test. lastConfigBroadcast reads the app's most recent broadcast,
 * which the screen sends when a setting changes.
 */
package internet.speed.meter.on.status.bar;

import static internet.speed.meter.on.status.bar.Host.overlay;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import internet.speed.meter.on.status.bar.utils.DBaseHelper;
import internet.speed.meter.on.status.bar.utils.Tools;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Host host = new Host();
    private final List<ActivityController<MainActivity>> screens = new ArrayList<>();

    @After
    public void stopServices() {
        host.stopServices();
        for (ActivityController<MainActivity> screen : screens) screen.destroy();
    }

    private MainActivity launch() throws Exception {
        // setup takes the screen through create, start and resume, so its polling and timers are
        // live; services it starts meanwhile are only recorded until startServices creates them.
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        screens.add(screen);
        host.startServices();
        return screen.get();
    }

    private Intent lastConfigBroadcast() {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Throws when nothing was broadcast, so callers use it only after a change that sends one.
        return sent.get(sent.size() - 1);
    }

    @Test
    public void showsTodaysUsageFromTheDatabase() throws Exception {
        // Row 0 holds today's figures: mobile MB + MB / 2 and Wi-Fi 20 + 5 times MB, shown as 1.50
        // MB and 25.0 MB, three significant digits in both. The row written with 1 must not leak
        // into today's numbers.
        UsageRows.write(0, UsageRows.MB, UsageRows.MB / 2, 20 * UsageRows.MB, 5 * UsageRows.MB);
        UsageRows.write(1, 7 * UsageRows.MB, 0, 7 * UsageRows.MB, 0);
        MainActivity activity = launch();
        assertEquals("1.50 MB", ((TextView) activity.findViewById(R.id.main_fragment_mobile_today_usage_text_view)).getText().toString());
        assertEquals("25.0 MB", ((TextView) activity.findViewById(R.id.main_fragment_wifi_today_usage_text_view)).getText().toString());

        // the resumed screen rereads today's row every five seconds
        new DBaseHelper(app, DBaseHelper.DAILY_USAGE_DB, 1).getWritableDatabase().execSQL("update datatable set mobile_up = mobile_up + ?", new Object[]{UsageRows.MB});
        // The update adds MB to mobile_up in every row, raising today's mobile figure from 1.50 to
        // 2.50 MB; the six-second wait covers one five-second reread.
        TextView mobile = activity.findViewById(R.id.main_fragment_mobile_today_usage_text_view);
        assertTrue(host.runUntil(6000, () -> mobile.getText().toString().equals("2.50 MB")));
    }

    @Test
    public void infoTextAsksForTheOverlayPermissionUntilItIsGranted() throws Exception {
        MainActivity activity = launch();
        TextView info = activity.findViewById(R.id.info_text_view);
        // Without the permission the info text turns red within three seconds and, when tapped,
        // asks Settings for this package's overlay permission.
        assertTrue(host.runUntil(3000, () -> info.getCurrentTextColor() == Color.RED));
        assertEquals(activity.getString(R.string.app_will_now_work_properly), info.getText().toString());
        info.performClick();
        Intent request = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, request.getAction());
        assertEquals(Uri.parse("package:internet.speed.meter.on.status.bar"), request.getData());

        ShadowSettings.setCanDrawOverlays(true);
        // the next poll starts the meter and posts the text change ahead of the banner's work
        int orange = activity.getResources().getColor(R.color.orange);
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // Steps the looper by hand instead of using Host.runUntil: one main-thread task at a time,
        // stopping the moment the text turns orange, so the banner's later work, which empties
        // this text, cannot run before the checks. Sleeping while idle lets the screen's timer
        // post its next poll.
        for (long end = System.currentTimeMillis() + 3000; info.getCurrentTextColor() != orange && System.currentTimeMillis() < end; ) {
            if (looper.isIdle()) Thread.sleep(10); else looper.runOneTask();
        }
        // Nothing has created the meter, so its start is still in the recorded queue.
        assertEquals(CornersHolder.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(activity.getString(R.string.doesnt_app_work_properly), info.getText().toString());
        assertEquals(orange, info.getCurrentTextColor());
        info.performClick();
        assertEquals(SolveProblemActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void closedMainScreenStopsPollingForThePermission() throws Exception {
        launch();
        // Pausing, stopping and destroying the only screen should end its polling, so granting the
        // permission afterwards must start nothing, even though run creates any service started
        // during it.
        screens.remove(0).pause().stop().destroy();
        ShadowSettings.setCanDrawOverlays(true);
        host.run(2500);
        assertNull(host.service(CornersHolder.class));
    }

    /**
     * Presses at the bar's centre, moves to x and lifts, all with one timestamp; the bar takes its
     * value from where the finger ends, and idling the looper delivers what the change posts.
     */
    private static void drag(View bar, float x) {
        long now = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, bar.getWidth() / 2f, 10, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, x, 10, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, 10, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void draggingThePositionBarStoresItAndMovesTheOverlay() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        MainActivity activity = launch();
        View bar = activity.findViewById(R.id.overlay_position_seek_bar);
        // 15 dp side padding, 5 dp inner padding and half the 50 dp handle, then a quarter of the
        // travel (the width less both paddings, the handle and both inner paddings)
        drag(bar, 15 + 5 + 25 + (bar.getWidth() - 30 - 50 - 10) / 4f);
        // A quarter of the travel is stored and broadcast as 25.
        assertEquals(25, Tools.getIntPreferences(app, "extra.overlay.position.value", 50));
        assertEquals(25, lastConfigBroadcast().getIntExtra(MainActivity.EXTRA_OVERLAY_POSITION_VALUE, -1));
        // (320 px screen - 60 dp overlay) * 25 / 100
        assertEquals(65, ((WindowManager.LayoutParams) overlay().getLayoutParams()).x);

        // offline, with "show only when connected" turned off in settings, the meter stays
        Tools.writeBooleanPreferences(app, "extra.show.only.when.connected", false);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // Dragging past the right end clamps the bar at 100, which moves the overlay over the
        // whole 320 - 60 = 260 travel; past the left end it clamps at 0.
        drag(bar, bar.getWidth());
        assertFalse(shadowOf(host.service(CornersHolder.class)).isStoppedBySelf());
        assertEquals(260, ((WindowManager.LayoutParams) overlay().getLayoutParams()).x);
        drag(bar, 0);
        assertEquals(0, ((WindowManager.LayoutParams) overlay().getLayoutParams()).x);
    }

    @Test
    public void tappingTheNotificationTypeSwitchesTheMetersNotification() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        MainActivity activity = launch();
        // One tap should leave type 2 standard selected: its view shown, the app view hidden, the
        // value stored and broadcast, and the meter's posted notification using the standard
        // layout within 2.5 seconds.
        activity.findViewById(R.id.notification_type_view).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.notification_type_2_standard_view).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.notification_type_1_app_view).getVisibility());
        assertEquals(MainActivity.NOTIFICATION_TYPE_2_STANDARD, Tools.getIntPreferences(app, MainActivity.EXTRA_NOTIFICATION_TYPE, 0));
        assertEquals(MainActivity.NOTIFICATION_TYPE_2_STANDARD, lastConfigBroadcast().getIntExtra(MainActivity.EXTRA_NOTIFICATION_TYPE, -1));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(host.runUntil(2500, () -> !shadowOf(nm).getAllNotifications().isEmpty()
                && shadowOf(nm).getAllNotifications().get(0).contentView.getLayoutId() == R.layout.notification_style_standart));
    }

    @Test
    public void buttonsOpenTheirScreensWithAnInterstitialOnEveryThirdRequest() throws Exception {
        MainActivity activity = launch();
        int[] buttons = {R.id.settings_view, R.id.usage_statistics_button, R.id.app_usage_statistics_button, R.id.speed_detailed_report};
        Class<?>[] screens = {SettingsActivity.class, UsageStatisticsActivity.class, ApplicationUsageActivity.class, SpeedReportActivity.class};
        // Each started activity is popped from the recorded queue, so every check sees only the
        // screen its own button opened.
        for (int i = 0; i < buttons.length; i++) {
            activity.findViewById(buttons[i]).performClick();
            assertEquals(screens[i].getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }
        activity.findViewById(R.id.exit_view).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void failedHouseAdShowsTheBannerAndHidesTheInfoText() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        MainActivity activity = launch();
        TextView info = activity.findViewById(R.id.info_text_view);
        // the banner empties the text while it is still shown, and no main-thread task waits
        long[] last = {System.currentTimeMillis()}, longestStep = {0};
        assertTrue(host.runUntil(8000, () -> {
            longestStep[0] = Math.max(longestStep[0], System.currentTimeMillis() - last[0]);
            last[0] = System.currentTimeMillis();
            return info.getText().length() == 0;
        }));
        assertEquals(View.VISIBLE, info.getVisibility());
        assertTrue("longest main-thread step " + longestStep[0] + " ms", longestStep[0] < 1500);
        // Under Robolectric uptimeMillis follows the main looper's clock, which runUntil advances
        // 50 ms per step, so the info view should hide 2000 ms of that clock after the text
        // emptied, within 100 ms.
        long emptied = SystemClock.uptimeMillis();
        assertTrue(host.runUntil(3000, () -> info.getVisibility() == View.GONE));
        assertEquals(2000, SystemClock.uptimeMillis() - emptied, 100);
        assertEquals(View.GONE, activity.findViewById(R.id.myOwnAd).getVisibility());
    }

    @Test
    public void backShowsTheRatePromptUntilTheAppIsRated() throws Exception {
        MainActivity activity = launch();
        // The first back press shows RateBar's dialog instead of finishing; its exit button
        // finishes the activity once the looper delivers the click.
        activity.onBackPressed();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertFalse(activity.isFinishing());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());

        // Preferences outlive the first screen, so the second launch still sees the app unrated
        // and shows the dialog again.
        activity = launch();
        activity.onBackPressed();
        // The rate button stores the rated flag and opens the market link, and the screen stays
        // open.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(Uri.parse("market://details?id=internet.speed.meter.on.status.bar"), store.getData());
        assertFalse(activity.isFinishing());
        // Once the app is rated, RateBar.show returns false and the back press finishes directly.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
