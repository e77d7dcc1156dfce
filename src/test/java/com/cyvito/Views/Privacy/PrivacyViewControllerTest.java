/*
 * Drives the privacy screen under Robolectric in one test: the web view must show the bundled
 * page, the accept button must turn the stored getTherms value from "NO" to "YES" and open the
 * login screen, and the show button must start a view intent for the online policy page.
 */
package com.cyvito.Views.Privacy;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import com.cyvito.Helper.Generic.Preferences;
import com.cyvito.R;
import com.cyvito.Views.Login.LoginViewController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PrivacyViewControllerTest {

    @Test
    public void showsBundledTextAcceptStoresAndOpensLoginShowOpensPolicy() {
        Activity privacy = Robolectric.buildActivity(PrivacyViewController.class).setup().get();
        WebView web = privacy.findViewById(R.id.privacyWebView);
        assertEquals("file:///android_asset/privacy.html", shadowOf(web).getLastLoadedUrl());

        assertEquals("NO", new Preferences(privacy).getTherms());
        privacy.findViewById(R.id.privacyAccept).performClick();
        assertEquals("YES", new Preferences(privacy).getTherms());
        // Robolectric's getNextStartedActivity removes the intent it returns, so the later call
        // after the show click sees only the intent that click started.
        assertEquals(LoginViewController.class.getName(),
                shadowOf(privacy).getNextStartedActivity().getComponent().getClassName());

        privacy.findViewById(R.id.privacyShow).performClick();
        Intent show = shadowOf(privacy).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, show.getAction());
        assertEquals("http://www.tracker.example/rgpd.html", show.getDataString());
    }
}
