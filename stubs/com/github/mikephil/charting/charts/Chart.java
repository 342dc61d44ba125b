/*
 * Stand-in for the old chart library (the API with XLabels and YLabels; not served by any registry
 * here). The charts draw their data plainly: a bar chart draws filled bars and a line chart draws
 * lines, each in its data set's colour, on a white background; there are no axes, labels, legend,
 * animation or zoom, and the styling setters are accepted and have no effect.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.utils.Legend;
import com.github.mikephil.charting.utils.ValueFormatter;
import com.github.mikephil.charting.utils.YLabels;

public abstract class Chart<T extends ChartData<?>> extends View {
    private final YLabels mYLabels = new YLabels();
    private final Legend mLegend = new Legend();
    private T mData;

    public Chart(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.WHITE);
    }

    public void setData(T data) {
        mData = data;
    }

    public T getData() {
        return mData;
    }

    public YLabels getYLabels() {
        return mYLabels;
    }

    public Legend getLegend() {
        return mLegend;
    }

    public void setDescription(String description) {
    }

    public void setPinchZoom(boolean enabled) {
    }

    public void setDoubleTapToZoomEnabled(boolean enabled) {
    }

    public void setValueFormatter(ValueFormatter formatter) {
    }

    public void setDrawYValues(boolean enabled) {
    }

    public void setDrawVerticalGrid(boolean enabled) {
    }
}
