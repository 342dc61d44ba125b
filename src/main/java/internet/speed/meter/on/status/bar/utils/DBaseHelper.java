/*
 * One SQLiteOpenHelper subclass serves two database files, and the file name passed to the
 * constructor decides which table onCreate builds. The daily usage file holds rows of a day number
 * with Wi-Fi and mobile upload and download byte counts; Tools queries it by day numbers counted
 * from the epoch start. The preferences file holds name/value rows, with name as primary key.
 */
package internet.speed.meter.on.status.bar.utils;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBaseHelper extends SQLiteOpenHelper {

    public static String DAILY_USAGE_DB = "Dailyusage.sqlite";
    public static String PREF_DB = "Preferences.sqlite";
    public static String DAILY_USAGE_DB_TABLE = "datatable";
    public static String PREF_DB_TABLE = "prefTable";

    private static int DAILY_USAGE_DB_ID = 0;
    private static int PREF_DB_ID = 1;

    /**
     * Starts at the daily usage index, so any name matching neither constant gets the daily usage
     * schema.
     */
    private int baseIndex = 0;

    //constructor
    public DBaseHelper(Context context, String name, int version) {
        super(context, name, null, version);
        // For example, "Preferences.sqlite" sets index 1 and onCreate builds prefTable;
        // "Dailyusage.sqlite" sets index 0 and builds datatable.
        if(name.equals(DAILY_USAGE_DB)){
            baseIndex = DAILY_USAGE_DB_ID;
        }else if(name.equals(PREF_DB)){
            baseIndex = PREF_DB_ID;
        }
    }

    /**
     * Runs only when the database file does not exist yet, so a schema change here does not reach
     * existing files.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        if(baseIndex == DAILY_USAGE_DB_ID){
            db.execSQL("create table " +
                    DAILY_USAGE_DB_TABLE + " (" +
                    "day integer, " +
                    "wifi_up integer, " +
                    "wifi_down integer, " +
                    " mobile_up integer, " +
                    "mobile_down integer" +
                    ");");
        }else if(baseIndex == PREF_DB_ID){
            db.execSQL("create table " +
                    PREF_DB_TABLE + " (" +
                    "name text primary key, " +
                    "enable integer" +
                    ");");
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }
}
