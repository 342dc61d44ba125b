/*
 * Checks that the report screen's real-time line chart turns the growth of the traffic counters
 * into KB per second. The counters get a baseline and the screen starts. The counters then grow by
 * 262144 received bytes (256 KB) and 102400 sent bytes (100 KB). The test waits for a download
 * point of 256 and expects the upload line to hold 100 at that same x.
 */
package internet.speed.meter.on.status.bar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowTrafficStats;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SpeedReportActivityTest {

    /**
     * Returns the entries of the chart data set at index dataSet; index 0 is searched for download
     * values and index 1 is read for upload.
     */
    private static List<Entry> line(LineChart chart, int dataSet) {
        return chart.getData().getDataSets().get(dataSet).getYVals();
    }

    private static int xOf(LineChart chart, float value) {
        for (Entry entry : line(chart, 0)) {
            if (entry.getVal() == value) return entry.getXIndex();
        }
        // Returns -1 when no download entry equals the value exactly, which keeps the wait
        // condition false.
        return -1;
    }

    @Test
    public void chartPlotsEachSecondsDownloadAndUploadInKBPerSecondAtOneX() throws Exception {
        ShadowTrafficStats.setTotalRxBytes(1000000);
        ShadowTrafficStats.setTotalTxBytes(500000);
        ActivityController<SpeedReportActivity> report = Robolectric.buildActivity(SpeedReportActivity.class).setup();
        Host host = new Host();
        // the refresher reads its baseline a second after the screen resumes, then samples each second
        host.run(1500);
        ShadowTrafficStats.setTotalRxBytes(1000000 + 262144);
        ShadowTrafficStats.setTotalTxBytes(500000 + 102400);
        LineChart chart = report.get().findViewById(R.id.speed_real_time_chart);
        assertTrue(host.runUntil(3000, () -> xOf(chart, 256f) >= 0));
        // The position in the upload list is taken as the x index, and the check after the next
        // one confirms that the two agree.
        Entry upload = line(chart, 1).get(xOf(chart, 256f));
        assertEquals(100f, upload.getVal(), 0f);
        assertEquals(xOf(chart, 256f), upload.getXIndex());
        report.pause();
    }
}
