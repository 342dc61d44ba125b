package internet.speed.meter.on.status.bar;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Does under Robolectric what Android does for the app: creates the services that it starts
 * (Robolectric only records startService) and runs the main looper in step with real time, so
 * that the app's own threads and timers post their work to it.
 */
public class Host {
    private final Map<String, ServiceController<? extends Service>> mServices = new HashMap<>();
    private int mStartId;

    /** Creates each service that was started since the last call, as Android does. */
    public void startServices() throws Exception {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> controller = mServices.get(name);
            if (controller != null && shadowOf(controller.get()).isStoppedBySelf()) {
                controller.destroy();
                controller = null;
            }
            if (controller == null) {
                controller = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
                mServices.put(name, controller);
            }
            controller.startCommand(0, ++mStartId);
        }
    }

    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> serviceClass) {
        ServiceController<? extends Service> controller = mServices.get(serviceClass.getName());
        return controller == null ? null : (T) controller.get();
    }

    /** Runs the main looper for the given real time, creating the services started meanwhile. */
    public void run(long millis) throws Exception {
        runUntil(millis, () -> false);
    }

    /** Runs as run() does until done holds or maxMillis have passed; returns done's last answer. */
    public boolean runUntil(long maxMillis, BooleanSupplier done) throws Exception {
        for (long end = System.currentTimeMillis() + maxMillis; System.currentTimeMillis() < end; ) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            startServices();
            if (done.getAsBoolean()) return true;
        }
        return done.getAsBoolean();
    }

    /** The meter's overlay, as the window manager holds it, or null. */
    public static SpeedometerView overlay() {
        WindowManager wm = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
            if (view instanceof SpeedometerView) return (SpeedometerView) view;
        }
        return null;
    }

    public static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** Destroys the created services, so that their threads end with the test. */
    public void stopServices() {
        for (ServiceController<? extends Service> controller : mServices.values()) {
            controller.destroy();
        }
        mServices.clear();
    }
}
