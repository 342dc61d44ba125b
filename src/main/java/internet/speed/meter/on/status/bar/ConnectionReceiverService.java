/*
 * Keeps a ConnectivityReceiver registered for connectivity changes while it lives, so the meter
 * service is started again when the connection comes back.
 */
package internet.speed.meter.on.status.bar;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.IBinder;

public class ConnectionReceiverService extends Service {

    private ConnectivityReceiver mConnectivityReceiver = new ConnectivityReceiver();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        registerReceiver(mConnectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mConnectivityReceiver);
    }
}
