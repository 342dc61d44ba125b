/*
 * Stand-in for the old chart library (the API with XLabels and YLabels; not served by any registry
 * here). A renderer is not rebuilt: the charts keep the data they are given and draw nothing beyond
 * a plain background; the styling setters are accepted and have no effect.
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
}
