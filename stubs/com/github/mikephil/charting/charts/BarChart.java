/*
 * Stand-in for the old chart library (the API with XLabels and YLabels; not served by any registry
 * here). The charts draw their data plainly: a bar chart draws filled bars and a line chart draws
 * lines, each in its data set's colour, on a white background; there are no axes, labels, legend,
 * animation or zoom, and the styling setters are accepted and have no effect.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.utils.XLabels;

public class BarChart extends Chart<BarData> {
    private final XLabels mXLabels = new XLabels();
    private final Paint mPaint = new Paint();

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * One slot per x value, each entry's bar in the slot of its x index, its height in proportion
     * to the largest value in the data.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        BarData data = getData();
        float max = data == null ? 0 : data.getYMax();
        if (max <= 0 || data.getXVals().isEmpty()) {
            return;
        }
        float slot = (float) getWidth() / data.getXVals().size();
        float scale = getHeight() / max;
        for (BarDataSet set : data.getDataSets()) {
            mPaint.setColor(set.getColor());
            for (BarEntry e : set.getYVals()) {
                float left = e.getXIndex() * slot;
                canvas.drawRect(left + slot * 0.1f, getHeight() - e.getVal() * scale,
                        left + slot * 0.9f, getHeight(), mPaint);
            }
        }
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
