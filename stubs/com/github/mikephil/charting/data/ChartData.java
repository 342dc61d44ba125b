/*
 * Stand-in for the old chart library (the API with XLabels and YLabels; not served by any registry
 * here). The charts draw their data plainly: a bar chart draws filled bars and a line chart draws
 * lines, each in its data set's colour, on a white background; there are no axes, labels, legend,
 * animation or zoom, and the styling setters are accepted and have no effect.
 */
package com.github.mikephil.charting.data;

import java.util.List;

public abstract class ChartData<T extends DataSet<?>> {
    private final List<String> mXVals;
    private final List<T> mDataSets;

    public ChartData(List<String> xVals, List<T> dataSets) {
        mXVals = xVals;
        mDataSets = dataSets;
    }

    public List<String> getXVals() {
        return mXVals;
    }

    public List<T> getDataSets() {
        return mDataSets;
    }

    /** The largest value of all entries in all data sets, or 0 when there is none above 0. */
    public float getYMax() {
        float max = 0;
        for (T set : mDataSets) {
            for (Entry e : set.getYVals()) {
                max = Math.max(max, e.getVal());
            }
        }
        return max;
    }
}
