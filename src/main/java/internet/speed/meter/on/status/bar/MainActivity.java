/*
 * Main screen of the meter. It shows today's mobile and Wi-Fi usage, lets the user move the
 * overlay position and switch the notification type, and routes buttons to the statistics, report
 * and settings screens. Every navigation button stores its target in openNextActivityClass and
 * calls showAds, which on every third request shows an interstitial first and opens the target
 * when the ad closes. Background work, a two-second permission poll and a five-second statistics
 * refresher, posts codes to handler instead of touching views. Configuration changes go out to
 * other components as a CONFIGURATION_CHANGED_INTENT broadcast built by broadcastConfigurations.
 */
package internet.speed.meter.on.status.bar;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.squareup.picasso.Picasso;

import internet.speed.meter.on.status.bar.ads.AdvListener;
import internet.speed.meter.on.status.bar.ads.AdvTypeChanger;
import internet.speed.meter.on.status.bar.utils.Tools;

import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends Activity implements
        PositionSeekBar.OnPositionSeekBarProgressChangeListener,
        View.OnClickListener {

    /**
     * These are the what codes handled by handler. The poll timer sends the two permission codes,
     * the refresher thread sends the statistics code, and the banner listener sends the hide
     * codes.
     */
    private static final int HANDLER_PERMISSION_ERROR_CHANGE_TEXT = 1;
    private static final int HANDLER_PERMISSION_GRANTED_CHANGE_TEXT = 2;

    private static final int HANDLER_UPDATE_STATISTICS = 3;
    private static final int HANDLER_HIDE_DOESNT_APP_WORK_TEXT = 4;
    private static final int HANDLER_HIDE_DOESNT_APP_WORK = 5;


    private static final int REALTIME_SPEED_POINT_COUNT = 30;

    private static final int REALTIME_CHART_BACKGROUND_COLOR = Color.WHITE;

    private static final int REALTIME_CHART_DOWNLOAD_COLOR = 0xff417cfe;
    private static final int REALTIME_CHART_UPLOAD_COLOR = 0xfffebf34;

    /**
     * Action of the broadcast sent by broadcastConfigurations. The EXTRA_ keys below name its
     * extras, and EXTRA_NOTIFICATION_TYPE also names the stored preference.
     */
    public static final String CONFIGURATION_CHANGED_INTENT = "config.change.intent";

    public static final String EXTRA_ENABLE_VALUE = "extra.enable.value";
    public static final String EXTRA_RELIABILITY_VALUE = "extra.reliability.value";
    public static final String EXTRA_OVERLAY_POSITION_VALUE = "extra.overlay.position.value";
    public static final String EXTRA_NOTIFICATION_TYPE = "extra.notification.type";

    /**
     * The two values held in mNotificationType; refreshNotificationTypeLayout flips between them.
     */
    public static final int NOTIFICATION_TYPE_1_APP = 0;
    public static final int NOTIFICATION_TYPE_2_STANDARD = 1;


    private PositionSeekBar mOverlayPositionSeekBar;
    private int mNotificationType;

    /**
     * Created anew in each onResume, then interrupted and dropped in onPause, so at most one
     * refresher runs while the screen is visible.
     */
    private Thread mUsageRefresherThread;

    /**
     * The two-second permission poll, started in onCreate and cancelled in onDestroy.
     */
    private Timer timer;

    private TextView mInfoTextView;

    /**
     * Starting at 2 makes the first showAds call reach 3, so the interstitial is offered on the
     * first request and then on every third one (3, 6, 9 and so on).
     */
    private int mAdsRequestCount = 2;


    /**
     * Last known overlay permission. The poll timer uses it to act once when permission goes from
     * denied to granted, and the info text click uses it to choose between the settings page and
     * SolveProblemActivity.
     */
    private boolean isOverlayPermissionGranted = false;

    private InterstitialAd interstitial;

    /**
     * Screen to open after the current ad step. Null means there is nothing to open, and
     * showNextActivity clears it after use so that a later ad close opens nothing.
     */
    private Class openNextActivityClass = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        float dipUnit = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, this.getResources().getDisplayMetrics());

        interstitial = new InterstitialAd(MainActivity.this);
        interstitial.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        final AdRequest in_adRequest = new AdRequest.Builder().build();
        interstitial.loadAd(in_adRequest);
        // Closing the interstitial starts loading the next one, then opens the screen that was
        // pending when the ad was shown.
        interstitial.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                super.onAdClosed();
                interstitial.loadAd(in_adRequest);
                showNextActivity();
            }
        });
        isOverlayPermissionGranted = checkDrawOverlayPermission();

        mInfoTextView = (TextView) findViewById(R.id.info_text_view);
        mInfoTextView.setOnClickListener(this);

        mNotificationType = Tools.getIntPreferences(this, EXTRA_NOTIFICATION_TYPE, NOTIFICATION_TYPE_1_APP);

        refreshTodayStatisticsTextViews();

        refreshNotificationTypeLayout(false);

        findViewById(R.id.exit_view).setOnClickListener(this);
        findViewById(R.id.settings_view).setOnClickListener(this);
        findViewById(R.id.usage_statistics_button).setOnClickListener(this);
        findViewById(R.id.app_usage_statistics_button).setOnClickListener(this);
        findViewById(R.id.speed_detailed_report).setOnClickListener(this);

        findViewById(R.id.notification_type_view).setOnClickListener(this);


        mOverlayPositionSeekBar = (PositionSeekBar) findViewById(R.id.overlay_position_seek_bar);
        mOverlayPositionSeekBar.setOnPositionSeekBarProgressChangeListener(this);
        // Restores the saved overlay position, or 50 when none was stored. PositionSeekBar writes
        // this same key on release.
        mOverlayPositionSeekBar.setProgress(Tools.getIntPreferences(this, PositionSeekBar.EXTRA_OVERLAY_POSITION_VALUE, 50));


        // The overlay service starts here only when drawing over other apps is allowed; otherwise
        // the poll below starts it once permission appears.
        if (checkDrawOverlayPermission()) {
            startService(new Intent(this, CornersHolder.class));
        }

        startService(new Intent(this, ConnectionReceiverService.class));

        timer = new Timer();
        // Polls every 2000 ms, starting at once. While permission is missing it keeps posting the
        // permission error code. The first tick that finds permission granted flips the flag,
        // starts the overlay service, posts the granted code and loads the banner; later ticks
        // then do nothing.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (!checkDrawOverlayPermission()) {
                    handler.sendEmptyMessage(HANDLER_PERMISSION_ERROR_CHANGE_TEXT);
                } else {
                    if (!isOverlayPermissionGranted) {
                        isOverlayPermissionGranted = true;
                        startService(new Intent(MainActivity.this, CornersHolder.class));
                        handler.sendEmptyMessage(HANDLER_PERMISSION_GRANTED_CHANGE_TEXT);
                        initBanner();
                    }
                }
            }
        }, 0L, 2000L);

        // When permission already exists the banner loads now, because the poll will never see a
        // change from denied to granted.
        if (checkDrawOverlayPermission()) initBanner();
    }

    public void showAds() {
        mAdsRequestCount++;

        // With the counter at 5, the next call makes 6 and takes this branch; at 4, it makes 5 and
        // the target opens at once.
        if (mAdsRequestCount % 3 == 0) {
            Log.i("tags", "interstital");
            if (interstitial.isLoaded()) {
                interstitial.show();
            } else {
                showNextActivity();
                if (!interstitial.isLoading()) {
                    AdRequest in_adRequest = new AdRequest.Builder().build();
                    interstitial.loadAd(in_adRequest);
                }
            }
        } else {
            showNextActivity();
        }
    }

    public void showNextActivity() {
        if (openNextActivityClass != null) {
            startActivity(new Intent(MainActivity.this, openNextActivityClass));
            openNextActivityClass = null;
        }
    }


    /**
     * Created as a field of the activity, so it is bound to the main thread's looper and its
     * callback runs on the thread where views may be changed.
     */
    Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case HANDLER_PERMISSION_GRANTED_CHANGE_TEXT:
                    mInfoTextView.setText(getResources().getString(R.string.doesnt_app_work_properly));
                    mInfoTextView.setTextColor(getResources().getColor(R.color.orange));
                    break;
                case HANDLER_PERMISSION_ERROR_CHANGE_TEXT:
                    mInfoTextView.setText(getResources().getString(R.string.app_will_now_work_properly));
                    mInfoTextView.setTextColor(Color.RED);
                    break;
                case HANDLER_UPDATE_STATISTICS:
                    // The refresher thread passes the TodayInfo it read as the message object.
                    TodayInfo todayInfo = (TodayInfo) msg.obj;

                    ((TextView) findViewById(R.id.main_fragment_mobile_today_usage_text_view)).setText(todayInfo.mobileTodayUsage);
                    ((TextView) findViewById(R.id.main_fragment_wifi_today_usage_text_view)).setText(todayInfo.wifiTodayUsage);
                    break;

                case HANDLER_HIDE_DOESNT_APP_WORK_TEXT:
                    ((TextView) findViewById(R.id.info_text_view)).setText("");
                    break;
                case HANDLER_HIDE_DOESNT_APP_WORK:
                    findViewById(R.id.info_text_view).setVisibility(View.GONE);

                default:
                    break;
            }
            return true;
        }
    });

    /**
     * Tries the AdvTypeChanger source first and falls back to an AdMob banner when that source
     * reports failure. Either way, the info text is cleared and then hidden about two seconds
     * later.
     */
    public void initBanner() {
        final AdvTypeChanger adv = new AdvTypeChanger(this.getApplicationContext());
        adv.setOnADVListener(new AdvListener() {
            @Override
            public void onAdvLoaded(final String title, final String url, final String packageName) {
                // View work is posted to the UI thread because the callback may arrive on another
                // thread. Any exception while setting up the image is ignored.
                MainActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            final ImageView v = (ImageView) MainActivity.this.findViewById(R.id.myOwnAd);
                            v.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    adv.setAdvClicked();
                                    // Opens the store page for the advertised package, or the web
                                    // store page when no app handles the market scheme.
                                    Uri uri = Uri.parse("market://details?id=" + packageName);
                                    Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                                    try {
                                        MainActivity.this.startActivity(goToMarket);
                                    } catch (ActivityNotFoundException e) {
                                        MainActivity.this.startActivity(new Intent(
                                                Intent.ACTION_VIEW,
                                                Uri.parse("http://play.google.com/store/apps/details?id="
                                                        + packageName)));
                                    }
                                }
                            });
                            Picasso.with(MainActivity.this).load(url).into(v);
                            v.setVisibility(View.VISIBLE);
                            ((TextView) findViewById(R.id.info_text_view)).setText("");
                        } catch (Exception ex) {
                        }
                    }

                });
                try {
                    // Blocks the thread that delivered onAdvLoaded for two seconds, and only then
                    // is the info text hidden.
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                MainActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        findViewById(R.id.info_text_view).setVisibility(View.GONE);
                    }
                });
            }

            @Override
            public void onAdvFailed() {
                MainActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Fallback banner: when it loads, the info text is emptied at once and
                        // hidden two seconds later through handler.
                        AdView adView = (AdView) MainActivity.this.findViewById(R.id.adView);
                        AdRequest adRequest = new AdRequest.Builder().build();
                        adView.setAdListener(new AdListener() {
                            @Override
                            public void onAdLoaded() {
                                super.onAdLoaded();
                                handler.sendEmptyMessage(HANDLER_HIDE_DOESNT_APP_WORK_TEXT);
                                handler.sendEmptyMessageDelayed(HANDLER_HIDE_DOESNT_APP_WORK, 2000);
                            }
                        });
                        adView.loadAd(adRequest);
                    }
                });
            }
        });
    }

    public void refreshTodayStatisticsTextViews() {
        // Fills the same fields the refresher updates later, so the screen is not blank for the
        // first five seconds.
        TodayInfo todayInfo = Tools.getTodayInfo(this);

        ((TextView) findViewById(R.id.main_fragment_mobile_today_usage_text_view)).setText(todayInfo.mobileTodayUsage);
        ((TextView) findViewById(R.id.main_fragment_wifi_today_usage_text_view)).setText(todayInfo.wifiTodayUsage);
    }

    public boolean checkDrawOverlayPermission() {
        // Before Android 6.0 the overlay permission is granted at install time, so it is treated
        // as always present.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        } else {
            return Settings.canDrawOverlays(this);
        }
    }

    @Override
    public void onOverlayProgressChanged(int progress) {
        // Broadcasts on every touch event, so the overlay follows the drag live, while the value
        // itself is saved only on release.
        broadcastConfigurations();
    }

    @Override
    public void onOverlayProgressReleased() {
        // Releasing the bar counts as an ad request with no screen to open afterwards.
        openNextActivityClass = null;
        showAds();
    }


    public void broadcastConfigurations() {
        Intent serviceConfigChangeIntent = new Intent(CONFIGURATION_CHANGED_INTENT);
        serviceConfigChangeIntent.putExtra(EXTRA_ENABLE_VALUE, Tools.getBooleanPreferences(this, EXTRA_ENABLE_VALUE, true));
        // Reliability is always sent as 1, and the enable flag comes from preferences with true as
        // the default.
        serviceConfigChangeIntent.putExtra(EXTRA_RELIABILITY_VALUE, 1);
        // Sends the bar's current progress, which during a drag may not yet be stored.
        serviceConfigChangeIntent.putExtra(EXTRA_OVERLAY_POSITION_VALUE, mOverlayPositionSeekBar.getProgress());
        serviceConfigChangeIntent.putExtra(EXTRA_NOTIFICATION_TYPE, mNotificationType);
        serviceConfigChangeIntent.putExtra("extra.show.only.when.connected", Tools.getBooleanPreferences(this, "extra.show.only.when.connected", true));
        sendBroadcast(serviceConfigChangeIntent);
    }

    @Override
    public void onBackPressed() {
        RateBar rateBar = new RateBar(this);
        // The activity stays open when RateBar's show() returns true; otherwise back closes it.
        if (rateBar.show() == false) {
            finish();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.exit_view:
                finish();
                break;

            case R.id.settings_view:
                openNextActivityClass = SettingsActivity.class;
                showAds();

                break;

            case R.id.info_text_view:
                // Without permission, the system overlay settings page for this package opens with
                // request code 101. With permission, the text leads to SolveProblemActivity.
                if (!isOverlayPermissionGranted) {
                    Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                            Uri.parse("package:" + getPackageName()));
                    startActivityForResult(intent, 101);
                    Log.i("tags", "permission click");
                } else {
                    startActivity(new Intent(MainActivity.this, SolveProblemActivity.class));
                }
                break;

            case R.id.usage_statistics_button:
                openNextActivityClass = UsageStatisticsActivity.class;
                showAds();
                break;

            case R.id.app_usage_statistics_button:
                openNextActivityClass = ApplicationUsageActivity.class;
                showAds();
                break;

            case R.id.speed_detailed_report:
                openNextActivityClass = SpeedReportActivity.class;
                showAds();
                break;

            case R.id.notification_type_view:
                // Toggling the type counts as an ad request but opens no screen.
                openNextActivityClass = null;
                showAds();
                refreshNotificationTypeLayout(true);
                break;
        }
    }

    /**
     * With isChanging false it only shows the view for the current type. With isChanging true it
     * flips the type first, then stores it and broadcasts it. For example, type 0 (app) with
     * isChanging true becomes 1, and the standard view is shown.
     */
    public void refreshNotificationTypeLayout(boolean isChanging) {

        switch (mNotificationType) {
            case NOTIFICATION_TYPE_1_APP:

                if (isChanging) {
                    mNotificationType = NOTIFICATION_TYPE_2_STANDARD;

                    findViewById(R.id.notification_type_2_standard_view).setVisibility(View.VISIBLE);
                    findViewById(R.id.notification_type_1_app_view).setVisibility(View.INVISIBLE);

                } else {
                    findViewById(R.id.notification_type_2_standard_view).setVisibility(View.INVISIBLE);
                    findViewById(R.id.notification_type_1_app_view).setVisibility(View.VISIBLE);
                }
                break;

            case NOTIFICATION_TYPE_2_STANDARD:
                if (isChanging) {

                    mNotificationType = NOTIFICATION_TYPE_1_APP;

                    findViewById(R.id.notification_type_2_standard_view).setVisibility(View.INVISIBLE);
                    findViewById(R.id.notification_type_1_app_view).setVisibility(View.VISIBLE);

                } else {
                    findViewById(R.id.notification_type_2_standard_view).setVisibility(View.VISIBLE);
                    findViewById(R.id.notification_type_1_app_view).setVisibility(View.INVISIBLE);
                }
                break;
        }


        if (isChanging) {
            Tools.writeIntPreferences(this, EXTRA_NOTIFICATION_TYPE, mNotificationType);
            broadcastConfigurations();
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Waits five seconds before each read, reads today's totals off the UI thread and posts
        // them to handler. An exception from one read is printed and the loop goes on.
        mUsageRefresherThread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (true) {
                    try {
                        Thread.sleep(5000);
                    } catch (InterruptedException e) {
                        // interrupted in onPause: stop refreshing
                        return;
                    }
                    try {
                        TodayInfo todayInfo = Tools.getTodayInfo(MainActivity.this);
                        Message msg = new Message();
                        msg.obj = todayInfo;
                        msg.what = HANDLER_UPDATE_STATISTICS;
                        handler.sendMessage(msg);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        });
        mUsageRefresherThread.start();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Interrupting the sleep makes the refresher return, which ends the loop started in
        // onResume.
        mUsageRefresherThread.interrupt();
        mUsageRefresherThread = null;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        timer.cancel();
    }

}
