/*
 * Shows a preferences screen with notification switches, the user name and a logout entry, and
 * keeps the switches in step with a settings endpoint. generateMenu defines the rows, and one
 * JSONObject, menuData, holds the values they show: onCreate stores the user name in it and
 * loadSetting fills four notification flags from the server response. A switch toggle arrives as
 * an item click, flips the matching flag in menuData and posts all four flags with saveSetting,
 * whose success reloads them with loadSetting. Each resume reloads the settings unless the user is
 * a demo user, and logout clears the stored session and restarts at the welcome screen.
 */
package com.cyvito.Views.User;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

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
import com.cyvito.Helper.Generic.Parser;
import com.cyvito.R;
import com.cyvito.Views.Welcome.WelcomeViewController;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserViewController extends GenericViewController {

    Toolbar user_toolBar;
    private ListView listView;
    private UserAdapter adapter;
    /**
     * Shared with the adapter; holds user_name, plus noti, noti_warning, noti_alert and noti_radar
     * once loadSetting has succeeded.
     */
    private JSONObject menuData;
    private TextView app_version;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user);

        app_version = (TextView) findViewById(R.id.app_version);
        listView = (ListView) findViewById(R.id.user_listview);

        // Initialize Tool bar
        user_toolBar = (Toolbar) findViewById(R.id.user_toolBar);

        setSupportActionBar(user_toolBar);
        getSupportActionBar().setTitle("Preferencias");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // "anónimo" is shown when no user is stored.
        SharedPreferences settings   = getApplicationContext().getSharedPreferences("vigiloo_session", MODE_PRIVATE);
        String sUserName             = settings.getString("vigiloo_User",  "an\u00f3nimo");

        menuData = new JSONObject();

        try {
            // The user row shows this through its title_ref of user_name.
            menuData.put("user_name", sUserName.toLowerCase());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The adapter holds this same menuData object, so later puts here show once changeMenuData
        // triggers a redraw.
        adapter = new UserAdapter(getApplicationContext(), generateMenu(), this.menuData);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> adapterView, View view, int index, long id) {
                // Selected item from adapter
                Object obj = listView.getAdapter().getItem(index);

                // getItem returns an empty string for an unreadable row, which is not a JSONObject
                // and so stops here.
                if(! obj.getClass().equals(JSONObject.class))
                    return;

                // The view is the one the adapter passed to performItemClick, a logout title or a
                // switch, whose tags it sets; a view with no tag does nothing.
                if(view.getTag() == null)
                    return;

                if(view.getTag().toString().equalsIgnoreCase("logout"))
                {
                    logout();
                }
                else
                {
                    JSONObject jData = (JSONObject) obj;
                    boolean loSwitch = Parser.getBoolean(jData, "swich");

                    if(! loSwitch)
                        return; // You need the switch

                    // Nothing is changed or sent for a demo user; redrawing from the unchanged
                    // menuData puts the toggled switch back to its stored state.
                    if( isUserDemo() )
                    {
                        android.widget.Toast toast =
                                android.widget.Toast.makeText(getApplication(), "No disponible en la DEMO.",
                                        android.widget.Toast.LENGTH_LONG);
                        toast.show();

                        adapter.changeMenuData(menuData);
                        return;
                    }

                    String reference = Parser.getString(jData, "swich_ref");

                    try {
                        // Flips the stored value rather than reading the switch state. If the key
                        // was never loaded, getBoolean throws, nothing is saved and the redraw
                        // undoes the visible toggle.
                        menuData.put(reference, !menuData.getBoolean(reference));
                        // The save reloads the settings on success, so the switches end up showing
                        // what the server stored.
                        saveSetting(); // Save change to server
                    } catch (JSONException e) {
                        e.printStackTrace();
                        adapter.changeMenuData(menuData);
                    }
                }
            }
        });


        try {
            // If the lookup fails, the version label is not set.
            PackageInfo pInfo = getApplicationContext().getPackageManager()
                    .getPackageInfo(getPackageName(), 0);
            String version = pInfo.versionName;
            app_version.setText("CyviTo (v" + version +  ")");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    // ** ================================================================
    // ** PRIVATE

    private JSONArray generateMenu() {

        // Row order is the position used by click handling, and each swich_ref or title_ref must
        // match a key menuData gets elsewhere: the four noti keys from loadSetting, user_name from
        // onCreate.
        JSONArray array = new JSONArray();

        try {

            JSONObject jData = new JSONObject();
            jData.put("type", 0);
            jData.put("title", "NOTIFICACIONES");
            jData.put("swich", true);
            jData.put("swich_ref", "noti");
            array.put(jData);

            jData = new JSONObject();
            jData.put("type", 1);
            jData.put("title", "Avisos");
            jData.put("swich", true);
            jData.put("swich_ref", "noti_warning");
            array.put(jData);

            jData = new JSONObject();
            jData.put("type", 1);
            jData.put("title", "Alertas");
            jData.put("swich", true);
            jData.put("swich_ref", "noti_alert");
            array.put(jData);

            jData = new JSONObject();
            jData.put("type", 1);
            jData.put("title", "Llegada/salida de sitios");
            jData.put("swich", true);
            jData.put("swich_ref", "noti_radar");
            array.put(jData);

            jData = new JSONObject(); // Separator
            jData.put("type", 2);
            array.put(jData);

            jData = new JSONObject();
            jData.put("type", 0);
            jData.put("title", "USUARIO");
            jData.put("swich", false);
            array.put(jData);

            jData = new JSONObject();
            jData.put("type", 1);
            // Left empty so the row shows user_name from menuData instead.
            jData.put("title", "");
            jData.put("swich", false);
            jData.put("title_ref", "user_name");
            array.put(jData);

            jData = new JSONObject();
            jData.put("type", 1);
            jData.put("title", "Cerrar sesi\u00f3n");
            jData.put("swich", false);
            // button with button_ref logout is what makes the adapter tag this title and forward
            // its clicks.
            jData.put("button", true);
            jData.put("button_ref", "logout");
            array.put(jData);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return array;
    }

    // Loads the notification settings from the server
    public void loadSetting(){

        // Stays visible until one of the listeners below hides it.
        showLoading();

        // Every call reuses the screen's one request queue.
        RequestQueue queue = getRequestQueue();
        String url         = "https://app-api.company.example/api/Setting";

        JsonObjectRequest jsonRequest =  new JsonObjectRequest
                (
                        Request.Method.GET,
                         url, null,
                        new Response.Listener<JSONObject>() {

                            @Override
                            public void onResponse(JSONObject response) {
                                hiddeLoagind();

                                try {
                                    // Without a setting object the response is ignored and the
                                    // switches keep their current values.
                                    JSONObject jSetting = Parser.getJSONObject(response,"setting");

                                    if( jSetting != null ){
                                        boolean isFlag = Parser.getBoolean(jSetting, "EnabledUserNotification");
                                        boolean isAlert = Parser.getBoolean(jSetting, "EnabledUserNotificationAlert");
                                        boolean isRadar = Parser.getBoolean(jSetting, "EnabledUserNotificationRadar");
                                        boolean isWarning = Parser.getBoolean(jSetting, "EnabledUserNotificationWarning");

                                        // Keys match the swich_ref values in generateMenu; a
                                        // failing put is caught below and skips the redraw.
                                        menuData.put("noti", isFlag);
                                        menuData.put("noti_alert", isAlert);
                                        menuData.put("noti_radar", isRadar);
                                        menuData.put("noti_warning", isWarning);

                                        adapter.changeMenuData(menuData);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                hiddeLoagind();
                                // Runs for any Volley error, including a server error response,
                                // not only a lost connection.
                                errorInternetConnection();
                            }
                        })
                {
                    @Override
                    public Map<String, String> getHeaders() throws AuthFailureError {
                        Map<String, String> headers = new HashMap<>();
                        SharedPreferences settings = getApplicationContext().getSharedPreferences("vigiloo_session", MODE_PRIVATE);

                        // Both headers fall back to "0" when the session has no value, and the
                        // request is still sent.
                        String TOKEN       = settings.getString("vigiloo_TokenId",  "0");
                        String SIGNATURE   = settings.getString("vigiloo_TokenId_signature",  "0");

                        headers.put("token", TOKEN);
                        headers.put("signature", SIGNATURE);

                        return headers;
                    }
                };

        // 30000 ms timeout per attempt, with Volley's default retry count and backoff multiplier.
        jsonRequest.setRetryPolicy(new DefaultRetryPolicy(30000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // Enviar peticion al servidor
        queue.add(jsonRequest);
    }

    private void saveSetting() {

        showLoading();

        RequestQueue queue = getRequestQueue();
        String url         = "https://app-api.company.example/api/Setting?";

        JSONObject jParam = new JSONObject();

        try
        {
            // Flags go as the strings "true" and "false"; getBoolean throws for a key not yet
            // loaded, and the catch then sends only the fields put before it.
            jParam.put("EnabledUserNotification", menuData.getBoolean("noti") ? "true" : "false");
            jParam.put("EnabledUserNotificationWarning", menuData.getBoolean("noti_warning") ? "true" : "false");
            jParam.put("EnabledUserNotificationAlert", menuData.getBoolean("noti_alert") ? "true" : "false");
            jParam.put("EnabledUserNotificationRadar", menuData.getBoolean("noti_radar") ? "true" : "false");
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        JsonObjectRequest jsonRequest = new JsonObjectRequest
                (
                        Request.Method.POST,
                        url, jParam,
                        new Response.Listener<JSONObject>() {

                            @Override
                            public void onResponse(JSONObject response) {
                                hiddeLoagind();
                                // Refreshes menuData and the switches from the server's stored
                                // state.
                                loadSetting();
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                hiddeLoagind();
                                errorInternetConnection();
                            }
                        })
                {
                    @Override
                    public Map<String, String> getHeaders() throws AuthFailureError {
                        Map<String, String> headers = new HashMap<>();
                        SharedPreferences settings = getApplicationContext().getSharedPreferences("vigiloo_session", MODE_PRIVATE);

                        String TOKEN       = settings.getString("vigiloo_TokenId",  "0");
                        String SIGNATURE   = settings.getString("vigiloo_TokenId_signature",  "0");

                        headers.put("token", TOKEN);
                        headers.put("signature", SIGNATURE);
                        return headers;
                    }
                };

        jsonRequest.setRetryPolicy(new DefaultRetryPolicy(30000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // Enviar peticion al servidor
        queue.add(jsonRequest);
    }

    // ** ================================================================
    // ** TOOL BAR
    @Override
    public boolean onSupportNavigateUp() {
        // Up navigation behaves like the back key.
        onBackPressed();
        return false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    // ** ================================================================
    // ** LOGIC

    public void showLoading(){
        // Nothing counts overlapping requests, so the first request to finish hides the indicator.
        View loading = findViewById(R.id.user_loading);
        loading.setVisibility(View.VISIBLE);
    }

    public void hiddeLoagind(){
        View loading = findViewById(R.id.user_loading);
        loading.setVisibility(View.GONE);
    }

    public void logout() {

        // Get settings
        SharedPreferences settings = getApplicationContext().getSharedPreferences("vigiloo_session", MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        // Remove the session values from the settings
        editor.remove("vigiloo_User");
        editor.remove("vigiloo_Pass");
        editor.remove("vigiloo_TokenId");
        editor.remove("vigiloo_AccountType");
        editor.remove("vigiloo_TokenId_signature");

        // Clears the push service's UserName tag so the device is no longer tagged with the
        // signed-out user.
        Pushwoosh.getInstance().setTags(Tags.stringTag("UserName", ""));
        // apply writes asynchronously: the removals take effect in memory at once but may reach
        // disk later.
        editor.apply();

        // Opens the welcome screen as a new task, so the screens of the closed session are gone.
        Intent i = new Intent(UserViewController.this, WelcomeViewController.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(i);
    }

    // ** ================================================================
    // ** LIFE-CYCLE: onResume

    @Override
    protected void onResume() {
        super.onResume();

        // Clears any loading indicator left visible when the screen was paused.
        hiddeLoagind();

        // Runs on every resume, including the first after onCreate; demo users never load
        // settings, so their menuData holds only user_name.
        if(isUserDemo() == false)
            loadSetting();
    }
}
