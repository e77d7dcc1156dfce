// Stand-in for the Google Maps Android API (needs Google Play services, which no host here has):
// the callback that SupportMapFragment.getMapAsync hands the map to.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
