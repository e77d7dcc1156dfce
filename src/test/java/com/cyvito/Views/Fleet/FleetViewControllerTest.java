/*
 * Drives the fleet screen against the test API server after a login. It covers the state counters,
 * the filter popup, the header search, row expansion and the options popup that opens history or
 * the vehicle map. The TargetsActions extra given at start reaches the map intent unchanged. Rows
 * are built straight from the adapter, and every reload is awaited until the adapter exists and
 * the spinner is hidden.
 */
package com.cyvito.Views.Fleet;

import static com.cyvito.TestSupport.idleUntil;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.*;

import com.cyvito.R;
import com.cyvito.TestSupport;
import com.cyvito.Views.ActivityHistory.ActivityHistoryViewController;
import com.cyvito.Views.LocalizeMap.MapsActivity;

import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;

@RunWith(RobolectricTestRunner.class)
public class FleetViewControllerTest {

    private FleetViewController fleet;
    private ListView list;

    @Before
    public void openFleet() throws Exception {
        TestSupport.logIn(TestSupport.USER, TestSupport.PASS);
        fleet = Robolectric.buildActivity(FleetViewController.class, new Intent()
                .putExtra("TargetsActions", "{\"1001\":[]}")).setup().get();
        list = fleet.findViewById(R.id.fleet_listview);
        waitForLoad();
    }

    private void waitForLoad() throws InterruptedException {
        // The adapter is absent before the first answer, and the spinner covers later reloads, so
        // both are checked.
        idleUntil(() -> list.getAdapter() != null && fleet.findViewById(R.id.fleet_loading).getVisibility() != View.VISIBLE);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private View row(int position) {
        return list.getAdapter().getView(position, null, list);
    }

    private String tag(int position) {
        return text(row(position), R.id.myfleetonline_movil_id);
    }

    private View popup(int id) {
        // The filter and option menus are popup windows. Robolectric keeps the latest one shown,
        // so its buttons can be found there.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(id);
    }

    private void filterBy(int stateButton) throws InterruptedException {
        fleet.findViewById(R.id.fleet_filter_btn).performClick();
        popup(stateButton).performClick();
        waitForLoad();
    }

    @Test
    public void countersAndTheStateFilterFollowTheVehicleStates() throws Exception {
        View screen = fleet.getWindow().getDecorView();
        // Six vehicles in all, while the three state counters add up to 5, so one vehicle falls in
        // none of the states.
        assertEquals("6", text(screen, R.id.fleet_section_0_value));
        assertEquals("2", text(screen, R.id.fleet_section_1_value));
        assertEquals("1", text(screen, R.id.fleet_section_2_value));
        assertEquals("2", text(screen, R.id.fleet_section_3_value));
        assertEquals(6, list.getCount());
        assertEquals("Camión 01", tag(0));
        assertEquals("Turismo 06", tag(5));

        // State button 1 keeps the two vehicles counted in section 1, in list order.
        filterBy(R.id.fleet_filter_state_btn_1);
        assertEquals(2, list.getCount());
        assertEquals("Camión 01", tag(0));
        assertEquals("Camión 05", tag(1));
        filterBy(R.id.fleet_filter_state_btn_3);
        assertEquals(2, list.getCount());
        assertEquals("Furgoneta 02", tag(0));
        assertEquals("Turismo 06", tag(1));
    }

    @Test
    public void searchTextNarrowsTheList() {
        SearchView search = fleet.findViewById(R.id.fleet_header_search);
        // Passing false sets the text without submitting it, and the list still narrows. Filtering
        // therefore follows each change of the query, ignoring letter case.
        search.setQuery("camión", false);
        assertEquals(2, list.getCount());
        assertEquals("Camión 01", tag(0));
        assertEquals("Camión 05", tag(1));
        search.setQuery("", false);
        // Clearing the query brings back all six vehicles.
        assertEquals(6, list.getCount());
    }

    @Test
    public void rowTapExpandsItsDetail() throws Exception {
        list.performItemClick(row(0), 0, 0);
        View detail = row(0);
        assertEquals("Camión 01", text(detail, R.id.myfleetonline_det_movil_id));
        assertEquals("4821-KLM - Iveco - Daily - 2019", text(detail, R.id.myfleetonline_det_movil_plate));
        // The first block of the detail is the current activity, and its time is 20 minutes.
        assertEquals("20m", text(detail, R.id.myfleetonline_det_status_time));
        // the previous activity, today's stop, is the second block
        assertEquals("Vía Complutense 25, Alcalá de Henares", text(detail, R.id.myfleetonline_det2_status_distnace));
        ImageView map = detail.findViewById(R.id.myfleetonline_map);
        idleUntil(() -> map.getImageAlpha() == 255); // the route image arrived

        // Tapping the expanded row collapses it back to the short layout.
        list.performItemClick(row(0), 0, 0);
        assertNull(row(0).findViewById(R.id.myfleetonline_det_movil_id));
    }

    @Test
    public void optionsLeadToHistoryOrMap() throws Exception {
        // Each row has its own options button. btn0 opens history with the row's vehicle as JSON,
        // and btn1 opens the map with the vehicle's id.
        row(1).findViewById(R.id.myfleetonline_option_btn).performClick();
        popup(R.id.fleet_options_btn0).performClick();
        Intent history = shadowOf(fleet).getNextStartedActivity();
        assertEquals(ActivityHistoryViewController.class.getName(), history.getComponent().getClassName());
        JSONObject item = new JSONObject(history.getStringExtra("selectItem"));
        assertEquals("1002", item.getString("TargetId"));

        row(4).findViewById(R.id.myfleetonline_option_btn).performClick();
        popup(R.id.fleet_options_btn1).performClick();
        Intent map = shadowOf(fleet).getNextStartedActivity();
        assertEquals(MapsActivity.class.getName(), map.getComponent().getClassName());
        assertEquals("1005", map.getStringExtra("targetId"));
        // The extra is handed on exactly as it was given to the fleet screen.
        assertEquals("{\"1001\":[]}", map.getStringExtra("TargetsActions"));
    }
}
