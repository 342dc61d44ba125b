/*
 * A plain holder that pairs a TodayInfo with a speed value in package-private fields.
 */
package internet.speed.meter.on.status.bar;

public class SpeedInfoHandlerObject {
    TodayInfo info;
    float speed;
}
