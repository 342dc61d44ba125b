/*
 * Stand-in for the old chart library (the API with XLabels and YLabels; not served by any registry
 * here). A renderer is not rebuilt: the charts keep the data they are given and draw nothing beyond
 * a plain background; the styling setters are accepted and have no effect.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.utils.XLabels;

public class BarChart extends Chart<BarData> {
    private final XLabels mXLabels = new XLabels();

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public XLabels getXLabels() {
        return mXLabels;
    }

    public void setDrawValueAboveBar(boolean enabled) {
    }

    public void setDrawValuesForWholeStack(boolean enabled) {
    }

    public void setDrawUnitsInChart(boolean enabled) {
    }

    public void set3DEnabled(boolean enabled) {
    }

    public void setDrawLegend(boolean enabled) {
    }

    public void setValueTextSize(float size) {
    }

    public void setMaxVisibleValueCount(int count) {
    }

    public void animateY(int durationMillis) {
    }
}
