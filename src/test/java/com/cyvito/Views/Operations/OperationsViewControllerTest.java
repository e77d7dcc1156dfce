/*
 * Tests the operations list screen. Logged-in runs against the stub API show a day's operations,
 * move between days with the buttons, the date picker or a firstSelectDate extra, and open a row's
 * detail. shown() joins the date header and every row's title into one string, so a single
 * assertion checks both the day and the row order. Two tests run without the stub: one feeds a
 * crafted reply to the response listener found by reflection among the activity's numbered nested
 * classes, the other calls addToPos on an activity that was created but not set up.
 */
package com.cyvito.Views.Operations;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Response;
import com.cyvito.Helper.Generic.Parser;
import com.cyvito.R;
import com.cyvito.TestSupport;
import com.cyvito.Views.OperationDetail.OperationsDetailViewController;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Constructor;
import java.util.Calendar;
import java.util.GregorianCalendar;

@RunWith(RobolectricTestRunner.class)
public class OperationsViewControllerTest {

    private OperationsViewController ops;

    private void open(Intent intent) throws Exception {
        TestSupport.logIn(TestSupport.USER, TestSupport.PASS);
        ops = Robolectric.buildActivity(OperationsViewController.class, intent).setup().get();
        // A null adapter means the day's reply has not been shown yet.
        TestSupport.idleUntil(() -> list().getAdapter() != null);
    }

    private ListView list() {
        return ops.findViewById(R.id.operations_listview);
    }

    private View row(int i) {
        return list().getAdapter().getView(i, null, list());
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** The shown day and the titles ("#IdRef") of the rows listed, in order. */
    private String shown() {
        // Starts from the date label and appends a space and each row's title, so an empty day
        // gives just the date.
        StringBuilder s = new StringBuilder(((TextView) ops.findViewById(R.id.operations_date)).getText());
        for (int i = 0; i < list().getAdapter().getCount(); i++) s.append(' ').append(text(row(i), R.id.activityTitle));
        return s.toString();
    }

    private static Calendar today(int offset) {
        Calendar c = Calendar.getInstance();
        // Adding to DAY_OF_MONTH rolls over months and years, so an offset past a month's end
        // lands in the next month.
        c.add(Calendar.DAY_OF_MONTH, offset);
        return c;
    }

    private static String day(Calendar c) {
        return Parser.format_dia_mes_anio.format(c.getTime());
    }

    private int noResults() {
        return ops.findViewById(R.id.operations_no_results).getVisibility();
    }

    @Test
    public void todayListsItsOperationsAndARowOpensTheDetail() throws Exception {
        open(new Intent());
        // Today's four rows come in this order; row 2, OP-2309, is the one opened below.
        assertEquals(day(today(0)) + " #OP-2312 #OP-2311 #OP-2309 #OP-2310", shown());
        assertEquals(View.INVISIBLE, noResults());
        assertEquals("-no asignado-", text(row(0), R.id.activityDriverName));
        View third = row(2);
        assertEquals("Juan Pérez", text(third, R.id.activityDriverName));
        assertEquals("Inicio 07:40", text(third, R.id.activityStarted));

        list().performItemClick(third, 2, 2);
        Intent next = shadowOf(ops).getNextStartedActivity();
        assertEquals(OperationsDetailViewController.class.getName(), next.getComponent().getClassName());
        // Opened from the list, the row's whole activity travels as JSON in the activity extra.
        assertEquals("5009", new JSONObject(next.getStringExtra("activity")).getString("Id"));
    }

    @Test
    public void dayButtonsMoveTheDayAndAnEmptyDayShowsNoResults() throws Exception {
        open(new Intent());
        ops.findViewById(R.id.operations_nextDay_btn).performClick();
        assertEquals(day(today(1)) + " #OP-2314 #OP-2313", shown());

        ops.findViewById(R.id.operations_nextDay_btn).performClick();
        // Two days ahead the stub has no operations: only the date shows and the no-results view
        // becomes VISIBLE.
        assertEquals(day(today(2)), shown());
        assertEquals(View.VISIBLE, noResults());

        // Three steps back from +2 land on yesterday.
        for (int i = 0; i < 3; i++) ops.findViewById(R.id.operations_backDay_btn).performClick();
        assertEquals(day(today(-1)) + " #OP-2308 #OP-2305 #OP-2306 #OP-2307", shown());
        assertEquals(View.INVISIBLE, noResults());
    }

    @Test
    public void theDatePickerSelectsADay() throws Exception {
        open(new Intent());
        ops.findViewById(R.id.operations_date).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar c = today(-3);
        picker.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idles the main looper so the work queued by the positive button runs before shown()
        // reads the screen.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(day(today(-3)) + " #OP-2302 #OP-2301", shown());
    }

    @Test
    public void theFirstSelectDateExtraSelectsTheInitialDay() throws Exception {
        // Formats the day as year-month-dayT00:00:00, the form the screen reads from this extra;
        // %< reuses the same Calendar argument.
        open(new Intent().putExtra("firstSelectDate", String.format("%tY-%<tm-%<tdT00:00:00", today(-2))));
        assertEquals(day(today(-2)) + " #OP-2303 #OP-2304", shown());
    }

    /** The answer's listener belongs to a private request: reached by reflection, given small data. */
    @Test
    public void itemsAreGroupedByLocalDayInReverseOrderAndUnparsableDatesDropped() throws Exception {
        // No login is needed: only the pushed reply matters, and the extra sets the first shown
        // day to the day of the first test items.
        ops = Robolectric.buildActivity(OperationsViewController.class,
                new Intent().putExtra("firstSelectDate", "2024-03-10T00:00:00")).setup().get();
        // A and B share one local day and C falls on the next; B carries milliseconds and still
        // parses, while D uses a space instead of T and E has no date, and both are dropped.
        JSONArray items = new JSONArray().put(item("A", "2024-03-10T08:00:00")).put(item("B", "2024-03-10T23:59:59.500"))
                .put(item("C", "2024-03-11T00:00:00")).put(item("D", "2024-03-10 09:00:00")).put(item("E", null));
        // Calls the listener directly, as if the API had answered with these Items.
        listener().onResponse(new JSONObject().put("Items", items));

        // activitiesByDay holds one entry per day kept, two here since D and E were dropped.
        assertEquals(2, ops.activitiesByDay.length());
        // B, later both in the Items and in the day, is listed before A.
        assertEquals(day(new GregorianCalendar(2024, 2, 10)) + " #B #A", shown());
        ops.nextDay();
        assertEquals(day(new GregorianCalendar(2024, 2, 11)) + " #C", shown());
    }

    @Test
    public void addToPosInsertsAndShiftsTheRestRight() throws Exception {
        // get() without setup only creates the activity, since addToPos needs no views.
        ops = Robolectric.buildActivity(OperationsViewController.class).get();
        JSONArray events = new JSONArray();
        // Trace: A at 0 gives A; B at 0 gives BA; C at 2 appends, giving BAC; D at 1 shifts A and
        // C right, giving BDAC.
        ops.addToPos(0, item("A", null), events);
        ops.addToPos(0, item("B", null), events);
        ops.addToPos(2, item("C", null), events);
        ops.addToPos(1, item("D", null), events);
        String ids = "";
        for (int i = 0; i < events.length(); i++) ids += events.getJSONObject(i).getString("IdRef");
        assertEquals("BDAC", ids);
    }

    private static JSONObject item(String ref, String date) throws Exception {
        // A missing date is stored as JSONObject.NULL, since putting Java null would remove the
        // key and leave no Date at all.
        return new JSONObject().put("IdRef", ref).put("Date", date == null ? JSONObject.NULL : date);
    }

    @SuppressWarnings("unchecked")
    private Response.Listener<JSONObject> listener() throws Exception {
        for (int i = 1; ; i++) {
            Class<?> c = Class.forName(OperationsViewController.class.getName() + "$" + i);
            if (Response.Listener.class.isAssignableFrom(c)) {
                Constructor<?> k = c.getDeclaredConstructors()[0];
                k.setAccessible(true);
                return (Response.Listener<JSONObject>) k.newInstance(ops);
            }
        }
    }
}
