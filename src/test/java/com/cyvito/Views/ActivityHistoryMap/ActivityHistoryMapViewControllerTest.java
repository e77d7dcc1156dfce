/*
 * Checks the route map for one activity. A valid activity gets start and end flags, smaller pins
 * for the points between them and a line through all of them. The layer button switches the map
 * type, and a marker tap centres the camera. An unreadable date shows an alert and closes the
 * screen. The map comes from its fragment's getMapAsync, and each wait idles the main looper.
 */
package com.cyvito.Views.ActivityHistoryMap;

import static com.cyvito.TestSupport.idleUntil;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.cyvito.R;
import com.cyvito.TestSupport;
import com.google.android.gms.maps.*;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;

import java.time.LocalDate;
import java.util.*;

import toan.android.floatingactionmenu.FloatingActionsMenu;

@RunWith(RobolectricTestRunner.class)
public class ActivityHistoryMapViewControllerTest {

    /**
     * LocalDate gives the ISO date, which is joined to the times with T, the form the screen
     * reads.
     */
    private static final String TODAY = LocalDate.now().toString();
    // A History row: vehicle 1001's first trip today.
    private static final String ROUTE = "{TargetId:'1001',FromTrackerDate:'" + TODAY + "T07:40:00',"
            + "ToTrackerDate:'" + TODAY + "T08:30:00',OnRouteTime:3000}";

    private ActivityHistoryMapViewController screen;
    private GoogleMap map;

    private void open(String trackActivity) throws Exception {
        screen = Robolectric.buildActivity(ActivityHistoryMapViewController.class, new Intent()
                .putExtra("TrackActivity", trackActivity)).setup().get();
        // A one-element array holds the map because a lambda may only capture effectively final
        // locals. The callback is delivered on the main looper, hence the wait that follows.
        GoogleMap[] ready = new GoogleMap[1];
        ((SupportMapFragment) screen.getSupportFragmentManager().findFragmentById(R.id.history_map))
                .getMapAsync(m -> ready[0] = m);
        idleUntil(() -> ready[0] != null);
        map = ready[0];
    }

    private void openRoute() throws Exception {
        TestSupport.logIn(TestSupport.USER, TestSupport.PASS);
        open(ROUTE);
        // Six markers mean the whole route has arrived: two flags and four points.
        idleUntil(() -> map.getMarkers().size() == 6);
    }

    private static int height(Marker m) {
        return m.getIcon().getBitmap().getHeight();
    }

    @Test
    public void showsTheRouteAsFlagsPinsAndALineWithMapTypeAndMarkerTap() throws Exception {
        openRoute();
        List<Marker> points = map.getMarkers();
        assertEquals("Polígono Industrial de Vallecas, Madrid", points.get(0).getTitle());
        assertEquals("62 K/h", points.get(1).getTitle());
        // the start and end flags are the tall pins, the points between them are small
        assertEquals(height(points.get(0)), height(points.get(5)));
        for (int i = 1; i < 5; i++) assertTrue(height(points.get(i)) < height(points.get(0)));

        // Five segments join six markers, one per neighbouring pair. The first segment runs from
        // the start flag to the first point.
        assertEquals(5, map.getPolylines().size());
        assertEquals(Arrays.asList(points.get(0).getPosition(), points.get(1).getPosition()),
                map.getPolylines().get(0).getPoints());

        FloatingActionsMenu layer = screen.findViewById(R.id.layer_btn);
        assertEquals(GoogleMap.MAP_TYPE_NORMAL, map.getMapType());
        // Each click of the main button toggles between the normal and hybrid map types.
        layer.getMainButton().performClick();
        assertEquals(GoogleMap.MAP_TYPE_HYBRID, map.getMapType());
        layer.getMainButton().performClick();
        assertEquals(GoogleMap.MAP_TYPE_NORMAL, map.getMapType());

        Marker point = map.getMarkers().get(2);
        float zoom = map.getCameraPosition().zoom;
        // tapMarker returns true when the screen consumes the tap, and the camera then moves to
        // the marker without changing zoom.
        assertTrue(map.tapMarker(point));
        assertEquals(point.getPosition(), map.getCameraPosition().target);
        assertEquals(zoom, map.getCameraPosition().zoom, 0.01);
    }

    @Test
    public void unreadableDateShowsAnAlertAndClosesTheScreen() throws Exception {
        // A space in place of the T makes the date unreadable. No login is done here, and the map
        // is expected to stay without markers.
        open("{TargetId:'1001',FromTrackerDate:'" + TODAY + " 07:40:00',OnRouteTime:0}");
        assertTrue(screen.alertDialog.isShowing());
        assertEquals("No se pudo determinar la fecha de la actividad.",
                ((TextView) screen.alertDialog.findViewById(android.R.id.message)).getText().toString());
        assertTrue(map.getMarkers().isEmpty());

        screen.alertDialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        // Idling lets the work posted by the button click run before the check that the screen is
        // finishing.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.isFinishing());
    }
}
