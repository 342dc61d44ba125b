/*
 * Callback pair through which the background ad lookup reports a loaded ad or a failure.
 */
package internet.speed.meter.on.status.bar.ads;

public interface AdvListener {
     void onAdvLoaded(String advTitle , String iconUrl ,String packageName);
     void onAdvFailed();
}
