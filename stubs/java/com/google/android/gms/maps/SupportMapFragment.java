// Stand-in for the Google Maps Android API's map fragment. The real one hosts a map renderer that
// needs Google Play services on a device; no renderer here. Placed from layout XML with
// <fragment android:name="com.google.android.gms.maps.SupportMapFragment">, it shows a plain view
// and hands its GoogleMap to getMapAsync callbacks on the main looper, as the real one does.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

public class SupportMapFragment extends Fragment {

    private final GoogleMap map = new GoogleMap();

    public SupportMapFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout view = new FrameLayout(inflater.getContext());
        view.setBackgroundColor(0xFFE8E4DC);
        map.setContainer(view);
        return view;
    }

    @Override
    public void onDestroyView() {
        map.setContainer(null);
        super.onDestroyView();
    }

    /** The callback gets this fragment's one map, posted to the main looper. */
    public void getMapAsync(final OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(map);
            }
        });
    }
}
