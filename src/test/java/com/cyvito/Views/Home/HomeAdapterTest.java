package com.cyvito.Views.Home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** getItem is the adapter's tap: on a section header it opens or closes that section. */
@RunWith(RobolectricTestRunner.class)
public class HomeAdapterTest {

    private final JSONObject car1 = new JSONObject(), car2 = new JSONObject();

    /** Two vehicles, three speeds, two trip days (one without a date). */
    private JSONObject components(int totalTrips) throws Exception {
        JSONObject speed = new JSONObject().put("TopSpeed", 90.0);
        return new JSONObject()
                .put("FleetActivityONLINE", new JSONObject().put("FleetTotal", 2).put("ViewPartial", false)
                        .put("FullList", new JSONArray().put(car1).put(car2)))
                .put("FleetToday", new JSONObject().put("FleetTodaySpeedFull", new JSONArray().put(speed).put(speed).put(speed)))
                .put("ActivitySummary", new JSONObject().put("Totals", new JSONObject().put("TotalTrips", totalTrips))
                        .put("TotalsByDay", new JSONArray().put(new JSONObject().put("Date", "2024-03-10T00:00:00"))
                                .put(new JSONObject().put("Date", ""))));
    }

    /** Trips panel: 7 sections (0-4 cards, 4 speeds, 5 trips by day, 6 vehicles); only the vehicles open. */
    @Test
    public void withTripsOnlyOpenSectionsAddRowsAndHeadersToggleSpeedsAndTrips() throws Exception {
        HomeAdapter a = new HomeAdapter(RuntimeEnvironment.getApplication(), components(3));
        assertEquals(7 + 2, a.getCount());
        assertEquals("MORE_BUTTON", a.getItem(6));
        assertSame(car1, a.getItem(7));
        assertSame(car2, a.getItem(8));

        assertEquals("", a.getItem(4)); // speed header: opens its 3 rows
        assertEquals(7 + 3 + 2, a.getCount());
        assertEquals("", a.getItem(5)); // a speed row
        assertEquals("MORE_BUTTON", a.getItem(9));
        assertSame(car1, a.getItem(10));

        assertEquals("", a.getItem(8)); // trips header: opens its 2 rows
        assertEquals(7 + 3 + 2 + 2, a.getCount());
        assertEquals("2024-03-10T00:00:00", a.getItem(9));
        assertEquals("OPERATIONS", a.getItem(10));
        assertSame(car2, a.getItem(13));

        a.getItem(4); // speeds closed again
        assertEquals(7 + 2 + 2, a.getCount());
        a.getItem(5); // trips closed again
        assertEquals(7 + 2, a.getCount());
        assertSame(car1, a.getItem(7));
    }

    /** No trips: 6 sections and the vehicles are section 5; the speed header still toggles. */
    @Test
    public void withoutTripsTheVehiclesFollowSixHeaders() throws Exception {
        HomeAdapter a = new HomeAdapter(RuntimeEnvironment.getApplication(), components(0));
        assertEquals(6 + 2, a.getCount());
        assertEquals("MORE_BUTTON", a.getItem(5));
        assertSame(car2, a.getItem(7));
        a.getItem(4);
        assertEquals(6 + 3 + 2, a.getCount());
        assertSame(car1, a.getItem(9));
    }
}
