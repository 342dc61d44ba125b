/*
 * Stand-in for the old chart library (the API with XLabels and YLabels; not served by any registry
 * here). A renderer is not rebuilt: the charts keep the data they are given and draw nothing beyond
 * a plain background; the styling setters are accepted and have no effect.
 */
package com.github.mikephil.charting.data;

import java.util.List;

public class BarDataSet extends DataSet<BarEntry> {
    public BarDataSet(List<BarEntry> yVals, String label) {
        super(yVals, label);
    }

    public void setBarSpacePercent(float percent) {
    }
}
