/*
 * Stand-in for the old chart library (the API with XLabels and YLabels; not served by any registry
 * here). A renderer is not rebuilt: the charts keep the data they are given and draw nothing beyond
 * a plain background; the styling setters are accepted and have no effect.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.LineData;

public class LineChart extends Chart<LineData> {
    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTouchEnabled(boolean enabled) {
    }

    public void setGridColor(int color) {
    }
}
