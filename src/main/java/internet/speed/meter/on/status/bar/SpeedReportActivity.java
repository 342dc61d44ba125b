/*
 * Shows a detailed network report: a line chart of total download and upload speed, and a list of
 * apps ranked by their recent traffic. On resume, a RealTimeRefresher thread reads the device byte
 * totals about once a second. It sends each KB-per-second pair through handler, whose callback
 * runs setData on the main thread to redraw the chart. The same loop posts getAppUsage(true) to
 * the UI thread every second, which rebuilds the app list from per-uid byte deltas kept in
 * appUsageMap. onCreate must run initRealTimeSpeedChart before any sample arrives, because setData
 * relies on the 16-point entry lists and the 30 zero history values it fills.
 */
package internet.speed.meter.on.status.bar;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.TrafficStats;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.utils.ValueFormatter;
import com.github.mikephil.charting.utils.YLabels;

import internet.speed.meter.on.status.bar.utils.AppTrafficStats;
import internet.speed.meter.on.status.bar.utils.Tools;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SpeedReportActivity extends Activity implements View.OnClickListener {

    private static final int REALTIME_CHART_BACKGROUND_COLOR = Color.WHITE;
    private static final int REALTIME_CHART_DOWNLOAD_COLOR = 0xff417cfe;
    private static final int REALTIME_CHART_UPLOAD_COLOR = 0xfffebf34;

    private LinearLayout mTrafficUsingAppsLayout;
    private LayoutInflater mLayoutInflater;
    private PackageManager mPackageManager;

    private LineChart mSpeedRealtimeChart;
    /**
     * Number of history values setData reads on each call: 15 download and 15 upload samples,
     * interleaved.
     */
    private static final int REALTIME_SPEED_POINT_COUNT = 30;
    /**
     * Interleaved speed history in KB per second, newest first: even indices hold download samples
     * and odd indices hold upload samples. setData inserts each new pair at the front, so older
     * pairs shift back by two.
     */
    private List<Float> mRealTimeSpeedHistory;
    private static final int HANDLER_ADD_LINE_CHART_DATA = 1;
    /**
     * Chart x labels and entry lists of 16 points each (indices 0 to 15), sized once by
     * initRealTimeSpeedChart; setData only replaces entries in place, so their lengths never
     * change.
     */
    private ArrayList<String> xValsDOWN = new ArrayList<String>();
    private ArrayList<Entry> vals1DOWN = new ArrayList<Entry>();
    private ArrayList<String> xValsUP = new ArrayList<String>();
    private ArrayList<Entry> vals1UP = new ArrayList<Entry>();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.speed_detailed_report);
        findViewById(R.id.exit_view).setOnClickListener(this);

        mLayoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mPackageManager = getPackageManager();

        mTrafficUsingAppsLayout = (LinearLayout) findViewById(R.id.traffic_using_apps_layout);

        mRealTimeSpeedHistory = new ArrayList<Float>();

        mSpeedRealtimeChart = (LineChart) findViewById(R.id.speed_real_time_chart);
        initRealTimeSpeedChart();
    }

    /**
     * This Handler is created while the activity is constructed on the main thread, so it is bound
     * to the main looper and setData runs where views may be touched; msg.obj must be a
     * SpeedVector2.
     */
    Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case HANDLER_ADD_LINE_CHART_DATA:
                    setData(((SpeedVector2) msg.obj).downloadSpeed, ((SpeedVector2) msg.obj).uploadSpeed);
                    break;
                default:
                    break;
            }
            return true;
        }
    });

    public void initRealTimeSpeedChart() {
        mSpeedRealtimeChart.setDescription("");
        mSpeedRealtimeChart.setPinchZoom(false);
        mSpeedRealtimeChart.setDoubleTapToZoomEnabled(false);
        mSpeedRealtimeChart.setTouchEnabled(false);
        // Plotted values are KB per second and are formatted through Tools.formatSpeed; the Y axis
        // labels below use the same formatting.
        mSpeedRealtimeChart.setValueFormatter(new ValueFormatter() {
            @Override
            public String getFormattedValue(float value) {
                return Tools.formatSpeed(value);
            }
        });
        mSpeedRealtimeChart.getYLabels().setPosition(YLabels.YLabelPosition.BOTH_SIDED);
        mSpeedRealtimeChart.getYLabels().setFormatter(new ValueFormatter() {
            @Override
            public String getFormattedValue(float value) {
                return Tools.formatSpeed(value);
            }
        });

        mSpeedRealtimeChart.setDrawYValues(false);
        mSpeedRealtimeChart.setDrawVerticalGrid(false);

        // Seeds 16 zero points per line so that setData can call set() on indices 0 to 15 without
        // going out of bounds.
        for (int i = 0; i <= 15; ++i) {
            xValsDOWN.add("");
            vals1DOWN.add(new Entry(0, i));
            xValsUP.add("");
            vals1UP.add(new Entry(0, i));
        }

        // Fills the history with 30 zeros so that setData's get(i) for i below 30 is valid from
        // the very first call.
        for (int i = 0; i < REALTIME_SPEED_POINT_COUNT; ++i) {
            mRealTimeSpeedHistory.add(0f);
        }

        // Draws an all-zero chart at once, before the refresher sends its first sample.
        setData(0f, 0f);
    }

    /**
     * Pushes one new sample pair and rebuilds both chart lines from the first 30 history values;
     * it redraws the chart, so it must run on the main thread. Items past index 29 stay in the
     * list but are never read.
     */
    private void setData(float speedDownload, float speedUpload) {
        mRealTimeSpeedHistory.add(0, speedDownload);
        mRealTimeSpeedHistory.add(1, speedUpload);

        // process mRealTimeSpeedHistory
        for (int i = 0; i < REALTIME_SPEED_POINT_COUNT; ++i) {
            // Even i goes to download point i/2 and odd i to upload point i/2 (0 to 14), so the
            // newest pair sits at x 0 on both lines. Point 15 of each line keeps its seeded zero.
            // For example, i=3 is the previous upload value and lands at upload x 1.
            if (i % 2 == 0) {
                vals1DOWN.set(i / 2, new Entry(mRealTimeSpeedHistory.get(i), i / 2));
            } else {
                vals1UP.set(i / 2, new Entry(mRealTimeSpeedHistory.get(i), i / 2));
            }
        }

        LineDataSet set1DOWN;
        LineDataSet set1Up;

        // New data sets are built on every call from the shared entry lists, with their legend
        // labels taken from string resources.
        set1DOWN = new LineDataSet(vals1DOWN, getResources().getString(R.string.download));
        set1Up = new LineDataSet(vals1UP, getResources().getString(R.string.upload));

        set1DOWN.setDrawFilled(false);
        set1Up.setDrawFilled(false);

        set1DOWN.setDrawCubic(true);
        set1Up.setDrawCubic(true);
        set1DOWN.setCubicIntensity(0.2f);
        set1Up.setCubicIntensity(0.2f);

        set1DOWN.setDrawCircles(false);
        set1Up.setDrawCircles(false);
        set1DOWN.setLineWidth(2f);
        set1Up.setLineWidth(2f);
        set1DOWN.setCircleSize(5f);
        set1Up.setCircleSize(5f);

        set1DOWN.setColor(REALTIME_CHART_DOWNLOAD_COLOR);
        set1Up.setColor(REALTIME_CHART_UPLOAD_COLOR);

        ArrayList<LineDataSet> dataSets = new ArrayList<LineDataSet>();
        dataSets.add(set1DOWN);
        dataSets.add(set1Up);

        // Both lines share the download label list, 16 empty strings, as their x values.
        LineData data = new LineData(xValsDOWN, dataSets);
        mSpeedRealtimeChart.setGridColor(REALTIME_CHART_BACKGROUND_COLOR);
        mSpeedRealtimeChart.getYLabels().setTextColor(Color.BLACK);
        mSpeedRealtimeChart.setData(data);
        mSpeedRealtimeChart.invalidate();

        mSpeedRealtimeChart.getLegend().setTextColor(Color.BLACK);
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.exit_view:
                finish();
                break;
        }
    }

    /**
     * Last cumulative rx+tx byte total seen per uid. getAppUsage updates an entry only when the
     * total has grown by more than 100 bytes, so smaller increases keep adding up until they cross
     * that threshold.
     */
    Map<Integer, Long> appUsageMap = new ConcurrentHashMap<Integer, Long>();

    /**
     * One row of the app list: a uid and the bytes it moved since its previously stored total.
     */
    class AppSpeedInfo {

        int uid;
        long appTrafficSize;
    }

    /**
     * For each uid listed under /proc/uid_stat, computes the bytes moved since the total stored in
     * appUsageMap and keeps uids whose increase exceeds 100 bytes. With showInList false it only
     * updates the map; with true it also rebuilds the list views, so it must then run on the UI
     * thread. Example: stored 5000 and now 5400 gives a delta of 400, which is listed, and 5400 is
     * stored; now 5050 would give 50, so nothing is listed and 5000 is kept.
     */
    private void getAppUsage(boolean showInList) {
        Map<Integer, Long> appTrafficForBroadcast = new HashMap<Integer, Long>();
        List<AppSpeedInfo> appSpeedInfos = new ArrayList<AppSpeedInfo>();
        final File procUidstatDir = new File("/proc/uid_stat");
        // If the directory is missing or unreadable, list() returns null and nothing is updated or
        // redrawn.
        if (procUidstatDir.list() != null) {
            for (String fileName : procUidstatDir.list()) {
                // Each entry name is taken to be a numeric uid; a non-numeric name throws
                // NumberFormatException.
                final int uid = Integer.parseInt(fileName);
                long oldTrafficSize = 0L;
                // A uid seen for the first time counts from 0, so its whole total becomes its
                // first delta.
                if (appUsageMap.get(uid) != null)
                    oldTrafficSize = appUsageMap.get(uid);
                long appTrafficSize = AppTrafficStats.getUidRxBytes(uid) + AppTrafficStats.getUidTxBytes(uid);
                if (appTrafficSize - oldTrafficSize > 100) {
                    appUsageMap.put(uid, appTrafficSize);
                    appTrafficForBroadcast.put(uid, appTrafficSize - oldTrafficSize);
                    AppSpeedInfo appSpeedInfo = new AppSpeedInfo();
                    appSpeedInfo.uid = uid;
                    appSpeedInfo.appTrafficSize = appTrafficSize - oldTrafficSize;
                    appSpeedInfos.add(appSpeedInfo);
                }
            }
            if (showInList) {
                // Orders by delta, largest first.
                Collections.sort(appSpeedInfos, new Comparator<AppSpeedInfo>() {

                    @Override
                    public int compare(AppSpeedInfo lhs, AppSpeedInfo rhs) {
                        return lhs.appTrafficSize > rhs.appTrafficSize ? -1 : (lhs.appTrafficSize < rhs.appTrafficSize) ? 1 : 0;
                    }
                });

                // The list is cleared and rebuilt from scratch on every call, so only apps whose
                // delta passed the threshold this round are shown.
                mTrafficUsingAppsLayout.removeAllViews();

                for (AppSpeedInfo appSpeedInfo : appSpeedInfos) {
                    System.out.println(appSpeedInfo.uid + "  " + appSpeedInfo.appTrafficSize);

                    String packageName = mPackageManager.getNameForUid(appSpeedInfo.uid);
                    // Falls back to the label "System" when no application info is found; the icon
                    // likewise stays null, leaving the image view empty.
                    String appLabel = "System";
                    try {
                        appLabel = mPackageManager.getApplicationLabel(
                                mPackageManager.getApplicationInfo(packageName, 0)).toString();
                    } catch (PackageManager.NameNotFoundException e) {

                    }

                    Drawable icon = null;
                    try {
                        icon = mPackageManager.getApplicationIcon(packageName);
                    } catch (PackageManager.NameNotFoundException e) {

                    }

                    // Each row shows the delta converted to KB through Tools.formatSpeedWithUnit.
                    View appItemView = mLayoutInflater.inflate(R.layout.traffic_using_app_item, null);
                    ((TextView) appItemView.findViewById(R.id.app_speed_text_view)).setText(Tools.formatSpeedWithUnit(appSpeedInfo.appTrafficSize/1024f));
                    ((TextView) appItemView.findViewById(R.id.app_name)).setText(appLabel);
                    ((ImageView) appItemView.findViewById(R.id.app_icon)).setImageDrawable(icon);
                    mTrafficUsingAppsLayout.addView(appItemView);
                }
            }
        }
    }

    private RealTimeRefresher mRealTimeRefresher;

    /**
     * Background loop that samples the device-wide receive and transmit byte totals. mIsRunning is
     * cleared by onPause and checked once per iteration, so one more iteration may finish after
     * pausing.
     */
    class RealTimeRefresher implements Runnable {

        private boolean mIsRunning = true;
        /**
         * -100 marks that no baseline has been read yet; the first pass of the loop replaces it
         * with real totals.
         */
        private long mDownloadBytes = -100;
        private long mUploadBytes = -100;
        private long mDownloadSpeed = 0;
        private long mUploadSpeed = 0;

        @Override
        public void run() {
            SpeedVector2 speedVector2;

            // Seeds appUsageMap with the current per-uid totals, so the first on-screen list shows
            // recent deltas rather than lifetime totals.
            getAppUsage(false);

            while (mIsRunning) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                }

                // Rebuilding the list touches views, so it is posted to the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        getAppUsage(true);
                    }
                });

                // The first pass only records the baseline and sends no sample, so the first chart
                // point appears about two seconds after resume.
                if (mDownloadBytes == -100) {
                    mDownloadBytes = TrafficStats.getTotalRxBytes();
                    mUploadBytes = TrafficStats.getTotalTxBytes();
                    continue;
                }

                // Bytes moved during roughly the last second; for example, totals rising from
                // 1,048,576 to 1,310,720 give 262,144 bytes, plotted as 256 KB per second.
                mDownloadSpeed = TrafficStats.getTotalRxBytes() - mDownloadBytes;
                mUploadSpeed = TrafficStats.getTotalTxBytes() - mUploadBytes;

                mDownloadBytes += mDownloadSpeed;
                mUploadBytes += mUploadSpeed;

                Log.i("tags",mDownloadSpeed + "  download speed " + mUploadSpeed);
                speedVector2 = new SpeedVector2();
                speedVector2.downloadSpeed = mDownloadSpeed / 1024f;
                speedVector2.uploadSpeed = mUploadSpeed / 1024f;

                // Each sample goes to the main thread through handler, whose callback passes both
                // speeds to setData.
                Message msg = new Message();
                msg.obj = speedVector2;
                msg.what = HANDLER_ADD_LINE_CHART_DATA;
                handler.sendMessage(msg);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // A fresh refresher and thread start on every resume; the thread stopped in onPause is not
        // reused.
        mRealTimeRefresher = new RealTimeRefresher();
        new Thread(mRealTimeRefresher).start();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Ends the loop after its current iteration. The thread is not interrupted, so it may
        // first sleep for up to a second.
        mRealTimeRefresher.mIsRunning = false;
    }

    /**
     * Carries one sample, in KB per second, from the refresher thread to the handler.
     */
    class SpeedVector2 {
        float downloadSpeed;
        float uploadSpeed;
    }
}
