/*
 * Whenever a broadcast arrives, whatever its action, it calls startService for
 * ConnectionReceiverService and for ConnectivityReceiver.
 */
package internet.speed.meter.on.status.bar;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ServiceStartBroadcastReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		context.startService(new Intent(context, ConnectionReceiverService.class));
		context.startService(new Intent(context, ConnectivityReceiver.class));
	}

}
