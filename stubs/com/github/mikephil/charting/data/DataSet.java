/*
 * Stand-in for the old chart library (the API with XLabels and YLabels; not served by any registry
 * here). A renderer is not rebuilt: the charts keep the data they are given and draw nothing beyond
 * a plain background; the styling setters are accepted and have no effect.
 */
package com.github.mikephil.charting.data;

import java.util.List;

public abstract class DataSet<T extends Entry> {
    private final List<T> mYVals;

    public DataSet(List<T> yVals, String label) {
        mYVals = yVals;
    }

    public List<T> getYVals() {
        return mYVals;
    }

    public void setColor(int color) {
    }
}
