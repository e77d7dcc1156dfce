/*
 * Drives MapsActivity under Robolectric against the stub API. Each test goes through open, which
 * may log in and can pass a target id and a JSON action list as extras. It then builds the
 * activity to the resumed state and waits until the map fragment returns its GoogleMap with
 * markers drawn. The helpers find markers by title, read TextViews by id, open the floating tool
 * menu to tap a tool by title, and wait for the next activity the screen starts. open sets the
 * controller, activity and map fields the helpers share, so each test must call open before using
 * them.
 */
package com.cyvito.Views.LocalizeMap;

import static com.cyvito.TestSupport.idleUntil;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.*;

import androidx.appcompat.app.AlertDialog;

import com.cyvito.R;
import com.cyvito.TestSupport;
import com.cyvito.Views.Login.LoginViewController;
import com.google.android.gms.maps.*;
import com.google.android.gms.maps.model.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

import java.util.*;

import toan.android.floatingactionmenu.*;

@RunWith(RobolectricTestRunner.class)
public class MapsActivityTest {

    /**
     * Kept so the after-test hook can pause the activity; it stays null when a test fails before
     * open reaches setup.
     */
    private ActivityController<MapsActivity> controller;
    private MapsActivity maps;
    private GoogleMap map;

    /**
     * Pauses the activity after each test; pollingStartsAgainWhenTheScreenComesBack shows that
     * pause and resume govern the poll. The null check covers tests that never got through open.
     */
    @After
    public void stopPolling() {
        if (controller != null) controller.pause();
    }

    /**
     * With logIn false the test keeps a session it made itself, as demoUserGetsNoShare does after
     * a demo sign-in; a null targetId or actions leaves that extra out of the intent.
     */
    private void open(boolean logIn, String targetId, String actions) throws Exception {
        if (logIn) TestSupport.logIn(TestSupport.USER, TestSupport.PASS);
        Intent intent = new Intent();
        if (targetId != null) intent.putExtra("targetId", targetId);
        if (actions != null) intent.putExtra("TargetsActions", actions);
        controller = Robolectric.buildActivity(MapsActivity.class, intent).setup();
        maps = controller.get();
        // A one-slot array lets the callback hand the map out, since a lambda can only capture
        // effectively final locals.
        GoogleMap[] ready = new GoogleMap[1];
        ((SupportMapFragment) maps.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> ready[0] = m);
        // Waiting for markers, not only for the map, makes sure the first poll has answered and
        // drawn the fleet before any assertion runs.
        idleUntil(() -> ready[0] != null && !ready[0].getMarkers().isEmpty());
        map = ready[0];
    }

    private Marker marker(String title) {
        // Returns the first marker whose title matches exactly; an unknown title fails with its
        // name rather than returning null.
        for (Marker m : map.getMarkers()) if (title.equals(m.getTitle())) return m;
        throw new AssertionError("no marker " + title);
    }

    /**
     * Works on any root, such as a row built by an adapter or a dialog's decor view; an id that is
     * not a TextView fails with a ClassCastException.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private String text(int id) {
        return text(maps.getWindow().getDecorView(), id);
    }

    private FloatingActionsMenu tools() {
        return maps.findViewById(R.id.floating_menu);
    }

    /**
     * Expands the menu first, then clicks every button whose trimmed title equals the name; a name
     * with no matching button clicks nothing and does not fail here.
     */
    private void tapTool(String name) {
        tools().getMainButton().performClick();
        for (FloatingActionButton b : tools().getButtons()) if (b.getTitle().trim().equals(name)) b.performClick();
    }

    private Intent nextStarted() throws Exception {
        Intent[] next = new Intent[1];
        // getNextStartedActivity removes the intent it returns, so the assignment inside the
        // condition keeps it; idling repeats until the screen starts something, which may follow
        // an asynchronous reply.
        idleUntil(() -> (next[0] = shadowOf(maps).getNextStartedActivity()) != null);
        return next[0];
    }

    @Test
    public void searchListFiltersAndSelectsAVehicle() throws Exception {
        open(true, null, null);
        maps.findViewById(R.id.maps_search_btn).performClick();
        EditText search = maps.findViewById(R.id.maps_search);
        ListView list = maps.findViewById(R.id.maps_search_list);
        // Filtering ignores case: "FURGO" and "frigo" match names written with other capitals.
        search.setText("FURGO");
        assertEquals(2, list.getCount());
        assertEquals("Furgoneta 02", text(list.getAdapter().getView(0, null, list), R.id.maps_search_movil_id));
        assertEquals("Furgoneta 04", text(list.getAdapter().getView(1, null, list), R.id.maps_search_movil_id));

        search.setText("frigo");
        assertEquals(1, list.getCount());
        // Clicking the one remaining row selects that vehicle and fills the info window with its
        // name, time since last report and temperature.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        assertEquals("Frigorífico 03", text(R.id.poi_info_movil_id));
        assertEquals("hace 25m", text(R.id.poi_info_time));
        assertEquals("4.5", text(R.id.temp_value));
    }

    @Test
    public void targetIdOpensItsWindowAndToolsWhoseCommandsAnswer() throws Exception {
        // The actions extra maps a target id to its command list; entries with a TargetOUTCId
        // become tools that send that command, and the stub refuses the second one.
        open(true, "1001", "{'1001':[{Name:'Bloquear motor',TargetOUTCId:'OUTC-1001-BLQ'},"
                + "{Name:'Abrir puertas',TargetOUTCId:'OUTC-1001-XXX'}]}");
        assertEquals("Camión 01", text(R.id.poi_info_movil_id));
        assertEquals("hace 20m", text(R.id.poi_info_time));
        // For this vehicle the temperature panel is INVISIBLE, so it still keeps its space in the
        // layout.
        assertEquals(View.INVISIBLE, maps.findViewById(R.id.temp_panel).getVisibility());
        assertEquals(marker("Camión 01").getPosition(), map.getCameraPosition().target);
        // Opening with a target centres the camera on that vehicle's marker at zoom 18.
        assertEquals(18f, map.getCameraPosition().zoom, 0.01);

        List<String> titles = new ArrayList<>();
        for (FloatingActionButton b : tools().getButtons()) titles.add(b.getTitle().trim());
        // The two fixed tools come first, then the vehicle's commands in reverse order of the
        // actions list.
        assertEquals(Arrays.asList("Ir al vehículo", "Compartir", "Abrir puertas", "Bloquear motor"), titles);
        tapTool("Bloquear motor");
        idleUntil(() -> "Comando enviado!".equals(ShadowToast.getTextOfLatestToast()));
        // An accepted command shows only a toast; the alert dialog exists but stays hidden.
        assertFalse(maps.alertDialog.isShowing());

        tapTool("Abrir puertas");
        idleUntil(() -> maps.alertDialog.isShowing());
        assertEquals("El comando solicitado no existe o no está disponible para este vehículo.",
                text(maps.alertDialog.getWindow().getDecorView(), android.R.id.message));
    }

    @Test
    public void smsActionAndNavigateOpenTheOtherApps() throws Exception {
        // An action with PhoneNume and SMSCommand instead of a TargetOUTCId becomes an SMS: the
        // tool opens an sms: URI with the command in the sms_body extra.
        open(true, "1005", "{'1005':[{Name:'Pedir posición',PhoneNume:'+34600123456',SMSCommand:'POS#1234'}]}");
        tapTool("Pedir posición");
        Intent sms = nextStarted();
        assertEquals(Intent.ACTION_VIEW, sms.getAction());
        assertEquals("sms:+34600123456", sms.getDataString());
        assertEquals("POS#1234", sms.getStringExtra("sms_body"));
        tapTool("Ir al vehículo");
        // Navigation opens a google.navigation URI with this vehicle's coordinates.
        assertEquals("google.navigation:q=40.364,-3.653", nextStarted().getDataString());
    }

    @Test
    public void shareOpensAShareSheetWithTheTrackingLink() throws Exception {
        open(true, "1001", null);
        tapTool("Compartir");
        // Share first asks for a duration in a list dialog; picking row 1 requests a link, and a
        // chooser wrapping an ACTION_SEND follows.
        ListView days = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        days.performItemClick(days.getAdapter().getView(1, null, days), 1, 1);
        Intent chooser = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // Only the link prefix is checked, since the test does not fix the rest of the link.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith("https://app-api.tracking.example/share/"));
    }

    @Test
    public void demoUserGetsNoShare() throws Exception {
        // The demo session is made through the login screen's demo button, then open is told not
        // to log in so that session stays.
        TestSupport.startApi();
        LoginViewController login = Robolectric.buildActivity(LoginViewController.class).setup().get();
        login.findViewById(R.id.demo_btn).performClick();
        // peek does not remove the intent, so this only waits until the demo sign-in has finished
        // and started its next screen.
        idleUntil(() -> shadowOf(login).peekNextStartedActivity() != null);
        open(false, "1001", null);
        tapTool("Compartir");
        assertEquals("No disponible en la DEMO.", ShadowToast.getTextOfLatestToast());
        // A demo user gets a toast and no duration dialog at all.
        assertNull(ShadowDialog.getLatestDialog());
    }

    /** Pans away, polls as the timer does, and returns where the camera is then. */
    private LatLng cameraAfterNextPoll(Marker m) throws Exception {
        // Panning to 0,0 first makes any recentring by the poll visible.
        map.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(0, 0)));
        BitmapDescriptor icon = m.getIcon();
        // Runs the poll directly instead of waiting for the timer; a new icon object on the marker
        // shows that the reply was applied.
        maps.FleetActivityONLINE();
        idleUntil(() -> m.getIcon() != icon);
        return map.getCameraPosition().target;
    }

    @Test
    public void pollShowsAMarkerPerVehicleWithMapTypeAndMarkerTap() throws Exception {
        open(true, null, null);
        // Six vehicles in the stub fleet give six markers, one each.
        assertEquals(6, map.getMarkers().size());
        assertEquals(new LatLng(40.456, -3.478), marker("Camión 01").getPosition());
        assertEquals(new LatLng(40.46, -3.655), marker("Turismo 06").getPosition());
        FloatingActionsMenu layer = maps.findViewById(R.id.layer_btn);
        layer.getMainButton().performClick();
        // The layer button toggles between hybrid and normal, starting from normal.
        assertEquals(GoogleMap.MAP_TYPE_HYBRID, map.getMapType());
        layer.getMainButton().performClick();
        assertEquals(GoogleMap.MAP_TYPE_NORMAL, map.getMapType());

        Marker truck = marker("Camión 05");
        float zoom = map.getCameraPosition().zoom;
        // tapMarker returns true when the listener consumed the tap; the camera centres on the
        // truck but keeps its zoom.
        assertTrue(map.tapMarker(truck));
        assertEquals(truck.getPosition(), map.getCameraPosition().target);
        assertEquals(zoom, map.getCameraPosition().zoom, 0.01);
        // After one tap the truck is followed, so each poll recentres on it; a second tap stops
        // that, and the camera stays where the test panned it.
        assertEquals(truck.getPosition(), cameraAfterNextPoll(truck));
        map.tapMarker(truck);
        assertEquals(new LatLng(0, 0), cameraAfterNextPoll(truck));
    }

    @Test
    public void pollingStartsAgainWhenTheScreenComesBack() throws Exception {
        open(true, null, null);
        Marker truck = marker("Camión 01");
        BitmapDescriptor icon = truck.getIcon();
        // Pausing and resuming must start the poll again: a new icon on the marker shows a reply
        // applied after the resume.
        controller.pause().resume();
        idleUntil(() -> truck.getIcon() != icon);
    }
}
