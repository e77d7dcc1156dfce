/*
 * A screen that shows the bundled privacy page in a WebView and offers three buttons. Exit closes
 * the screen and ends the process; accept stores the acceptance and opens login; show opens the
 * online privacy page in an external viewer.
 */
package com.cyvito.Views.Privacy;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import com.cyvito.Helper.Generic.GenericViewController;
import com.cyvito.Helper.Generic.Preferences;
import com.cyvito.R;
import com.cyvito.Views.Login.LoginViewController;

public class PrivacyViewController extends GenericViewController {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.privacy);

        WebView webView = (WebView) findViewById(R.id.privacyWebView);

        webView.loadUrl("file:///android_asset/privacy.html");
        final Preferences session_vigiloo = new Preferences(this);
        Button exit =(Button)findViewById(R.id.privacyExit);
        Button show=(Button)findViewById(R.id.privacyShow);
        Button accept=(Button) findViewById(R.id.privacyAccept);
        exit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // finish closes this screen, and System.exit then ends the process as well.
                finish();
                System.exit(0);
            }
        });
        accept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stores the acceptance before login opens; this screen is not finished and stays
                // on the back stack.
                session_vigiloo.setTherms("YES");

                Intent intent = new Intent(getApplicationContext() , LoginViewController.class );
                startActivity(intent);
            }
        });
        show.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The ACTION_VIEW intent lets the system choose an app, usually a browser, to open
                // the page.
                Intent intent = new Intent(Intent.ACTION_VIEW);

                intent.setData(Uri.parse("http://www.tracker.example/rgpd.html"));

                startActivity(intent);
            }
        });
    }
    @Override
    protected void onResume() {
        super.onResume();
    }
}
