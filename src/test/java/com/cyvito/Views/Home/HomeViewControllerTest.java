/*
 * Drives the home screen against the test API server after a real login. It covers the summary
 * cards and vehicle rows, section and row expansion, and the taps that open the fleet, operations,
 * history and map screens. It also covers pull to refresh, the notifications banner and the
 * refresh on resume. The activity controller is kept so tests can pause, resume and destroy the
 * screen. Every load is awaited by idling the main looper until the list has an adapter and the
 * loading spinner is hidden.
 */
package com.cyvito.Views.Home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Switch;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.cyvito.R;
import com.cyvito.TestSupport;
import com.cyvito.Views.ActivityHistory.ActivityHistoryViewController;
import com.cyvito.Views.Fleet.FleetViewController;
import com.cyvito.Views.LocalizeMap.MapsActivity;
import com.cyvito.Views.Operations.OperationsViewController;
import com.cyvito.Views.User.UserViewController;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class HomeViewControllerTest {

    private ActivityController<HomeViewController> controller;
    private HomeViewController home;
    private ListView list;

    private void openHome() throws Exception {
        // The intent that the login screen started is reused to open home, as after a real login.
        openHome(TestSupport.logIn(TestSupport.USER, TestSupport.PASS));
    }

    private void openHome(Intent intent) throws Exception {
        controller = Robolectric.buildActivity(HomeViewController.class, intent);
        home = controller.setup().get();
        list = home.findViewById(R.id.home_listview);
        TestSupport.idleUntil(() -> list.getAdapter() != null && !loading());
    }

    private boolean loading() {
        return home.findViewById(R.id.home_loading).getVisibility() == View.VISIBLE;
    }

    /**
     * Rows come straight from the adapter with no recycled view, so an expanded row or section
     * shows at once after a tap.
     */
    private View row(int position) {
        return list.getAdapter().getView(position, null, list);
    }

    private String text(int position, int id) {
        return ((TextView) row(position).findViewById(id)).getText().toString();
    }

    private void tap(int position) {
        // The position doubles as the row id. The adapter's tap handling, such as toggling a
        // section, runs on this click.
        list.performItemClick(row(position), position, position);
    }

    private Intent next() {
        return shadowOf(home).getNextStartedActivity();
    }

    @Test
    public void cardsAndVehicleRowsAreFilledAndARowExpands() throws Exception {
        openHome();
        // 7 section headers (cards, trips, vehicles) and the 6 vehicle rows
        assertEquals(13, list.getAdapter().getCount());
        // Positions 0 to 6 are the headers: cards first, then speeds at 4, trips at 5 and vehicles
        // at 6. Vehicle rows start at 7.
        assertEquals("196 Km", text(0, R.id.section_0_value));
        assertEquals("06:30", text(1, R.id.section_0_value));
        assertEquals("7", text(2, R.id.section_2_value));
        assertEquals("4", text(3, R.id.section_3_value));
        assertEquals("Camión 01", text(4, R.id.section_4_max));
        assertEquals("14", text(5, R.id.section_6_value));
        assertEquals("6", text(6, R.id.section_5_value));
        assertEquals("Camión 01", text(7, R.id.myfleetonline_movil_id));
        assertEquals("4821-KLM - Iveco - Daily - 2019", text(7, R.id.myfleetonline_movil_plate));
        assertEquals("Furgoneta 02", text(8, R.id.myfleetonline_movil_id));
        assertEquals("7390-HBR - Renault - Master - 2020", text(8, R.id.myfleetonline_movil_plate));

        // Expanding row 8 swaps it for its detail layout and leaves row 7 in its short form.
        tap(8);
        assertEquals("Furgoneta 02", text(8, R.id.myfleetonline_det_movil_id));
        assertNull(row(7).findViewById(R.id.myfleetonline_det_cell));

        // 13 + 5 = 18: the five speed rows go in after the header at 4, sorted by speed in
        // descending order.
        tap(4); // the speed header opens the speed list, fastest first
        assertEquals(13 + 5, list.getAdapter().getCount());
        assertEquals("Camión 01", text(5, R.id.section_4_row_value));
        assertEquals("96 K/h", text(5, R.id.section_4_row_value2));
        assertEquals("Camión 05", text(6, R.id.section_4_row_value));
        assertEquals("92 K/h", text(6, R.id.section_4_row_value2));
    }

    @Test
    public void rowsLeadToFleetOperationsHistoryAndMap() throws Exception {
        openHome();
        // The vehicles header opens the fleet screen, with the per-vehicle actions passed as
        // TargetsActions.
        tap(6);
        Intent fleet = next();
        assertEquals(FleetViewController.class.getName(), fleet.getComponent().getClassName());
        assertTrue(fleet.getStringExtra("TargetsActions").contains("OUTC-1001-BLQ"));

        // Trip rows go in after the header at 5, and the first one is a day ahead of now. So
        // 86,400,000 ms, which is 24 hours, is added to get its label.
        tap(5); // the trips header opens one row per day, newest first: tomorrow, today, ...
        SimpleDateFormat day = new SimpleDateFormat("EEE dd/MM");
        long now = new Date().getTime();
        assertEquals(day.format(new Date(now + 86400000L)), text(6, R.id.section_6_row_value));
        assertEquals(day.format(new Date(now)), text(7, R.id.section_6_row_value));
        tap(7);
        Intent operations = next();
        assertEquals(OperationsViewController.class.getName(), operations.getComponent().getClassName());
        // The operations screen gets the tapped day at midnight, in the same T form that the API
        // uses.
        assertEquals(LocalDate.now() + "T00:00:00", operations.getStringExtra("firstSelectDate"));

        // vehicle rows now start at 12: the options button of "Camión 05" (row 16)
        row(16).findViewById(R.id.myfleetonline_option_btn).performClick();
        // With five trip rows at positions 6 to 10 and the vehicles header at 11, row 16 is the
        // fifth vehicle, at 12 + 4.
        PopupWindow options = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        options.getContentView().findViewById(R.id.fleet_options_btn0).performClick();
        Intent history = next();
        assertEquals(ActivityHistoryViewController.class.getName(), history.getComponent().getClassName());
        assertEquals("1005", new JSONObject(history.getStringExtra("selectItem")).getString("TargetId"));
        // Picking an option also closes the popup.
        assertFalse(options.isShowing());

        row(12).findViewById(R.id.myfleetonline_option_btn).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
                .getContentView().findViewById(R.id.fleet_options_btn1).performClick();
        Intent map = next();
        assertEquals(MapsActivity.class.getName(), map.getComponent().getClassName());
        assertEquals("1001", map.getStringExtra("targetId"));
        assertNotNull(map.getStringExtra("TargetsActions"));
    }

    private static long volleyThreads() {
        // Volley's default request queue runs 4 network dispatcher threads. Counting the live ones
        // by class name shows how many queues are running.
        return Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.isAlive() && t.getClass().getSimpleName().equals("NetworkDispatcher")).count();
    }

    @Test
    public void pullToRefreshFetchesAgainOnTheScreensOneRequestQueue() throws Exception {
        openHome();
        long threads = volleyThreads();
        ListAdapter before = list.getAdapter();
        SwipeRefreshLayout pull = home.findViewById(R.id.pullToRefresh);
        // A pull ends in a spinner animation that calls this listener; Robolectric runs no such animation.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        for (int i = 0; i < 2; i++) {
            ((SwipeRefreshLayout.OnRefreshListener) listener.get(pull)).onRefresh();
            // Each refresh shows the spinner at once and replaces the adapter when the answer
            // arrives.
            assertTrue(loading());
            TestSupport.idleUntil(() -> !loading());
        }
        assertNotSame(before, list.getAdapter());
        assertEquals("Camión 01", text(7, R.id.myfleetonline_movil_id));
        // An unchanged thread count after two refreshes means each refresh reuses the screen's
        // queue instead of starting another.
        assertEquals(threads, volleyThreads());

        controller.pause().stop().destroy(); // the queue's 4 network threads stop
        // Destroying the screen stops its queue, so exactly its 4 threads go.
        TestSupport.idleUntil(() -> volleyThreads() == threads - 4);
    }

    private void setNotifications(boolean on) throws Exception {
        // Notifications are switched from the user screen, whose first row holds the switch. The
        // setting is expected to carry over to the home screen opened afterwards.
        UserViewController user = Robolectric.buildActivity(UserViewController.class).setup().get();
        View userLoading = user.findViewById(R.id.user_loading);
        TestSupport.idleUntil(() -> userLoading.getVisibility() != View.VISIBLE);
        ListView menu = user.findViewById(R.id.user_listview);
        Switch notifications = menu.getAdapter().getView(0, null, menu).findViewById(R.id.user_header_switch);
        // The switch is clicked only when its state differs from the wanted one. The second wait
        // covers the request the toggle sends.
        if (notifications.isChecked() != on) {
            notifications.performClick();
            TestSupport.idleUntil(() -> userLoading.getVisibility() != View.VISIBLE);
        }
    }

    @Test
    public void bannerShowsWhenNotificationsAreOffAndOpensSettings() throws Exception {
        Intent intent = TestSupport.logIn(TestSupport.USER, TestSupport.PASS);
        try {
            setNotifications(false);
            openHome(intent);
            TestSupport.idleUntil(() -> home.findViewById(R.id.home_alertView).getVisibility() == View.VISIBLE);
            home.findViewById(R.id.home_alertBtn).performClick();
            assertEquals(UserViewController.class.getName(), next().getComponent().getClassName());
        } finally {
            // Restoring the setting in finally leaves notifications on for later tests, even when
            // an assertion fails, since the server is started once per JVM.
            setNotifications(true);
        }
        // Resuming checks the setting again, so the banner hides once notifications are back on.
        controller.pause().resume(); // back from Settings
        TestSupport.idleUntil(() -> home.findViewById(R.id.home_alertView).getVisibility() == View.GONE);
    }

    @Test
    public void resumeFetchesAgainOnlyAfterThirtyMinutes() throws Exception {
        openHome();
        // lastSync is private, so it is set through reflection.
        Field lastSync = HomeViewController.class.getDeclaredField("lastSync");
        lastSync.setAccessible(true);

        // 1,799,000 ms is 29 min 59 s, which is under the 30-minute limit of 1,800,000 ms, so
        // resume does not reload.
        lastSync.set(home, new Date(new Date().getTime() - 1799000L));
        controller.pause().resume();
        assertFalse(loading());

        // 1,801,000 ms is 30 min 1 s, which is past the limit, so resume starts a load and shows
        // the spinner.
        lastSync.set(home, new Date(new Date().getTime() - 1801000L));
        controller.pause().resume();
        assertTrue(loading());
        TestSupport.idleUntil(() -> !loading());
    }
}
