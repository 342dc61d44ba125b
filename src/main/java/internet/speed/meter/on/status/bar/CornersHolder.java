/*
 * Runs a started service that keeps a small speed overlay along the top of the screen and an
 * ongoing notification showing today's mobile and Wi-Fi usage plus either the total speed or the
 * speed of the busiest app. onCreate measures the screen, reads stored preferences, adds the
 * overlay, builds the notification, registers two receivers and starts SpeedRefresher.
 * SpeedRefresher's worker thread samples the system traffic counters about once a second, turns
 * the byte difference into KB/s, calls updateNotification directly and posts the speed through a
 * Handler to onSpeedChanged, which redraws the overlay. Every 11 ticks it adds the bytes counted
 * since the last save to today's row in the daily usage database. The configuration receiver
 * repositions the overlay or stops the service, and the connectivity receiver stops it when the
 * device goes offline and the setting asks for that.
 */
package internet.speed.meter.on.status.bar;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteCantOpenDatabaseException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.RemoteViews;

import internet.speed.meter.on.status.bar.usage.AppInfo;
import internet.speed.meter.on.status.bar.utils.AppTrafficStats;
import internet.speed.meter.on.status.bar.utils.DBaseHelper;
import internet.speed.meter.on.status.bar.utils.Tools;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Never bound, only started; it also acts as the OnSpeedChangeListener that its own SpeedRefresher
 * reports each new speed to.
 */
public class CornersHolder extends Service implements OnSpeedChangeListener {

    /**
     * Width in dp, turned into pixels with mDipUnit by both createTopView and
     * refreshOverlayPosition; the height is a fixed 20 dp.
     */
    private static final int OVERLAY_WIDTH_DP = 60;
    /**
     * Full screen width in pixels, including system bars where the API allows, which bounds the
     * horizontal range of the overlay.
     */
    private int mDisplayWidth;
    private int mDisplayHeight;
    private WindowManager.LayoutParams mViewParams;
    private WindowManager wm;
    /**
     * Pixels per dp, for example 2.0 on a display of density 2, so 60 dp becomes 120 px.
     */
    private float mDipUnit;
    private SpeedometerView mSpeedometerView;
    /**
     * Horizontal position as a percentage from 0 (left edge) to 100 (right edge); 50 centres the
     * overlay.
     */
    private int mPosition;

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null makes binding impossible, so the service runs only through start and stop
        // calls.
        return null;
    }

    NotificationCompat.Builder builder;
    Notification notification;
    private boolean isForeground;
    NotificationManager notificationManager;
    /**
     * The same ID is passed to startForeground, notify and cancel, so all three act on one
     * notification.
     */
    private static int NOTIFICATION_ID = 82811;
    private PackageManager mPackageManager;
    SpeedRefresher speedRefresher;
    PendingIntent pendingIntent;
    /**
     * Chooses the notification layout; written on the main thread by onCreate and the config
     * receiver, and read by the worker thread to decide whether to scan per-app traffic.
     */
    private int mNotificationStyle;
    /**
     * Last formatted usage strings; updateNotification replaces them roughly every 15 seconds.
     */
    private TodayInfo info;

    /**
     * Creates the overlay if needed and places it along the top
     * of the screen according to the stored position percentage.
     */
    public void refreshOverlayPosition() {
        // Makes sure the view and its layout params exist and are attached before they are changed
        // below.
        createTopView();
        if (mSpeedometerView != null) {
            mViewParams.width = (int) (mDipUnit * OVERLAY_WIDTH_DP);
            mViewParams.height = (int) (20 * mDipUnit);
            // Spreads the free width by the percentage: on a 1080 px screen with a dp of 3, the
            // overlay is 180 px wide, 900 px are free, and position 50 gives x = 450 while
            // position 100 gives x = 900, flush with the right edge.
            mViewParams.x = (int) (((mDisplayWidth - mDipUnit * OVERLAY_WIDTH_DP) * mPosition) / 100);
            mViewParams.y = 0;
            wm.updateViewLayout(mSpeedometerView, mViewParams);
        }
    }

    /**
     * Opens MainActivity from the notification; SINGLE_TOP reuses that activity if it is already
     * on top instead of stacking a new one.
     */
    private Intent nIntent;

    /**
     * Called each second by SpeedRefresher, on the main thread, with the speed in KB/s.
     */
    @Override
    public void onSpeedChanged(int type, float speed, TodayInfo todayInfo) {
        // The view is null after destroyTop, so speed messages that arrive after the overlay is
        // removed are dropped.
        if (mSpeedometerView != null) {
            mSpeedometerView.setSpeedValue(speed);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        mPackageManager = getPackageManager();

        // Must be set before setRealDeviceSizeInPixels, which reads the default display from it.
        wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        /**
         * Calculating screen dimensions in pixels.
         */
        setRealDeviceSizeInPixels();
        /**
         * Calculating pixels way for dp.
         */
        mDipUnit = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 1,
                getApplicationContext().getResources().getDisplayMetrics());
        /**
         * Getting last position of the overlay.
         */
        mPosition = Tools.getIntPreferences(this, "extra.overlay.position.value", 50);
        /**
         * If API version bigger than 22 we need to check if we can draw overlay or not.
         */
        if (Build.VERSION.SDK_INT >= 23) {
            // Returning here leaves receivers unregistered and no refresher running; onDestroy
            // copes with that through its null check and try/catch blocks.
            if (!Settings.canDrawOverlays(getApplicationContext())) {
                stopSelf();
                return;
            }
        }
        // When the overlay is disabled the service stays started but idle: no overlay,
        // notification, receivers or refresher are set up.
        if (!Tools.getBooleanPreferences(this, "extra.enable.value", true)) return;
        refreshOverlayPosition();

        mNotificationStyle = Tools.getIntPreferences(CornersHolder.this, "extra.notification.type", MainActivity.NOTIFICATION_TYPE_1_APP);

        nIntent = new Intent(getApplicationContext(), MainActivity.class);
        nIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        builder = new NotificationCompat.Builder(this);
        builder.setOngoing(true);
        // Request code 0 and no flags; the intent is the same on every call, so one PendingIntent
        // serves every rebuilt notification.
        pendingIntent = PendingIntent.getActivity(this, 0, nIntent, 0);
        builder.setContentIntent(pendingIntent);
        builder.setSmallIcon(R.drawable.infinity);


        // Initial usage text shown until the first refresh replaces it.
        info = Tools.getTodayInfo(this);
        RemoteViews contentView = null;
        // The app style shows the busiest app and its speed; the standard style shows only the
        // total speed. Any other value leaves contentView null.
        switch (mNotificationStyle) {
            case MainActivity.NOTIFICATION_TYPE_1_APP:
                contentView = new RemoteViews(getPackageName(), R.layout.notification_style_app);
                contentView.setTextViewText(R.id.notification_today_mobile_usage_text_view, getResources().getString(R.string.mobile) + " " + info.mobileTodayUsage);
                contentView.setTextViewText(R.id.notification_today_wifi_usage_text_view, getResources().getString(R.string.wifi) + " " + info.wifiTodayUsage);
                contentView.setTextViewText(R.id.notification_app_name, "No Application");
                contentView.setTextViewText(R.id.notification_app_speed, getResources().getString(R.string.speed) + " " + "0" + "Kb/s");
                break;
            case MainActivity.NOTIFICATION_TYPE_2_STANDARD:
                contentView = new RemoteViews(getPackageName(), R.layout.notification_style_standart);
                contentView.setTextViewText(R.id.notification_today_mobile_usage_text_view, getResources().getString(R.string.mobile) + " " + info.mobileTodayUsage);
                contentView.setTextViewText(R.id.notification_today_wifi_usage_text_view, getResources().getString(R.string.wifi) + " " + info.wifiTodayUsage);
                contentView.setTextViewText(R.id.notification_speed_text_view, getResources().getString(R.string.speed) + " " + "0" + " KB/s");
                break;
        }
        builder.setContent(contentView);
        @SuppressWarnings("unused")
        NotificationCompat.BigTextStyle notiStyle = new NotificationCompat.BigTextStyle(builder);
        // Clears the style that constructing BigTextStyle with the builder attaches to it, so the
        // custom content view is shown as it is.
        builder.setStyle(null);
        builder.setOngoing(true);
        builder.setContentIntent(pendingIntent);
        notification = builder.build();
        // Running in the foreground makes the system less likely to kill the service; without it
        // the notification still appears once updateNotification posts it on the first real tick.
        if (Tools.getBooleanPreferences(this, "extra.reliability.value", true)) {
            startForeground(NOTIFICATION_ID, notification);
            isForeground = true;
        } else {
            isForeground = false;
        }
        // Custom broadcast whose extras carry the new settings; see receiver below.
        registerReceiver(receiver, new IntentFilter("config.change.intent"));
        registerReceiver(connectionChangeReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        // The constructor snapshots the traffic counters and creates its Handler on this main
        // thread, so speed messages are handled on the main thread.
        speedRefresher = new SpeedRefresher(this);
        // Loads today's saved totals from the database before the worker thread starts adding to
        // them.
        speedRefresher.startRefreshing();
    }

    /**
     * Runs on the worker thread each tick and rebuilds the whole RemoteViews. Speed text: 5.24
     * gives "5.2 KB/s", 250.7 gives "250 KB/s" (the cast truncates), 2048 gives "2.0 MB/s"; the
     * decimal separator follows the default locale.
     */
    public void updateNotification(String appName, float speedValue) {
        TodayInfo todayInfo = null;
        // Reloads usage only when the wall-clock second is a multiple of 15; ticks are about a
        // second apart, so a tick that drifts past that second waits for the next one.
        if (System.currentTimeMillis() / 1000 % 15 == 0) {
            todayInfo = getTodayInfo(this);
        }
        // A null result (database missing or unopenable) keeps the previous strings.
        if (todayInfo != null)
            info = todayInfo;
        String speedValueText;
        if (speedValue < 10) {
            speedValueText = String.format("%.1f KB/s", speedValue);
        } else if (speedValue < 1023) {
            speedValueText = (int) speedValue + " KB/s";
        } else {
            speedValueText = String.format("%.1f MB/s", speedValue / 1024);
        }

        RemoteViews contentView = null;
        // A style value other than the two cases leaves contentView null.
        switch (mNotificationStyle) {
            case MainActivity.NOTIFICATION_TYPE_1_APP:
                contentView = new RemoteViews(getPackageName(), R.layout.notification_style_app);
                if (info != null) {
                    contentView.setTextViewText(R.id.notification_today_mobile_usage_text_view, getResources().getString(R.string.mobile) + " " + info.mobileTodayUsage);
                    contentView.setTextViewText(R.id.notification_today_wifi_usage_text_view, getResources().getString(R.string.wifi) + " " + info.wifiTodayUsage);
                }
                contentView.setTextViewText(R.id.notification_app_name, appName);
                contentView.setTextViewText(R.id.notification_app_speed, getResources().getString(R.string.speed) + " " + speedValueText);
                break;
            case MainActivity.NOTIFICATION_TYPE_2_STANDARD:
                contentView = new RemoteViews(getPackageName(), R.layout.notification_style_standart);
                if (info != null) {
                    contentView.setTextViewText(R.id.notification_today_mobile_usage_text_view, getResources().getString(R.string.mobile) + " " + info.mobileTodayUsage);
                    contentView.setTextViewText(R.id.notification_today_wifi_usage_text_view, getResources().getString(R.string.wifi) + " " + info.wifiTodayUsage);
                }
                contentView.setTextViewText(R.id.notification_speed_text_view, getResources().getString(R.string.speed) + " " + speedValueText);
                break;
        }
        builder.setContent(contentView);
        builder.setStyle(null);
        builder.setOngoing(true);
        builder.setContentIntent(pendingIntent);
        notification = builder.build();
        // Reposting with the same ID replaces the visible notification rather than adding another.
        notificationManager.notify(NOTIFICATION_ID, notification);
    }

    /**
     * Returns null when the database file is missing or cannot be opened, and zero usage for both
     * networks when today has no row yet.
     */
    public TodayInfo getTodayInfo(Context context) {
        File dbFile = context.getDatabasePath(DBaseHelper.DAILY_USAGE_DB);
        if (!dbFile.exists()) {
            return null;
        }
        DBaseHelper helper = new DBaseHelper(context, DBaseHelper.DAILY_USAGE_DB, 1);
        SQLiteDatabase readableDatabase;
        try {
            readableDatabase = helper.getReadableDatabase();
        } catch (SQLiteCantOpenDatabaseException e) {
            return null;
        }
        Calendar instance = Calendar.getInstance();
        int year = instance.get(Calendar.YEAR);
        int month = instance.get(Calendar.MONTH) + 1;
        int day = instance.get(Calendar.DAY_OF_MONTH);
        // Today's key is the number of days since 1 January 1970 as computed by
        // Tools.diffBitweenDates, matched as text against the day column.
        int diffBitweenDates = Tools.diffBitweenDates(year, month, day, 1970, 1, 1);
        Cursor cursor = readableDatabase.query(DBaseHelper.DAILY_USAGE_DB_TABLE, null, "day=?", new String[]{"" + diffBitweenDates}, null, null, null);
        long mobileTodayUsage = 0;
        long wifiTodayUsage = 0;
        if (cursor.moveToFirst()) {
            // Upload and download bytes are summed per network before formatting.
            mobileTodayUsage = cursor.getLong(cursor.getColumnIndex("mobile_up")) + cursor.getLong(cursor.getColumnIndex("mobile_down"));
            wifiTodayUsage = cursor.getLong(cursor.getColumnIndex("wifi_up")) + cursor.getLong(cursor.getColumnIndex("wifi_down"));
        }
        TodayInfo todayInfo = new TodayInfo();
        todayInfo.mobileTodayUsage = Tools.getFormatedUsageForSmallStatistics(mobileTodayUsage);
        todayInfo.wifiTodayUsage = Tools.getFormatedUsageForSmallStatistics(wifiTodayUsage);
        cursor.close();
        helper.close();
        readableDatabase.close();
        return todayInfo;
    }

    /**
     * Detecting the real screen dimensions in pixels for
     * all versions of Android OS.
     */
    private void setRealDeviceSizeInPixels() {


        // The metrics below cover only the area apps may use, which can leave out the status and
        // navigation bars.
        Display display = wm.getDefaultDisplay();

        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);

        // Fallback size kept if neither reflective call below succeeds.
        double x = metrics.widthPixels;
        double y = metrics.heightPixels;

        // includes window decorations (statusbar bar/menu bar)
        if (Build.VERSION.SDK_INT >= 14 && Build.VERSION.SDK_INT < 17)
            try {
                // On API 14 to 16 the raw size methods are hidden, so they are reached by
                // reflection; any failure keeps the metrics values.
                x = (Integer) Display.class.getMethod("getRawWidth").invoke(display);
                y = (Integer) Display.class.getMethod("getRawHeight").invoke(display);
            } catch (Exception ignored) {
            }

        // includes window decorations (statusbar bar/menu bar)
        if (Build.VERSION.SDK_INT >= 17)
            try {
                // getRealSize fills the point with the full display size; any reflection error
                // keeps the earlier values.
                Point realSize = new Point();
                Display.class.getMethod("getRealSize", Point.class).invoke(display, realSize);
                x = realSize.x;
                y = realSize.y;
            } catch (Exception ignored) {
            }


        mDisplayWidth = (int) x;
        mDisplayHeight = (int) y;
    }

    /**
     * Adds the overlay only once; later calls do nothing while the view exists, and
     * refreshOverlayPosition then sets its real place.
     */
    public void createTopView() {

        if (mSpeedometerView == null) {
            mSpeedometerView = new SpeedometerView(this);
            mSpeedometerView.setSpeedValue(0);
            // A system overlay that never takes focus, so key input stays with other apps, and
            // that may be laid out over the status bar and past the screen limits, on a
            // translucent surface.
            mViewParams = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                            WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS |
                            WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    PixelFormat.TRANSLUCENT
            );
            // Top-left gravity makes x and y offsets from the top-left corner, which the formula
            // in refreshOverlayPosition relies on.
            mViewParams.gravity = Gravity.LEFT | Gravity.TOP;
            mViewParams.width = (int) (OVERLAY_WIDTH_DP * mDipUnit);
            mViewParams.height = (int) (20 * mDipUnit);
            mViewParams.x = 0;
            mViewParams.y = 0;
            wm.addView(mSpeedometerView, mViewParams);
        }
    }

    /**
     * Safe to call repeatedly; nulling both fields lets createTopView add a fresh view later.
     */
    public void destroyTop() {
        if (mSpeedometerView != null) {
            try {
                // removeView throws when the view is no longer attached, for example after
                // connectionChangeReceiver removed it with removeViewImmediate; that error is
                // ignored.
                wm.removeView(mSpeedometerView);
            } catch (Exception ignored) {
            }
            mSpeedometerView = null;
            mViewParams = null;
        }
    }

    /**
     * Last cumulative byte total seen for each uid, so every call can report only the growth since
     * the previous call; entries are never removed.
     */
    Map<Integer, Long> appUsageMap = new HashMap<>();

    /**
     * Returns the apps whose traffic grew since the last call, biggest growth first. Example: uid
     * 10050 stored 5,000,000 bytes and now reads 5,102,400, so totalSize is 102,400, shown as 100
     * KB/s. On the first call the stored value is 0, so the whole cumulative total counts as
     * growth.
     */
    private List<AppInfo> getAppUsage() {
        List<AppInfo> appUsageList = new ArrayList<>();
        final File uidStatsDir = new File("/proc/uid_stat");
        // A missing or unreadable directory yields an empty list.
        if (uidStatsDir.list() != null) {
            String[] uids = uidStatsDir.list();
            for (String fileName : uids) {
                // Each directory entry name is parsed as a numeric uid.
                int uid = Integer.parseInt(fileName);
                long oldTrafficSize = 0L;
                if (appUsageMap.get(uid) != null)
                    oldTrafficSize = appUsageMap.get(uid);
                long appTrafficSize = AppTrafficStats.getUidRxBytes(uid) + AppTrafficStats.getUidTxBytes(uid);
                // A uid whose total did not grow is neither listed nor updated in the map.
                if (appTrafficSize - oldTrafficSize > 0) {
                    appUsageMap.put(uid, appTrafficSize);
                    AppInfo appInfo = new AppInfo();
                    appInfo.uid = uid;
                    appInfo.totalSize = appTrafficSize - oldTrafficSize;
                    appUsageList.add(appInfo);
                }
            }
            Collections.sort(appUsageList, new Comparator<AppInfo>() {
                @Override
                public int compare(AppInfo lhs, AppInfo rhs) {
                    // Compares explicitly instead of subtracting, so two large long totals cannot
                    // overflow an int result; equal totals keep no particular order.
                    return lhs.totalSize > rhs.totalSize ? -1 : (lhs.totalSize < rhs.totalSize) ? 1 : 0;
                }
            });
        }
        return appUsageList;
    }

    @Override
    @Deprecated
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
    }

    @Override
    public void onDestroy() {
        // Clearing the run flag first lets the worker loop end after its current sleep and tick.
        super.onDestroy();
        if (speedRefresher != null) {
            speedRefresher.stopRefreshing();
        }
        destroyTop();
        try {
            // Unregistering throws when registration never happened, as after an early return from
            // onCreate, so the error is ignored.
            unregisterReceiver(receiver);
        } catch (Exception ignored) {
        }
        try {
            unregisterReceiver(connectionChangeReceiver);
        } catch (Exception ignored) {
        }
    }

    /**
     * Reads settings from the broadcast's extras, not from preferences; missing extras default to
     * enabled, show-only-when-connected, position 50 and the app style.
     */
    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean needEnable = intent.getBooleanExtra("extra.enable.value", true);
            if (!needEnable) {
                destroyTop();
                // stopSelf leads to onDestroy, which stops the refresher and unregisters both
                // receivers.
                stopSelf();
            } else {
                ConnectivityManager cm =
                        (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

                NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
                boolean isConnected = activeNetwork != null &&
                        activeNetwork.isConnectedOrConnecting();
                // Stops only when the setting asks for a connection and there is none.
                if (intent.getBooleanExtra("extra.show.only.when.connected", true) && !isConnected) {
                    destroyTop();
                    stopSelf();
                } else {
                    mPosition = intent.getIntExtra("extra.overlay.position.value", 50);
                    // The worker thread picks up the new style on its next tick.
                    mNotificationStyle = intent.getIntExtra("extra.notification.type", MainActivity.NOTIFICATION_TYPE_1_APP);
                    refreshOverlayPosition();
                }
            }
        }
    };

    /**
     * Handles connectivity changes; it stops the service on disconnect but nothing here starts it
     * again on reconnect.
     */
    BroadcastReceiver connectionChangeReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            ConnectivityManager cm =
                    (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            boolean isConnected = activeNetwork != null &&
                    activeNetwork.isConnectedOrConnecting();
            if (Tools.getBooleanPreferences(context, "extra.show.only.when.connected", true) & !isConnected) {
                // Stops the loop and removes the notification before the overlay is torn down.
                speedRefresher.stopRefreshing();
                notificationManager.cancel(NOTIFICATION_ID);
                if (mSpeedometerView != null) {
                    if (wm != null)
                        try {
                            // mSpeedometerView is not nulled here, so the destroyTop call in
                            // onDestroy tries removeView again and swallows the resulting error.
                            wm.removeViewImmediate(mSpeedometerView);
                        } catch (Exception e) {
                        }
                }
                stopSelf();
            }
        }
    };

    /**
     * Owns the counter snapshots, the unsaved byte deltas and today's running totals, and drives
     * the one-second sampling loop.
     */
    private class SpeedRefresher {

        /**
         * Written from the main thread and read by the worker, hence volatile.
         */
        private volatile boolean isRunning = true;
        /**
         * The first pass sleeps only 1 ms and publishes nothing; it primes the counters and the
         * per-uid map so the next pass measures a full second.
         */
        private boolean isRunningFirstTime = true;
        private boolean isRightNowInitingDbValues = false;
        /**
         * Latest cumulative counters since boot; the Wi-Fi values are total minus mobile.
         */
        private long wiFiRxBytes = 0;
        private long wiFiTxBytes = 0;
        private long mobileRxBytes = 0;
        private long mobileTxBytes = 0;
        /**
         * Today's totals as loaded from the database and increased at each save.
         */
        private long wiFiDbTodayRxBytes = 0;
        private long wiFiDbTodayTxBytes = 0;
        private long mobileDbTodayRxBytes = 0;
        private long mobileDbTodayTxBytes = 0;
        /**
         * Bytes used since the last database save, reset to zero right after each save.
         */
        private long wiFiDeltaRxBytes = 0;
        private long wiFiDeltaTxBytes = 0;
        private long mobileDeltaRxBytes = 0;
        private long mobileDeltaTxBytes = 0;
        /**
         * Day index of the totals above; a different day triggers a reload before saving.
         */
        private long lastDayDifference;
        private TodayInfo info;
        private OnSpeedChangeListener mListener;

        /**
         * Ticks since the last save; a save happens when it reaches 11.
         */
        private int sleepCount;
        private long monthDaySecondAgo;

        public SpeedRefresher(OnSpeedChangeListener listener) {
            mListener = listener;
            setUsageToIdentifiers();
        }

        private Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                sleepCount = 0;
                while (isRunning) {
                    try {
                        if (isRunningFirstTime)
                            Thread.sleep(1);
                        else
                            Thread.sleep(1000);
                    } catch (InterruptedException ignored) {
                    }
                    sleepCount++;
                    // Sum of the previous snapshot, taken before the counters are refreshed.
                    long totalUsageBytesSecondAgo = (wiFiRxBytes + wiFiTxBytes + mobileRxBytes + mobileTxBytes);

                    // Subtracting the old reading now and adding the new one after the refresh
                    // adds the growth to each delta: with delta 0, old 1000 and new 1500 it goes
                    // 0, -1000, then 500.
                    wiFiDeltaRxBytes = wiFiDeltaRxBytes - wiFiRxBytes;
                    wiFiDeltaTxBytes = wiFiDeltaTxBytes - wiFiTxBytes;
                    mobileDeltaRxBytes = mobileDeltaRxBytes - mobileRxBytes;
                    mobileDeltaTxBytes = mobileDeltaTxBytes - mobileTxBytes;

                    setUsageToIdentifiers();

                    wiFiDeltaRxBytes = wiFiDeltaRxBytes + wiFiRxBytes;
                    wiFiDeltaTxBytes = wiFiDeltaTxBytes + wiFiTxBytes;
                    mobileDeltaRxBytes = mobileDeltaRxBytes + mobileRxBytes;
                    mobileDeltaTxBytes = mobileDeltaTxBytes + mobileTxBytes;

                    long totalUsageBytes = wiFiRxBytes + wiFiTxBytes + mobileRxBytes + mobileTxBytes;

                    // Assumes exactly one second between samples: a growth of 51,200 bytes gives
                    // 50.0 KB/s.
                    float currentSpeed = (float) ((totalUsageBytes - totalUsageBytesSecondAgo) / 1024.0);

                    if (mNotificationStyle == MainActivity.NOTIFICATION_TYPE_1_APP) {
                        List<AppInfo> appUsage = getAppUsage();
                        if (appUsage.size() > 0) {
                            AppInfo appInfo = appUsage.get(0);
                            // The label lookup falls back to "Unknown" when the package name
                            // cannot be resolved to an installed app.
                            appInfo.appPackageName = mPackageManager.getNameForUid(appInfo.uid);
                            String appName = "Unknown";
                            try {
                                appName = mPackageManager.getApplicationLabel(mPackageManager.getApplicationInfo(appInfo.appPackageName, 0)).toString();
                            } catch (PackageManager.NameNotFoundException ignored) {
                            }
                            // The app speed is that app's bytes gained since the previous scan,
                            // divided by 1024.
                            if (isRunning & !isRunningFirstTime)
                                updateNotification(appName, appInfo.totalSize / 1024f);
                        } else {
                            if (isRunning & !isRunningFirstTime)
                                updateNotification("No Application", currentSpeed);
                        }
                    } else {
                        if (isRunning & !isRunningFirstTime)
                            updateNotification("", currentSpeed);
                    }

                    if (mListener != null) {
                        SpeedInfoHandlerObject obj = new SpeedInfoHandlerObject();
                        obj.speed = currentSpeed;
                        obj.info = info;
                        Message msg = new Message();
                        msg.obj = obj;
                        // Posting through the Handler moves the listener call onto the thread that
                        // created the Handler.
                        if (isRunning & !isRunningFirstTime)
                            handler.sendMessage(msg);
                    }

                    int monthDayNow = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
                    if (monthDayNow != monthDaySecondAgo) {
                    }

                    monthDaySecondAgo = monthDayNow;

                    // Every 11 ticks (about 11 seconds) the unsaved deltas are added to today's
                    // row, then zeroed so the same bytes are never added twice.
                    if (sleepCount % 11 == 0) {
                        sleepCount = 0;
                        setUsageToDbForToday();
                        // setting delta Identifiers to zero because all bytes used are already saved
                        setDeltaIdentifiersToZero();
                    }
                    if (System.currentTimeMillis() / 1000 % 11 == 0) {
                    }
                    isRunningFirstTime = false;
                }
            }
        });

        /**
         * Created without an explicit Looper, so it uses the constructing thread's Looper, the
         * main one here because the refresher is built in onCreate.
         */
        Handler handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                // The type argument is always 0 from this caller.
                mListener.onSpeedChanged(0, ((SpeedInfoHandlerObject) (msg.obj)).speed,
                        ((SpeedInfoHandlerObject) (msg.obj)).info);
                return false;
            }
        });

        /**
         * Reads cumulative counts since boot; Wi-Fi is derived as everything that is not mobile,
         * so it includes traffic on any other interface.
         */
        private void setUsageToIdentifiers() {
            mobileRxBytes = TrafficStats.getMobileRxBytes();
            mobileTxBytes = TrafficStats.getMobileTxBytes();
            wiFiRxBytes = TrafficStats.getTotalRxBytes() - mobileRxBytes;
            wiFiTxBytes = TrafficStats.getTotalTxBytes() - mobileTxBytes;
        }

        /**
         * Set deltaIdentifiers to zero because all bytes used are
         * already saved to db.
         */
        private void setDeltaIdentifiersToZero() {
            wiFiDeltaRxBytes = 0;
            wiFiDeltaTxBytes = 0;
            mobileDeltaRxBytes = 0;
            mobileDeltaTxBytes = 0;
        }

        /**
         * Adds the delta usage to today's row in the db.
         */
        private void setUsageToDbForToday() {
            // When the day changes, totals for the new day are loaded first (zero if no row), so
            // bytes counted since the last save go to the new day.
            int dayDifference = Tools.getTodayIntegerDaySinceStartPoint();
            if (dayDifference != lastDayDifference) {
                initUsageFromDbForToday();
            }
            DBaseHelper dBaseHelper = new DBaseHelper(getApplicationContext(), DBaseHelper.DAILY_USAGE_DB, 1);
            SQLiteDatabase sqLiteDatabase = dBaseHelper.getWritableDatabase();
            ContentValues cv = new ContentValues();
            wiFiDbTodayRxBytes += wiFiDeltaRxBytes;
            // A counter drop can make a delta negative; each total is floored at zero.
            if (wiFiDbTodayRxBytes < 0) wiFiDbTodayRxBytes = 0;
            wiFiDbTodayTxBytes += wiFiDeltaTxBytes;
            if (wiFiDbTodayTxBytes < 0) wiFiDbTodayTxBytes = 0;
            mobileDbTodayRxBytes += mobileDeltaRxBytes;
            if (mobileDbTodayRxBytes < 0) mobileDbTodayRxBytes = 0;
            mobileDbTodayTxBytes += mobileDeltaTxBytes;
            if (mobileDbTodayTxBytes < 0) mobileDbTodayTxBytes = 0;

            cv.put("day", dayDifference);
            cv.put("wifi_down", wiFiDbTodayRxBytes);
            cv.put("wifi_up", wiFiDbTodayTxBytes);
            cv.put("mobile_down", mobileDbTodayRxBytes);
            cv.put("mobile_up", mobileDbTodayTxBytes);
            // Acts as an upsert keyed on the day: insert when no row exists, otherwise overwrite
            // the four columns.
            Cursor cursor = sqLiteDatabase.query(DBaseHelper.DAILY_USAGE_DB_TABLE, null, "day=?", new String[]{"" + dayDifference}, null, null, null);
            if (cursor.getCount() == 0)
                sqLiteDatabase.insert(DBaseHelper.DAILY_USAGE_DB_TABLE, null, cv);
            else
                sqLiteDatabase.update(DBaseHelper.DAILY_USAGE_DB_TABLE, cv, "day=?", new String[]{"" + dayDifference});
            cursor.close();
            sqLiteDatabase.close();
            dBaseHelper.close();
        }

        /**
         * function gets usage from database for current day.
         */
        private void initUsageFromDbForToday() {
            // Reset first so a day with no row starts from zero.
            wiFiDbTodayRxBytes = 0;
            wiFiDbTodayTxBytes = 0;
            mobileDbTodayRxBytes = 0;
            mobileDbTodayTxBytes = 0;

            DBaseHelper dBaseHelper = new DBaseHelper(getApplicationContext(), DBaseHelper.DAILY_USAGE_DB, 1);
            SQLiteDatabase sqLiteDatabase = dBaseHelper.getReadableDatabase();
            Calendar instance = Calendar.getInstance();
            int year = instance.get(Calendar.YEAR);
            int month = instance.get(Calendar.MONTH) + 1;
            int day = instance.get(Calendar.DAY_OF_MONTH);
            // Same day key as getTodayInfo uses for its reads.
            int diffBitweenDates = Tools.diffBitweenDates(year, month, day, 1970, 1, 1);
            Cursor cursor = sqLiteDatabase.query(DBaseHelper.DAILY_USAGE_DB_TABLE, null, "day=?", new String[]{"" + diffBitweenDates}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                wiFiDbTodayRxBytes = cursor.getLong(cursor.getColumnIndex("wifi_down"));
                wiFiDbTodayTxBytes = cursor.getLong(cursor.getColumnIndex("wifi_up"));
                mobileDbTodayRxBytes = cursor.getLong(cursor.getColumnIndex("mobile_down"));
                mobileDbTodayTxBytes = cursor.getLong(cursor.getColumnIndex("mobile_up"));
            }
            // Stored so setUsageToDbForToday can tell when the date has moved on.
            lastDayDifference = diffBitweenDates;
            cursor.close();
            sqLiteDatabase.close();
            dBaseHelper.close();
        }

        /**
         * A Java Thread can start only once, so calling this again on the same refresher throws.
         */
        public void startRefreshing() {
            isRunning = true;
            initUsageFromDbForToday();
            monthDaySecondAgo = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
            thread.start();
        }

        /**
         * Only clears the flag; the thread is not interrupted and ends after finishing its current
         * tick.
         */
        public void stopRefreshing() {
            isRunning = false;
        }
    }
}
