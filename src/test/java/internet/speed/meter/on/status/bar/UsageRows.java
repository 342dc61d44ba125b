package internet.speed.meter.on.status.bar;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import internet.speed.meter.on.status.bar.utils.DBaseHelper;
import internet.speed.meter.on.status.bar.utils.Tools;

import org.robolectric.RuntimeEnvironment;

/** Writes rows into the daily usage database as the meter service does. */
public class UsageRows {
    public static final long MB = 1024 * 1024;

    /** Writes one row for the day that lies daysAgo before today. */
    public static void write(int daysAgo, long mobileDown, long mobileUp, long wifiDown, long wifiUp) {
        DBaseHelper helper = new DBaseHelper(RuntimeEnvironment.getApplication(), DBaseHelper.DAILY_USAGE_DB, 1);
        SQLiteDatabase db = helper.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("day", Tools.getTodayIntegerDaySinceStartPoint() - daysAgo);
        cv.put("mobile_down", mobileDown);
        cv.put("mobile_up", mobileUp);
        cv.put("wifi_down", wifiDown);
        cv.put("wifi_up", wifiUp);
        db.insert(DBaseHelper.DAILY_USAGE_DB_TABLE, null, cv);
        helper.close();
    }
}
