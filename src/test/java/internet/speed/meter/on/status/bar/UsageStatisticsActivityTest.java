/*
 * Exercises the usage statistics screen against rows seeded with UsageRows. Each test stores a
 * settlement day, launches the activity, and waits for the list adapter that a worker thread posts
 * and for the bar chart. One test checks the 32-day mobile list and chart and the switch to Wi-Fi.
 * A second checks the sum shown since the settlement day, and a third checks the ordinals in the
 * settlement-day dialog.
 */
package internet.speed.meter.on.status.bar;

import static internet.speed.meter.on.status.bar.Host.text;
import static internet.speed.meter.on.status.bar.UsageRows.MB;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarEntry;

import internet.speed.meter.on.status.bar.utils.Tools;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UsageStatisticsActivityTest {
    private final Host host = new Host();

    /**
     * The preference is written before the activity is built so that its setup reads the chosen
     * day.
     */
    private UsageStatisticsActivity launch(int settlementDay) {
        Tools.writeIntPreferences(RuntimeEnvironment.getApplication(), "extra.settlement.day", settlementDay);
        // The main screen, from which this one opens, has already created the usage database.
        Tools.getTodayInfo(RuntimeEnvironment.getApplication());
        return Robolectric.buildActivity(UsageStatisticsActivity.class).setup().get();
    }

    /**
     * Formats the date daysAgo days before today in the default locale, in the same patterns the
     * assertions expect the screen to show.
     */
    private static String day(int daysAgo, String pattern) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_MONTH, -daysAgo);
        return new SimpleDateFormat(pattern).format(calendar.getTime());
    }

    /**
     * Waits until the list holds an adapter other than before, so that after a switch the stale
     * adapter is not taken for the reloaded one.
     */
    private ListAdapter loadedListAfter(ListView list, ListAdapter before) throws Exception {
        assertTrue(host.runUntil(5000, () -> list.getAdapter() != null && list.getAdapter() != before));
        return list.getAdapter();
    }

    private static String row(ListView list, ListAdapter adapter, int position) {
        View row = adapter.getView(position, null, list);
        return text(row, R.id.itemDate) + " " + text(row, R.id.itemUsageSize);
    }

    private static String summary(UsageStatisticsActivity activity) {
        return text(activity.getWindow().getDecorView(), R.id.usage_since_settlement_day_text_view);
    }

    @Test
    public void listsTheLast32DaysSwitchesTypeAndStoresTheSettlementDay() throws Exception {
        // Today: mobile 1 MB down plus 0.5 MB up gives 1.5 MB, and Wi-Fi has 3 MB down. Three days
        // ago: 2 MB mobile down only.
        UsageRows.write(0, MB, MB / 2, 3 * MB, 0);
        UsageRows.write(3, 2 * MB, 0, 0, 0);
        UsageStatisticsActivity activity = launch(1);
        ListView list = activity.findViewById(R.id.usage_list_view);
        ListAdapter mobile = loadedListAfter(list, null);
        // The list runs from today at position 0 to 31 days ago at position 31; a day with no row
        // shows 0 MB.
        assertEquals(32, mobile.getCount());
        assertEquals(day(0, "MMM dd yyyy") + " 1.5 MB", row(list, mobile, 0));
        assertEquals(day(3, "MMM dd yyyy") + " 2.0 MB", row(list, mobile, 3));
        assertEquals(day(31, "MMM dd yyyy") + " 0 MB", row(list, mobile, 31));
        assertEquals("Mobile usage", text(activity.getWindow().getDecorView(), R.id.usage_type_text_view));
        BarChart chart = activity.findViewById(R.id.usage_bar_chart);
        assertTrue(host.runUntil(3000, () -> chart.getData() != null));
        List<BarEntry> bars = chart.getData().getDataSets().get(0).getYVals();
        // The bars run the other way, oldest first: index 31 is today with 1.5 and index 28 is
        // three days ago with 2, both in MB.
        assertEquals(32, bars.size());
        assertEquals(2f, bars.get(28).getVal(), 0f);
        assertEquals(1.5f, bars.get(31).getVal(), 0f);

        BarData mobileBars = chart.getData();
        activity.findViewById(R.id.usage_type_change_right).performClick();
        // the worker thread posts the list's adapter (message 1); the chart changes only on the
        // main thread
        for (long end = System.currentTimeMillis() + 3000; !activity.handler.hasMessages(1) && System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
        }
        // The extra wait gives a chart change made off the main thread time to show up, so that
        // assertSame can catch it.
        Thread.sleep(500);
        assertSame(mobileBars, chart.getData());
        ListAdapter wifi = loadedListAfter(list, mobile);
        assertTrue(host.runUntil(3000, () -> chart.getData() != mobileBars));
        // Wi-Fi today: 3 MB down plus 0 up.
        assertEquals(3f, chart.getData().getDataSets().get(0).getYVals().get(31).getVal(), 0f);
        assertEquals(day(0, "MMM dd yyyy") + " 3.0 MB", row(list, wifi, 0));
        assertEquals(day(3, "MMM dd yyyy") + " 0 MB", row(list, wifi, 3));
        assertEquals("Wi-Fi usage", text(activity.getWindow().getDecorView(), R.id.usage_type_text_view));

        String before = summary(activity);
        activity.findViewById(R.id.change_settlement_day_layout).performClick();
        // The dialog row for the 31st is found by view id 31; clicking it stores the day and
        // rewrites the summary.
        ShadowAlertDialog.getLatestAlertDialog().findViewById(31).performClick();
        assertEquals(31, Tools.getIntPreferences(activity, "extra.settlement.day", 1));
        assertTrue(summary(activity), summary(activity).startsWith("Usage since 31 "));
        assertNotEquals(before, summary(activity));
    }

    @Test
    public void summarySumsTheDaysFromTheNamedSettlementDayThroughToday() {
        int today = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
        Calendar previousMonth = Calendar.getInstance();
        previousMonth.set(Calendar.DAY_OF_MONTH, 1);
        previousMonth.add(Calendar.MONTH, -1);
        // previousMonth points at day 1 of the previous month, and its length gives the day counts
        // used below.
        int previousMonthLength = previousMonth.getActualMaximum(Calendar.DAY_OF_MONTH);
        // a settlement day after today lies in the previous month: previousMonthLength - 1 days ago
        UsageRows.write(previousMonthLength, 0, 4 * MB, 0, 0);
        UsageRows.write(previousMonthLength - 1, MB, 0, 0, 0);
        UsageRows.write(1, 0, 8 * MB, 0, 0);
        UsageRows.write(0, 2 * MB, 0, 0, 0);
        // The included rows give 1 MB + 8 MB + 2 MB = 11.0 MB, shown with one decimal from 10 MB
        // up. With today as the settlement day only today's 2 MB count, shown as 2.00.
        assertEquals("Usage since " + (today + 1) + " " + new SimpleDateFormat("MMMM").format(previousMonth.getTime()) + ":  11.0 MB",
                summary(launch(today + 1)));
        assertEquals("Usage since " + today + " " + day(0, "MMMM") + ":  2.00 MB", summary(launch(today)));
    }

    @Test
    public void settlementDayRowsUseEnglishOrdinals() {
        // Each row's text is stripped of its shared suffix so that only the ordinal is compared.
        // 11th to 13th take th, while 21st to 23rd and 31st take st, nd and rd.
        launch(1).findViewById(R.id.change_settlement_day_layout).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ViewGroup rows = dialog.findViewById(R.id.settlement_days_layout);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++) {
            texts.add(text(rows.getChildAt(i), R.id.settlement_day_item_text_view).replace(" day of every month", ""));
        }
        assertEquals(Arrays.asList("1st", "2nd", "3rd", "4th", "5th", "6th", "7th", "8th", "9th", "10th",
                "11th", "12th", "13th", "14th", "15th", "16th", "17th", "18th", "19th", "20th",
                "21st", "22nd", "23rd", "24th", "25th", "26th", "27th", "28th", "29th", "30th", "31st"), texts);
    }
}
