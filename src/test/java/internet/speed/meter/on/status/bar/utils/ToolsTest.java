/*
 * Checks the Tools helpers directly: the usage and speed text formats, and the day numbers counted
 * from a fixed start and turned back into dates. It also checks the name-keyed preference store
 * kept in PREF_DB and the table layouts DBaseHelper creates for each database name. Each test uses
 * the Robolectric application context.
 */
package internet.speed.meter.on.status.bar.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class ToolsTest {
    private static final long MB = 1024 * 1024;
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void usageInBytesShowsInMegabytesThenGigabytes() {
        // Below 10 MB the text has two decimals, below 100 MB one, then none. From 1000 MB the
        // value is shown in GB, so 1000 MB is 1000/1024 = 0.9766, shown as 0.98.
        assertEquals("5.00 MB", Tools.getFormatedUsageForSmallStatistics(5 * MB));
        assertEquals("50.5 MB", Tools.getFormatedUsageForSmallStatistics(50 * MB + MB / 2));
        assertEquals("999 MB", Tools.getFormatedUsageForSmallStatistics(999 * MB));
        assertEquals("0.98 GB", Tools.getFormatedUsageForSmallStatistics(1000 * MB));
        assertEquals("50.0 GB", Tools.getFormatedUsageForSmallStatistics(50 * 1024 * MB));
        assertEquals("200 GB", Tools.getFormatedUsageForSmallStatistics(200 * 1024 * MB));
    }

    @Test
    public void chartUsageInMegabytesIsTruncatedNotRounded() {
        // The input is already in MB, and decimals are cut off, not rounded: 3.456 gives 3.45 and
        // 500.9 gives 500. 2048 MB becomes 2.0 G.
        assertEquals("0 M", Tools.getFormatedUsage(0));
        assertEquals("3.45 M", Tools.getFormatedUsage(3.456f));
        assertEquals("55.5 M", Tools.getFormatedUsage(55.59f));
        assertEquals("500 M", Tools.getFormatedUsage(500.9f));
        assertEquals("2.0 G", Tools.getFormatedUsage(2048));
    }

    @Test
    public void speedsKeepFewerDecimalsAsTheyGrow() {
        // Speeds are in kb/s: 5.123 keeps two decimals, 55.56 keeps one and 512.9 keeps none. 2048
        // is shown as 2.0 in mb/s.
        assertEquals("5.12", Tools.formatSpeed(5.123f));
        assertEquals("55.6", Tools.formatSpeed(55.56f));
        assertEquals("512", Tools.formatSpeed(512.9f));
        assertEquals("2.0", Tools.formatSpeed(2048));
        assertEquals("5.12 kb/s", Tools.formatSpeedWithUnit(5.123f));
        assertEquals("512 kb/s", Tools.formatSpeedWithUnit(512.9f));
        assertEquals("2.0 mb/s", Tools.formatSpeedWithUnit(2048));
    }

    @Test
    public void dayNumbersCountFrom1970WithLeapYears() {
        // The later date comes first for a positive count, and swapping the order gives a negative
        // one. Feb 28 to Mar 1 spans two days in a leap year, including a century year divisible
        // by 400, but one day in a century year that is not.
        assertEquals(20805, Tools.diffBitweenDates(2026, 12, 18, 1970, 1, 1));
        assertEquals(2, Tools.diffBitweenDates(2024, 3, 1, 2024, 2, 28));
        assertEquals(2, Tools.diffBitweenDates(2000, 3, 1, 2000, 2, 28));
        assertEquals(1, Tools.diffBitweenDates(1900, 3, 1, 1900, 2, 28));
        assertEquals(-365, Tools.diffBitweenDates(2025, 1, 1, 2026, 1, 1));
        // dateAfterDaysAdd reads a year/month/day start and adds the days to it, so it inverts the
        // count above.
        assertEquals("Dec 18 2026", Tools.dateAfterDaysAdd("1970/1/1", 20805));
        assertEquals("Mar 01 2000", Tools.dateAfterDaysAdd("1970/1/1", 11017));
        // an unreadable date counts from now
        assertEquals(new SimpleDateFormat("MMM dd yyyy").format(new Date()), Tools.dateAfterDaysAdd("today", 0));
    }

    @Test
    public void preferencesKeepOneValuePerNameWithDefaultsForMissingOnes() {
        assertTrue(Tools.getBooleanPreferences(context, "extra.enable.value", true));
        assertFalse(Tools.getBooleanPreferences(context, "extra.enable.value", false));
        assertEquals(50, Tools.getIntPreferences(context, "extra.overlay.position.value", 50));

        Tools.writeBooleanPreferences(context, "extra.enable.value", false);
        assertFalse(Tools.getBooleanPreferences(context, "extra.enable.value", true));
        // Booleans and ints share one value per name: a stored false reads back as the int 0, and
        // further down the int 80 reads back as true.
        assertEquals(0, Tools.getIntPreferences(context, "extra.enable.value", 7));

        Tools.writeIntPreferences(context, "extra.overlay.position.value", 3);
        Tools.writeIntPreferences(context, "extra.overlay.position.value", 80);
        assertEquals(80, Tools.getIntPreferences(context, "extra.overlay.position.value", 50));
        assertTrue(Tools.getBooleanPreferences(context, "extra.overlay.position.value", false));
        // Writing the same name twice leaves a single row, so a write replaces the old value.
        SQLiteDatabase db = new DBaseHelper(context, DBaseHelper.PREF_DB, 1).getReadableDatabase();
        Cursor rows = db.query(DBaseHelper.PREF_DB_TABLE, null, "name=?", new String[]{"extra.overlay.position.value"}, null, null, null);
        assertEquals(1, rows.getCount());
        rows.close();
    }

    /**
     * The column names come from the cursor, so this works on an empty table.
     */
    private static String[] columns(SQLiteDatabase db, String table) {
        Cursor cursor = db.query(table, null, null, null, null, null, null);
        String[] names = cursor.getColumnNames();
        cursor.close();
        return names;
    }

    @Test
    public void eachDatabaseNameGetsItsOwnSchema() {
        SQLiteDatabase prefs = new DBaseHelper(context, DBaseHelper.PREF_DB, 1).getWritableDatabase();
        assertArrayEquals(new String[]{"name", "enable"}, columns(prefs, DBaseHelper.PREF_DB_TABLE));
        ContentValues row = new ContentValues();
        row.put("name", "extra.enable.value");
        row.put("enable", 1);
        assertTrue(prefs.insert(DBaseHelper.PREF_DB_TABLE, null, row) >= 0);
        // The second insert of the same name fails with -1, so names are unique in the preference
        // table.
        assertEquals(-1, prefs.insert(DBaseHelper.PREF_DB_TABLE, null, row));

        String[] daily = {"day", "wifi_up", "wifi_down", "mobile_up", "mobile_down"};
        assertArrayEquals(daily, columns(new DBaseHelper(context, DBaseHelper.DAILY_USAGE_DB, 1).getWritableDatabase(), DBaseHelper.DAILY_USAGE_DB_TABLE));
        // A name other than the preference database, here an arbitrary one, also gets the daily
        // usage layout.
        assertArrayEquals(daily, columns(new DBaseHelper(context, "other.sqlite", 1).getWritableDatabase(), DBaseHelper.DAILY_USAGE_DB_TABLE));
    }
}
