/*
 * On each broadcast it checks the active network and decides whether to start the CornersHolder
 * service.
 */
package internet.speed.meter.on.status.bar;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import internet.speed.meter.on.status.bar.utils.Tools;

public class ConnectivityReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {


        ConnectivityManager cm = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // A network that is still connecting counts as connected, and a null active network counts
        // as offline.
        boolean isConnected = activeNetwork != null &&
                activeNetwork.isConnectedOrConnecting();

        Log.i("tags", "connection changed**************************");

        if (isConnected) {
            if (Tools.checkDrawOverlayPermission(context)) {
                context.startService(new Intent(context, CornersHolder.class));
            }
        } else {
            // When offline, the service is still started if the user turned off the
            // only-when-connected preference. That preference defaults to true, so by default
            // nothing is started.
            if (!Tools.getBooleanPreferences(context, "extra.show.only.when.connected", true)) {
                context.startService(new Intent(context, CornersHolder.class));
            }
        }
    }
}
