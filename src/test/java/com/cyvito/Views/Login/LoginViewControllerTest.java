/*
 * Tests the login screen against the stub API under Robolectric, checking the session written to
 * the vigiloo_session preferences, the alerts shown and the activity started. logInAs starts the
 * stub, builds a fresh screen, fills both fields and clicks login, then waits until the loading
 * view is no longer visible. alertMessage reads the latest dialog and requires it to be showing.
 * One test stops the stub with a script and restarts it in a finally block, so later tests can
 * still reach it.
 */
package com.cyvito.Views.Login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.cyvito.R;
import com.cyvito.TestSupport;
import com.cyvito.Views.Home.HomeViewController;
import com.cyvito.Views.User.UserViewController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.Socket;

@RunWith(RobolectricTestRunner.class)
public class LoginViewControllerTest {

    private LoginViewController login;

    /**
     * Tests read the token, signature and user keys the screen writes to this store.
     */
    private SharedPreferences session() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("vigiloo_session", Context.MODE_PRIVATE);
    }

    private void clickAndWait(int button) throws Exception {
        login.findViewById(button).performClick();
        // When validation blocks the request the loading view never shows, so the wait ends at
        // once. Otherwise it ends when the request has finished, whatever the outcome.
        TestSupport.idleUntil(() -> login.findViewById(R.id.login_loading).getVisibility() != View.VISIBLE);
    }

    private void logInAs(String user, String pass) throws Exception {
        TestSupport.startApi();
        login = Robolectric.buildActivity(LoginViewController.class).setup().get();
        ((EditText) login.findViewById(R.id.user_name)).setText(user);
        ((EditText) login.findViewById(R.id.user_pass)).setText(pass);
        clickAndWait(R.id.login_btn);
    }

    private String alertMessage() {
        Dialog alert = ShadowDialog.getLatestDialog();
        // Requiring the dialog to be showing keeps a dismissed dialog from passing the check.
        assertTrue(alert.isShowing());
        return ((TextView) alert.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void emptyFieldsAreRequiredAndSendNothing() throws Exception {
        logInAs("", "");
        // Each empty field gets its own "Requerido" error.
        assertEquals("Requerido", ((EditText) login.findViewById(R.id.user_name)).getError().toString());
        assertEquals("Requerido", ((EditText) login.findViewById(R.id.user_pass)).getError().toString());

        ((EditText) login.findViewById(R.id.user_name)).setText(TestSupport.USER);
        clickAndWait(R.id.login_btn);
        // Once the user is filled its error clears while the password keeps its own, and the
        // blocked attempt yields no dialog, no started activity and no token.
        assertNull(((EditText) login.findViewById(R.id.user_name)).getError());
        assertEquals("Requerido", ((EditText) login.findViewById(R.id.user_pass)).getError().toString());
        assertNull(ShadowDialog.getLatestDialog());
        assertNull(shadowOf(login).getNextStartedActivity());
        assertFalse(session().contains("vigiloo_TokenId"));
    }

    @Test
    public void goodCredentialsStoreTheSessionAndOpenHome() throws Exception {
        logInAs(TestSupport.USER, TestSupport.PASS);
        assertEquals(HomeViewController.class.getName(),
                shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        String token = session().getString("vigiloo_TokenId", "");
        // The token must look like a 36-character UUID and differ from the screen's EMPTY_UUID.
        assertTrue(token.matches("[0-9a-f-]{36}") && !token.equals(login.EMPTY_UUID));
        assertEquals(44, session().getString("vigiloo_TokenId_signature", "").length());
        assertEquals(TestSupport.USER, session().getString("vigiloo_User", null));
    }

    @Test
    public void wrongPasswordShowsAnAlert() throws Exception {
        logInAs(TestSupport.USER, "wrong");
        assertEquals("Usuario o contraseña incorrecta", alertMessage());
        assertNull(shadowOf(login).getNextStartedActivity());
        assertFalse(session().contains("vigiloo_TokenId"));
    }

    /**
     * Tries a TCP connection to local port 443; any IOException, such as a refused connection,
     * means nothing is listening. On success try-with-resources closes the socket at once.
     */
    private static boolean apiListening() {
        try (Socket socket = new Socket("127.0.0.1", 443)) {
            return true;
        } catch (IOException closed) {
            return false;
        }
    }

    @Test
    public void unreachableServerShowsTheConnectionAlert() throws Exception {
        TestSupport.startApi();
        // waitFor only waits for the stop script to exit; the port may close later, hence the wait
        // on apiListening.
        new ProcessBuilder("stubs/api/stop").start().waitFor();
        try {
            TestSupport.idleUntil(() -> !apiListening());
            logInAs(TestSupport.USER, TestSupport.PASS);
            assertEquals("Verifique su conexión a internet", alertMessage());
            assertNull(shadowOf(login).getNextStartedActivity());
        } finally {
            // Restarting in finally keeps the stub up for later tests even when an assertion
            // fails.
            new ProcessBuilder("stubs/api/start").start().waitFor();
        }
    }

    @Test
    public void recoveryButtonOpensTheRecoveryPage() {
        login = Robolectric.buildActivity(LoginViewController.class).setup().get();
        login.findViewById(R.id.recovery_pass_btn).performClick();
        // Recovery starts a VIEW intent for a fixed page with no API call, so this test does not
        // start the stub.
        Intent recovery = shadowOf(login).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, recovery.getAction());
        assertEquals("https://www.fleetwatch.example/Account/PasswordRecovery", recovery.getDataString());
    }

    @Test
    public void demoButtonSignsInAsTheDemoUserWhoGetsNoSettings() throws Exception {
        TestSupport.startApi();
        login = Robolectric.buildActivity(LoginViewController.class).setup().get();
        clickAndWait(R.id.demo_btn);
        assertEquals(HomeViewController.class.getName(),
                shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertEquals("Vigiloo DEMO", session().getString("vigiloo_User", null));
        // The demo flag is read from the same screen after the session was stored.
        assertTrue(login.isUserDemo());

        // No banner on Home, though the demo account's notifications are off
        HomeViewController home = Robolectric.buildActivity(HomeViewController.class).setup().get();
        ListView rows = home.findViewById(R.id.home_listview);
        // Waits for the adapter plus 1.5 seconds, so a banner shown late would have appeared
        // before the check.
        long shown = System.currentTimeMillis();
        TestSupport.idleUntil(() -> rows.getAdapter() != null && System.currentTimeMillis() > shown + 1500);
        assertEquals(View.GONE, home.findViewById(R.id.home_alertView).getVisibility());

        // Settings: no load (the loading view never shows, "Avisos" stays off though the account's is on)
        UserViewController user = Robolectric.buildActivity(UserViewController.class).setup().get();
        // Demo settings skip the load, so the loading view is GONE from the start.
        assertEquals(View.GONE, user.findViewById(R.id.user_loading).getVisibility());
        ListView menu = user.findViewById(R.id.user_listview);
        Switch notifications = menu.getAdapter().getView(0, null, menu).findViewById(R.id.user_header_switch);
        Switch warnings = menu.getAdapter().getView(1, null, menu).findViewById(R.id.user_cell_switch);
        assertFalse(warnings.isChecked());
        // Row 6 of the settings list shows the user name, in lower case here.
        assertEquals("vigiloo demo", ((TextView) menu.getAdapter().getView(6, null, menu)
                .findViewById(R.id.user_cell_title)).getText().toString());
        // and no save: a toggle is refused
        notifications.performClick();
        assertEquals("No disponible en la DEMO.", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, user.findViewById(R.id.user_loading).getVisibility());
    }
}
