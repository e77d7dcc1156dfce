/*
 * Shows one tracked activity's route on a Google map, with a normal or hybrid map type kept in
 * shared preferences. onCreate reads the activity as JSON from the launching intent and asks for
 * the map asynchronously. Each onResume posts the target key and a date range to the route
 * endpoint, and the response's TrackPositions array is kept in items. loadDataMap turns items into
 * markers keyed by Id, reusing existing markers so repeated loads only move and restyle them. It
 * runs when the response arrives, when the map becomes ready, and whenever the camera settles on
 * the other side of zoom 12, and on the first load that adds markers it joins them with line
 * segments and fits the camera to them.
 */
package com.cyvito.Views.ActivityHistoryMap;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.Constraints;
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
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.cyvito.Helper.Generic.GenericViewController;
import com.cyvito.Helper.Generic.Parser;
import com.cyvito.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import toan.android.floatingactionmenu.FloatingActionsMenu;

public class ActivityHistoryMapViewController extends GenericViewController implements OnMapReadyCallback, GoogleMap.OnMarkerClickListener {
    private GoogleMap mMap;
    private boolean loadingData;
    /**
     * True until a load adds at least one marker; while it is true, loadDataMap draws the route
     * lines and fits the camera, so both happen once per activity instance.
     */
    private boolean firstLoad;
    /**
     * Last TrackPositions array from the server; it keeps its old value when a response lacks
     * RouteQry, so loadDataMap then redraws the previous route.
     */
    private JSONArray items;
    /**
     * One marker per position Id, kept across loads so a repeated request or a zoom change updates
     * existing markers instead of adding duplicates; entries are only ever added, never removed.
     */
    private HashMap<String, Marker> markers;
    FloatingActionsMenu layer_btn;
    Toolbar maps_toolBar;
    private JSONObject TrackActivity;
    /**
     * Whether the last settled camera zoom was above 12; intermediate points show a time tag when
     * true and a small dot when false.
     */
    boolean zoom = false;

    /**
     * Formats both query dates with a 24-hour clock, ASCII digits and the device's default time
     * zone.
     */
    SimpleDateFormat simpleFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history_map);
        // The route request reads TargetId, OnRouteTime and the tracker dates from this object; if
        // the extra is absent or is not valid JSON, the field stays null.
        if(this.getIntent().hasExtra("TrackActivity"))
        {
            String data = this.getIntent().getStringExtra("TrackActivity");
            try {
                TrackActivity = new JSONObject(data);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        layer_btn = (FloatingActionsMenu)findViewById(R.id.layer_btn);
        // Both expanding and collapsing flip the stored map type, so every open or close of the
        // menu switches between normal and hybrid.
        layer_btn.setOnFloatingActionsMenuUpdateListener(new FloatingActionsMenu.OnFloatingActionsMenuUpdateListener() {

            @Override
            public void onMenuExpanded() {
                layer_btn.setIcon(ContextCompat.getDrawable(ActivityHistoryMapViewController.this,R.drawable.layer));
                changeMapType();
            }

            @Override
            public void onMenuCollapsed() {
                layer_btn.setIcon(ContextCompat.getDrawable(ActivityHistoryMapViewController.this,R.drawable.layer));
                changeMapType();
            }
        });

        markers = new HashMap<String, Marker>();
        maps_toolBar = (Toolbar)findViewById(R.id.history_map_toolBar);
        setSupportActionBar(maps_toolBar);
        getSupportActionBar().setTitle("");

        // The map arrives later in onMapReady, and the route request started in onResume may
        // finish before or after it.
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.history_map);
        mapFragment.getMapAsync(this);
        firstLoad = true;
        loadingData = false;

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public void onMapReady(@NonNull GoogleMap googleMap) {
        mMap = googleMap;
        mMap.setOnMarkerClickListener(this);
        mMap.getUiSettings().setMapToolbarEnabled(true);
        mMap.getUiSettings().setZoomControlsEnabled(true);
        mMap.getUiSettings().setRotateGesturesEnabled(false);
        viewUpdateMapType();

        // Icons are rebuilt only when the camera settles across the zoom-12 threshold, not on
        // every pan: going from 11 to 13 sets zoom to true and reloads, while going from 13 to 14
        // changes nothing.
        mMap.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
            @Override
            public void onCameraIdle() {
                boolean _zoom = false;
                if(mMap.getCameraPosition().zoom > 12f) _zoom = true;
                if(zoom != _zoom)
                {
                    zoom = _zoom;
                    loadDataMap();
                }
            }
        });
        // Draws a route that arrived before the map was ready.
        loadDataMap();
    }

    /**
     * Requests the route again on every resume; the Id-keyed reuse in loadDataMap keeps a return
     * from another screen from duplicating markers.
     */
    @Override
    public void onResume() {
        super.onResume();
        TargetActivityRouteDetail();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    public void showLoading() {

    }

    public void hiddeLoagind() {

    }

    /**
     * Works out the date range, then posts it with the target key; Volley delivers the reply to
     * the listeners below on the main thread.
     */
    private void TargetActivityRouteDetail()
    {
        showLoading();

        String TargetID = Parser.getString(TrackActivity, "TargetId");

        Date FromTrackDate = null;
        Date ToTrackDate = null;

        // With a positive OnRouteTime the range runs from FromTrackerDate to ToTrackerDate;
        // otherwise the activity is treated as a single moment and both ends use FromTrackerDate.
        if(Parser.getInt(TrackActivity, "OnRouteTime") > 0)
        {
            FromTrackDate = getDateString(Parser.getString(TrackActivity, "FromTrackerDate"));
            ToTrackDate = getDateString(Parser.getString(TrackActivity, "ToTrackerDate"));
        }
        else {
            FromTrackDate = getDateString(Parser.getString(TrackActivity, "FromTrackerDate"));
            ToTrackDate = FromTrackDate;
        }

        // Without both dates no request can be built, so the user is told and the screen closes
        // when the dialog button is pressed.
        if(FromTrackDate == null || ToTrackDate == null)
        {
            alertDialog.setTitle("Atención!");
            alertDialog.setMessage("No se pudo determinar la fecha de la actividad.");
            alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "Aceptar", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                    onBackPressed();
                }
            });

            alertDialog.show();

            return;
        }

        // Each value is URL-encoded because the formatted dates contain a space and colons;
        // simpleFormat renders them in the device's time zone.
        String url = "https://app-api.tracker.example/api/TargetActivityRouteDetail?targetKEY="+ Uri.encode(TargetID) +"&fromDate="+Uri.encode(simpleFormat.format(FromTrackDate)) +"&toDate="+ Uri.encode(simpleFormat.format(ToTrackDate));

        RequestQueue queue = getRequestQueue();

        // Sent as POST with no body: all parameters travel in the query string and the session
        // credentials in the headers.
        JsonObjectRequest getRequest = new JsonObjectRequest(Request.Method.POST, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                hiddeLoagind();
                loadingData = false;
                try {
                    // If RouteQry is missing, items keeps its previous value, and loadDataMap
                    // still runs and redraws whatever route is already held.
                    JSONObject RouteQry = Parser.getJSONObject(response, "RouteQry");
                    if(RouteQry != null)
                        items = Parser.getJSONArray(RouteQry, "TrackPositions");

                    loadDataMap();
                }catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                hiddeLoagind();
                errorInternetConnection();
            }
        })
        {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String>  params = new HashMap<String, String>();
                SharedPreferences shp = getApplicationContext().getSharedPreferences("vigiloo_session", Context.MODE_PRIVATE);
                // Read from the same preferences file as the map type; when either value is
                // missing, the literal "0" is sent.
                String TokenId = shp.getString("vigiloo_TokenId", "0");
                String TokenId_Signature = shp.getString("vigiloo_TokenId_signature", "0");
                params.put("token",TokenId);
                params.put("signature",TokenId_Signature);

                return params;
            }
        };

        // Gives each attempt 30000 ms before it times out, with Volley's default retry count and
        // backoff multiplier.
        getRequest.setRetryPolicy(new DefaultRetryPolicy(30000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        queue.add(getRequest);
    }

    /**
     * Builds or restyles one marker per position, collecting newly added markers in marks in item
     * order for the first-load lines and camera fit. A failure on any single item, such as bad
     * JSON or mMap still null before onMapReady, is caught and skips only that item.
     */
    private void loadDataMap()
    {
        ArrayList<Marker> marks = new ArrayList<Marker>();
        if(items != null && items.length() > 0) {
            for (int i=0; i< items.length(); i++)
            {
                try {
                    JSONObject marker = (JSONObject)items.get(i);
                    String Id = Parser.getString(marker, "Id");
                    String Date = Parser.getString(marker, "Date");
                    String Address = Parser.getString(marker, "Address");
                    double Speed = Parser.getDouble(marker, "Speed");
                    // A point without a usable address is titled by its speed rounded to a whole
                    // number, e.g. Speed 42.6 gives "43 K/h".
                    if(!Parser.isValidString(Address))
                        Address = String.format("%.0f", Speed) + " K/h";

                    Double Lat = Parser.getDouble(marker, "Lat");
                    Double lng = Parser.getDouble(marker, "Long");

                    BitmapDescriptor icon;
                    int color = R.color.vigilooRed;
                    // The endpoints get flags with a time tag, red for the first and green for the
                    // last. A route with one position takes the i == 0 branch and shows only the
                    // red flag.
                    if(i == 0 || i == items.length() - 1) {
                        color = R.color.vigilooRed;
                        if(i == 0)
                            icon = BitmapDescriptorFactory.fromBitmap(pin_flag(Date, color, R.drawable.red_flag));
                        else
                        {
                            color = R.color.vigilooGreen;
                            icon = BitmapDescriptorFactory.fromBitmap(pin_flag(Date, color, R.drawable.green_flag));
                        }
                    }else
                    {
                        // Intermediate points are green while moving (Speed above 0) and stay red
                        // at zero or negative speed.
                        if(Speed > 0)
                            color = R.color.vigilooGreen;

                        // Time tags are drawn only when zoomed in past 12, where there is room for
                        // them; otherwise an 8 dp dot is used.
                        if(zoom)
                        {
                            icon = BitmapDescriptorFactory.fromBitmap(pin_hora(Date, color));
                        }else {
                            icon = pin_circleColor(color);
                        }
                    }


                    // For a known Id only the position and icon are refreshed; the title set when
                    // the marker was created stays.
                    if (markers.containsKey(Id)) {
                        Marker mark = markers.get(Id);
                        mark.setPosition(new LatLng(Lat, lng));
                        mark.setIcon(icon);
                        // Showing an open info window again makes it follow the new position.
                        if(mark.isInfoWindowShown()) {
                            mark.showInfoWindow();
                        }

                    } else {
                        MarkerOptions markerOptions = new MarkerOptions();
                        markerOptions.title(Address);
                        markerOptions.position(new LatLng(Lat, lng));
                        markerOptions.icon(icon);

                        // Only markers created in this pass go into marks, so the first-load lines
                        // and bounds cover new markers only.
                        Marker mark = mMap.addMarker(markerOptions);
                        marks.add(mark);

                        markers.put(Id, mark);
                    }
                }catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }
        // Bounds can only be built from at least one point
        if(firstLoad && !marks.isEmpty())
        {
            firstLoad = false;
            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            // Each marker's position widens the bounds, and each consecutive pair is joined by an
            // 8-pixel green segment; three markers give the segments 0–1 and 1–2.
            for(int i = 0; i < marks.size(); i++)
            {
                builder.include(marks.get(i).getPosition());
                if(i + 1 <= marks.size()-1)
                {
                    Marker a = marks.get(i);
                    Marker b = marks.get(i+1);
                    mMap.addPolyline(new PolylineOptions()
                            .add(a.getPosition(), b.getPosition())
                            .width(8)
                            .color(ContextCompat.getColor(getBaseContext(),R.color.vigilooGreen)));
                }
            }
            // Fits every marker added on the first load, leaving 5 pixels of padding at the map
            // edges.
            CameraUpdate mCam = CameraUpdateFactory.newLatLngBounds(builder.build(),5);
            mMap.animateCamera(mCam);
        }
    }

    /**
     * Renders the 8 dp coloured dot. The TextView is never attached to a window, so it is laid out
     * by hand to the bitmap size before being drawn into it.
     */
    private BitmapDescriptor pin_circleColor(int colorId)
    {
        Resources r = getResources();
        int width = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, r.getDisplayMetrics());
        int height = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, r.getDisplayMetrics());

        TextView tagView = new TextView(this);
        tagView.setLayoutParams(new Constraints.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        tagView.setBackgroundResource(R.drawable.tags_rounded_corners);

        // The cast requires tags_rounded_corners to be a shape drawable; its fill is replaced with
        // the requested colour.
        GradientDrawable drawable = (GradientDrawable) tagView.getBackground();
        drawable.setColor(ContextCompat.getColor(getBaseContext(),colorId));

        Bitmap tagBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas tagCanvas = new Canvas(tagBitmap);
        tagView.layout(0, 0, width, height);
        tagView.draw(tagCanvas);

        return BitmapDescriptorFactory.fromBitmap(tagBitmap);
    }

    /**
     * Draws the flag image at 50×46 dp, then stacks a time tag in the point's colour beneath it
     * through mergeBitmap.
     */
    private Bitmap pin_flag(String Date, int colorId, int drawableImage)
    {
        Resources r = getResources();
        int width = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, r.getDisplayMetrics());
        int height = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 46, r.getDisplayMetrics());

        ImageView flagView = new ImageView(this);
        flagView.setLayoutParams(new Constraints.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        flagView.setImageResource(drawableImage);

        Bitmap flagBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas flagCanvas = new Canvas(flagBitmap);
        flagView.layout(0, 0, width, height);
        flagView.draw(flagCanvas);

        Bitmap tagBitmap = pin_hora(Date, colorId);

        return mergeBitmap(flagBitmap, tagBitmap);
    }

    /**
     * The result is 50×70 dp. The flag fills the top 46 dp and the 25 dp tag starts at 40 dp, so
     * the two overlap by 6 dp and the tag ends at 65 dp; at density 2 this is a 100×140 px bitmap
     * with the tag drawn from y = 80.
     */
    private Bitmap mergeBitmap(Bitmap flagBitmap, Bitmap tagBitmap) {
        Resources r = getResources();
        int width = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, r.getDisplayMetrics());
        int height = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 70, r.getDisplayMetrics());

        int padding = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, r.getDisplayMetrics());

        // Create a bitmap that the canvas will use to draw.
        Bitmap combinedBitmap = Bitmap.createBitmap(width, height, flagBitmap.getConfig());

        // Create a canvas that can be used to draw onto the bitmap.
        Canvas canvas = new Canvas(combinedBitmap);

        // Draw the flag, with the time tag below it.
        canvas.drawBitmap(flagBitmap, 0, 0, null);
        // Drawn after the flag, so the tag covers the overlapping bottom of the flag.
        canvas.drawBitmap(tagBitmap, 0, padding, null);

        return combinedBitmap;
    }

    /**
     * Renders a 50×25 dp rounded tag in the given colour, with white centred text showing the
     * point's Date formatted by Parser.format_hora.
     */
    private Bitmap pin_hora(String Date, int colorId)
    {
        Resources r = getResources();
        int width = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, r.getDisplayMetrics());
        int height = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 25, r.getDisplayMetrics());
        TextView tagView = new TextView(this);
        tagView.setLayoutParams(new Constraints.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        tagView.setGravity(Gravity.CENTER);
        tagView.setText(Parser.formatDate(Date, Parser.format_hora));
        tagView.setTextColor(Color.WHITE);
        tagView.setBackgroundResource(R.drawable.tags_rounded_corners);

        GradientDrawable drawable = (GradientDrawable) tagView.getBackground();
        drawable.setColor(ContextCompat.getColor(getBaseContext(),colorId));

        Bitmap tagBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas tagCanvas = new Canvas(tagBitmap);
        tagView.layout(0, 0, width, height);
        tagView.draw(tagCanvas);

        return tagBitmap;
    }

    /**
     * Bounds built from a single point are centred on that point, so this recentres the map on the
     * marker without changing zoom and without animation.
     */
    public void moveCamera(Marker mark)
    {
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        builder.include(mark.getPosition());

        LatLngBounds bounds = builder.build();

        // Center of Map bounds
        LatLng center = bounds.getCenter();
        CameraUpdate mCam = CameraUpdateFactory.newLatLng( center );
        mMap.moveCamera(mCam );
    }


    @Override
    public boolean onMarkerClick(Marker marker) {
        moveCamera(marker);
        // Returning true consumes the click, so the map's default handling of opening the info
        // window and moving the camera does not run; moveCamera does the centring instead.
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return false;
    }

    /**
     * Flips the stored type between "0" and "1", and any stored value other than "0" becomes "0".
     * apply writes to disk later, but the in-memory preferences already hold the new value when
     * viewUpdateMapType reads it.
     */
    private void changeMapType()
    {
        SharedPreferences shp = getApplicationContext().getSharedPreferences("vigiloo_session", Context.MODE_PRIVATE);
        String MapType = shp.getString("vigilioo_MapType", "0");
        SharedPreferences.Editor editor = shp.edit();
        if(MapType.equalsIgnoreCase("0")) {
            editor.putString("vigilioo_MapType", "1");
        }
        else
        {
            editor.putString("vigilioo_MapType", "0");
        }
        editor.apply();
        viewUpdateMapType();
    }

    /**
     * A stored "0" means a normal map with a black back arrow; any other value means a hybrid map
     * with a white arrow.
     */
    private void viewUpdateMapType()
    {
        SharedPreferences shp = getApplicationContext().getSharedPreferences("vigiloo_session", Context.MODE_PRIVATE);
        String MapType = shp.getString("vigilioo_MapType", "0");
        if(MapType.equalsIgnoreCase("0")) {
            mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            getSupportActionBar().setHomeAsUpIndicator(getColoredArrow(Color.BLACK));
        }
        else
        {
            mMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
            getSupportActionBar().setHomeAsUpIndicator(getColoredArrow(Color.WHITE));
        }
    }
}
