/*
 * Shows daily mobile or wifi traffic from the daily usage database as a 32-day bar chart and a
 * list, plus the total since a monthly settlement day chosen in a dialog. onCreate sets up the
 * chart and calls showUsage, which builds the list adapter on a background thread, hands it back
 * through the handler to the main thread and fills the chart there. The type field (mobile, or
 * anything else read as wifi) and the position field (0 download, 1 total, 2 upload) are
 * shared by getData, getUsageSinceSettlementDay and refreshUsageLayout. Tapping either arrow flips
 * type before showUsage reloads, and picking a settlement day stores it in preferences and
 * rebuilds the summary text.
 */
package internet.speed.meter.on.status.bar;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.utils.ValueFormatter;
import com.github.mikephil.charting.utils.XLabels;
import com.github.mikephil.charting.utils.YLabels;

import internet.speed.meter.on.status.bar.utils.Constants;
import internet.speed.meter.on.status.bar.utils.DBaseHelper;
import internet.speed.meter.on.status.bar.utils.Tools;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class UsageStatisticsActivity extends Activity implements View.OnClickListener
{
    private ListView mUsageListView;
    private UsageListViewAdapter mAdapter;
    private static final int HANDLER_SET_ADAPTER = 1;
    private static final int USAGE_TYPE_MOBILE = 0;
    private static final int USAGE_TYPE_WIFI = 1;
    private BarChart mBarChart;
    /**
     * Usage type in view: TYPE_MOBILE_USAGE, which refreshUsageLayout switches to TYPE_WiFi_USAGE;
     * every branch that reads it tests only for TYPE_MOBILE_USAGE.
     */
    private int type;
    private SharedPreferences mSharedPreferences;
    /**
     * Screen width in pixels, read once in onCreate; installChart divides it to cap how many bar
     * values are printed.
     */
    private int dWidth;
    /**
     * Stays null until showSettlementDayDialog first runs; the radio listener and the cancel
     * button both dismiss it.
     */
    private AlertDialog alertDialog=null;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.usage_statistics);
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        findViewById(R.id.exit_view).setOnClickListener(this);
        findViewById(R.id.usage_type_change_left).setOnClickListener(this);
        findViewById(R.id.usage_type_change_right).setOnClickListener(this);
        findViewById(R.id.change_settlement_day_layout).setOnClickListener(this);

        // Starts on mobile; refreshUsageLayout(false) below must run after this so the labels
        // match the type.
        type = Constants.TYPE_MOBILE_USAGE;

        dWidth = getWindowManager().getDefaultDisplay().getWidth();//we need the width to adjust the values in chart

        mUsageListView = (ListView) findViewById(R.id.usage_list_view);
        mUsageListView.setDivider(null);//remove the line from the list view


        mBarChart = (BarChart) findViewById(R.id.usage_bar_chart);

        mBarChart.setDrawValueAboveBar(true);
        mBarChart.setDrawValuesForWholeStack(true);
        mBarChart.setDoubleTapToZoomEnabled(false);
        ValueFormatter f = new ValueFormatter()
        {
            @Override
            public String getFormattedValue(float value) {
                // Bar values arrive already in megabytes from dataFormat, so they are passed
                // straight to the shared formatter.
                return Tools.getFormatedUsage(value);
            }
        };
        mBarChart.setValueFormatter(f);
        mBarChart.setDrawUnitsInChart(false);
        mBarChart.setDescription("");

        mBarChart.set3DEnabled(false);
        mBarChart.setPinchZoom(false);
        mBarChart.getYLabels().setFormatter(new ValueFormatter()
        {
            @Override
            public String getFormattedValue(float value)
            {
                // Axis labels get a trailing "B" appended to the formatted amount.
                return Tools.getFormatedUsage(value)+"B";
            }
        });

        mBarChart.setDrawVerticalGrid(false);

        //set the default type: MOBILE
        showUsage(type);

        // False keeps the type as mobile and only fills the type label and the since-settlement
        // summary.
        refreshUsageLayout(false);
    }


    /**
     * Built as a field while the activity is constructed on the main thread, so its callback runs
     * there and is the only place the adapter is attached to the ListView.
     */
    Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what)
            {
                case HANDLER_SET_ADAPTER:
                    mUsageListView.setAdapter(mAdapter);
                    break;
            }
            return true;
        }
    });


    /**
     * The parameter only feeds the adapter; the chart reads the type field inside getData, and
     * both use the position field rather than a parameter.
     */
    public void showUsage(final int type)
    {
        new Thread(
                new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // The adapter's database work runs on this worker thread; the adapter is
                        // posted back by message, then the chart is filled on the main thread.
                        mAdapter = new UsageListViewAdapter(UsageStatisticsActivity.this, position, type);
                        handler.sendEmptyMessage(HANDLER_SET_ADAPTER);

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                installChart(position);
                            }
                        });
                    }
                }
        ).start();
    }


    /**
     * Runs on the main thread, posted by the worker thread that showUsage starts; getData reads
     * the database here.
     */
    private void installChart(int position)
    {
        XLabels xLabels = mBarChart.getXLabels();
        xLabels.setPosition(XLabels.XLabelPosition.BOTTOM);
        xLabels.setCenterXLabelText(true);
        xLabels.setSpaceBetweenLabels(0);

        YLabels yl = mBarChart.getYLabels();
        yl.setPosition(YLabels.YLabelPosition.BOTH_SIDED);

        runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        mBarChart.animateY(1500);
                    }
                });

        // add data
        BarData data = getData(position);
        mBarChart.setData(data);

        mBarChart.setDrawYValues(false);
        int textDp=6;
        float textSize= TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,textDp,getResources().getDisplayMetrics());
        mBarChart.setValueTextSize(textSize);

        // For example, 6 dp at a density of 2 gives a 12 px text size, so a 1080 px wide screen
        // allows 1080 / 72 = 15 printed values.
        mBarChart.setMaxVisibleValueCount((int) (dWidth /(6*textSize)));//fit the number of shown values to the screen width

        mBarChart.setDrawYValues(true);
    }

    /**
     * Builds one bar per day for the 31 days before today and today itself, each labelled with its
     * date, showing download, total or upload for the current type according to position.
     */
    private BarData getData(int position)
    {
        Log.d("dim",""+position);
        ArrayList<BarEntry> yVals1 = new ArrayList<BarEntry>();
        ArrayList<String> xVals = new ArrayList<String>();

        int i=0;
        DBaseHelper db = new DBaseHelper(getApplicationContext(), DBaseHelper.DAILY_USAGE_DB, 1);
        SQLiteDatabase base = db.getWritableDatabase();
        Calendar calendar = Calendar.getInstance();
        int todayYear=calendar.get(Calendar.YEAR);
        int todayMonth=calendar.get(Calendar.MONTH)+1;
        int todayDay=calendar.get(Calendar.DAY_OF_MONTH);
        // Day numbers count from 1970/1/1, the same base the day column uses and the labels are
        // built from with Tools.dateAfterDaysAdd.
        int dayDifference=Tools.diffBitweenDates(todayYear, todayMonth, todayDay, 1970, 1, 1);

        // Inclusive bounds give 32 iterations, so the chart always covers today plus the 31 days
        // before it.
        for(int day=(dayDifference-31);day <= dayDifference;day++)
        {
            Cursor c=base.query(DBaseHelper.DAILY_USAGE_DB_TABLE,
                    null,
                    "day=?",
                    new String[]{""+day},
                    null,
                    null,
                    "day DESC");

            // Days with no row still get a label and a zero bar so the X axis has no gaps.
            if(c.getCount()==0){
                //zero down~up
                xVals.add(Tools.dateAfterDaysAdd("1970/1/1",day));
                yVals1.add(new BarEntry(0, i++));
            }else
            {
                // If several rows match the day, the values come from the last row the cursor
                // returns.
                if(c.moveToLast())
                {

                    int dayI=c.getColumnIndex("day");
                    int mDown=c.getColumnIndex("mobile_down");
                    int mUp=c.getColumnIndex("mobile_up");

                    int wDown=c.getColumnIndex("wifi_down");
                    int wUp=c.getColumnIndex("wifi_up");

                    xVals.add(Tools.dateAfterDaysAdd("1970/1/1",c.getInt(dayI)));

                    // A position outside 0 to 2 adds the date label but no bar, and i still
                    // advances.
                    if(type==Constants.TYPE_MOBILE_USAGE)
                    {
                        if(position==0)//download
                            yVals1.add(new BarEntry( dataFormat(c.getLong(mDown)), i));

                        if(position==1)//total
                            yVals1.add(new BarEntry( dataFormat(c.getLong(mUp)+c.getLong(mDown)), i));

                        if(position==2)//upload
                            yVals1.add(new BarEntry( dataFormat(c.getLong(mUp)), i));

                    }
                    else
                    {
                        if(position==0)//download
                            yVals1.add(new BarEntry( dataFormat(c.getLong(wDown)), i));

                        if(position==1)//total
                            yVals1.add(new BarEntry( dataFormat(c.getLong(wDown)+c.getLong(wUp)), i));

                        if(position==2)//upload
                            yVals1.add(new BarEntry( dataFormat(c.getLong(wUp)), i));
                    }
                    // Counts bars, so each BarEntry index lines up with its position in xVals.
                    i++;
                }
            }



            c.close();
        }

        db.close();





        BarDataSet set1 = new BarDataSet(yVals1, "");

        //disable the legend
        mBarChart.setDrawLegend(false);

        set1.setBarSpacePercent(35f);
        set1.setColor(getResources().getColor(R.color.colorPrimary));

        ArrayList<BarDataSet> dataSets = new ArrayList<BarDataSet>();
        dataSets.add(set1);

        BarData data = new BarData(xVals, dataSets);
        return data;
    }

    /**
     * Turns a byte count into megabytes for the chart: under 0.01 MB becomes 0, under 5 MB is
     * truncated to two decimals, and 5 MB or more keeps its full float value. For example,
     * 3,500,000 bytes is 3.3378 MB, times 100 gives 333.78, cast to long gives 333, so 3.33 is
     * returned.
     */
    public float dataFormat(long byteSize)
    {
        long mb_1=1024*1024L;

        if(byteSize<(mb_1*0.01))
            return 0f;
        else if(byteSize<(5*mb_1))
            return (long) (((byteSize/(double) mb_1)*100))/100f;
        else if(byteSize<(100*mb_1))
            return (((float) (((byteSize/(double) mb_1)*10)))/10);
        else
            return byteSize/1024f/1024f;
    }

    /**
     * Selects which figure is shown: 0 download, 1 total, 2 upload; nothing in this class changes
     * it from 1.
     */
    private int position=1;



    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.exit_view:
                finish();
                break;
            // Both arrows do the same thing because there are only two types, so either one flips
            // between mobile and wifi.
            case R.id.usage_type_change_left:
            case R.id.usage_type_change_right:
                // Must come before showUsage so the reload reads the type that was just flipped.
                refreshUsageLayout(true);
                showUsage(type);
                break;
            case R.id.change_settlement_day_layout:
                showSettlementDayDialog();
                break;
        }
    }




    /**
     * With true it flips type between mobile and wifi and labels the new type; with false it only
     * labels the current one. Either way the summary ends as "usage since <date>: <size>", using
     * getUsageSinceSettlementDay(1), the total for the type now set.
     */
    void refreshUsageLayout(boolean changeUsageType)
    {
        if(type==Constants.TYPE_MOBILE_USAGE)
        {
            //switch to wifi
            if(changeUsageType)
            {
                type=Constants.TYPE_WiFi_USAGE;
                ((TextView) findViewById(R.id.usage_type_text_view)).setText(getResources().getString(R.string.wifi_usage));
            }
            else
            {
                ((TextView) findViewById(R.id.usage_type_text_view)).setText(getResources().getString(R.string.mobile_usage));
            }

            // The text set on this view is replaced by the next statement, so the summary line
            // shows the usage-since text built there.
            TextView t=((TextView) findViewById(R.id.usage_since_settlement_day_text_view));
            t.setText(Tools.getFormatedUsageForSmallStatistics(Tools.getUsageSinceSettlementDay(Constants.TYPE_WiFi_USAGE, this)));

            ((TextView)findViewById(R.id.usage_since_settlement_day_text_view)).setText(getResources().getString(R.string.usage_since)+" "+getLastSettlementDayDate()+":  "+getFormatedUsage(getUsageSinceSettlementDay(1)));
        }
        else
        {
            //switch to mobile
            if(changeUsageType)
            {
                type=Constants.TYPE_MOBILE_USAGE;
                ((TextView) findViewById(R.id.usage_type_text_view)).setText(getResources().getString(R.string.mobile_usage));
            }
            else
            {
                ((TextView) findViewById(R.id.usage_type_text_view)).setText(getResources().getString(R.string.wifi_usage));
            }
            TextView t=((TextView) findViewById(R.id.usage_since_settlement_day_text_view));
            t.setText(Tools.getFormatedUsageForSmallStatistics(Tools.getUsageSinceSettlementDay(Constants.TYPE_MOBILE_USAGE, this)));

            ((TextView)findViewById(R.id.usage_since_settlement_day_text_view)).setText(getResources().getString(R.string.usage_since)+" "+getLastSettlementDayDate()+":  "+getFormatedUsage(getUsageSinceSettlementDay(1)));

        }
    }

    /**
     * Sums the selected columns of the current type over every day from the last settlement day
     * through today. For example, settlement day 5 and today the 20th give a span of 15, so rows
     * with day from dayDifference - 15 through dayDifference, 16 days, are added.
     */
    public long getUsageSinceSettlementDay(int position)
    {
        int settlementDay=Tools.getIntPreferences(this,"extra.settlement.day",1);
        int dayDifferenceSinceLastSettlementDayAndToday;
        Calendar calendar = Calendar.getInstance();
        int today=calendar.get(Calendar.DAY_OF_MONTH);

        // A settlement day up to today lies in this month, a later one in the previous month, as
        // getLastSettlementDayDate names it.
        if(settlementDay<=today)
            dayDifferenceSinceLastSettlementDayAndToday= today-settlementDay;
        else
        {
            Calendar cal=Calendar.getInstance();
            cal.get(Calendar.DAY_OF_MONTH);
            cal.set(Calendar.DAY_OF_MONTH,0);
            // Today plus the previous month's length (day 0 is that month's last day), minus the
            // settlement day.
            dayDifferenceSinceLastSettlementDayAndToday=today+(cal.get(Calendar.DAY_OF_MONTH)-settlementDay);
        }

        DBaseHelper db = new DBaseHelper(this, DBaseHelper.DAILY_USAGE_DB, 1);
        SQLiteDatabase base = db.getWritableDatabase();

        int todayYear = calendar.get(Calendar.YEAR);
        int todayMonth = calendar.get(Calendar.MONTH) + 1;
        int todayDay = calendar.get(Calendar.DAY_OF_MONTH);
        int dayDifference = Tools.diffBitweenDates(todayYear, todayMonth, todayDay, 1970, 1, 1);

        Cursor c=null;
        // Each branch asks for SQL sums, so the cursor holds at most one row; with position
        // outside 0 to 2 no query runs, c stays null and 0 is returned.
        if(type==Constants.TYPE_MOBILE_USAGE)
        {
            if (position == 0)//download
                c = base.query(DBaseHelper.DAILY_USAGE_DB_TABLE,
                        new String[]{"sum(mobile_down) as mobile_down"},
                        "day>=? and day<=?",
                        new String[]{"" + (dayDifference - dayDifferenceSinceLastSettlementDayAndToday), "" + dayDifference},
                        null,
                        null,
                        "day DESC");
            if (position == 1)//total
                c = base.query(DBaseHelper.DAILY_USAGE_DB_TABLE,
                        new String[]{
                                "sum(mobile_down) as mobile_down",
                                "sum(mobile_up) as mobile_up"
                        },
                        "day>=? and day<=?",
                        new String[]{"" + (dayDifference - dayDifferenceSinceLastSettlementDayAndToday), "" + dayDifference},
                        null,
                        null,
                        "day DESC");
            if (position == 2)//upload
                c = base.query(DBaseHelper.DAILY_USAGE_DB_TABLE,
                        new String[]{"sum(mobile_up) as mobile_up"},
                        "day>=? and day<=?",
                        new String[]{"" + (dayDifference - dayDifferenceSinceLastSettlementDayAndToday), "" + dayDifference},
                        null,
                        null,
                        "day DESC");
        }
        else
        {
            if (position == 0)//download
                c = base.query(DBaseHelper.DAILY_USAGE_DB_TABLE,
                        new String[]{"sum(wifi_down) as wifi_down"},
                        "day>=? and day<=?",
                        new String[]{"" + (dayDifference - dayDifferenceSinceLastSettlementDayAndToday), "" + dayDifference},
                        null,
                        null,
                        "day DESC");
            if (position == 1)//total
                c = base.query(DBaseHelper.DAILY_USAGE_DB_TABLE,
                        new String[]{
                                "sum(wifi_down) as wifi_down",
                                "sum(wifi_up) as wifi_up"
                        },
                        "day>=? and day<=?",
                        new String[]{"" + (dayDifference - dayDifferenceSinceLastSettlementDayAndToday), "" + dayDifference},
                        null,
                        null,
                        "day DESC");
            if (position == 2)//upload
                c = base.query(DBaseHelper.DAILY_USAGE_DB_TABLE,
                        new String[]{"sum(wifi_up) as wifi_up"},
                        "day>=? and day<=?",
                        new String[]{"" + (dayDifference - dayDifferenceSinceLastSettlementDayAndToday), "" + dayDifference},
                        null,
                        null,
                        "day DESC");
        }
        // For the total query both summed columns are added here, giving download plus upload.
        long result=0;
        if(c!=null)
        {
            String str;
            if (c.moveToFirst())
                do
                {
                    str="";
                    for(String cn:c.getColumnNames())
                    {
                        str=str.concat(cn+" = "+c.getLong(c.getColumnIndex(cn))+"; ");
                        result+=c.getLong(c.getColumnIndex(cn));
                    }
                    Log.d("dbh",str+" nu");

                } while (c.moveToNext());
            c.close();
        }
        db.close();
        return result;
    }


    /**
     * Returns "<settlement day> <month name>", stepping back into the previous month when today is
     * earlier in the month than the settlement day. For example, settlement day 25 on the 10th of
     * March gives "25 February"; the month name uses the default locale.
     */
    public String getLastSettlementDayDate()
    {
        int settlementDay = Tools.getIntPreferences(this,"extra.settlement.day", 1);
        Calendar cal=Calendar.getInstance();
        int currentDay=cal.get(Calendar.DAY_OF_MONTH);

        if(currentDay<settlementDay)
            cal.set(Calendar.DAY_OF_MONTH, -1);

        SimpleDateFormat  month_date = new SimpleDateFormat("MMMM");
        String monthName = month_date.format(cal.getTime());
        return settlementDay+" "+monthName;
    }

    /**
     * Picks MB or GB and the number of decimals from the size, dividing by 1024 at each step. For
     * example, 1,572,864 bytes is 1.5 MB and gives "1.50 MB"; 1010 MB is 0.986 GB, so values from
     * 1000 MB up print in GB, here "0.99 GB".
     */
    public String getFormatedUsage(long usageInByte)
    {
        String s;
        float usageInMB = usageInByte / 1024f / 1024f;

        if (usageInMB < 10)///10 MB
            s = String.format("%.2f MB", usageInMB);
        else if (usageInMB < 100)///99.9 MB
            s = String.format("%.1f MB", usageInMB);
        else if(usageInMB<1000)
        {
            //between 100 and 999 MB
            s = (int) usageInMB + " MB";
        }
        else//more than 999 MB
        {
            float usageInGB = usageInMB / 1024f;
            if (usageInGB < 10)///9.99 GB
                s = String.format("%.2f GB", usageInGB);
            else if (usageInGB < 100)///99.9 GB
                s = String.format("%.1f GB", usageInGB);
            else
                s = (int) usageInGB + " GB";
        }
        return s;
    }

    public void showSettlementDayDialog()
    {
        // Shared by all 31 radio buttons; the button id equals its day number, so that id is
        // stored directly as the settlement day.
        CompoundButton.OnCheckedChangeListener onCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                //write the int to shared preferences
                Tools.writeIntPreferences(UsageStatisticsActivity.this,"extra.settlement.day",buttonView.getId());
                //dismiss the dialog
                alertDialog.dismiss();
                //refresh the main usage layout
                refreshUsageLayout(false);
            }
        };


        int settlementDay = Tools.getIntPreferences(this,"extra.settlement.day", 1);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        RelativeLayout dialogView = (RelativeLayout) inflater.inflate(R.layout.choose_settlement_day, null);


        dialogView.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (alertDialog != null)
                    alertDialog.dismiss();//dismiss the dialog
            }
        });

        LinearLayout settlementLayout = (LinearLayout) dialogView.findViewById(R.id.settlement_days_layout);
        // One row per day 1 through 31, whatever the length of the current month.
        for (int i = 0; i < 31; i++) {
            View item = inflater.inflate(R.layout.settlement_day_item, null);
            TextView name = ((TextView) item.findViewById(R.id.settlement_day_item_text_view));

            RadioButton radioButton = ((RadioButton) item.findViewById(R.id.settlement_day_item_radio_button));

            // The check state is set before the listener is attached, so preselecting the stored
            // day writes nothing and does not close the dialog.
            if ((settlementDay-1) == i) {
                radioButton.setChecked(true);//setting the default check on the radio button
            }
            else
            {
                radioButton.setChecked(false);
            }

            // Overwrites the id from the inflated layout, so each button is identified only by its
            // day number from here on.
            radioButton.setId(i + 1);//setting the radio button id as its index + 1
            radioButton.setOnCheckedChangeListener(onCheckedChangeListener);

            //set the name of the settlement day
            String dayEnding="";
            // 1st, 2nd, 3rd, 21st, 22nd, 23rd and 31st; every other day gets "th".
            switch (i)
            {
                case 0:
                case 20:
                case 30:
                    dayEnding= "st";
                    break;
                case 1:
                case 21:
                    dayEnding= "nd";
                    break;
                case 2:
                case 22:
                    dayEnding= "rd";
                    break;
                default:
                    dayEnding= "th";
            }

            name.setText((i + 1) + dayEnding + " day of every month");//setting the text
            settlementLayout.addView(item);//adding the item to the layout
        }



        builder.setView(dialogView);
        // Stored in the field so the listeners created above can dismiss this dialog instance.
        alertDialog = builder.create();
        alertDialog.show();
    }
}
