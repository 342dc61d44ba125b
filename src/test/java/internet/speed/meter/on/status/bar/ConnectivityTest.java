/*
 * Checks that ConnectionReceiverService's receiver reacts to connectivity broadcasts by starting
 * CornersHolder only while the service is alive, and that a boot broadcast starts that service.
 * Host creates the started services. serviceStartedOnConnectivityChange pops one recorded start
 * per broadcast, so each assertion sees only what its own broadcast caused.
 */
package internet.speed.meter.on.status.bar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import internet.speed.meter.on.status.bar.utils.Tools;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class ConnectivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Host host = new Host();

    @After
    public void stopServices() {
        host.stopServices();
    }

    private String serviceStartedOnConnectivityChange() {
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Robolectric delivers the broadcast on the main looper, so the looper must be idled
        // before the receiver has run.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        return started == null ? null : started.getComponent().getClassName();
    }

    @Test
    public void connectionChangesStartTheMeterThroughConnectionReceiverService() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo connected = cm.getActiveNetworkInfo();
        app.startService(new Intent(app, ConnectionReceiverService.class));
        // Creating the service registers its receiver in onCreate, and startServices also drains
        // this start request, so later polls see only starts made by the receiver.
        host.startServices();
        shadowOf(cm).setActiveNetworkInfo(null);
        // Offline, before the "show only when connected" setting is written false, the broadcast
        // is expected to start nothing.
        assertNull(serviceStartedOnConnectivityChange());
        Tools.writeBooleanPreferences(app, "extra.show.only.when.connected", false);
        assertEquals(CornersHolder.class.getName(), serviceStartedOnConnectivityChange());
        // Destroying the service unregisters its receiver, so the same broadcast then starts
        // nothing.
        host.stopServices();
        assertNull(serviceStartedOnConnectivityChange());

        app.startService(new Intent(app, ConnectionReceiverService.class));
        host.startServices();
        shadowOf(cm).setActiveNetworkInfo(connected);
        // Back online with overlays allowed, the broadcast starts the meter again.
        ShadowSettings.setCanDrawOverlays(true);
        assertEquals(CornersHolder.class.getName(), serviceStartedOnConnectivityChange());
    }

    @Test
    public void bootStartsConnectionReceiverService() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ConnectionReceiverService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
