/*
 * Starts the welcome screen with TestSupport's API running and waits until it starts another
 * activity, then checks which screen it chose. A fresh install must lead to privacy and register
 * for push. Stored credentials that sign in must lead to home and set the UserName push tag. A
 * refused password must lead to login. In the first two cases the welcome activity must also be
 * finishing.
 */
package com.cyvito.Views.Welcome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.cyvito.Helper.Generic.Preferences;
import com.cyvito.TestSupport;
import com.cyvito.Views.Home.HomeViewController;
import com.cyvito.Views.Login.LoginViewController;
import com.cyvito.Views.Privacy.PrivacyViewController;
import com.pushwoosh.Pushwoosh;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WelcomeViewControllerTest {

    private Activity welcome;

    /**
     * The lambda cannot assign a local variable, so next is a one-slot array.
     * getNextStartedActivity removes the intent it returns, so the intent found inside the wait
     * condition is kept in that slot instead of being asked for again.
     */
    private Intent startAndWait() throws Exception {
        TestSupport.startApi();
        welcome = Robolectric.buildActivity(WelcomeViewController.class).setup().get();
        Intent[] next = new Intent[1];
        TestSupport.idleUntil(() -> (next[0] = shadowOf(welcome).getNextStartedActivity()) != null);
        return next[0];
    }

    private void storeCredentials(String user, String pass) {
        // Sets getTherms to "YES" and writes user and pass into the session preferences with
        // commit, which stores them at once, before the activity is built. The two tests that call
        // this reach home or login, not privacy.
        new Preferences(RuntimeEnvironment.getApplication()).setTherms("YES");
        RuntimeEnvironment.getApplication().getSharedPreferences("vigiloo_session", Context.MODE_PRIVATE).edit()
                .putString("vigiloo_User", user).putString("vigiloo_Pass", pass).commit();
    }

    @Test
    public void freshInstallOpensPrivacyAndRegistersForPush() throws Exception {
        assertEquals(PrivacyViewController.class.getName(), startAndWait().getComponent().getClassName());
        assertTrue(Pushwoosh.getInstance().isRegistered());
        assertTrue(welcome.isFinishing()); // back from the next screen doesn't come here again
    }

    @Test
    public void storedCredentialsSignInAgainAndOpenHome() throws Exception {
        storeCredentials(TestSupport.USER, TestSupport.PASS);
        assertEquals(HomeViewController.class.getName(), startAndWait().getComponent().getClassName());
        assertEquals("OPERADOR", Pushwoosh.getInstance().getTags().get("UserName"));
        assertTrue(welcome.isFinishing());
    }

    @Test
    public void refusedCredentialsOpenLogin() throws Exception {
        storeCredentials(TestSupport.USER, "wrong");
        assertEquals(LoginViewController.class.getName(), startAndWait().getComponent().getClassName());
    }
}
