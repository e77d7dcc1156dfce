/*
 * Tests the fleet list adapter without a screen. It covers how each vehicle is placed in one state
 * filter from its activity times, how the search text matches and survives new data, and how an
 * expanded row shows the previous activity. Vehicles are small JSON objects built from strings,
 * and the visible order is read back through getItem.
 */
package com.cyvito.Views.Fleet;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvito.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FleetAdapterTest {

    private static JSONObject vehicle(String id, String target, String times) throws Exception {
        // A null times argument is concatenated as the word null, so TrackActivity then holds JSON
        // null.
        return new JSONObject("{TargetId:'" + id + "',Target:" + target + ",TrackActivity:" + times + "}");
    }

    private static String ids(FleetAdapter adapter) {
        StringBuilder ids = new StringBuilder();
        for (int i = 0; i < adapter.getCount(); i++) ids.append(((JSONObject) adapter.getItem(i)).optString("TargetId"));
        return ids.toString();
    }

    @Test
    public void stateFilterPutsEachVehicleInOneStateByPrecedence() throws Exception {
        JSONArray items = new JSONArray()
                .put(vehicle("R", "{}", "{OnRouteTime:600,OnStopTime:300,OnRalentiTime:60}"))
                .put(vehicle("S", "{}", "{OnRouteTime:0,OnStopTime:300,OnRalentiTime:60}"))
                .put(vehicle("I", "{}", "{OnRalentiTime:60}"))
                .put(vehicle("-", "{}", null));
        FleetAdapter adapter = new FleetAdapter(RuntimeEnvironment.getApplication(), items, FleetAdapter.index_drive);
        assertEquals("R", ids(adapter));
        adapter.changeItems(items, FleetAdapter.index_idle);
        assertEquals("I", ids(adapter));
        adapter.changeItems(items, FleetAdapter.index_stop);
        assertEquals("S", ids(adapter));
        adapter.changeItems(items, FleetAdapter.index_ALLDATA);
        // The all filter keeps every vehicle, in input order.
        assertEquals("RSI-", ids(adapter));
    }

    @Test
    public void searchMatchesTheJoinedPlateLineAndOutlivesNewData() throws Exception {
        JSONArray items = new JSONArray()
                .put(vehicle("1", "{Tag:'Camión 01',Plate:'4821-KLM',TargetInstallationData:{Brand:'Iveco',Model:'Daily',Year:2019}}",
                        "{OnRouteTime:60}"))
                .put(vehicle("2", "{Tag:'Furgoneta',Plate:'FURGONETA',TargetInstallationData:{Brand:'Renault',Year:0}}", null))
                .put(vehicle("3", "{Tag:'Moto 7',Plate:'0912-BCD'}", null));
        FleetAdapter adapter = new FleetAdapter(RuntimeEnvironment.getApplication(), items, FleetAdapter.index_ALLDATA);
        // Queries match without regard to letter case, against the whole plate line, a part of it
        // such as bcd, or the tag.
        adapter.searchText("klm - iveco - daily - 2019");
        assertEquals("1", ids(adapter));
        adapter.searchText("renault");
        assertEquals("2", ids(adapter));
        adapter.searchText("furgoneta - renault");
        // Vehicle 2 has no model and a zero year, and this query finds nothing, so its line is not
        // simply its plate and brand joined by " - ".
        assertEquals("", ids(adapter));
        adapter.searchText("moto");
        assertEquals("3", ids(adapter));
        adapter.searchText("bcd");
        assertEquals("3", ids(adapter));

        adapter.searchText("a");
        adapter.changeItems(items, FleetAdapter.index_drive);
        // The query a survives changeItems: only vehicle 1 is driving, and it contains an a.
        assertEquals("1", ids(adapter));
        adapter.searchText("");
        adapter.changeItems(items, FleetAdapter.index_ALLDATA);
        assertEquals("123", ids(adapter));
    }

    @Test
    public void anExpandedRowWithoutAMapStillShowsThePreviousActivity() throws Exception {
        JSONArray items = new JSONArray().put(new JSONObject("{TargetId:'1',Target:{Tag:'Camión 01'},"
                + "TrackActivity:{OnRouteTime:600},TrackActivityPrevious:{OnStopTime:300,ReadableOnStopTime:'5 min'}}"));
        FleetAdapter adapter = new FleetAdapter(RuntimeEnvironment.getApplication(), items, FleetAdapter.index_ALLDATA);
        adapter.showDetailCell(0);
        View row = adapter.getView(0, null, new ListView(RuntimeEnvironment.getApplication()));
        // The previous activity block is shown even without map data, and it uses the readable
        // stop time text rather than the seconds.
        assertEquals(View.VISIBLE, row.findViewById(R.id.myfleetonline_det2_status_movil).getVisibility());
        assertEquals("5 min", ((TextView) row.findViewById(R.id.myfleetonline_det2_status_time)).getText().toString());
    }
}
