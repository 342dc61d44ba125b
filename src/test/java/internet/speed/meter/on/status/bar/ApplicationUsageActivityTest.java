/*
 * Builds the app-usage screen and expects its list to hold one row per entry under /proc/uid_stat
 * on the machine running the test, and its exit view to finish the activity.
 */
package internet.speed.meter.on.status.bar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ApplicationUsageActivityTest {

    @Test
    public void listsTheAppsThisMachineCountsAndExitCloses() {
        ApplicationUsageActivity activity = Robolectric.buildActivity(ApplicationUsageActivity.class).setup().get();
        // File.list returns null when that directory is missing, which counts as zero expected
        // rows.
        String[] uids = new File("/proc/uid_stat").list();
        assertEquals(uids == null ? 0 : uids.length, ((ListView) activity.findViewById(R.id.apps_list_view)).getAdapter().getCount());
        activity.findViewById(R.id.exit_view).performClick();
        assertTrue(activity.isFinishing());
    }
}
