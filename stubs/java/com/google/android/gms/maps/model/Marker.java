// Stand-in for the Google Maps Android API: a marker on the map. It has a unique id, a position
// and an icon that can change, and a title. Its info window is kept by the map that made it:
// showInfoWindow asks that map's InfoWindowAdapter for the view, as the real one does.
package com.google.android.gms.maps.model;

import java.util.function.Consumer;
import java.util.function.Predicate;

public final class Marker {

    private final String id;
    private final String title;
    private LatLng position;
    private BitmapDescriptor icon;
    private final Consumer<Marker> showInfoWindow;
    private final Predicate<Marker> infoWindowShown;

    /**
     * Made by GoogleMap.addMarker, which passes how to show this marker's info window and how to
     * tell whether it is shown.
     */
    public Marker(String id, MarkerOptions options, Consumer<Marker> showInfoWindow,
                  Predicate<Marker> infoWindowShown) {
        this.id = id;
        this.title = options.title;
        this.position = options.position;
        this.icon = options.icon;
        this.showInfoWindow = showInfoWindow;
        this.infoWindowShown = infoWindowShown;
    }

    public String getId() {
        return id;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
    }

    public String getTitle() {
        return title;
    }

    /** Stand-in accessor: the icon the marker shows now. */
    public BitmapDescriptor getIcon() {
        return icon;
    }

    /**
     * Shows this marker's info window, asking the map's adapter for its view again. A window open
     * on another marker of the same map is closed first.
     */
    public void showInfoWindow() {
        showInfoWindow.accept(this);
    }

    public boolean isInfoWindowShown() {
        return infoWindowShown.test(this);
    }

    @Override
    public String toString() {
        return "Marker{id=" + id + ", title=" + title + ", position=" + position + "}";
    }
}
