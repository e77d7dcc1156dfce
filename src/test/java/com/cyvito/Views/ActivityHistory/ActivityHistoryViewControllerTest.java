/*
 * Drives the activity history screen for one vehicle against the test API server after a real
 * login. The header and chart summarise the chosen day, and the list holds one row per activity. A
 * tapped row expands into a detail whose route image opens the route map, and the date picker
 * reloads another day. Every load is awaited by idling the main looper until the list has an
 * adapter and the loading spinner is hidden.
 */
package com.cyvito.Views.ActivityHistory;

import static com.cyvito.TestSupport.idleUntil;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvito.R;
import com.cyvito.TestSupport;
import com.cyvito.Views.ActivityHistoryMap.ActivityHistoryMapViewController;
import com.github.mikephil.charting.charts.LineChart;

import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class ActivityHistoryViewControllerTest {

    // Vehicle 1001 as the fleet list hands it over (the selectItem extra).
    private static final String VEHICLE = "{TargetId:'1001',Target:{TargetId:'1001',Tag:'Camión 01',Plate:'4821-KLM',"
            + "TargetInstallationData:{Brand:'Iveco',Model:'Daily',Year:2019}}}";

    private ActivityHistoryViewController history;
    private ListView list;

    @Before
    public void openHistory() throws Exception {
        // The returned intent is not used here. The history screen is built directly, with the
        // vehicle passed as the selectItem extra in the JSON form the fleet list hands over.
        TestSupport.logIn(TestSupport.USER, TestSupport.PASS);
        history = Robolectric.buildActivity(ActivityHistoryViewController.class, new Intent()
                .putExtra("selectItem", VEHICLE)).setup().get();
        list = history.findViewById(R.id.activity_history_listview);
        waitForDay();
    }

    private void waitForDay() throws InterruptedException {
        // Both checks are needed. The adapter is absent until the first answer, and on a reload an
        // older adapter already exists, so only the hidden spinner shows that the new day has
        // arrived.
        idleUntil(() -> list.getAdapter() != null && history.findViewById(R.id.activity_history_loading).getVisibility() != View.VISIBLE);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private String text(int id) {
        return text(history.getWindow().getDecorView(), id);
    }

    private View row(int position) {
        // A fresh view with no recycled view reflects the adapter's current state, such as an
        // expanded row, without relying on the ListView's laid-out children.
        return list.getAdapter().getView(position, null, list);
    }

    private void pickDay(int daysFromToday) throws InterruptedException {
        history.findViewById(R.id.activity_history_date).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DATE, daysFromToday);
        // Calendar months count from zero, like the picker's, so the values pass straight through.
        // Adding days through Calendar handles month and year boundaries.
        picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForDay();
        // The date label shows the weekday, day, month and four-digit year in the default locale.
        assertEquals(new SimpleDateFormat("EEE dd/MM/yyyy").format(day.getTime()), text(R.id.activity_history_date));
    }

    @Test
    public void showsTheDaysActivitiesUnderTheHeaderAndARowsDetailLeadsToItsRoute() throws Exception {
        assertEquals("Camión 01", text(R.id.activity_history_movil_id));
        // The plate line joins plate, brand, model and year with " - ".
        assertEquals("4821-KLM - Iveco - Daily - 2019", text(R.id.activity_history_movil_plate));
        assertEquals("07:40", text(R.id.activity_history_status_data0));
        assertEquals("96 K/h", text(R.id.activity_history_status_data3));
        LineChart chart = history.findViewById(R.id.activity_history_movil_chart);
        assertEquals(11, chart.getData().getDataSetByIndex(0).getEntryCount());

        // The title carries the activity count, which matches the list's row count of 3.
        assertEquals("Actividad (3)", text(R.id.activity_history_title));
        assertEquals(3, list.getCount());
        assertEquals("07:40", text(row(0), R.id.activity_history_status_clock));
        assertEquals("50m", text(row(0), R.id.activity_history_status_time));
        assertEquals("Vía Complutense 25, Alcalá de Henares", text(row(1), R.id.activity_history_status_distnace));

        // Tapping a row replaces it, at the same position, with its detail layout.
        list.performItemClick(row(0), 0, 0);
        View detail = row(0);
        assertEquals("50m", text(detail, R.id.activity_history_det_status_time));
        ImageView map = detail.findViewById(R.id.activity_history_det_map);
        // Waiting for full opacity of the image view marks the arrival of the route picture, and
        // only then is the image tapped.
        idleUntil(() -> map.getImageAlpha() == 255); // the route image arrived
        map.performClick();
        Intent route = shadowOf(history).getNextStartedActivity();
        assertEquals(ActivityHistoryMapViewController.class.getName(), route.getComponent().getClassName());
        JSONObject activity = new JSONObject(route.getStringExtra("TrackActivity"));
        assertEquals("1001", activity.getString("TargetId"));
        // The route extra is the tapped activity's own JSON, which starts at the row's 07:40 clock
        // time.
        assertTrue(activity.getString("FromTrackerDate").endsWith("T07:40:00"));

        // A second tap collapses the row, so the detail's map view is gone.
        list.performItemClick(row(0), 0, 0);
        assertNull(row(0).findViewById(R.id.activity_history_det_map));
    }

    @Test
    public void datePickerLoadsAnotherDay() throws Exception {
        pickDay(-1);
        // The previous day has four activities. The header's first value follows that day's first
        // start time, 08:05.
        assertEquals("Actividad (4)", text(R.id.activity_history_title));
        assertEquals("08:05", text(row(0), R.id.activity_history_status_clock));
        assertEquals("Polígono Industrial de Vallecas, Madrid", text(row(3), R.id.activity_history_status_distnace));
        assertEquals("08:05", text(R.id.activity_history_status_data0));
    }
}
