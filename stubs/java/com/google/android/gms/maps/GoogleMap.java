// Stand-in for the Google Maps Android API. The real map is a renderer that needs Google Play
// services on a device; no host here has them, and there is no renderer here. This map keeps
// what the app gives it: the markers and polylines added to it, its camera, its map type, its
// listeners and its info-window adapter. The info window that is shown is placed in the
// fragment's plain view, so it can be read like any other view on the screen.
// Beyond the real API it has getMarkers() and getPolylines() to read what the map holds, and
// tapMarker(Marker) to act as a user's tap on a marker.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Predicate;

public final class GoogleMap {

    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_HYBRID = 4;

    private static final float MIN_ZOOM = 2f;
    private static final float MAX_ZOOM = 21f;

    public interface OnMarkerClickListener {
        /** Returns true when the click is consumed; false lets the map show the info window. */
        boolean onMarkerClick(Marker marker);
    }

    public interface OnInfoWindowCloseListener {
        void onInfoWindowClose(Marker marker);
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface InfoWindowAdapter {
        /** The whole window; null asks getInfoContents instead. */
        View getInfoWindow(Marker marker);

        /** The window's contents; null gives the default window (the title). */
        View getInfoContents(Marker marker);
    }

    private final List<Marker> markers = new ArrayList<Marker>();
    private final List<Polyline> polylines = new ArrayList<Polyline>();
    private final UiSettings uiSettings = new UiSettings();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private int nextMarkerId = 0;

    private int mapType = MAP_TYPE_NORMAL;
    private boolean trafficEnabled = false;
    private CameraPosition cameraPosition = new CameraPosition(new LatLng(0, 0), MIN_ZOOM);
    private boolean cameraIdlePending = false;

    private OnMarkerClickListener onMarkerClickListener;
    private OnInfoWindowCloseListener onInfoWindowCloseListener;
    private OnCameraIdleListener onCameraIdleListener;
    private InfoWindowAdapter infoWindowAdapter;

    /** The fragment's view; the shown info window is placed in it. */
    private ViewGroup container;
    private Marker infoWindowMarker;
    private View infoWindowView;

    GoogleMap() {
    }

    /** Called by SupportMapFragment when its view is made (null when the view goes). */
    void setContainer(ViewGroup container) {
        if (this.container != null && infoWindowView != null) {
            this.container.removeView(infoWindowView);
        }
        this.container = container;
        if (container != null && infoWindowView != null) {
            placeInfoWindowView(infoWindowView);
        }
    }

    // ---- settings

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setTrafficEnabled(boolean enabled) {
        trafficEnabled = enabled;
    }

    public void setMapType(int type) {
        mapType = type;
    }

    public int getMapType() {
        return mapType;
    }

    // ---- listeners

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        onMarkerClickListener = listener;
    }

    public void setOnInfoWindowCloseListener(OnInfoWindowCloseListener listener) {
        onInfoWindowCloseListener = listener;
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        onCameraIdleListener = listener;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    // ---- markers and lines

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker("m" + nextMarkerId++, options,
                new Consumer<Marker>() {
                    @Override
                    public void accept(Marker m) {
                        showInfoWindow(m);
                    }
                },
                new Predicate<Marker>() {
                    @Override
                    public boolean test(Marker m) {
                        return infoWindowMarker == m;
                    }
                });
        markers.add(marker);
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(options);
        polylines.add(polyline);
        return polyline;
    }

    /** Stand-in accessor: the markers on the map, in the order they were added. */
    public List<Marker> getMarkers() {
        return Collections.unmodifiableList(markers);
    }

    /** Stand-in accessor: the lines on the map, in the order they were added. */
    public List<Polyline> getPolylines() {
        return Collections.unmodifiableList(polylines);
    }

    // ---- camera

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    public void moveCamera(CameraUpdate update) {
        applyCamera(update);
    }

    /** There is no animation here: the camera is where the update says at once. */
    public void animateCamera(CameraUpdate update) {
        applyCamera(update);
    }

    private void applyCamera(CameraUpdate update) {
        float zoom = cameraPosition.zoom;
        if (update.bounds != null) {
            zoom = zoomToFit(update.bounds, update.padding);
        } else if (!Float.isNaN(update.zoom)) {
            zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, update.zoom));
        }
        cameraPosition = new CameraPosition(update.target, zoom);

        // The camera-idle listener hears of the move once it has ended, on the main looper, as
        // after a real move. Moves made before it runs are reported once.
        if (!cameraIdlePending) {
            cameraIdlePending = true;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    cameraIdlePending = false;
                    if (onCameraIdleListener != null) {
                        onCameraIdleListener.onCameraIdle();
                    }
                }
            });
        }
    }

    /**
     * The largest zoom at which the bounds fit the map view less the padding: at zoom z the world
     * is 256 * 2^z dp wide (Web Mercator). A single point gives the largest zoom.
     */
    private float zoomToFit(LatLngBounds bounds, int padding) {
        float density = 1f;
        float widthPx = 0;
        float heightPx = 0;
        Context context = container != null ? container.getContext() : null;
        if (context != null) {
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            density = metrics.density;
            widthPx = container.getWidth() > 0 ? container.getWidth() : metrics.widthPixels;
            heightPx = container.getHeight() > 0 ? container.getHeight() : metrics.heightPixels;
        }
        if (widthPx <= 0 || heightPx <= 0) {
            widthPx = 320 * density;
            heightPx = 480 * density;
        }
        double widthDp = Math.max(1, (widthPx - 2 * padding) / density);
        double heightDp = Math.max(1, (heightPx - 2 * padding) / density);

        double lngFraction = (bounds.northeast.longitude - bounds.southwest.longitude) / 360.0;
        double latFraction = (mercatorY(bounds.northeast.latitude) - mercatorY(bounds.southwest.latitude))
                / (2 * Math.PI);

        double zoom = MAX_ZOOM;
        if (lngFraction > 0) {
            zoom = Math.min(zoom, log2(widthDp / (256 * lngFraction)));
        }
        if (latFraction > 0) {
            zoom = Math.min(zoom, log2(heightDp / (256 * latFraction)));
        }
        return (float) Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
    }

    private static double mercatorY(double latitude) {
        double lat = Math.max(-85.0511, Math.min(85.0511, latitude));
        return Math.log(Math.tan(Math.PI / 4 + Math.toRadians(lat) / 2));
    }

    private static double log2(double value) {
        return Math.log(value) / Math.log(2);
    }

    // ---- info window

    private void showInfoWindow(Marker marker) {
        // Another marker's window closes first, through the close listener.
        if (infoWindowMarker != null && infoWindowMarker != marker) {
            closeInfoWindow();
        }

        View view = null;
        if (infoWindowAdapter != null) {
            view = infoWindowAdapter.getInfoWindow(marker);
            if (view == null) {
                view = infoWindowAdapter.getInfoContents(marker);
            }
        }
        if (view == null) {
            view = defaultInfoWindow(marker);
        }
        if (view == null) {
            // No adapter view and no title: there is no window to show.
            return;
        }

        if (infoWindowView != null && container != null) {
            container.removeView(infoWindowView);
        }
        infoWindowMarker = marker;
        infoWindowView = view;
        if (container != null) {
            placeInfoWindowView(view);
        }
    }

    private View defaultInfoWindow(Marker marker) {
        String title = marker.getTitle();
        if (container == null || title == null || title.length() == 0) {
            return null;
        }
        TextView view = new TextView(container.getContext());
        view.setText(title);
        view.setTextColor(Color.BLACK);
        view.setBackgroundColor(Color.WHITE);
        int pad = (int) (8 * container.getResources().getDisplayMetrics().density);
        view.setPadding(pad, pad, pad, pad);
        return view;
    }

    private void placeInfoWindowView(View view) {
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        container.addView(view, params);
    }

    private void closeInfoWindow() {
        Marker marker = infoWindowMarker;
        if (marker == null) {
            return;
        }
        infoWindowMarker = null;
        if (infoWindowView != null && container != null) {
            container.removeView(infoWindowView);
        }
        infoWindowView = null;
        if (onInfoWindowCloseListener != null) {
            onInfoWindowCloseListener.onInfoWindowClose(marker);
        }
    }

    // ---- a user's taps (stand-in only)

    /**
     * Stand-in for a user's tap on a marker, going the way the real map takes it: the
     * OnMarkerClickListener is asked first; unless it returns true, the map shows the marker's
     * info window and centres the camera on it. Returns whether the listener consumed the tap.
     */
    public boolean tapMarker(Marker marker) {
        if (onMarkerClickListener != null && onMarkerClickListener.onMarkerClick(marker)) {
            return true;
        }
        marker.showInfoWindow();
        applyCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
        return false;
    }
}
