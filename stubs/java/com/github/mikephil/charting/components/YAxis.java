// Stand-in for MPAndroidChart (not served here): one of the chart's two y axes.
package com.github.mikephil.charting.components;

public class YAxis extends AxisBase {

    private boolean drawZeroLine = false;

    public YAxis() {
    }

    public void setDrawZeroLine(boolean enabled) {
        this.drawZeroLine = enabled;
    }

}
