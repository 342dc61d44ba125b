/*
 * Static helpers for the app: a connectivity check, a name/integer preference store in its own
 * SQLite table, text formatting for speeds and byte counts, day-number arithmetic, and queries
 * over the daily usage table. Day numbers come from daysCalculator via diffBitweenDates against
 * the epoch start, and the usage table's day column is queried with those same numbers. Every
 * database method opens a fresh DBaseHelper on each call rather than sharing one.
 */
package internet.speed.meter.on.status.bar.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import internet.speed.meter.on.status.bar.TodayInfo;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class Tools {


    /**
     * True only when an active network exists and reports itself connected; with no active network
     * the result is false.
     */
    public static boolean isOnline(Context context)
    {
        ConnectivityManager cm =
                (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnected())
        {
            return true;
        }
        return false;
    }

    /**
     * Reads the row with a matching name and takes column 1, which is enable given the table's
     * column order (name, enable): 0 gives false, any other number true. With no matching row the
     * default is returned unchanged.
     */
    public static boolean getBooleanPreferences(Context context , String name , boolean defaultValue) {
        DBaseHelper db = new DBaseHelper(context , DBaseHelper.PREF_DB ,1);
        SQLiteDatabase base = db.getWritableDatabase();

        boolean value= defaultValue;
        int storedValue = 0 ;
        Cursor c = base.query(DBaseHelper.PREF_DB_TABLE,null, "name=?", new String[]{name}, null, null, null);
        if (c != null) {
            if (c.moveToFirst()) {
                // moving to first row
                storedValue = (int) c.getLong(1);
                if(storedValue == 0){
                    value = false;
                }else{
                    value = true;

                }
            }
            c.close();
        }
        c.close();
        db.close();
        return value;
    }
	/**
	 * Same lookup as getBooleanPreferences but returns the stored number as is; a missing name
	 * yields defaultValue.
	 */
	public static int getIntPreferences(Context context , String name , int defaultValue) {
        DBaseHelper db = new DBaseHelper(context , DBaseHelper.PREF_DB ,1);
        SQLiteDatabase base = db.getReadableDatabase();

        int value= defaultValue;
        Cursor c = base.query(DBaseHelper.PREF_DB_TABLE,null, "name=?", new String[]{name}, null, null, null);
        if (c != null) {
			if (c.moveToFirst()) {
				// moving to first row
				value = (int) c.getLong(1);
				
			}
			c.close();
		}
        c.close();
        db.close();
        return value;
    }

    /**
     * Upsert by name: a lookup decides between insert and update, and because name is the primary
     * key there is at most one row per name.
     */
    public static void writeIntPreferences(Context context , String name,   int value) {
        DBaseHelper db = new DBaseHelper(context, DBaseHelper.PREF_DB, 1);
        SQLiteDatabase base = db.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("name", name);
        cv.put("enable", value);
        Cursor c = base.query(DBaseHelper.PREF_DB_TABLE, null, "name=?", new String[]{"" + name}, null, null, null);
        if (c.getCount() == 0)
            base.insert(DBaseHelper.PREF_DB_TABLE, null, cv);
        else
            base.update(DBaseHelper.PREF_DB_TABLE, cv, "name=?", new String[]{"" + name});
        c.close();
        db.close();
    }
    public static void writeBooleanPreferences(Context context , String name,   boolean value) {
        DBaseHelper db = new DBaseHelper(context, DBaseHelper.PREF_DB, 1);
        SQLiteDatabase base = db.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("name", name);
        // Booleans are stored as 1 or 0 in the same enable column, so getIntPreferences on the
        // same name returns 1 or 0.
        if(value)
            cv.put("enable", 1);
        else
            cv.put("enable", 0);
        Cursor c = base.query(DBaseHelper.PREF_DB_TABLE, null, "name=?", new String[]{"" + name}, null, null, null);
        if (c.getCount() == 0)
            base.insert(DBaseHelper.PREF_DB_TABLE, null, cv);
        else
            base.update(DBaseHelper.PREF_DB_TABLE, cv, "name=?", new String[]{"" + name});
        c.close();
        db.close();
    }

    /**
     * Today's local date as a day number counted from the epoch start. Calendar.MONTH is
     * zero-based, hence the +1 to give the 1 to 12 months that daysCalculator expects.
     */
    public static int getTodayIntegerDaySinceStartPoint(){
        Calendar calendar = Calendar.getInstance();
        int todayYear = calendar.get(Calendar.YEAR);
        int todayMonth = calendar.get(Calendar.MONTH) + 1 ;
        int todayDay = calendar.get(Calendar.DAY_OF_MONTH) ;
        int dayDifference = diffBitweenDates(todayYear ,
                todayMonth ,
                todayDay,
                1970,
                1,
                1);
        return dayDifference;
    }

	 /**
	  * Takes megabytes; values above 1023 are divided by 1024 and labelled G. Decimals are cut,
	  * not rounded: 5.678 gives "5.67 M", 45.67 gives "45.6 M", and 2048 becomes 2.0 and prints
	  * "2.0 G".
	  */
	 public static String getFormatedUsage(float value){
        String unit = " M";
        if(value > 1023) {
            value /= 1024.0f;
            unit = " G";
        }
        String s ;
		if(value == 0){
			s = "0" + unit;
		}
		else if(value < 10){
			long val = (long)(value * 100);
			s = val / 100.0f + unit;
		}
		else if(value < 100){
			long val = (long)(value * 10);
			s = val / 10.0 + unit;
		}
		else if(value < 1024){
			long val = (long)value;
			s = val + unit;
		}
        else{
            long val = (long)(value) * 100;
                s = val / 100.0 + unit;
        }

		return s;
	}

    /**
     * Takes kb/s and returns only the number: two decimals below 10, one below 100, a whole number
     * below 1000, and from 1000 upward the value divided by 1024 with one decimal, so 2048 gives
     * "2.0". String.format follows the default locale, so the decimal separator can be a comma.
     */
    public static String formatSpeed(float kbValue){
        String valueString;
        if (kbValue < 10){
            valueString = String.format("%.2f" , kbValue) ;
        }else if (kbValue < 100){
            valueString = String.format("%.1f" , kbValue) ;
        }else if (kbValue < 1000){
            valueString = "" + (int)kbValue;
        }else {
            valueString = String.format("%.1f",kbValue/1024);
        }
        return valueString;
    }

    /**
     * Same thresholds as formatSpeed plus a unit. The switch to mb/s happens at 1000, so 1010 kb/s
     * prints "1.0 mb/s" because 1010 / 1024 is about 0.99.
     */
    public static String formatSpeedWithUnit(float kbValue){
        String valueString;
        if (kbValue < 10){
            valueString = String.format("%.2f" , kbValue) + " kb/s";
        }else if (kbValue < 100){
            valueString = String.format("%.1f" , kbValue) + " kb/s";
        }else if (kbValue < 1000){
            valueString = (int)kbValue + " kb/s";
        }else {
            valueString = String.format("%.1f",kbValue/1024) + " mb/s";
        }
        return valueString;
    }

    /**
     * Converts bytes to binary megabytes and picks precision by size: 5,242,880 bytes prints "5.00
     * MB". From 1000 MB upward it switches to GB, so 1,073,741,824 bytes (1024 MB) prints "1.00
     * GB", while 1000 to 1023 MB print just under 1 GB, such as "0.98 GB".
     */
    public static String getFormatedUsageForSmallStatistics(long usageInByte){
        float usageInMB = usageInByte / 1024.0f;
        usageInMB = usageInMB / 1024.0f;
        String s;
        if (usageInMB < 10){
            s = String.format("%.2f MB" , usageInMB) ;
        }else if (usageInMB < 100){
            s = String.format("%.1f MB" , usageInMB) ;
        }else if (usageInMB < 1000){
            s = (int)usageInMB + " MB";
        }else {
            float usageInGB = usageInMB/1024;
            if (usageInGB < 10){
                s = String.format("%.2f GB" , usageInGB) ;
            }else if (usageInGB < 100){
                s = String.format("%.1f GB" , usageInGB) ;
            }else {
                s = (int) usageInGB + " GB";
            }
        }
        return s;
    }

    /**
     * Turns a date (month 1 to 12) into a day count using a year that starts in March, so the leap
     * day is always the last day of a counting year. Callers in this class only use differences
     * between two results.
     */
    private static int daysCalculator(int y , int m , int d){
        // (m + 9) % 12 maps March to 0 and February to 11. January and February map to 10 and 11,
        // so m/10 is 1 for them and they are counted in the previous year.
        m = (m + 9) % 12;
        y = y - m/10;
        // y*365 plus the Gregorian leap terms counts whole years, and (m*306 + 5)/10 gives the
        // days before month m in the March-based year. For example, 1 March against 1 January of a
        // non-leap year differs by 59, which is 31 + 28.
        return y*365 + y/4 - y/100 + y/400 + (m*306 + 5)/10 + (d - 1);
    }

    /**
     * First date minus second, in days: positive when the first date is later, zero for the same
     * date.
     */
    public static int diffBitweenDates(int y1 ,int m1 ,int d1 ,int y2 ,int m2 ,int d2){
        return (daysCalculator(y1, m1 , d1) - daysCalculator(y2 , m2 , d2));
    }


    /**
     * Parses a "yyyy/MM/dd" string, adds differenceDays (negative values go back) and formats the
     * result as "MMM dd yyyy", with the month name in the default locale. If parsing fails the
     * stack trace is printed and the current date is used as the base instead.
     */
    public static String dateAfterDaysAdd(String dt ,int differenceDays){
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
        Calendar c = Calendar.getInstance();
        try{
            c.setTime(sdf.parse(dt));
        }catch (ParseException e){
            e.printStackTrace();
        }
        c.add(Calendar.DATE, differenceDays);  // number of days to add
        SimpleDateFormat sdf1 = new SimpleDateFormat("MMM dd yyyy");
        String output = sdf1.format(c.getTime());

        return output;
    }

    /**
     * Returns null only when opening the database throws. Otherwise it reads today's row and
     * formats mobile and Wi-Fi totals as up plus down bytes.
     */
    public static TodayInfo getTodayInfo(Context context){
        DBaseHelper dBaseHelper = new DBaseHelper(context,  DBaseHelper.DAILY_USAGE_DB , 1);
        TodayInfo info = null;
        SQLiteDatabase base;
        try {
            base = dBaseHelper.getReadableDatabase();
        }catch (Exception e){
            return info;
        }

        Calendar calendar = Calendar.getInstance();
        int todayYear = calendar.get(Calendar.YEAR);
        int todayMonth = calendar.get(Calendar.MONTH) + 1 ;
        int todayDay = calendar.get(Calendar.DAY_OF_MONTH) ;
        // Uses the same computation as getTodayIntegerDaySinceStartPoint, so rows stored under
        // that number are the ones matched here.
        int dayDifference = diffBitweenDates(todayYear ,
                todayMonth ,
                todayDay,
                1970,
                1,
                1);

        Cursor c =
                base.query(DBaseHelper.DAILY_USAGE_DB_TABLE ,
                        null,
                        "day=?",
                        new String[]{dayDifference + ""},
                        null,
                        null,
                        null);


        long wifiTodayUsage = 0;
        long mobileTodayUsage = 0;

        // Only the first matching row is read. With no row for today both totals stay 0 and format
        // as "0.00 MB".
        if (c.moveToFirst()) {
            mobileTodayUsage = (c.getLong(c.getColumnIndex("mobile_up")) + c.getLong(c.getColumnIndex("mobile_down")));
            wifiTodayUsage = (c.getLong(c.getColumnIndex("wifi_up")) + c.getLong(c.getColumnIndex("wifi_down")));
        }
        info = new TodayInfo();

        info.mobileTodayUsage = getFormatedUsageForSmallStatistics(mobileTodayUsage);
        info.wifiTodayUsage = getFormatedUsageForSmallStatistics(wifiTodayUsage);

        c.close();
        dBaseHelper.close();
        base.close();

        return info;
    }
    /**
     * From Android M onward, drawing over other apps needs the user's grant, which is checked
     * here; earlier versions report true.
     */
    public static boolean checkDrawOverlayPermission(Context context) {
        // Check if we have draw permission
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return  Settings.canDrawOverlays(context);
        }

        return true;
    }


    /**
     * Sums upload plus download bytes for one network type from the settlement day through today.
     * With settlementDay 1 and today the 15th, the offset is 14, so the query covers day numbers
     * dayDifference - 14 through dayDifference, up to 15 days.
     */
    public static long getUsageSinceSettlementDay(int type ,Context context){
        int settlementDay = 1;
        int dayDifferenceSinceLastSettlementDayAndToday;
        Calendar calendar = Calendar.getInstance();
        int today = calendar.get(Calendar.DAY_OF_MONTH);
        if(settlementDay <= today){
            dayDifferenceSinceLastSettlementDayAndToday = today - settlementDay;
        }else {
            // A settlement day later than today means the period began in the previous month:
            // offset = today + (length of previous month - settlementDay).
            Calendar cal = Calendar.getInstance();
            // Day 0 resolves to the last day of the previous month, so this is that month's length.
            cal.set(Calendar.DAY_OF_MONTH, 0);
            int numDaysInPreviousMonth = cal.get(Calendar.DATE);
            dayDifferenceSinceLastSettlementDayAndToday = today + (numDaysInPreviousMonth - settlementDay);
        }

        DBaseHelper dBaseHelper = new DBaseHelper(context,  DBaseHelper.DAILY_USAGE_DB , 1);
        SQLiteDatabase base;
        base = dBaseHelper.getWritableDatabase();
        int todayYear = calendar.get(Calendar.YEAR);
        int todayMonth = calendar.get(Calendar.MONTH) + 1 ;
        int todayDay = calendar.get(Calendar.DAY_OF_MONTH) ;
        int dayDifference = diffBitweenDates(todayYear , todayMonth , todayDay, 1970 , 1 , 1);

        // A type equal to TYPE_MOBILE_USAGE reads the mobile columns; any other value reads the
        // Wi-Fi columns. Both queries aggregate to a single row of two sums.
        Cursor c;
        if(type == Constants.TYPE_MOBILE_USAGE)
            c = base.query(DBaseHelper.DAILY_USAGE_DB_TABLE,
                new String[]{ "sum(mobile_down) as mobile_down", "sum(mobile_up) as mobile_up" },
                "day>=? and day<=?",
                new String[]{(dayDifference - dayDifferenceSinceLastSettlementDayAndToday) + "", dayDifference+ ""},
                null, null, "day DESC");
        else
            c = base.query(DBaseHelper.DAILY_USAGE_DB_TABLE,
                    new String[]{ "sum(wifi_down) as wifi_down", "sum(wifi_up) as wifi_up" },
                    "day>=? and day<=?",
                    new String[]{(dayDifference - dayDifferenceSinceLastSettlementDayAndToday) + "", dayDifference+ ""},
                    null, null, "day DESC");

        long result = 0;
        // The loop adds every column of every returned row, so result is the download sum plus the
        // upload sum.
        if(c != null) {
            if (c.moveToFirst()) {
                do {
                    String str = "";
                    for (String cn : c.getColumnNames()) {
                        str = str.concat(cn + " = "
                                + c.getLong(c.getColumnIndex(cn)) + "; ");
                        result = result + c.getLong(c.getColumnIndex(cn));
                    }
                    // Logs each row's column names and values under the "dbh" tag for debugging;
                    // it does not affect the result.
                    Log.d("dbh", str + " nu");
                } while (c.moveToNext());
            }
            c.close();
        }
        dBaseHelper.close();

        return result;
    }
}
