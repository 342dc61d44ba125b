/*
 * Builds a per-app traffic list when the screen opens. getAppUsage reads the numeric entries under
 * /proc/uid_stat and resolves each uid to a package name and label through the PackageManager. It
 * attaches received and sent byte counts from AppTrafficStats and sorts the result by total
 * traffic before AppsUsedTrafficListAdapter feeds it to the ListView. mPackageManager must be set
 * before getAppUsage runs, and the order of calls in onCreate guarantees that. The exit view only
 * finishes the activity.
 */
package internet.speed.meter.on.status.bar;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.ListView;

import internet.speed.meter.on.status.bar.usage.AppInfo;
import internet.speed.meter.on.status.bar.usage.AppsUsedTrafficListAdapter;
import internet.speed.meter.on.status.bar.utils.AppTrafficStats;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ApplicationUsageActivity extends Activity implements View.OnClickListener {


    private PackageManager mPackageManager;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.apps_usage);

        mPackageManager = getPackageManager();


        findViewById(R.id.exit_view).setOnClickListener(this);

        ListView appsListView = (ListView) findViewById(R.id.apps_list_view);

        // The list is built synchronously on the UI thread, so the screen appears only after every
        // uid has been resolved.
        AppsUsedTrafficListAdapter listAdapter = new AppsUsedTrafficListAdapter(this, getAppUsage());

        appsListView.setAdapter(listAdapter);
    }

    private List<AppInfo> getAppUsage() {

        List<AppInfo> apps = new ArrayList<>();
        File dir = new File("/proc/uid_stat");
        // When the directory is absent or cannot be read, list() returns null and the method
        // returns an empty list, which leaves the ListView empty.
        if (dir.list() != null) {
            for (String uid : dir.list()) {
                // An entry name that is not a number leaves uidInt at 0, so that entry is still
                // added, as uid 0.
                int uidInt = 0;
                try {
                    uidInt = Integer.parseInt(uid);
                } catch (NumberFormatException ex) {
                }


                AppInfo appInfo = new AppInfo();

                appInfo.uid = uidInt;
                appInfo.appPackageName = mPackageManager.getNameForUid(uidInt);


                // Kept when no installed package matches the resolved name.
                String appLabel = "Unknown";
                try {
                    appLabel = mPackageManager.getApplicationLabel(mPackageManager.getApplicationInfo(appInfo.appPackageName, 0)).toString();
                } catch (PackageManager.NameNotFoundException e) {
                }

                appInfo.appName = appLabel;

                appInfo.downloadSize = AppTrafficStats.getUidRxBytes(uidInt);
                appInfo.uploadSize = AppTrafficStats.getUidTxBytes(uidInt);

                apps.add(appInfo);
            }

            Collections.sort(apps, new Comparator<AppInfo>() {
                @Override
                public int compare(AppInfo lhs, AppInfo rhs) {
                    // Orders by upload plus download, largest first. It compares the totals rather
                    // than subtracting them, so a long difference is never cut to an int. For
                    // totals of 400 and 100 bytes the 400 one is listed first, and equal totals
                    // keep their read order.
                    if ((lhs.uploadSize + lhs.downloadSize) > (rhs.uploadSize + rhs.downloadSize)) {
                        return -1;
                    } else if ((lhs.uploadSize + lhs.downloadSize) < (rhs.uploadSize + rhs.downloadSize)) {
                        return 1;
                    } else {
                        return 0;
                    }
                }
            });
        }

        return apps;
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.exit_view:
                finish();
                break;
        }
    }
}
