/*
 * Lists the fleet returned by an authenticated GET request, counts the items into four summary
 * sections and shows them in a searchable list with a full-screen state filter and a per-row
 * options popup. onCreate must bind every view before the first FleetActivityONLINE call, because
 * the response handler writes to the section views and the list. The shared fields tie the pieces
 * together: state_select is set by the filter popup and passed to the adapter on every load,
 * selectItem is set by row clicks and read when opening the map or history screens, and
 * TargetsActions comes from the launching intent and is only forwarded to the map. Each load
 * replaces items, creates the adapter the first time and refreshes it after that.
 */
package com.cyvito.Views.Fleet;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.cyvito.Helper.Generic.GenericViewController;
import com.cyvito.Helper.Generic.Parser;
import com.cyvito.R;
import com.cyvito.Views.ActivityHistory.ActivityHistoryViewController;
import com.cyvito.Views.LocalizeMap.MapsActivity;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Calls that are not declared here, such as getRequestQueue, hiddeKeyboard and
 * errorInternetConnection, come from the superclass chain.
 */
public class FleetViewController extends GenericViewController {

    // HEADER
    Toolbar fleet_toolBar;

    private SearchView searchView;

    private ListView listView;

    private SwipeRefreshLayout pullToRefresh;

    private ImageView fleet_filter_btn;

    // Section
    private TextView fleet_section_0_value;
    private TextView fleet_section_1_value;
    private TextView fleet_section_2_value;
    private TextView fleet_section_3_value;

    // POPUPS Filters
    private PopupWindow popupWindow;
    private ImageView fleet_filter_close_btn;

    /**
     * Selected state filter, 0 to 3, one value per filter button; it starts at 0, is handed to the
     * adapter on each load and decides which button styleStateBtns highlights.
     */
    private int state_select;

    private LinearLayout state_btn_0;
    private TextView state_btn_desc_0;
    private ImageView state_btn_img_0;

    private LinearLayout state_btn_1;
    private TextView state_btn_desc_1;
    private ImageView state_btn_img_1;

    private LinearLayout state_btn_2;
    private TextView state_btn_desc_2;
    private ImageView state_btn_img_2;

    private LinearLayout state_btn_3;
    private TextView state_btn_desc_3;
    private ImageView state_btn_img_3;

    // POPUPS Options
    private PopupWindow popupWindow2;
    private ImageView fleet_options_close_btn;

    private LinearLayout fleet_options_btn0;
    private LinearLayout fleet_options_btn1;

    /**
     * Row picked from the list, set by showOptions or by a tap on a row's map view; it stays null
     * until then, and goToActivityHistory is only reached from the options popup, after
     * showOptions has set it.
     */
    private JSONObject selectItem;

    /**
     * Null until the first response parses; it is then created once and reused through
     * changeItems, so the row click listener is attached only once.
     */
    private FleetAdapter adapter;

    /**
     * Items array from the latest successful response, replaced by every load.
     */
    public JSONArray items;

    /**
     * Parsed from the launching intent's string extra; it stays null when the extra is absent or
     * is not valid JSON, and is only forwarded to the map screen.
     */
    private JSONObject TargetsActions;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.fleet);

        // The loading view stays hidden until FleetActivityONLINE turns it on for the first load.
        hiddeLoagind();

        state_select = 0;
        adapter = null;

        // A parse failure is only printed, so the screen still opens, just without TargetsActions.
        if (getIntent().hasExtra("TargetsActions")) {
            try {
                TargetsActions = new JSONObject(getIntent().getStringExtra("TargetsActions"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Header
        searchView = findViewById(R.id.fleet_header_search);

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning false lets the SearchView run its default submit handling after the
                // keyboard is hidden; filtering already happens as the text changes.
                hiddeKeyboard();
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // The adapter only exists once the first load has succeeded
                if (listView.getAdapter() != null) {
                    ((FleetAdapter) listView.getAdapter()).searchText(newText);
                }
                return false;
            }
        });

        // Header
        fleet_toolBar = findViewById(R.id.fleet_toolBar);
        // Has to run before the getSupportActionBar calls below, which act on this toolbar; the
        // empty title keeps the toolbar free for the search field.
        setSupportActionBar(fleet_toolBar);

        getSupportActionBar().setTitle("");

        listView = findViewById(R.id.fleet_listview);

        pullToRefresh = findViewById(R.id.pullToRefresh);
        // A swipe starts a new load and stops the swipe spinner at once, while the request is
        // still running; progress is shown by the fleet_loading view that FleetActivityONLINE
        // turns on.
        pullToRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {

                FleetActivityONLINE();

                pullToRefresh.setRefreshing(false);
            }
        });

        // Fleet Filter
        fleet_filter_btn = findViewById(R.id.fleet_filter_btn);
        fleet_filter_btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showFilters(v);
            }

        });

        // Section
        fleet_section_0_value = findViewById(R.id.fleet_section_0_value);
        fleet_section_1_value = findViewById(R.id.fleet_section_1_value);
        fleet_section_2_value = findViewById(R.id.fleet_section_2_value);
        fleet_section_3_value = findViewById(R.id.fleet_section_3_value);

        // Configure App Bar
        ActionBar actionBar = getSupportActionBar();
        // Taps on the up arrow arrive in onSupportNavigateUp, which treats them as back.
        actionBar.setDisplayHomeAsUpEnabled(true);

        // Runs last, once every view used by the response handler has been found.
        FleetActivityONLINE();
    }


    /**
     * Dismisses the popup made by the most recent showFilters; only that popup's close button
     * calls it.
     */
    public void hiddeFilters() {
        popupWindow.dismiss();
    }

    /**
     * Builds a new popup every time and rebinds the state button fields to the new views, so
     * styleStateBtns always styles the popup that is open. The call to styleStateBtns at the end
     * marks the current state_select.
     */
    public void showFilters(final View v) {

        LayoutInflater inflater;
        inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popupView = inflater.inflate(R.layout.fleet_filters, null);


        fleet_filter_close_btn = popupView.findViewById(R.id.fleet_filter_close_btn);
        fleet_filter_close_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hiddeFilters();
            }
        });

        state_btn_0 = popupView.findViewById(R.id.fleet_filter_state_btn_0);
        state_btn_img_0 = popupView.findViewById(R.id.fleet_filter_state_btn_img_0);
        state_btn_desc_0 = popupView.findViewById(R.id.fleet_filter_state_btn_desc_0);

        state_btn_1 = popupView.findViewById(R.id.fleet_filter_state_btn_1);
        state_btn_img_1 = popupView.findViewById(R.id.fleet_filter_state_btn_img_1);
        state_btn_desc_1 = popupView.findViewById(R.id.fleet_filter_state_btn_desc_1);

        state_btn_2 = popupView.findViewById(R.id.fleet_filter_state_btn_2);
        state_btn_img_2 = popupView.findViewById(R.id.fleet_filter_state_btn_img_2);
        state_btn_desc_2 = popupView.findViewById(R.id.fleet_filter_state_btn_desc_2);

        state_btn_3 = popupView.findViewById(R.id.fleet_filter_state_btn_3);
        state_btn_img_3 = popupView.findViewById(R.id.fleet_filter_state_btn_img_3);
        state_btn_desc_3 = popupView.findViewById(R.id.fleet_filter_state_btn_desc_3);


        // Each of the four state buttons follows the same pattern: tapping the selected one does
        // nothing, and tapping another one stores its index, restyles the buttons and reloads so
        // that changeItems gets the new state. The popup stays open.
        state_btn_0.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (state_select != 0) {
                    state_select = 0;
                    styleStateBtns();
                    FleetActivityONLINE();
                }
            }
        });

        state_btn_1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (state_select != 1) {
                    state_select = 1;
                    styleStateBtns();
                    FleetActivityONLINE();
                }
            }
        });

        state_btn_2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (state_select != 2) {
                    state_select = 2;
                    styleStateBtns();
                    FleetActivityONLINE();
                }
            }
        });

        state_btn_3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (state_select != 3) {
                    state_select = 3;
                    styleStateBtns();
                    FleetActivityONLINE();
                }
            }
        });


        // Full-screen and focusable, so the popup takes all touches until it is closed.
        popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        popupWindow.showAtLocation(v, Gravity.CENTER, 0, 0);

        styleStateBtns();
    }

    /**
     * Each of the four buttons gets the outline background and blue text when its index equals
     * state_select, otherwise no background and gray text. For example, state_select 2 highlights
     * only button 2. It needs the button fields bound by showFilters, which is the only place that
     * calls it.
     */
    public void styleStateBtns() {

        if (state_select == 0) {
            state_btn_img_0.setBackground(ContextCompat.getDrawable(getBaseContext(), R.drawable.round_outline_filter));
            state_btn_desc_0.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.bluePrimary));
        } else {
            state_btn_img_0.setBackground(null);
            state_btn_desc_0.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.filterGray));
        }

        if (state_select == 1) {
            state_btn_img_1.setBackground(ContextCompat.getDrawable(getBaseContext(), R.drawable.round_outline_filter));
            state_btn_desc_1.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.bluePrimary));
        } else {
            state_btn_img_1.setBackground(null);
            state_btn_desc_1.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.filterGray));
        }

        if (state_select == 2) {
            state_btn_img_2.setBackground(ContextCompat.getDrawable(getBaseContext(), R.drawable.round_outline_filter));
            state_btn_desc_2.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.bluePrimary));
        } else {
            state_btn_img_2.setBackground(null);
            state_btn_desc_2.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.filterGray));
        }

        if (state_select == 3) {
            state_btn_img_3.setBackground(ContextCompat.getDrawable(getBaseContext(), R.drawable.round_outline_filter));
            state_btn_desc_3.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.bluePrimary));
        } else {
            state_btn_img_3.setBackground(null);
            state_btn_desc_3.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.filterGray));
        }
    }

    /**
     * Up navigation is treated as a back press; false is returned because onBackPressed has
     * already handled it.
     */
    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Shows the loading view and sends a GET request with session headers. The response fills the
     * four section counts and then creates or refreshes the adapter with the current state_select.
     * Refresh, filter changes and onCreate all call it, and each response overwrites items.
     */
    public void FleetActivityONLINE() {

        showLoading();

        // Every load reuses the screen's one request queue.
        RequestQueue queue = getRequestQueue();

        JsonObjectRequest req = new JsonObjectRequest(Request.Method.GET, "https://app-api.fleetservice.example/api/FleetActivityONLINE", null,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        hiddeLoagind();

                        try {
                            items = response.getJSONArray("Items");


                            // Section 0 is the total number of items, including those that match
                            // none of the other sections.
                            int cont_0 = items.length();
                            int cont_1 = 0;
                            int cont_2 = 0;
                            int cont_3 = 0;

                            JSONArray tempItems = new JSONArray();

                            // Each item's TrackActivity is counted in at most one section, checked
                            // in order: a positive OnRouteTime goes to section 1, otherwise a
                            // positive OnStopTime goes to section 3, otherwise a positive
                            // OnRalentiTime with OnRouteTime exactly 0 goes to section 2. For
                            // example, route 0, stop 5 and ralenti 10 counts only in section 3. An
                            // item with all three at 0, or with a negative route time and no stop
                            // time, counts only in the total.
                            for (int i = 0; i < items.length(); i++) {
                                JSONObject activity = Parser.getJSONObject((JSONObject) items.get(i), "TrackActivity");


                                if (Parser.getInt(activity, "OnRouteTime") > 0) {
                                    cont_1 += 1;
                                } else if (Parser.getInt(activity, "OnStopTime") > 0) {
                                    cont_3 += 1;
                                } else {
                                    if (Parser.getInt(activity, "OnRalentiTime") > 0) {

                                        if (Parser.getInt(activity, "OnRouteTime") == 0) {
                                            cont_2 += 1;

                                        }
                                    }

                                }
                            }

                            // Section
                            fleet_section_0_value.setText(String.format("%d", cont_0));
                            fleet_section_1_value.setText(String.format("%d", cont_1));
                            fleet_section_2_value.setText(String.format("%d", cont_2));
                            fleet_section_3_value.setText(String.format("%d", cont_3));

                            // The first successful load creates the adapter and the click
                            // listener, and later loads only swap the data, so the list keeps one
                            // adapter and one listener.
                            if (adapter == null) {
                                adapter = new FleetAdapter(getApplicationContext(), items, state_select);
                                listView.setAdapter(adapter);
                                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                                    @Override
                                    public void onItemClick(AdapterView<?> parent, View view, int index, long id) {

                                        final Object obj = listView.getAdapter().getItem(index);

                                        // Only rows whose adapter item is a JSONObject react to
                                        // taps; any other row type is ignored.
                                        if (obj.getClass().equals(JSONObject.class)) {
                                            // The tapped view's tag picks the action: "option"
                                            // opens the options popup, "map" stores the row and
                                            // opens the map, and both are compared ignoring case.
                                            // A row without a tag opens its detail cell in the
                                            // adapter, and any other tag does nothing.
                                            if (view.getTag() != null) {
                                                String tag = view.getTag().toString();

                                                if (tag.equalsIgnoreCase("option")) {
                                                    showOptions(view, (JSONObject) obj);
                                                } else if (tag.equalsIgnoreCase("map")) {
                                                    selectItem = (JSONObject) obj;
                                                    goToMaps();
                                                }

                                            } else {
                                                ((FleetAdapter) listView.getAdapter()).showDetailCell(index);
                                            }

                                        }
                                    }

                                });
                            } else {
                                adapter.changeItems(items, state_select);
                            }


                        } catch (Exception e) {
                            // A missing Items array or a bad item is only printed. The loading
                            // view was already hidden, and any section text or adapter state not
                            // yet updated keeps its old value.
                            e.printStackTrace();

                        }
                    }
                },
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Every Volley error, whether a timeout or a server error, is reported as
                        // an internet connection problem.
                        hiddeLoagind();
                        errorInternetConnection();

                    }
                }
        ) {
            // Reads the token and signature from the session preferences when the request is sent,
            // so the values stored at that moment are used; if a key is missing, the string "0" is
            // sent in its place.
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();

                SharedPreferences sharedPref = getApplicationContext().getSharedPreferences("vigiloo_session", MODE_PRIVATE);
                String token = sharedPref.getString("vigiloo_TokenId", "0");
                String signature = sharedPref.getString("vigiloo_TokenId_signature", "0");

                headers.put("token", token);
                headers.put("signature", signature);
                return headers;
            }
        };
        // Each attempt may take up to 30000 ms, with Volley's default retry count and backoff
        // multiplier.
        req.setRetryPolicy(new DefaultRetryPolicy(30000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));


        // add it to the RequestQueue
        queue.add(req);
    }

    /**
     * Loading is shown and hidden by toggling one view between VISIBLE and GONE.
     */
    public void showLoading() {
        findViewById(R.id.fleet_loading).setVisibility(View.VISIBLE);
    }


    public void hiddeLoagind() {
        findViewById(R.id.fleet_loading).setVisibility(View.GONE);
    }

    /////////////////////////////////////////////////
    // Options
    /////////////////////////////////////////////////

    public void hiddeOptions() {
        popupWindow2.dismiss();
    }

    /**
     * Stores the row before building the popup, so both options act on the row that was tapped. A
     * new popup is inflated on each call.
     */
    public void showOptions(final View v, final JSONObject item) {
        selectItem = item;

        LayoutInflater inflater;
        inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popupView = inflater.inflate(R.layout.fleet_options, null);


        fleet_options_close_btn = popupView.findViewById(R.id.fleet_options_close_btn);
        fleet_options_close_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hiddeOptions();
            }
        });


        // Options 0
        fleet_options_btn0 = popupView.findViewById(R.id.fleet_options_btn0);
        // Each option dismisses the popup before opening its screen.
        fleet_options_btn0.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hiddeOptions();
                goToActivityHistory();
            }
        });

        // Options 1
        fleet_options_btn1 = popupView.findViewById(R.id.fleet_options_btn1);
        fleet_options_btn1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hiddeOptions();

                goToMaps();
            }
        });

        // Full-screen and focusable, like the filter popup.
        popupWindow2 = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        popupWindow2.showAtLocation(v, Gravity.CENTER, 0, 0);
    }


    public void goToActivityHistory() {
        Intent intent = new Intent(this, ActivityHistoryViewController.class);
        // The whole row goes to the history screen as a JSON string under the "selectItem" key.
        intent.putExtra("selectItem", selectItem.toString());
        startActivity(intent);
    }

    /**
     * Opens the map with the row's TargetId when a row is selected and with TargetsActions when it
     * was supplied; with neither, the map opens with no extras.
     */
    public void goToMaps() {
        Intent intent = new Intent(this, MapsActivity.class);
        if (selectItem != null) {
            intent.putExtra("targetId", Parser.getString(selectItem, "TargetId"));
        }
        if (TargetsActions != null) {
            intent.putExtra("TargetsActions", TargetsActions.toString());
        }
        startActivity(intent);
    }

}
