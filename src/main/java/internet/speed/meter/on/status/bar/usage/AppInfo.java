/*
 * Plain data holder for one app's traffic; the list adapter formats the size fields as byte
 * counts.
 */
package internet.speed.meter.on.status.bar.usage;

public class AppInfo {
    public String appName;
    public String appPackageName;
    public long totalSize;
    public long uploadSize;
    public long downloadSize;
    public int uid;

}
