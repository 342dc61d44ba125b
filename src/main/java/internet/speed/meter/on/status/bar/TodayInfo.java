/*
 * Holds today's mobile and WiFi usage as two public string fields.
 */
package internet.speed.meter.on.status.bar;

/**
 * 今日使用情况:已用流量、已用WiFi
 */
public class TodayInfo {
    public String mobileTodayUsage;
    public String wifiTodayUsage;

}
