/*
 * Shows the home screen: it fetches a summary from the account-home API, lists its "Components"
 * through a HomeAdapter, and sends taps on toolbar icons, list rows and a popup menu to the fleet,
 * operations, map, activity-history and user screens. Each resume first runs loadSetting, which
 * toggles a notification alert banner, and then calls AccountHome only on the first visit or when
 * the last successful response is over 1800 seconds old. The fetched components object is shared
 * with goToFleet and goToMaps, which pass on its "TargetsActions" child. selectItem is set by a
 * map-tagged row, by showOptions or by the map icon (to null), and is read later by goToMaps and
 * goToActivityHistory.
 */
package com.cyvito.Views.Home;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;

import androidx.appcompat.widget.Toolbar;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.cyvito.Helper.Generic.GenericViewController;
import com.cyvito.Helper.Generic.Parser;
import com.cyvito.R;
import com.cyvito.Views.ActivityHistory.ActivityHistoryViewController;
import com.cyvito.Views.Fleet.FleetViewController;
import com.cyvito.Views.LocalizeMap.MapsActivity;
import com.cyvito.Views.Operations.OperationsViewController;
import com.cyvito.Views.User.UserViewController;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class HomeViewController extends GenericViewController {
  /*
        # Main view
        # Lista contenido del Home
     */
    public JSONObject components;

    Toolbar home_toolBar;
    private ListView listView;

    private SwipeRefreshLayout pullToRefresh;

    /**
     * True when the server setting says user notifications are disabled; changeAlertNotification
     * turns it into the banner's visibility.
     */
    private Boolean showNoticationAlert;
    private View home_alertView;
    private Button home_alertBtn;

    /**
     * Time of the last AccountHome response, or null before the first one; onResume uses it to
     * space out refetches.
     */
    private Date lastSync;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.home);
        // The loading view starts hidden; AccountHome shows it again while a request is in flight.
        hiddeLoagind();

        home_alertView = findViewById(R.id.home_alertView);
        home_alertBtn = (Button) findViewById(R.id.home_alertBtn);
        showNoticationAlert = false;
        // The banner starts hidden and only becomes visible once loadSetting reports disabled
        // notifications.
        home_alertView.setVisibility(View.GONE);

        home_alertBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goToUser();
            }
        });

        // variables for check on resume
        lastSync = null;


        home_toolBar = (Toolbar)findViewById(R.id.home_toolBar);
        setSupportActionBar(home_toolBar);
        getSupportActionBar().setTitle("");

        // List
        listView = (ListView) findViewById(R.id.home_listview);
        // Pull to refresh
        pullToRefresh = (SwipeRefreshLayout) findViewById(R.id.pullToRefresh);
        pullToRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                AccountHome();
                // Clears the swipe spinner right after queuing the request, so the home_loading
                // view is what shows progress while it runs.
                pullToRefresh.setRefreshing(false);
            }
        });

        ImageButton profile_icon = (ImageButton) findViewById(R.id.home_toolBar_profile);
        ImageButton map_icon = (ImageButton) findViewById(R.id.home_toolBar_map);

        profile_icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goToUser();
            }
        });

        map_icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the selection makes goToMaps open the map without a targetId extra.
                selectItem = null;
                goToMaps();
            }
        });

    }

    @Override
    public boolean onSupportNavigateUp(){
        // onBackPressed in this class returns at once, so the up arrow leaves the screen open.
        onBackPressed();
        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, unlike AccountHome, so the alert banner reflects the current
        // server setting.
        loadSetting();
        if (lastSync != null) {
            Date tNow = new Date();

            // Elapsed whole seconds since the last sync: 1200 s ago is not over 1800, so nothing
            // is fetched; 1860 s ago triggers AccountHome.
            long diff = (tNow.getTime() - lastSync.getTime())/1000;
            if (diff > 1800){
                AccountHome();
            }

        } else {
            AccountHome();
        }
        // el servicio lo llamo cada 30 min solo de ser mas tiempo o ser la primera vez
    }

    // --------------------------------------------------
    // Api Fetch Data
    // --------------------------------------------------

    public void AccountHome(){
        showLoading();
        RequestQueue queue = getRequestQueue();
        final JsonObjectRequest jsObjRequest  = new JsonObjectRequest(Request.Method.GET, "https://app-api.tracking.example/api/AccountHome?maxitems=6", null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        hiddeLoagind();
                        try {
                            // Set before parsing, so a response without "Components" still counts
                            // as a sync and defers the next refetch by 30 minutes; a network error
                            // leaves it unchanged, so the next resume retries.
                            lastSync = new Date();

                            // Parser JSON obtain list of data
                            components = response.getJSONObject("Components");

                            // A new adapter is built on every response, replacing the previous
                            // list contents.
                            listView.setAdapter(new HomeAdapter(getApplicationContext(), components));

                            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                                    Object o = listView.getAdapter().getItem(position);
                                    // The adapter returns either marker strings or JSON rows; a
                                    // string that is neither "MORE_BUTTON" nor "OPERATIONS" and
                                    // passes Parser.isValidString is treated as a date and passed
                                    // to the operations screen.
                                    if (o.getClass().equals(String.class)) {
                                        String item = (String) o;
                                        if (item.equalsIgnoreCase("MORE_BUTTON")) {
                                            goToFleet();
                                        } else if (item.equalsIgnoreCase("OPERATIONS")) {
                                            goToOperations(null);
                                        } else if (Parser.isValidString(item)) {
                                            goToOperations(item);
                                        }
                                    } else {
                                        if (o.getClass().equals(JSONObject.class)) {
                                            // For JSON rows the clicked view's tag picks the
                                            // action: "option" opens the popup, "map" opens the
                                            // map for that row, and no tag asks the adapter to
                                            // show that position's detail cell.
                                            if (view.getTag() != null) {
                                                String tag = view.getTag().toString();

                                                if (tag.equalsIgnoreCase("option")) {
                                                    // Options: access to activity history or map
                                                    showOptions(view, (JSONObject) o);
                                                } else if (tag.equalsIgnoreCase("map")) {
                                                    // Go to Map
                                                    selectItem = (JSONObject) o;
                                                    goToMaps();
                                                }
                                            } else {
                                                // Go to detail view
                                                // MARK: Detail cell
                                                ((HomeAdapter) listView.getAdapter()).showDetailCell(position);
                                            }
                                        }
                                    }
                                }
                            });

                        } catch (Exception e) {
                            // Parse failures are only printed; the list keeps whatever adapter it
                            // already had.
                            e.printStackTrace();
                        }

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                hiddeLoagind();
                // Any Volley error, including timeouts after the retries, is reported as a
                // connection problem.
                errorInternetConnection();

            }
        }) {
            /** Passing some request headers */
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Headers are built each time the request is sent, from the session token and
                // signature in private shared preferences; a missing value is sent as "0".
                Map<String, String> headers = new HashMap<String, String>();
                SharedPreferences prefs = getApplicationContext().getSharedPreferences(
                        "vigiloo_session", Context.MODE_PRIVATE);

                String token = prefs.getString("vigiloo_TokenId", "0");
                String token_signature = prefs.getString("vigiloo_TokenId_signature", "0");

                headers.put("token", token);
                headers.put("signature", token_signature );

                return headers;
            }
        };
        int socketTimeout = 30000;//30 seconds
        // Each attempt waits up to 30 s, with Volley's default retry count and backoff multiplier.
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        jsObjRequest.setRetryPolicy(policy);
        queue.add(jsObjRequest);
    }

    public void showLoading() {
        findViewById(R.id.home_loading).setVisibility(View.VISIBLE);
    }

    public void hiddeLoagind() {
        findViewById(R.id.home_loading).setVisibility(View.GONE);
    }


    public void goToFleet() {
        Intent goToFleetView = new Intent(HomeViewController.this, FleetViewController.class);

        // TargetsActions is forwarded as a JSON string extra only when the last response contained
        // it.
        JSONObject TargetsActions = Parser.getJSONObject(components, "TargetsActions");
        if (TargetsActions != null) {
            goToFleetView.putExtra("TargetsActions", TargetsActions.toString());
        }
        startActivity(goToFleetView);
    }

    public void goToOperations(String selectedDate){
        Intent goToOperationsView = new Intent(HomeViewController.this, OperationsViewController.class);
        // string Date
        if(selectedDate!=null)
            goToOperationsView.putExtra("firstSelectDate", selectedDate);
        startActivity(goToOperationsView);
    }

    // ---------------------------------------------
    // Options and Back for Fleet View
    // ---------------------------------------------

    private PopupWindow popupWindow;
    private ImageView fleet_options_close_btn;
    private LinearLayout fleet_options_btn0;
    private LinearLayout fleet_options_btn1;
    private JSONObject selectItem;

    public void hiddeOptions(){
        // Dismisses the popup created by the most recent showOptions call.
        popupWindow.dismiss();
    }

    public void showOptions(View view, JSONObject item){
        // Stored first so both popup buttons, which run later, act on the row that opened the
        // popup.
        selectItem = item;

        LayoutInflater inflater = (LayoutInflater) this
                .getSystemService(LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.fleet_options, null);

        fleet_options_close_btn = (ImageView) layout.findViewById(R.id.fleet_options_close_btn);

        fleet_options_close_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hiddeOptions();
            }
        });

        fleet_options_btn0 = (LinearLayout) layout.findViewById(R.id.fleet_options_btn0);

        fleet_options_btn0.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each button dismisses the popup before starting the next screen.
                hiddeOptions();
                goToActivityHistory();
            }
        });

        fleet_options_btn1 = (LinearLayout) layout.findViewById(R.id.fleet_options_btn1);
        fleet_options_btn1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hiddeOptions();
                goToMaps();
            }
        });

        // Full-screen and focusable (the last argument), so touches go to the popup until it is
        // dismissed.
        popupWindow = new PopupWindow(
                layout, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, true);

        popupWindow.showAtLocation(view, Gravity.CENTER, 0, 0);
    }

    public void goToActivityHistory() {
        Intent goToActivityHistoryView = new Intent(HomeViewController.this, ActivityHistoryViewController.class);
        // Relies on selectItem having been set by showOptions, the only caller shown.
        goToActivityHistoryView.putExtra("selectItem", selectItem.toString());

        startActivity(goToActivityHistoryView);
    }

    public void goToMaps() {
        Intent goToMapsView = new Intent(HomeViewController.this, MapsActivity.class);

        if ( selectItem != null) {
            // The map gets the target's id only when a row is selected; otherwise it opens with no
            // target.
            String targetId = Parser.getString( selectItem, "TargetId");
            goToMapsView.putExtra("targetId", targetId);
        }

        JSONObject TargetsActions = Parser.getJSONObject(components, "TargetsActions");
        if (TargetsActions != null) {
            goToMapsView.putExtra("TargetsActions", TargetsActions.toString());
        }

        startActivity(goToMapsView);
    }

    public void goToUser() {
        Intent goToUser = new Intent(HomeViewController.this, UserViewController.class);
        startActivity(goToUser);
    }

    // ---------------------------------------------
    // Toolbar
    // ---------------------------------------------
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    // for back
    public void onBackPressed() {
        // Returns without calling super, so the back key does not leave the home screen.
        return;
    }


    // ---------------------------------------------
    // Load userPermission and user setting and app setting
    // ---------------------------------------------

    public void loadSetting(){
        // Fetches the user settings with the same session headers and timeout as AccountHome.
        final RequestQueue queue = getRequestQueue();
        final JsonObjectRequest jsObjRequest  = new JsonObjectRequest(Request.Method.GET, "https://app-api.tracking.example/api/Setting?", null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {

                        try {

                            JSONObject setting = Parser.getJSONObject(response, "setting");
                            // With no "setting" object the banner keeps its previous state.
                            if ( setting != null) {
                                Boolean enabledNotification = Parser.getBoolean(setting, "EnabledUserNotification");
                                // The banner is shown when user notifications are disabled, and
                                // hidden when they are enabled.
                                showNoticationAlert = !enabledNotification;

                                changeAlertNotification();
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                }, new Response.ErrorListener() {
            // Errors are ignored here; the banner keeps its last state and no message is shown.
            @Override
            public void onErrorResponse(VolleyError volleyError) {
            }
        }) {
            /** Passing some request headers */
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();

                SharedPreferences prefs = getApplicationContext().getSharedPreferences(
                        "vigiloo_session", Context.MODE_PRIVATE);

                String token = prefs.getString("vigiloo_TokenId", "0");
                String token_signature = prefs.getString("vigiloo_TokenId_signature", "0");

                headers.put("token", token);
                headers.put("signature", token_signature );

                return headers;
            }
        };
        int socketTimeout = 30000;//30 seconds
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        jsObjRequest.setRetryPolicy(policy);
        queue.add(jsObjRequest);
    }

    public void changeAlertNotification() {
        // For a demo user (isUserDemo) the banner's visibility is never changed, so it stays as
        // onCreate left it, hidden.
        if (!isUserDemo())
            home_alertView.setVisibility((showNoticationAlert)?View.VISIBLE:View.GONE);
    }
}
