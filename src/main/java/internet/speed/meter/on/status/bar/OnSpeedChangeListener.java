package internet.speed.meter.on.status.bar;

/**
 * Speed change listener.
 */
public interface OnSpeedChangeListener {

    /**
     * Call this method when speed changed.
     *
     * @param speed current speed in KB per second.
     */
    public void onSpeedChanged(int type, float speed, TodayInfo todayInfo);

}
