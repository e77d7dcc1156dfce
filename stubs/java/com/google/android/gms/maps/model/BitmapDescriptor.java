// Stand-in for the Google Maps Android API: a marker icon. Here it just keeps its bitmap.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {

    private final Bitmap bitmap;

    BitmapDescriptor(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    /** Stand-in accessor: the bitmap the icon was made from. */
    public Bitmap getBitmap() {
        return bitmap;
    }
}
