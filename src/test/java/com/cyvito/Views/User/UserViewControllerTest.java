/*
 * Robolectric tests of the settings screen after TestSupport logs in the test user. Each helper
 * call to openSettings builds a new activity and waits until its loading view is hidden. Each row
 * is fetched from the list adapter, and switches reads the on state of the four switches at
 * positions 0 to 3. One test checks the version label and the first switch states, toggles the
 * third switch, expects it to stay on after a reload and then restores it. The other test checks
 * the user name row and that logging out empties the session, clears the push tag and starts the
 * welcome screen in a new task.
 */
package com.cyvito.Views.User;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.cyvito.R;
import com.cyvito.TestSupport;
import com.cyvito.Views.Welcome.WelcomeViewController;
import com.pushwoosh.Pushwoosh;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UserViewControllerTest {

    private UserViewController user;
    private ListView menu;

    /**
     * Replaces user and menu with a new activity on each call, so a second call shows what the
     * screen loads anew rather than the state left on the earlier activity.
     */
    private void openSettings() throws Exception {
        user = Robolectric.buildActivity(UserViewController.class).setup().get();
        menu = user.findViewById(R.id.user_listview);
        waitForServer();
    }

    private void waitForServer() throws Exception {
        // Waits through TestSupport.idleUntil until the loading view is no longer visible; the
        // tests call it after opening the screen and after each toggle, before reading any switch.
        TestSupport.idleUntil(() -> user.findViewById(R.id.user_loading).getVisibility() != View.VISIBLE);
    }

    private View row(int position) {
        // Passes no view to reuse, so each call gets a row built from the adapter's current data.
        return menu.getAdapter().getView(position, null, menu);
    }

    /** Notificaciones (the header's switch), Avisos, Alertas, Llegada/salida de sitios. */
    private Switch toggle(int position) {
        return row(position).findViewById(position == 0 ? R.id.user_header_switch : R.id.user_cell_switch);
    }

    private List<Boolean> switches() {
        return Arrays.asList(toggle(0).isChecked(), toggle(1).isChecked(), toggle(2).isChecked(), toggle(3).isChecked());
    }

    @Test
    public void settingFillsTheSwitchesAndAToggleIsSavedAndReloaded() throws Exception {
        TestSupport.logIn(TestSupport.USER, TestSupport.PASS);
        openSettings();
        assertEquals("CyviTo (v3.5.1)", ((TextView) user.findViewById(R.id.app_version)).getText().toString());
        // The third switch must start off, so that the click below turns it on and the later
        // checks can see the change.
        assertEquals(Arrays.asList(true, true, false, true), switches());
        try {
            toggle(2).performClick();
            waitForServer();
            assertEquals(Arrays.asList(true, true, true, true), switches());
            openSettings();
            assertEquals(Arrays.asList(true, true, true, true), switches());
        } finally {
            openSettings();
            if (toggle(2).isChecked()) {
                toggle(2).performClick();
                waitForServer();
            }
        }
    }

    @Test
    public void logoutClearsTheSessionAndThePushTagAndOpensTheStart() throws Exception {
        TestSupport.logIn(TestSupport.USER, TestSupport.PASS);
        assertEquals("OPERADOR", Pushwoosh.getInstance().getTags().get("UserName"));
        openSettings();
        // Row 6 shows the user name in lower case, while the push tag checked above holds it in
        // upper case.
        assertEquals("operador", ((TextView) row(6).findViewById(R.id.user_cell_title)).getText().toString());

        // A click on row 7's title is the logout; afterwards the session preferences must hold no
        // keys, and the UserName tag must read as an empty string.
        row(7).findViewById(R.id.user_cell_title).performClick();
        assertTrue(RuntimeEnvironment.getApplication()
                .getSharedPreferences("vigiloo_session", Context.MODE_PRIVATE).getAll().isEmpty());
        assertEquals("", Pushwoosh.getInstance().getTags().get("UserName"));
        Intent start = shadowOf(user).getNextStartedActivity();
        assertEquals(WelcomeViewController.class.getName(), start.getComponent().getClassName());
        // a new task: back from the start screen doesn't bring back the closed session's screens
        int newTask = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
        assertEquals(newTask, start.getFlags() & newTask);
    }
}
