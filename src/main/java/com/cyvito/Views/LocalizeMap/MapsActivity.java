/*
 * Shows a live fleet map: a Google Map with one marker per tracked target, refreshed by polling a
 * remote endpoint and drawn as custom bitmaps colored by activity state. onCreate wires the views,
 * and onMapReady sets up the map and the info window renderer, then starts the polling timer. Each
 * response replaces the items array, which loadDataMap turns into markers keyed by target id and
 * which the info window and search filter read later. The selected target id in tagSelect drives
 * the floating action menu, camera follow and sharing. onPause stops polling and onResume restarts
 * it once the map exists, while the normal/hybrid map type is kept in shared preferences.
 */
package com.cyvito.Views.LocalizeMap;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.cyvito.Helper.Generic.GenericViewController;
import com.cyvito.Helper.Generic.Parser;
import com.cyvito.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import toan.android.floatingactionmenu.FloatingActionButton;
import toan.android.floatingactionmenu.FloatingActionsMenu;

/**
 * Serves as the activity and also as the map-ready and marker-click callback, so onMapReady and
 * onMarkerClick below are called by the map framework, not by this class.
 */
public class MapsActivity extends GenericViewController implements OnMapReadyCallback, GoogleMap.OnMarkerClickListener  {

    /**
     * Null until onMapReady runs; code that touches the map assumes that callback has already
     * happened.
     */
    private GoogleMap mMap;
    /**
     * Last "Items" array from the server, replaced whole on each poll; the info window, marker
     * building and search all scan it.
     */
    private JSONArray items;
    /**
     * Backing array of the search list adapter. searchFilter empties and refills this same object
     * rather than replacing it, so the adapter keeps seeing the current results.
     */
    private JSONArray items_search;
    private Timer timerObj;
    /**
     * Polling period in milliseconds; the first response with fewer than 50 items lowers it to
     * 30000, and that value is only used when startPolling next schedules a timer.
     */
    private int timerPeriod = 60000;
    private ListView listView;

    /**
     * Live markers keyed by TargetId; getTargetIdInMarker searches it in reverse to map a marker
     * back to its target.
     */
    private HashMap<String,Marker> markers;
    /**
     * True until the first loadDataMap pass, which fits the camera to the markers; later passes
     * only follow the selected target.
     */
    private boolean firstLoad;
    /**
     * Set while a fleet request is in flight so overlapping timer ticks don't queue a second
     * request; both response listeners clear it.
     */
    private boolean loadingData;
    /**
     * Optional per-target action lists from the launching intent, keyed by target id; stays null
     * when the extra is absent or not valid JSON.
     */
    private JSONObject TargetsActions;
    /**
     * Id of the selected target, or null. Set by the intent, marker clicks, the search list and
     * the info window renderer, and read to build the floating menu and move the camera.
     */
    private String tagSelect;

    Toolbar maps_toolBar;
    ImageButton maps_search_btn;
    EditText maps_search;

    FloatingActionsMenu layer_btn;
    FloatingActionsMenu floating_menu;
    /**
     * Buttons currently added to floating_menu, kept so changeFloatingMenu can remove exactly
     * these before rebuilding.
     */
    private ArrayList<FloatingActionButton> menu_buttons;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_maps);

        tagSelect = null;
        // Created before the map is ready, because the search click handler and
        // getTargetIdInMarker read it at any time.
        markers = new HashMap<String,Marker>();

        menu_buttons = new ArrayList<FloatingActionButton>();

        // A caller can preselect a target; the first data load then zooms to it and opens its info
        // window instead of fitting all markers.
        if(getIntent().hasExtra("targetId")){
            tagSelect = getIntent().getStringExtra("targetId");
        }

        // MAP TYPE
        layer_btn = (FloatingActionsMenu) findViewById(R.id.layer_btn);
        // Both expanding and collapsing flip the map type, so each tap on the layer button toggles
        // between normal and hybrid.
        layer_btn.setOnFloatingActionsMenuUpdateListener(new FloatingActionsMenu.OnFloatingActionsMenuUpdateListener() {
            @Override
            public void onMenuExpanded() {
                layer_btn.setIcon(ContextCompat.getDrawable(MapsActivity.this,R.drawable.layer));
                changeMapType();
            }

            @Override
            public void onMenuCollapsed() {
                layer_btn.setIcon(ContextCompat.getDrawable(MapsActivity.this,R.drawable.layer));
                changeMapType();
            }
        });


        // TOOLS
        floating_menu = (FloatingActionsMenu) findViewById(R.id.floating_menu);
        // The tools menu stays hidden until a target is selected; changeFloatingMenu shows it and
        // fills it.
        floating_menu.collapse();
        floating_menu.setVisibility(View.GONE);
        floating_menu.setOnFloatingActionsMenuUpdateListener(new FloatingActionsMenu.OnFloatingActionsMenuUpdateListener() {
            @Override
            public void onMenuExpanded() {
                floating_menu.setIcon(ContextCompat.getDrawable(MapsActivity.this,R.drawable.menu_car));
            }

            @Override
            public void onMenuCollapsed() {
                floating_menu.setIcon(ContextCompat.getDrawable(MapsActivity.this,R.drawable.menu_car));
            }
        });


        // The actions arrive as a JSON string. A parse failure is only printed, which leaves
        // TargetsActions null and the menu with just the two built-in entries.
        if(getIntent().hasExtra("TargetsActions")){
            try {
                TargetsActions = new JSONObject(getIntent().getStringExtra("TargetsActions"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // SEARCH LIST
        listView = (ListView)findViewById(R.id.maps_search_list);
        listView.setVisibility(View.GONE);
        items_search = new JSONArray();
        // The adapter holds a reference to items_search, which is why searchFilter mutates that
        // array in place.
        listView.setAdapter(new SearchAdapter(getApplicationContext(),items_search));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // The item at the clicked row is used as a key into markers. Only a known key
                // selects the target, opens its info window, rebuilds the menu, closes the search
                // UI and animates the camera onto the marker.
                String tag = (String)listView.getItemAtPosition(position);
                if(markers.containsKey(tag)){
                    tagSelect = tag;
                    Marker marker = markers.get(tag);
                    marker.showInfoWindow();
                    changeFloatingMenu();
                    searchClose();

                    LatLngBounds.Builder builder = new LatLngBounds.Builder();
                    builder.include(marker.getPosition());

                    // Bounds built from a single point with 5 px padding, so the camera centers on
                    // that marker.
                    CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(builder.build(),5);
                    mMap.animateCamera(cu);
                }
            }
        });

        // SEARCH BAR
        maps_toolBar = (Toolbar)findViewById(R.id.maps_toolBar);
        setSupportActionBar(maps_toolBar);
        getSupportActionBar().setTitle("");

        maps_search = (EditText)findViewById(R.id.maps_search);
        maps_search_btn = (ImageButton)findViewById(R.id.maps_search_btn);
        maps_search_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                searchPressed();
            }
        });

        // INVISIBLE rather than GONE keeps the field's space in the toolbar layout; searchPressed
        // toggles it visible.
        maps_search.setVisibility(View.INVISIBLE);
        maps_search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                String s = editable.toString();
                // Filtering runs on every text change, including the clearing that searchPressed
                // and searchClose do with setText("").
                searchFilter(s);
            }
        });

        // MAP
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        // Asynchronous; onMapReady is called later, and polling begins only from there.
        mapFragment.getMapAsync(this);

        // Set here so the first response after a fresh create fits the camera to the fleet.
        firstLoad = true;
        loadingData = false;

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // From here on mMap is non-null, which also enables the restart check in onResume.
        mMap = googleMap;

        mMap.setOnMarkerClickListener(this);
        mMap.setTrafficEnabled(true);
        mMap.getUiSettings().setMapToolbarEnabled(false);
        mMap.getUiSettings().setZoomControlsEnabled(false);
        // Turns off the map toolbar, zoom buttons and rotation; traffic display is turned on
        // above.
        mMap.getUiSettings().setRotateGesturesEnabled(false);

        // Applies the saved normal or hybrid preference now that a map exists; it needs mMap, so
        // it can't run from onCreate.
        viewUpdateMapType();

        // Closing an info window clears the selection and hides the tools menu.
        mMap.setOnInfoWindowCloseListener(new GoogleMap.OnInfoWindowCloseListener() {
            @Override
            public void onInfoWindowClose(Marker marker) {
                tagSelect = null;
                changeFloatingMenu();
            }
        });

        mMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter(){
                    View myContentsView;

                    @Override
                    public View getInfoWindow(Marker marker) {
                        JSONObject target = null;
                        JSONObject pos = null;
                        JSONObject course = null;
                        JSONObject installationData = null;

                        // Resolves the marker back to its TargetId; an unknown marker yields null
                        // and gets the blank template returned below.
                        String targetId = getTargetIdInMarker(marker);

                        tagSelect = targetId;
                        changeFloatingMenu();

                        // A new view is inflated on every call, so no state from an earlier window
                        // carries over.
                        myContentsView = getLayoutInflater().inflate(R.layout.poi_info_maps, null);

                        ConstraintLayout poi_detail_status_movil = (ConstraintLayout) myContentsView.findViewById(R.id.poi_detail_status_movil);
                        TextView poi_info_movil_id = (TextView) myContentsView.findViewById(R.id.poi_info_movil_id);
                        TextView poi_info_movil_plate = (TextView) myContentsView.findViewById(R.id.poi_info_movil_plate);
                        TextView poi_info_time = (TextView) myContentsView.findViewById(R.id.poi_info_time);
                        ImageView poi_info_icon = (ImageView) myContentsView.findViewById(R.id.poi_info_icon);
                        TextView poi_info_desc = (TextView) myContentsView.findViewById(R.id.poi_info_desc);

                        ImageView poi_info_icon2 = (ImageView) myContentsView.findViewById(R.id.poi_info_icon2);
                        TextView poi_info_desc2 = (TextView) myContentsView.findViewById(R.id.poi_info_desc2);

                        ImageView poi_detail_profile_img = (ImageView) myContentsView.findViewById(R.id.poi_detail_profile_img);

                        TextView temp_value = (TextView) myContentsView.findViewById(R.id.temp_value);
                        LinearLayout temp_panel = (LinearLayout) myContentsView.findViewById(R.id.temp_panel);


                        // Defaults come first: empty texts, "--:--" time, then red status
                        // backgrounds and a hidden speed row. The data branches below only
                        // overwrite what the found item provides.
                        poi_detail_profile_img.setImageResource(R.drawable.profile );
                        poi_detail_status_movil.setBackgroundResource(R.drawable.poi_info_round_gray);
                        poi_info_icon.setImageResource(R.drawable.poi);
                        poi_info_icon2.setImageResource(R.drawable.vel);

                        poi_info_movil_id.setText("");
                        poi_info_movil_plate.setText("");
                        poi_info_time.setText("--:--");
                        poi_info_desc.setText("");

                        poi_info_desc2.setText("");

                        temp_value.setText("");

                        poi_detail_status_movil.setBackgroundResource(R.drawable.poi_info_round_red);
                        poi_detail_profile_img.setBackgroundResource(R.drawable.poi_profile_round_red);
                        poi_info_icon2.setVisibility(View.GONE);
                        poi_info_desc2.setVisibility(View.GONE);

                        if(targetId == null){
                            return myContentsView;
                        }

                        try {
                            // Linear search of the latest items for the matching TargetId,
                            // compared case-insensitively. The loop stops at the first match and
                            // leaves all four parts null when nothing matches.
                            for (int i = 0; i < items.length(); i++) {
                                try {
                                    JSONObject item_ = (JSONObject) items.get(i);
                                    JSONObject tmp_Target = Parser.getJSONObject(item_, "Target");
                                    String targetId_ = Parser.getString(tmp_Target, "TargetId");

                                    if (targetId.equalsIgnoreCase(targetId_)) {
                                        target = tmp_Target;
                                        course = Parser.getJSONObject(item_, "TrackActivity");
                                        installationData = Parser.getJSONObject(target, "TargetInstallationData");
                                        pos = Parser.getJSONObject(item_, "TrackPositionONLINE");
                                        break;
                                    }
                                } catch (Exception ignored) {
                                    // unreadable entries are skipped
                                }
                            }


                            // When the tag and plate match, the plate line is cleared so the value
                            // isn't shown twice.
                            if (target != null) {
                                poi_info_movil_id.setText(Parser.getString(target, "Tag"));
                                poi_info_movil_plate.setText(Parser.getString(target, "Plate"));
                                if (poi_info_movil_id.getText().length() == 0) {
                                    poi_info_movil_id.setText("-DESCONOCIDO-");
                                }
                                if(poi_info_movil_id.getText().toString().equalsIgnoreCase( poi_info_movil_plate.getText().toString())){
                                    poi_info_movil_plate.setText("");
                                }

                                // Appends brand, model and year to the plate line with " - ", and
                                // plate_b tracks whether the line is still empty. For plate "P1",
                                // brand "B", model "M" and year 2018 the line reads "P1 - B - M -
                                // 2018"; with no plate it reads "B - M - 2018". A line that ends
                                // up empty is hidden.
                                if(installationData!=null){
                                    boolean plate_b = (poi_info_movil_plate.getText().length() == 0 );
                                    String tmp_value = Parser.getString(installationData, "Brand");
                                    if(Parser.isValidString(tmp_value)){
                                        poi_info_movil_plate.setText( (plate_b) ? tmp_value : poi_info_movil_plate.getText() + " - " + tmp_value);
                                        plate_b = false;
                                    }
                                    tmp_value = Parser.getString(installationData, "Model");
                                    if(Parser.isValidString(tmp_value)){
                                        poi_info_movil_plate.setText( (plate_b) ? tmp_value : poi_info_movil_plate.getText() + " - " + tmp_value);
                                        plate_b = false;
                                    }
                                    int tmp_year = Parser.getInt(installationData, "Year");
                                    if(tmp_year>0){
                                        poi_info_movil_plate.setText( (plate_b) ? String.format("%d",tmp_year) : poi_info_movil_plate.getText() + " - " +  String.format("%d",tmp_year));
                                    }
                                    if(poi_info_movil_plate.getText().length() == 0){
                                        poi_info_movil_plate.setVisibility(View.GONE);
                                    }
                                }

                            }

                            // The state order matches loadDataMap: on route gives green, stopped
                            // gives red, idle with zero route time gives yellow, and otherwise the
                            // warning icon over the red defaults.
                            if(course != null) {

                                int onRouteTime = Parser.getInt(course,"OnRouteTime");

                                if(onRouteTime>0){
                                    poi_detail_status_movil.setBackgroundResource(R.drawable.poi_info_round_green);
                                    poi_detail_profile_img.setBackgroundResource(R.drawable.poi_profile_round_green);
                                    poi_info_icon.setImageResource(R.drawable.road);
                                    poi_info_time.setText("hace " + Parser.getString(course, "ReadableOnRouteTime"));
                                    // The odometer value is divided by 1000 and printed with one
                                    // decimal, so 12340 shows "12.3 Km"; an average speed of 47.6
                                    // shows "48 K/h".
                                    double dist = Parser.getDouble(course, "OdometerGPSDistance") / 1000;
                                    double avgSpeed = Parser.getDouble(course, "AvgSpeed");
                                    poi_info_desc2.setText(String.format("%.0f", avgSpeed) + " K/h");
                                    poi_info_desc.setText(String.format("%.1f", dist) + " Km");

                                    poi_info_icon2.setVisibility(View.VISIBLE);
                                    poi_info_desc2.setVisibility(View.VISIBLE);

                                } else {
                                    // For stopped, idle or unknown states the description line
                                    // shows the FromAddress, or a placeholder text when that is
                                    // not a valid string.
                                    if(Parser.getInt(course,"OnStopTime")>0){
                                        poi_detail_status_movil.setBackgroundResource(R.drawable.poi_info_round_red);
                                        poi_detail_profile_img.setBackgroundResource(R.drawable.poi_profile_round_red);
                                        poi_info_time.setText("hace " + Parser.getString(course, "ReadableOnStopTime"));
                                    }else if(Parser.getInt(course,"OnRalentiTime")>0 && Parser.getInt(course,"OnRouteTime")==0){
                                        poi_detail_status_movil.setBackgroundResource(R.drawable.poi_info_round_yellow);
                                        poi_detail_profile_img.setBackgroundResource(R.drawable.poi_profile_round_yellow);
                                        poi_info_time.setText("hace " + Parser.getString(course, "ReadableOnRalentiTime"));
                                    } else {
                                        poi_info_icon.setImageResource(R.drawable.warning);
                                    }

                                    String address = Parser.getString(course, "FromAddress");
                                    if(Parser.isValidString(address)){
                                        poi_info_desc.setText(address);
                                    } else {
                                        poi_info_desc.setText("-no disponible-");
                                    }
                                }

                            }

                            if(pos != null){
                                // A temperature that reads exactly "0.0" hides the panel;
                                // INVISIBLE keeps its space in the layout.
                                if(Parser.getString(pos, "Temperature1").equals("0.0")){
                                    temp_panel.setVisibility(View.INVISIBLE);
                                } else {
                                    temp_value.setText(Parser.getString(pos, "Temperature1"));
                                }

                            }


                        }catch (Exception e){
                            // Any failure while filling the view is logged, and the view is still
                            // returned as far as it was filled.
                            Log.println(Log.ERROR, String.valueOf(e.getCause()), "Log" + e.getMessage());
                        }
                        return myContentsView;
                    }

                    @Override
                    public View getInfoContents(Marker marker) {
                        return null;
                    }
                }
        );

        // Polling starts only after the map and its adapter are configured, because each response
        // adds markers to mMap.
        startPolling();
    }

    /**
     * Schedules FleetActivityONLINE on a new java.util.Timer, first run at once and then every
     * timerPeriod ms. The task runs on the Timer's own thread, and the period is fixed when this
     * call schedules it.
     */
    public void startPolling() {
        timerObj = new Timer();
        TimerTask timerTaskObj = new TimerTask() {
            public void run() {
                FleetActivityONLINE();
            }
        };
        timerObj.schedule(timerTaskObj, 0, timerPeriod);

    }

    @Override
    public void onResume() {
        super.onResume();
        // onPause stops the polling; once onMapReady has started it, it starts again here.
        if (mMap != null && timerObj == null) startPolling();
    }

    @Override
    public void onPause() {
        // Cancelling the timer and nulling the field lets onResume tell that polling is stopped.
        if (timerObj != null) {
            timerObj.cancel();
            timerObj = null;
        }
        super.onPause();
    }


    /**
     * Sends one fleet snapshot request; the flag map in the body chooses which data blocks the
     * server returns. The Volley listeners clear loadingData, keep the Items array, adjust
     * timerPeriod and redraw markers through loadDataMap.
     */
    public void FleetActivityONLINE() {

        // Re-entry guard: a tick that arrives while a request is pending does nothing.
        if(loadingData) {
            return;
        } else {
            loadingData = true;
        }

        RequestQueue queue = getRequestQueue();

        Map<String, Object> values = new HashMap<>();
        values.put("PositionOnline", true);
        values.put("TraceOnline", true);
        values.put("TrackDailyONLINE",false);
        values.put("TargetOdometer",false);
        values.put("TrackWeeklyONLINE",false);
        values.put("PositionOBD2ONLINE",false);
        values.put("TrackRadarONLINE",false);
        values.put("Tracker",true);
        values.put("Vehicle",true);
        values.put("TargetAssignONLINE",false);

        JSONObject jsonObj = new JSONObject(values);

        String url = "https://app-api.fleetview.example/api/FleetActivityONLINE";
        final JsonObjectRequest jsonObjRequest = new JsonObjectRequest
                (Request.Method.POST, url, jsonObj, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        hiddeLoagind();
                        loadingData = false;
                        try {
                            // A response without "Items" throws here, so items and the markers
                            // keep their previous contents.
                            items = response.getJSONArray("Items");

                            // Smaller fleets (fewer than 50 items) are polled every 30 s instead
                            // of every 60 s, once the timer is next restarted.
                            if(items.length()<50){
                                timerPeriod = 30000;
                            }

                            loadDataMap();
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        hiddeLoagind();
                        loadingData = false;
                        errorInternetConnection();
                    }
                }){
                    @Override
                    public Map<String, String> getHeaders() throws AuthFailureError {
                        HashMap<String, String> params = new HashMap<String, String>();
                        SharedPreferences prefs;
                        prefs = getApplicationContext().getSharedPreferences("vigiloo_session",Context.MODE_PRIVATE);
                        String session_tknId = prefs.getString("vigiloo_TokenId","0");
                        String signature = prefs.getString("vigiloo_TokenId_signature","0");
                        params.put("token", session_tknId);
                        params.put("signature", signature);
                        return params;
                    }
                };

        // Volley adds timeout × multiplier to the timeout on each retry. With 30000 ms and the
        // default multiplier of 1, a retry waits 60000 ms.
        jsonObjRequest.setRetryPolicy(new DefaultRetryPolicy(
                30000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        ));

        queue.add(jsonObjRequest);
    }


    /**
     * Creates or updates one marker per item, keyed by TargetId, then positions the camera. A bad
     * item is skipped by the per-item catch, and markers whose targets vanish from the response
     * are left on the map.
     */
    private void loadDataMap(){

        if(items != null && items.length()>0) {

            for (int i = 0; i < items.length(); i++) {

                try {
                    JSONObject item = (JSONObject) items.get(i);
                    JSONObject target = Parser.getJSONObject(item, "Target");
                    JSONObject pos = Parser.getJSONObject(item, "TrackPositionONLINE");
                    JSONObject course = Parser.getJSONObject(item, "TrackActivity");

                    String targetId = Parser.getString(target,"TargetId");
                    String tag = Parser.getString(target, "Tag");

                    // A blank tag is replaced by a placeholder text so the marker label is never
                    // empty.
                    if (tag.length() == 0) {
                        tag = "-DESCONOCIDO-";
                    }

                    Double lat = Parser.getDouble(pos, "PositionLatitude");
                    Double lng = Parser.getDouble(pos, "PositionLongitude");
                    Double orientation = Parser.getDouble(pos, "Orientation");


                    // Color code passed to makeBitmap: 0 red (stopped, also the default when
                    // course is missing or all times are zero), 1 green (on route), 2 yellow (idle
                    // with zero route time).
                    int nav_color = 0;
                    if(course != null) {
                        int onRouteTime = Parser.getInt(course,"OnRouteTime");

                        if(onRouteTime>0){
                            nav_color = 1;
                        }
                        else if(Parser.getInt(course,"OnStopTime")>0){
                            nav_color = 0;
                        }
                        else if(Parser.getInt(course,"OnRalentiTime")>0 && Parser.getInt(course,"OnRouteTime")==0){
                            nav_color = 2;
                        }
                    }

                    Bitmap icon = makeBitmap(tag,nav_color,orientation);

                    // An existing marker is moved and re-iconed rather than recreated, so its id,
                    // and with it getTargetIdInMarker and an open info window, stay valid.
                    if(markers.containsKey(targetId)){
                        Marker markerPoi = markers.get(targetId);
                        markerPoi.setPosition(new LatLng(lat, lng));
                        markerPoi.setIcon(BitmapDescriptorFactory.fromBitmap(icon));
                        // Calling showInfoWindow again makes the map render the window anew
                        // through getInfoWindow, so an open window shows the fresh data.
                        if(markerPoi.isInfoWindowShown()){
                            markerPoi.showInfoWindow();
                        }

                    }else{
                        MarkerOptions marker = new MarkerOptions();
                        marker.title(tag);
                        marker.position(new LatLng(lat, lng));
                        marker.icon(BitmapDescriptorFactory.fromBitmap(icon));
                        Marker addMarker = this.mMap.addMarker(marker);
                        markers.put(targetId,addMarker);
                    }

                }catch (Exception e){
                }
            }
        }

        // The first load either zooms to a preselected target at level 18 and opens its window, or
        // animates to bounds covering every marker with 5 px padding.
        if(firstLoad) {
            firstLoad = false;

            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            for (Marker marker : markers.values()) {
                builder.include(marker.getPosition());
            }


            if(tagSelect != null && markers.containsKey(tagSelect)) {
                moveCamera(markers.get(tagSelect), 18);
                markers.get(tagSelect).showInfoWindow();
            }
            else {
                CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(builder.build(),5);
                mMap.animateCamera(cu);
            }

        }
        else {
            // Later loads follow the selected target without changing the zoom; with nothing
            // selected the camera is left alone.
            if(tagSelect != null && markers.containsKey(tagSelect)){
                moveCamera(markers.get(tagSelect),-1);
            }
        }
    }



    /**
     * Renders the marker layout off-screen into a bitmap: the tag text padded with spaces, and an
     * arrow rotated by the heading in degrees, colored by nav_color. A value other than 0, 1 or 2
     * keeps the layout's own images.
     */
    public Bitmap makeBitmap(String text,int nav_color,Double rotation) {


        View markerV = getLayoutInflater().inflate(R.layout.poi_maps, null);

        TextView poi_tag = (TextView) markerV.findViewById(R.id.poi_tag);
        ImageView poi_nav_img = (ImageView) markerV.findViewById(R.id.poi_nav_img);
        poi_nav_img.setRotation(rotation.floatValue());

        poi_tag.setText(" " + text + " ");


        switch(nav_color){
            case 0:
                poi_nav_img.setImageResource(R.drawable.arrow_red);
                poi_tag.setBackgroundResource(R.drawable.poi_red);
                break;
            case 1:
                poi_nav_img.setImageResource(R.drawable.arrow_green);
                poi_tag.setBackgroundResource(R.drawable.poi_green);
                break;
            case 2:
                poi_nav_img.setImageResource(R.drawable.arrow_yellow);
                poi_tag.setBackgroundResource(R.drawable.poi_yellow);
                break;
        }


        markerV.setDrawingCacheEnabled(true);
        // UNSPECIFIED in both directions lets the view take its natural size, which layout then
        // uses as its bounds.
        markerV.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0 /* any */, View.MeasureSpec.UNSPECIFIED));


        markerV.layout(0, 0, markerV.getMeasuredWidth(), markerV.getMeasuredHeight());

        markerV.buildDrawingCache(true);
        // The bitmap is copied out of the drawing cache before the cache is disabled, because
        // disabling it releases the cache.
        Bitmap b = Bitmap.createBitmap(markerV.getDrawingCache());
        markerV.setDrawingCacheEnabled(false);

        return b;
    }


    /**
     * Centers the camera on the marker without animation. A zoom of -1 keeps the current zoom
     * level; any other value also sets that zoom.
     */
    public void moveCamera(Marker marker,int zoom){
            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            builder.include(marker.getPosition());

            CameraUpdate cu;
            if (zoom==-1){
                cu = CameraUpdateFactory.newLatLng(builder.build().getCenter());
            }else {
                cu = CameraUpdateFactory.newLatLngZoom(builder.build().getCenter(), zoom);
            }
            mMap.moveCamera(cu);
    }


    @Override
    public boolean onMarkerClick(final Marker marker) {
        moveCamera(marker, -1);
        String targetId = getTargetIdInMarker(marker);

        if(targetId != null){
            if(tagSelect != null && tagSelect.equalsIgnoreCase(targetId)){
                tagSelect = null;
            }
            else {
                tagSelect = targetId;
            }
            return true;
        }

        return false;
    }


    /**
     * Reverse lookup by comparing marker ids case-insensitively across all entries; it costs one
     * pass over markers and returns null when no entry matches.
     */
    public String getTargetIdInMarker(final Marker marker){

        for(String targetId : markers.keySet()){
            if(markers.get(targetId).getId().equalsIgnoreCase(marker.getId())){
                return targetId;
            }
        }

        return null;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the toolbar up arrow the same way as the back button.
     */
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return false;
    }


    /**
     * Toggles the search UI. Opening tints the toolbar, swaps in the close icon, clears the text,
     * which empties the results through searchFilter, shows the field and list, and asks for the
     * soft keyboard.
     */
    public void searchPressed(){
        if(this.maps_search.getVisibility() == View.VISIBLE){
            searchClose();
        }
        else {
            maps_toolBar.setBackgroundColor(ContextCompat.getColor(getBaseContext(), R.color.searchBar));
            maps_search_btn.setImageResource(R.drawable.close_black);
            maps_search.setText("");
            maps_search.setVisibility(View.VISIBLE);
            listView.setVisibility(View.VISIBLE);
            maps_search.requestFocus();
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(maps_search, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    /**
     * Also used after a search result is picked. The search icon color is taken from the saved map
     * type, black for normal and white for hybrid, to match viewUpdateMapType.
     */
    public void searchClose(){
        maps_toolBar.setBackgroundColor(ContextCompat.getColor(getBaseContext(), R.color.transparent));

        SharedPreferences prefs = getApplicationContext().getSharedPreferences("vigiloo_session",Context.MODE_PRIVATE);
        String map_type = prefs.getString("vigilioo_MapType","0");

        // The map type preference is read with "0" as default, so an unset value counts as normal.
        if (map_type.equalsIgnoreCase("0")){
            maps_search_btn.setImageResource(R.drawable.search_black);
        } else {
            maps_search_btn.setImageResource(R.drawable.search_white);
        }


        maps_search.setText("");
        maps_search.setVisibility(View.INVISIBLE);
        listView.setVisibility(View.GONE);
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(maps_search.getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);

    }

    /**
     * Rebuilds the result list from items with a case-insensitive substring match on the Tag. For
     * example "ab" matches a tag "CAB-12", and a blank or whitespace-only word leaves the list
     * empty.
     */
    public void searchFilter(String word){

        // Emptied from the front in place, so the adapter's array reference stays valid.
        while(items_search.length() > 0)
        {
            items_search.remove(0);
        }

        if(word != null && word.trim().length() > 0 ){

            if(items != null && items.length()>0) {

                for(int i = 0; i < items.length(); i++){
                    try {
                        JSONObject item = (JSONObject) items.get(i);
                        JSONObject Target = Parser.getJSONObject(item, "Target");
                        String tag = Parser.getString(Target, "Tag");
                        if(tag.length()>0){
                            if(tag.toUpperCase().contains(word.toUpperCase())){
                                items_search.put(item);
                            }
                        }
                    }catch (Exception e){}
                }
            }
        }

        ((BaseAdapter) this.listView.getAdapter()).notifyDataSetChanged();

    }

    /**
     * Rebuilds the tools menu for tagSelect. It removes the previous buttons, hides the menu when
     * nothing is selected, and otherwise lists the target's actions from TargetsActions followed
     * by two built-in entries, then collapses the menu.
     */
    private void changeFloatingMenu() {

        //Remove all buttons
        for (FloatingActionButton fab : this.menu_buttons) {
            floating_menu.removeButton(fab);
        }
        this.menu_buttons = new ArrayList<FloatingActionButton>();

        if (tagSelect == null){
            this.floating_menu.setVisibility(View.GONE);
        } else {
            this.floating_menu.setVisibility(View.VISIBLE);
            JSONArray actions = null;

            if(TargetsActions != null){
                actions = Parser.getJSONArray(TargetsActions,this.tagSelect);
            }

            JSONArray itemsAU = new JSONArray();
            // Only JSONObject entries survive the copy; other entries fail the cast and are
            // skipped after printing the error.
            if(actions!=null && actions.length()>0) {
                for (int i = 0; i < actions.length(); i++) {
                    try {
                        itemsAU.put((JSONObject) actions.get(i));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            try {
                JSONObject itemTmp = new JSONObject();
                itemTmp.put("Name","Compartir");
                itemTmp.put("Icon","ic_menu_share");
                itemsAU.put(itemTmp);

                itemTmp = new JSONObject();
                itemTmp.put("Name","Ir al vehículo");
                itemTmp.put("Icon","ic_menu_nav");
                itemsAU.put(itemTmp);
            }catch (Exception e){ e.printStackTrace(); }


            // Buttons are added from last to first, which reverses the order of the assembled list
            // in the menu.
            for(int i=itemsAU.length()-1; i>=0; i--){
                try {
                    JSONObject itemAU = (JSONObject) itemsAU.get(i);
                    FloatingActionButton tmpButton = new FloatingActionButton(getBaseContext());
                    tmpButton.setTag(itemAU);
                    tmpButton.setSize(FloatingActionButton.SIZE_MINI);
                    tmpButton.setStrokeVisible(true);
                    tmpButton.setTitle(" " + Parser.getString(itemAU,"Name") + " ");
                    // The action's Icon name becomes a drawable resource name by turning dots into
                    // underscores and lowercasing, so "Ic.Menu" becomes "ic_menu"; a name with no
                    // such resource resolves to id 0.
                    String icon_name = Parser.getString(itemAU,"Icon").replace(".","_").toLowerCase();
                    tmpButton.setIcon(getResources().getIdentifier(icon_name, "drawable", getPackageName()));
                    tmpButton.setColorNormal(Color.parseColor("#FFFFFF"));
                    tmpButton.setColorPressed(Color.parseColor("#FFFFFF"));

                    this.floating_menu.addButton(tmpButton);
                    this.menu_buttons.add(tmpButton);

                    tmpButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            floating_menu.collapse();

                            // Each button carries its action object as its view tag, and the Name
                            // field picks the handler: the two built-in names, otherwise a command
                            // sent by SMS or to the server.
                            JSONObject action = (JSONObject) view.getTag();
                            if(Parser.getString(action,"Name").equalsIgnoreCase("Ir al vehículo")){
                                navVehiculo();
                            }
                            else if(Parser.getString(action,"Name").equalsIgnoreCase("Compartir")){
                                // Demo users get a toast instead of a share link.
                                if(isUserDemo()){
                                    Toast toast = Toast.makeText(getApplication(),"No disponible en la DEMO.", Toast.LENGTH_LONG);
                                    toast.show();
                                }else {
                                    shareVehiculo();
                                }
                            }
                            else {
                                goToSend(Parser.getString(action,"PhoneNume"),Parser.getString(action,"SMSCommand"),Parser.getString(action,"TargetOUTCId"));
                            }
                        }
                    });

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }

        this.floating_menu.collapse();
    }


    /**
     * Prefers sending the command as a prefilled SMS when both the phone number and command pass
     * isValidString. Otherwise it executes it server-side when an output id is given, and does
     * nothing when neither holds.
     */
    private void goToSend(String phoneNumber,String smsCommand,String targetOUTCId){

        if(isValidString(phoneNumber) && isValidString(smsCommand)) {

            Intent smsIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("sms:" + phoneNumber));
            smsIntent.putExtra("sms_body", smsCommand);
            startActivity(smsIntent);

        }
        else if(isValidString(targetOUTCId)) {
            executeCommand(targetOUTCId);
        }

    }


    /**
     * PART RELATED TO FLOATING MENU ACTIONS
     */

    public void executeCommand(String targetOUTCId) {
        showLoading();
        // The id is URL-encoded into the query string, and the request is a POST with no body.
        String url = "https://app-api.fleetview.example/api/TargetOUTCExecute?targetOUTCId=" + Uri.encode(targetOUTCId);

        RequestQueue queue = getRequestQueue();
        final JsonObjectRequest jsonObjRequest = new JsonObjectRequest
                (Request.Method.POST, url, null, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        hiddeLoagind();

                        try {
                            // The server reports failure in the "Error" flag, and its
                            // ErrorDescription is shown in an alert; a missing field throws and is
                            // only printed.
                            Boolean error = response.getBoolean("Error");
                            if (error){
                                String errorMsg = response.getString("ErrorDescription");
                                alertMsg(errorMsg,"Atención!","Aceptar");
                            }
                            else {
                                Toast toast = Toast.makeText(getApplication(),"Comando enviado!", Toast.LENGTH_LONG);
                                toast.show();
                            }
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        hiddeLoagind();
                        errorInternetConnection();
                    }
                }){
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> params = new HashMap<String, String>();
                SharedPreferences prefs;
                prefs = getApplicationContext().getSharedPreferences("vigiloo_session",Context.MODE_PRIVATE);
                String session_tknId = prefs.getString("vigiloo_TokenId","0");
                String signature = prefs.getString("vigiloo_TokenId_signature","0");
                params.put("token", session_tknId);
                params.put("signature",signature);
                return params;
            }
        };

        jsonObjRequest.setRetryPolicy(new DefaultRetryPolicy(
                30000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        ));

        queue.add(jsonObjRequest);
    }



    /**
     * Opens turn-by-turn navigation to the selected marker's position through a google.navigation
     * URI with "lat,lng".
     */
    private void navVehiculo(){
        if(tagSelect == null ){
            return;
        }

        Marker marker = markers.get(tagSelect);

        Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
                Uri.parse("google.navigation:q="+marker.getPosition().latitude+","+marker.getPosition().longitude));
        startActivity(intent);

    }

    /**
     * Dialog item indexes map to share durations: 0 to 1 day, 1 to 7, 2 to 30 and 3 to 365.
     */
    private void shareVehiculo(){
        final String[] array_days = {"1 día","7 días","30 días","1 año"};
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Compartir tracking online");
        builder.setItems(array_days, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int opt) {
                if(opt == 0){
                    shareTrackByDays(1);
                }
                else if(opt == 1){
                    shareTrackByDays(7);
                }
                else if(opt == 2){
                    shareTrackByDays(30);
                }
                else if(opt == 3){
                    shareTrackByDays(365);
                }
            }
        });
        builder.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int which) {

            }
        });
        builder.show();
    }


    /**
     * Asks the server for a tracking share link for the selected target over the given number of
     * days, with live tracking on and history off. It returns at once when nothing is selected or
     * days is not positive.
     */
    private void shareTrackByDays(int days){
        if(tagSelect == null || days<=0){
            return;
        }
        showLoading();
        String url = "https://app-api.fleetview.example/api/TrackShare?targetId=" + Uri.encode(tagSelect) + "&days=" + days + "&viewTracking=true&viewHistory=false";

        RequestQueue queue = getRequestQueue();
        final JsonObjectRequest jsonObjRequest = new JsonObjectRequest
                (Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        hiddeLoagind();

                        try {
                            String Link = Parser.getString(response,"Link");
                            // The link is handed to the system share chooser as plain text; an
                            // invalid link shows nothing.
                            if(isValidString(Link)){
                                Intent sendIntent = new Intent();
                                sendIntent.setAction(Intent.ACTION_SEND);
                                sendIntent.putExtra(Intent.EXTRA_SUBJECT, "FleetView");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, Link);
                                sendIntent.setType("text/plain");
                                startActivity(Intent.createChooser(sendIntent, "FleetView"));
                            }
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        hiddeLoagind();
                        errorInternetConnection();
                    }
                }){
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> params = new HashMap<String, String>();
                SharedPreferences prefs;
                prefs = getApplicationContext().getSharedPreferences("vigiloo_session",Context.MODE_PRIVATE);
                String session_tknId = prefs.getString("vigiloo_TokenId","0");
                String signature = prefs.getString("vigiloo_TokenId_signature","0");
                params.put("token", session_tknId);
                params.put("signature",signature);
                return params;
            }
        };

        jsonObjRequest.setRetryPolicy(new DefaultRetryPolicy(
                30000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        ));

        queue.add(jsonObjRequest);
    }


    /*
     PART MAP TYPE
     */

    private void changeMapType(){
        // Ignored while the search list is open, so expanding or collapsing the layer menu then
        // doesn't switch the map.
        if(listView.getVisibility()==View.VISIBLE){ return; }

        SharedPreferences prefs = getApplicationContext().getSharedPreferences("vigiloo_session",Context.MODE_PRIVATE);
        String map_type = prefs.getString("vigilioo_MapType","0");
        SharedPreferences.Editor editor = prefs.edit();

        // Toggles the stored value between "0" (normal) and "1" (hybrid). apply writes in the
        // background, but the in-memory preferences change at once, so viewUpdateMapType below
        // reads the new value.
        if (map_type.equalsIgnoreCase("0")){
            editor.putString("vigilioo_MapType", "1");
        } else {
            editor.putString("vigilioo_MapType", "0");
        }
        editor.apply();

        viewUpdateMapType();
    }

    /**
     * Applies the stored map type to the map, then picks a search icon and up-arrow color that
     * contrast with it: black on the normal map, white on hybrid imagery.
     */
    private void viewUpdateMapType(){
        SharedPreferences prefs = getApplicationContext().getSharedPreferences("vigiloo_session",Context.MODE_PRIVATE);
        String map_type = prefs.getString("vigilioo_MapType","0");

        if (map_type.equalsIgnoreCase("0")){
            mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            maps_search_btn.setImageResource(R.drawable.search_black);
            getSupportActionBar().setHomeAsUpIndicator(getColoredArrow(Color.BLACK));
        } else {
            mMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
            maps_search_btn.setImageResource(R.drawable.search_white);
            getSupportActionBar().setHomeAsUpIndicator(getColoredArrow(Color.WHITE));
        }

    }


    public void showLoading(){
    }
    public void hiddeLoagind(){
    }

}
