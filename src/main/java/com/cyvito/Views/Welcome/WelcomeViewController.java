/*
 * Shows a splash screen that, about two seconds after each resume, decides where the user goes
 * next. On creation it registers for push notifications and hides the loading indicator. onResume
 * schedules a one-shot timer whose task hops to the UI thread and calls verifiyFirstOpen, which
 * seeds a default map type and then either posts the stored user name and password to the Account
 * endpoint or routes to the login or privacy screen. A reply with a usable token saves the token
 * and account type to the "vigiloo_session" preferences and opens the home screen, while a failed
 * request or unreadable reply goes to errorInternetConnection.
 */
package com.cyvito.Views.Welcome;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.pushwoosh.Pushwoosh;
import com.pushwoosh.tags.Tags;
import com.cyvito.Helper.Generic.GenericViewController;
import com.cyvito.Helper.Generic.Preferences;
import com.cyvito.R;
import com.cyvito.Views.Home.HomeViewController;
import com.cyvito.Views.Login.LoginViewController;
import com.cyvito.Views.Privacy.PrivacyViewController;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.json.JSONObject;

public class WelcomeViewController extends GenericViewController {

    /**
     * Holds the timer from the latest startTimer call so verifiyFirstOpen can cancel it; it is
     * null until onResume has run.
     */
    Timer timer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.welcome);
        Pushwoosh.getInstance().registerForPushNotifications();
        // Hidden at creation so the indicator only appears while the Account request is in flight.
        hiddeLoagind();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, not only on creation, so coming back to this screen restarts the
        // two-second delay.
        startTimer();
    }

    public void startTimer(){
        timer = new Timer();
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                // The TimerTask runs on the Timer's background thread, so the work is posted back
                // to the UI thread because verifiyFirstOpen touches views and starts activities.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        verifiyFirstOpen();
                    }
                });

            }
        };
        // One-shot schedule: the task runs once, 2000 ms after this call.
        timer.schedule(timerTask,2000);
    }

    public void verifiyFirstOpen(){
        // Cancelling ends the timer's thread now that its single task has fired.
        timer.cancel();
        SharedPreferences preferences = getApplicationContext().getSharedPreferences("vigiloo_session", Context.MODE_PRIVATE);
        String isFirstOpen =preferences.getString("vigiloo_first_open", "0");
        String mapType = preferences.getString("vigilioo_MapType", null);
        String userName =preferences.getString("vigiloo_User", null);
        String userPass = preferences.getString("vigiloo_Pass", null);
        // Writes "0" only when the stored map type fails isValidString, so an existing choice is
        // kept.
        if(!isValidString(mapType)){
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("vigilioo_MapType", "0");
            editor.apply();
        }

        // Both credentials must pass isValidString; if either fails, the user goes to login
        // without any network call.
        if(isValidString(userName) && isValidString(userPass)){
            Account(userName,userPass);
        }else{
            goToLogin();
        }
    }
    /**
     * Sends a POST whose JSON body carries the credentials, with headers holding a fresh random
     * UUID and the value GetKeySignature derives from it.
     */
    private void Account(final String userName, final String pass){
            showLoading();

            RequestQueue requestQueue = getRequestQueue();
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("username", userName);
                jsonObject.put("password", pass);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // A new UUID is made per call, so each request carries its own token and signature
            // pair; both are final so the anonymous getHeaders override can read them.
            final String uuid = UUID.randomUUID().toString();
            final String keyHashed = GetKeySignature(uuid);
            final JsonObjectRequest objectRequestPOST =
                    new JsonObjectRequest(Request.Method.POST, "https://app-api.example/api/Account?", jsonObject,
                            new Response.Listener<JSONObject>() {
                                @Override
                                public void onResponse(JSONObject response) {
                                    // Hidden first so the indicator is cleared on every branch,
                                    // including the exception path.
                                    hiddeLoagind();
                                    try {
                                        // getString throws if TokenId or AccountType is absent,
                                        // which lands in the catch and is reported through
                                        // errorInternetConnection.
                                        String token = response.getString("TokenId");
                                        String accountType = response.getString("AccountType");
                                        // An all-zero token means the stored credentials were not accepted
                                        if(isValidString(token) && !token.equalsIgnoreCase("00000000-0000-0000-0000-000000000000")){
                                            SharedPreferences.Editor editor = getApplicationContext().getSharedPreferences("vigiloo_session", Context.MODE_PRIVATE).edit();
                                            editor.putString("vigiloo_TokenId", token);
                                            editor.putString("vigiloo_AccountType", accountType);
                                            editor.apply();
                                            TokenSign(token);
                                            // The user name is upper-cased before tagging, so
                                            // "user1" and "USER1" produce the same tag.
                                            Pushwoosh.getInstance().setTags(Tags.stringTag("UserName",userName.toUpperCase()));
                                            goToHome();
                                        }else {
                                            goToLogin();
                                        }
                                    }catch (Exception e){
                                        e.printStackTrace();
                                        errorInternetConnection();
                                    }
                                }
                            }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            hiddeLoagind();
                            errorInternetConnection();
                        }
                    }) {
                        @Override
                        public Map<String, String> getHeaders() throws AuthFailureError {
                            Map<String, String> params = new HashMap<String, String>();
                            params.put("token", uuid);
                            params.put("signature", keyHashed);
                            return params;
                        }
                    };

            // Allows 30000 ms per attempt, with the library's default retry count and backoff
            // multiplier.
            objectRequestPOST.setRetryPolicy(new DefaultRetryPolicy(30000,
                    DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

            requestQueue.add(objectRequestPOST);
    }


    private void goToLogin(){
        // Users whose stored terms value is anything other than "YES" see the privacy screen
        // first.
        if(new Preferences(this).getTherms().equals("YES")) {
            startActivity(new Intent(this, LoginViewController.class));
        }else{
            startActivity(new Intent(this, PrivacyViewController.class));
        }
        // Finished, so that back from the next screen doesn't land here and start the timer again.
        finish();
    }
    private void goToHome(){
        startActivity(new Intent(this, HomeViewController.class));
        // Finished so that pressing back from home doesn't return to the splash screen.
        finish();
    }

    public void  showLoading(){
        findViewById(R.id.welcome_loading).setVisibility(View.VISIBLE);
    }
    public void hiddeLoagind(){
        findViewById(R.id.welcome_loading).setVisibility(View.GONE);
    }
}
