package internet.speed.meter.on.status.bar;

/**
 * Speed change listener.
 */
public interface OnSpeedChangeListener {

    /**
     * Call this method when speed changed.
     *
     * @param currentBytesPerMillisecond current speed. After divide by 1024 you will get
     *                                   the value in KiB.
     */
    public void onSpeedChanged(int type, float currentBytesPerMillisecond, TodayInfo todayInfo);

}
