/*
 * Asks the user to rate the app when they leave the main screen, until they have rated it once.
 */
package internet.speed.meter.on.status.bar;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import internet.speed.meter.on.status.bar.utils.Tools;

public class RateBar {

    private static final String EXTRA_APP_RATED = "extra.app.rated";

    private Activity mActivity;

    public RateBar(Activity activity) {
        mActivity = activity;
    }

    /**
     * Returns false once the app has been rated; otherwise shows the dialog and returns true, and
     * the dialog's exit button closes the activity.
     */
    public boolean show() {
        if (Tools.getBooleanPreferences(mActivity, EXTRA_APP_RATED, false)) {
            return false;
        }
        new AlertDialog.Builder(mActivity)
                .setMessage(R.string.rate_app)
                .setPositiveButton(R.string.rate, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Tools.writeBooleanPreferences(mActivity, EXTRA_APP_RATED, true);
                        String packageName = mActivity.getPackageName();
                        try {
                            mActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
                        } catch (ActivityNotFoundException e) {
                            mActivity.startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("http://play.google.com/store/apps/details?id=" + packageName)));
                        }
                    }
                })
                .setNegativeButton(R.string.exit, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mActivity.finish();
                    }
                })
                .show();
        return true;
    }
}
