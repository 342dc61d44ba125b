/*
 * Runs the nested Run test through JUnit from main, prints each failure's trace and exits with 0
 * only when every test passed. Run.start grants the overlay permission, sets up MainActivity and
 * lets Host run. It then renders the decor view into a PNG and prints the visible texts of the
 * screen, of the overlay when Host.overlay() gives one, and of each posted notification. Last, it
 * destroys the activity and stops the services. printTexts walks each view tree depth first.
 */
package internet.speed.meter.on.status.bar;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSettings;

import java.io.FileOutputStream;

/**
 * The command-line start of the app under Robolectric (mvn -q test-compile exec:java@start): the
 * user allows drawing over other apps, the launcher starts MainActivity, Android creates the
 * services it starts, the app runs a few seconds, and then the main screen is written to
 * target/main-screen.png and the overlay's and the notification's texts are printed.
 */
public class StartApp {

    public static void main(String[] args) {
        // Set before JUnit builds the Robolectric runner, which reads this property when it
        // chooses the Android jars to load.
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        Result result = JUnitCore.runClasses(Run.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /**
     * Native graphics mode makes Canvas drawing produce real pixels, which the PNG written below
     * needs.
     */
    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class Run {
        @Test
        public void start() throws Exception {
            Context app = RuntimeEnvironment.getApplication();
            // Granted before setup so that MainActivity already sees the permission while it
            // starts.
            ShadowSettings.setCanDrawOverlays(true);
            ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
            Host host = new Host();
            host.run(4000);

            View screen = main.get().getWindow().getDecorView();
            // Runs pending main-thread work, such as layout, so the width and height read next are
            // settled; createBitmap rejects a size of zero.
            shadowOf(Looper.getMainLooper()).idle();
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Main screen (" + screen.getWidth() + "x" + screen.getHeight() + "): target/main-screen.png");
            printTexts("  ", screen);

            if (Host.overlay() != null) {
                System.out.println("Overlay on the status bar:");
                printTexts("  ", Host.overlay());
            }
            NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
            for (Notification notification : shadowOf(nm).getAllNotifications()) {
                System.out.println("Ongoing notification:");
                // Applying the RemoteViews inflates the notification's layout into real views,
                // with a throwaway FrameLayout as parent, so that printTexts can walk it.
                printTexts("  ", notification.contentView.apply(app, new FrameLayout(app)));
            }
            main.pause().stop().destroy();
            host.stopServices();
        }

        /**
         * Prints each non-empty TextView text in child order. A view that is not VISIBLE skips its
         * whole subtree, and every line gets the same indent.
         */
        private static void printTexts(String indent, View view) {
            if (view.getVisibility() != View.VISIBLE) return;
            if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
                System.out.println(indent + ((TextView) view).getText());
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    printTexts(indent, ((ViewGroup) view).getChildAt(i));
                }
            }
        }
    }
}
