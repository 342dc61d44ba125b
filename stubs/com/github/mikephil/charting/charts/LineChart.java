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
import android.graphics.Path;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;

public class LineChart extends Chart<LineData> {
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(2 * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Each data set as a line through its entries: x spread evenly over the x values, y in
     * proportion to the largest value in the data (all 0: along the bottom).
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        LineData data = getData();
        if (data == null) {
            return;
        }
        float step = (float) getWidth() / Math.max(1, data.getXVals().size() - 1);
        float bottom = getHeight() - mPaint.getStrokeWidth() / 2;
        float max = data.getYMax();
        float scale = max > 0 ? (bottom - mPaint.getStrokeWidth() / 2) / max : 0;
        for (LineDataSet set : data.getDataSets()) {
            Path path = new Path();
            boolean first = true;
            for (Entry e : set.getYVals()) {
                float x = e.getXIndex() * step;
                float y = bottom - e.getVal() * scale;
                if (first) {
                    path.moveTo(x, y);
                } else {
                    path.lineTo(x, y);
                }
                first = false;
            }
            mPaint.setColor(set.getColor());
            canvas.drawPath(path, mPaint);
        }
    }

    public void setTouchEnabled(boolean enabled) {
    }

    public void setGridColor(int color) {
    }
}
