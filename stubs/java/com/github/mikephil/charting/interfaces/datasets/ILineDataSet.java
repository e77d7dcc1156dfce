// Stand-in for MPAndroidChart (not served here): what LineChart reads from a line's data set to
// draw it.
package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.data.Entry;

public interface ILineDataSet {

    String getLabel();

    int getEntryCount();

    Entry getEntryForIndex(int index);

    int getColor();

    float getLineWidth();

    float getXMin();

    float getXMax();

    float getYMin();

    float getYMax();
}
