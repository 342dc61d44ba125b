/*
 * Stand-in for the old chart library (the API with XLabels and YLabels; not served by any registry
 * here). A renderer is not rebuilt: the charts keep the data they are given and draw nothing beyond
 * a plain background; the styling setters are accepted and have no effect.
 */
package com.github.mikephil.charting.utils;

public class YLabels {
    public enum YLabelPosition {
        BOTH_SIDED
    }

    public void setPosition(YLabelPosition position) {
    }

    public void setFormatter(ValueFormatter formatter) {
    }

    public void setTextColor(int color) {
    }
}
