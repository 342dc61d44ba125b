/*
 * Drives SettingsActivity with the overlay permission granted before each test, so the meter
 * starts on launch and Host creates it. One test follows the "show only when connected" switch and
 * then turns the meter off; the other checks that a settings change leaves the stored notification
 * type in force.
 */
package internet.speed.meter.on.status.bar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.widget.Button;
import android.widget.Switch;

import internet.speed.meter.on.status.bar.utils.Tools;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Host host = new Host();

    @Before
    public void allowOverlay() {
        ShadowSettings.setCanDrawOverlays(true);
    }

    @After
    public void stopServices() {
        host.stopServices();
    }

    private SettingsActivity launch() throws Exception {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        host.startServices();
        return activity;
    }

    @Test
    public void settingsSwitchTheMeterAndLeadToTheSolveProblemScreen() throws Exception {
        SettingsActivity activity = launch();
        Button enable = activity.findViewById(R.id.enable_disable_button);
        // With the meter enabled, the button offers to disable it.
        assertEquals(activity.getString(R.string.disable), enable.getText().toString());
        CornersHolder meter = host.service(CornersHolder.class);

        ((Switch) activity.findViewById(R.id.show_only_on_connected_switch)).setChecked(false);
        // Unchecking the switch stores false and issues a fresh start of CornersHolder, which
        // stays recorded because nothing calls startServices here.
        assertFalse(Tools.getBooleanPreferences(app, "extra.show.only.when.connected", true));
        assertEquals(CornersHolder.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        enable.performClick();
        // Idling runs the work the click posts; afterwards the enabled flag is false, the button
        // offers to enable, and the meter has stopped itself and removed its overlay, though Host
        // never destroyed it.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(Tools.getBooleanPreferences(app, "extra.enable.value", true));
        assertEquals(activity.getString(R.string.enable), enable.getText().toString());
        assertTrue(shadowOf(meter).isStoppedBySelf());
        assertEquals(null, Host.overlay());

        activity.findViewById(R.id.solve_problem_settings).performClick();
        assertEquals(SolveProblemActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void changingASettingKeepsTheStoredNotificationType() throws Exception {
        Tools.writeIntPreferences(app, MainActivity.EXTRA_NOTIFICATION_TYPE, MainActivity.NOTIFICATION_TYPE_2_STANDARD);
        SettingsActivity activity = launch();
        ((Switch) activity.findViewById(R.id.show_only_on_connected_switch)).setChecked(false);
        // The switch restarts the meter and run creates it again; its notification must keep the
        // standard layout stored before launch rather than fall back to another type.
        host.run(1500);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(R.layout.notification_style_standart, shadowOf(nm).getAllNotifications().get(0).contentView.getLayoutId());
    }
}
