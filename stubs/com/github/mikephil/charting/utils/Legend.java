/*
 * Stand-in for the old chart library (the API with XLabels and YLabels; not served by any registry
 * here). The charts draw their data plainly: a bar chart draws filled bars and a line chart draws
 * lines, each in its data set's colour, on a white background; there are no axes, labels, legend,
 * animation or zoom, and the styling setters are accepted and have no effect.
 */
package com.github.mikephil.charting.utils;

public class Legend {
    public void setTextColor(int color) {
    }
}
