/*
 * Fetches a short ad description from a remote text file named after the app's package and reports
 * the result through an AdvListener. The work runs on a background thread that splits the text
 * into title, image URL and package. It keeps the last image URL and a per-URL show counter in
 * default shared preferences. It reports a loaded ad only while that counter allows it and the
 * advertised package is not installed on the device. The lookup starts when a listener is set, and
 * each path through the thread, including any exception, ends in a listener callback.
 */
package internet.speed.meter.on.status.bar.ads;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;

public class AdvTypeChanger {
    /**
     * Maximum number of times the same image URL is reported as loaded; further lookups report
     * failure until the URL changes.
     */
    public static int ADV_SHOWN_COUNT = 2000;
    /**
     * Held so the background thread can reach the package name, default preferences and the
     * package manager.
     */
    private Context context;
    /**
     * Built up from the title field as words separated by "|", each followed by a space.
     */
    private String advTitle = "";
    private String imgUrl = "";
    private String advPackage = "";
    /**
     * Preference keys for the last fetched image URL and how many times it has been reported; they
     * live in the app's default shared preferences alongside other settings.
     */
    private static String EXTRA_IMAGE_URL = "image.url";
    private static String EXTRA_ADV_SHOWN_COUNT = "image.shown.count";
    /**
     * A Thread object can be started only once, so each AdvTypeChanger performs at most one
     * lookup. The callbacks below run on this thread, not on the UI thread.
     */
    private  Thread checkAdv = new Thread(new Runnable() {
        @Override
        public void run() {
            URL MyServer;
            String MYURI;
            // The remote file name is the app's own package name plus ".txt".
            MYURI = "https://adserver.example/adv/" + context.getPackageName()+".txt";
            try {

                MyServer = new URL(MYURI);
                URLConnection conn = MyServer.openConnection();
                InputStream is = conn.getInputStream();
                StringBuilder total = new StringBuilder();
                // Lines are appended without separators, so any line breaks in the response vanish
                // before splitting.
                try (BufferedReader r = new BufferedReader(new InputStreamReader(is))) {
                    String line;
                    while ((line = r.readLine()) != null) {
                        total.append(line);
                    }
                }
                String str = total.toString();
                // Fields are separated by "=": for "Big|Sale=pic.png=some.pkg" the title becomes
                // "Big Sale ", imgUrl "pic.png" and advPackage "some.pkg". Fields past the third
                // are ignored, and missing fields keep their prior values.
                String[] allFields = str.split("\\=");
                for (int i = 0; i < allFields.length; i++) {
                    if (i == 0) {
                        String[] title = allFields[0].split("\\|");
                        for (int j = 0; j < title.length; j++)
                            advTitle += title[j] + " ";
                    }
                    if (i == 1)
                        imgUrl = allFields[1];
                    if (i == 2)
                        advPackage = allFields[2];
                }
                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
                String oldImgUrl;
                // The previous URL must be read before the write below overwrites it, otherwise
                // the comparison would always see the new URL.
                oldImgUrl = sp.getString(EXTRA_IMAGE_URL , "http");
                SharedPreferences.Editor ed = sp.edit();
                // The new URL is saved whatever the outcome, so the next run compares against this
                // one.
                ed.putString(EXTRA_IMAGE_URL, imgUrl);
                ed.commit();

                boolean isAdvByThisPackageNameClicked = false;
                if(isAdvByThisPackageNameClicked) {
                    listener.onAdvFailed();
                    return;
                }else {
                    // Same URL as last time: the shown counter decides whether it may be reported
                    // again.
                    if (oldImgUrl.equals(imgUrl)) {
                        int shownCount = sp.getInt(EXTRA_ADV_SHOWN_COUNT , 0);
                        // For example, a stored count of 1999 becomes 2000 and the ad is reported;
                        // on the next run 2000 is no longer below the limit, so only onAdvFailed
                        // is called.
                        if(shownCount < ADV_SHOWN_COUNT) {
                            shownCount++;
                            SharedPreferences.Editor ed1 = sp.edit();
                            ed1.putInt(EXTRA_ADV_SHOWN_COUNT, shownCount);
                            ed1.putString(EXTRA_IMAGE_URL, imgUrl);
                            ed1.commit();
                            // An advertised package that is already installed counts as a failure.
                            if (!isPackageInstalled(advPackage, context)) {
                                listener.onAdvLoaded(advTitle, imgUrl, advPackage);
                                return;
                            } else {
                                listener.onAdvFailed();
                                return;
                            }
                        }
                        //if shownCount == ADV_SHOWN_COUNT then we will not show any new adv till imgURL change
                        listener.onAdvFailed();
                    } else {
                        // A different URL resets the counter to 0 without incrementing it, so the
                        // first repeat of this URL raises it to 1.
                        SharedPreferences.Editor ed2 = sp.edit();
                        ed2.putInt(EXTRA_ADV_SHOWN_COUNT, 0);
                        ed2.commit();
                        if (!isPackageInstalled(advPackage, context)) {
                            listener.onAdvLoaded(advTitle, imgUrl, advPackage);
                            return;
                        } else {
                            listener.onAdvFailed();
                            return;
                        }
                    }
                }
        } catch (Exception e) {
            // Network, parsing or preference errors all end here as a failure report.
            listener.onAdvFailed();
        }

        }
    });
    private AdvListener listener;

    /**
     * The lookup starts in setOnADVListener, so the thread always has a listener to call.
     */
    public AdvTypeChanger(Context context){
        this.context = context;
    }

    /**
     * Stores true under the advertised package name as the preference key. That name comes from
     * the last parsed response, so it reflects the lookup only after the thread has parsed it.
     */
    public void setAdvClicked(){
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor ed = sp.edit();
        ed.putBoolean(advPackage , true);
        ed.commit();
    }

    /**
     * The listener is assigned before the thread starts, so the thread sees it. A second call
     * throws IllegalThreadStateException because the thread is already started.
     */
    public void setOnADVListener(AdvListener listener){
        this.listener = listener;
        checkAdv.start();
    }


    /**
     * Any package the package manager cannot find, via NameNotFoundException, is reported as not
     * installed; otherwise it is installed.
     */
    private boolean isPackageInstalled(String packagename, Context context) {
        PackageManager pm = context.getPackageManager();
        boolean installed = true;
        try {
            pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }
        return installed;
    }


}
