// Stand-in for MPAndroidChart (not served here): the chart's legend. It keeps its settings; the
// stand-in LineChart draws no legend.
package com.github.mikephil.charting.components;

public class Legend extends ComponentBase {

    public enum LegendForm {
        LINE
    }

    private LegendForm form;
    private boolean drawInside = false;

    public Legend() {
    }

    public void setForm(LegendForm form) {
        this.form = form;
    }

    public void setDrawInside(boolean value) {
        this.drawInside = value;
    }

}
