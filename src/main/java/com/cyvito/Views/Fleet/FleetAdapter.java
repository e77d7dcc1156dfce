/*
 * Feeds a ListView with one row per JSON record from a JSONArray, optionally narrowed by an
 * activity kind and by a search text. changeItems picks the records for the chosen kind into items
 * and then calls changeFilter, which rebuilds items_filter from items whenever a search text is
 * set. getCount, getItem and getView read items_filter while filter is non-null and items
 * otherwise, so the three always agree on positions. showDetailCell marks one position as
 * expanded, and getView gives that row a larger layout with a Picasso-loaded map image and the
 * previous activity. Each row also plots the TrackPositionLasts values as a small line chart
 * through setData.
 */
package com.cyvito.Views.Fleet;

import android.content.Context;
import android.graphics.Color;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.cyvito.Helper.Generic.Parser;
import com.cyvito.R;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every state change ends in notifyDataSetChanged, reached through changeFilter or showDetailCell,
 * so the list redraws after changeItems, searchText and showDetailCell.
 */
public class FleetAdapter extends BaseAdapter {

    /**
     * Selector values for changeItems' index_data: 0 keeps every record, while 1, 2 and 3 keep
     * only records whose TrackActivity is classed as drive, idle or stop. Any other value matches
     * no branch and leaves items empty.
     */
    final static int index_ALLDATA = 0;
    final static int index_drive = 1;
    final static int index_idle = 2;
    final static int index_stop = 3;

    /**
     * Records chosen by the last changeItems call; with index_ALLDATA this is the caller's own
     * array object rather than a copy, so later changes to that array show here too.
     */
    public JSONArray items;
    /**
     * Subset of items whose tag or description contains filter; rebuilt as a whole by changeFilter
     * and read only while filter is non-null.
     */
    public JSONArray items_filter;
    private Context context;
    /**
     * Position of the expanded row, or -1 when no row is expanded; it indexes whichever list
     * getCount is currently counting.
     */
    private int selectItem;
    /**
     * Current search text; null means no search, and searchText stores an empty text as null.
     */
    private String filter;

    //*******************************************************************************
    public FleetAdapter(Context c, JSONArray newItems, int index_data){
        context = c;
        selectItem = -1;
        filter = null;
        // filter and items_filter are set before changeItems, because its closing changeFilter
        // call reads filter; with filter null that pass leaves items_filter empty.
        items_filter = new JSONArray();
        changeItems(newItems, index_data);
    }
    //*******************************************************************************
    public void changeItems(JSONArray newItems, int index_data){
        try {
            // index_ALLDATA keeps newItems as given; any other selector rebuilds items from the
            // records whose current TrackActivity falls in the chosen class.
            if(index_data == index_ALLDATA)
                items = newItems;
            else {
                JSONArray selected = new JSONArray();
                // Each record lands in at most one class, tested in priority order: OnRouteTime
                // above 0 is drive, otherwise OnStopTime above 0 is stop, otherwise OnRalentiTime
                // above 0 with OnRouteTime exactly 0 is idle. For example OnRouteTime 0,
                // OnStopTime 120 and OnRalentiTime 30 count as stop only. Records with none of
                // these positive are left out of every class.
                for(int index = 0; index < newItems.length(); index++){
                    JSONObject o = (JSONObject)newItems.get(index);
                    JSONObject aTrackActivity = Parser.getJSONObject(o, "TrackActivity");
                    if(Parser.getInt(aTrackActivity, "OnRouteTime") > 0){
                        if(index_data == index_drive)
                            selected.put(o);
                    }else{
                        if(Parser.getInt(aTrackActivity, "OnStopTime") > 0){
                            if(index_data == index_stop)
                                selected.put(o);
                        }else{
                            if(Parser.getInt(aTrackActivity, "OnRalentiTime") > 0){
                                // This branch is reached only with OnRouteTime at or below 0, so
                                // the check keeps records with a negative OnRouteTime out of the
                                // idle class.
                                if(Parser.getInt(aTrackActivity, "OnRouteTime") == 0){
                                    if(index_data == index_idle)
                                        selected.put(o);
                                }
                            }
                        }
                    }
                }
                // items is swapped in only after the loop finishes, so an exception while reading
                // a record leaves the earlier items in place.
                items = selected;
            }
        }catch(Exception e){e.printStackTrace();}

        // Runs even after an exception, so items_filter is recomputed against the current items
        // and the list is notified.
        changeFilter();
    }
    //*******************************************************************************
    @Override
    public int getCount() {
        // The count must match the list that getItem and getView index into, so all three switch
        // to items_filter exactly when filter is non-null.
        if(filter != null)
            return items_filter.length();

        return items.length();
    }
    //*******************************************************************************
    public void showDetailCell(int position){
        // Calling again with the expanded position collapses it by resetting to -1; any other
        // position becomes the single expanded row.
        if(selectItem != position)
            selectItem = position;
        else
            selectItem = -1;
        // The new selectItem takes effect when getView runs again, since the choice of layout is
        // made on each call.
        notifyDataSetChanged();
    }
    //*******************************************************************************
    public void searchText(String t){
        // Null and empty text both clear the search, so getCount goes back to counting items.
        if(t != null && t.length() > 0)
            filter = t;
        else
            filter = null;

        changeFilter();
    }
    //*******************************************************************************
    private void changeFilter(){
        JSONArray matches = new JSONArray();
        // With no filter the loop is skipped and items_filter becomes empty, which is harmless
        // because every reader falls back to items.
        if(filter != null) {
            for (int index = 0; index < items.length(); index++) {
                try {
                    // A record that throws while being read is logged and left out of the matches,
                    // and the loop moves on to the next record.
                    JSONObject o = (JSONObject) items.get(index);
                    JSONObject aTarget = Parser.getJSONObject(o, "Target");
                    JSONObject aTargetInstallationData = Parser.getJSONObject(aTarget, "TargetInstallationData");

                    String tag = Parser.getString(aTarget, "Tag");
                    String plate = Parser.getString(aTarget, "Plate");
                    // The description starts from Plate, blanked when it equals Tag ignoring case,
                    // which matches the subtitle text getView shows under the tag.
                    if(tag.equalsIgnoreCase(plate))
                        plate = "";

                    if(aTargetInstallationData != null){
                        // Parts are joined with " - " only between non-empty pieces. For example
                        // Plate ABC123, Brand B, Model M and a positive Year Y give "ABC123 - B -
                        // M - Y"; with Plate equal to Tag and only Model M set the result is just
                        // "M". Keep this in step with the same build in getView so a search
                        // matches the text a row shows.
                        boolean first = plate.length() == 0;

                        String brand = Parser.getString(aTargetInstallationData, "Brand");
                        if(Parser.isValidString(brand)){
                            if (!first)
                                plate += " - ";
                            first = false;
                            plate += brand;
                        }

                        String model= Parser.getString(aTargetInstallationData, "Model");
                        if(Parser.isValidString(model)){
                            if (!first)
                                plate += " - ";
                            first = false;
                            plate += model;
                        }

                        // A Year of 0 or below counts as absent; first needs no update here
                        // because no part follows.
                        int year = Parser.getInt(aTargetInstallationData, "Year");
                        if(year > 0){
                            if (!first)
                                plate += " - ";
                            plate += String.format("%d", year);
                        }
                    }
                    // Matching is a case-insensitive substring test on either the tag or the
                    // description; for example filter "b - m" matches "ABC123 - B - M - Y". Both
                    // sides are upper-cased with the default locale.
                    if(tag.toUpperCase().contains(filter.toUpperCase()) || plate.toUpperCase().contains(filter.toUpperCase())){
                        matches.put(o);
                    }
                }catch(Exception e){Log.println(Log.ERROR, String.valueOf(e.getCause()), "Log" + e.getMessage());}
            }
        }

        // Replaced as a whole after the loop, then notifyDataSetChanged redraws the list.
        items_filter = matches;
        notifyDataSetChanged();
    }
    //*******************************************************************************
    @Override
    public Object getItem(int i) {
        JSONObject o = null;
        // Reads from the same list getCount counts; an out-of-range position or a non-object entry
        // is logged and yields an empty string instead of null, so callers must check for a
        // JSONObject before casting.
        try {
            if(filter != null)
                o = (JSONObject) items_filter.get(i);
            else
                o = (JSONObject) items.get(i);
        }catch(Exception e){Log.println(Log.ERROR, String.valueOf(e.getCause()), "Log" + e.getMessage());}
        return o == null ? "" : o;
    }
    //*******************************************************************************
    @Override
    public long getItemId(int i) {
        // Ids are plain positions, so the same record gets a different id when the selector or the
        // search changes the list.
        return i;
    }
    //*******************************************************************************
    @Override
    public View getView(final int position, View view, final ViewGroup parent) {

        // A new row is inflated on every call and the passed-in view is not reused, so each row
        // starts from its layout's defaults and the plain or detail choice made here always
        // applies.
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Only the row at selectItem gets the detail layout; every other position uses the plain
        // one.
        boolean isDetCell = selectItem == position;

        View v = null;
        if(isDetCell)
            v = inflater.inflate(R.layout.myfleetonline_cell_det, parent, false);
        else
            v = inflater.inflate(R.layout.myfleetonline_cell, parent, false);

        // Everything below runs inside one try; an exception is logged and the row is returned as
        // far as it was filled.
        try {
            JSONObject o = null;
            if(filter != null)
                o = (JSONObject) items_filter.get(position);
            else
                o = (JSONObject) items.get(position);

            // Apart from aTarget, each sub-object is checked for null before use below, and a null
            // one leaves its part of the row at the defaults set further down.
            JSONObject aTarget = Parser.getJSONObject(o, "Target");
            JSONObject aTrackActivity = Parser.getJSONObject(o, "TrackActivity");
            JSONObject aTrackActivityPrevious = Parser.getJSONObject(o, "TrackActivityPrevious");
            JSONObject aTrackPositionLasts = Parser.getJSONObject(o, "TrackPositionLasts");
            JSONObject aTrackDaily = Parser.getJSONObject(o, "TrackDaily");
            JSONObject aTargetInstallationData = Parser.getJSONObject(aTarget, "TargetInstallationData");
            JSONObject aTrackPositionOnline = Parser.getJSONObject(o, "TrackPositionONLINE");

            // The plain and detail layouts expose matching widgets under different ids, so both
            // branches fill one shared set of locals; detCell, detLine, map, mapLoad and the det2_
            // widgets stay null for plain rows.
            CardView detCell = null;
            LineChart chart = null;
            TextView detLine = null, movil_id = null, movil_plate = null, status_data0 = null, status_data1 = null;
            TextView status_data2 = null, status_data3 = null;
            ImageView option = null;
            ConstraintLayout det2_status_layout1 = null;
            TextView det2_status_clock = null, detStatusTime = null;
            ImageView det2_status_icon = null, det2_status_distance_icon = null, det2_status_max_vel_icon = null;
            TextView det2_status_distance = null, det2_status_max_vel = null;
            TextView status_clock = null, status_time = null;
            ImageView status_icon = null, status_distance_icon = null, status_vel_icon = null, status_max_vel_icon = null, status_temp_icon = null;
            TextView status_distance = null, status_vel = null, status_vel_units = null, status_max_vel = null, status_temp = null;
            ConstraintLayout status_movil = null;

            ProgressBar mapLoad = null;
            ImageView map = null;

            if(!isDetCell) {
                movil_id = (TextView)v.findViewById(R.id.myfleetonline_movil_id);
                movil_plate = (TextView) v.findViewById(R.id.myfleetonline_movil_plate);
                chart = (LineChart) v.findViewById(R.id.myfleetonline_movil_chart);
                status_data0 = (TextView) v.findViewById(R.id.myfleetonline_status_data0);
                status_data1 = (TextView) v.findViewById(R.id.myfleetonline_status_data1);
                status_data2 = (TextView) v.findViewById(R.id.myfleetonline_status_data2);
                status_data3 = (TextView) v.findViewById(R.id.myfleetonline_status_data3);
                option = (ImageView) v.findViewById(R.id.myfleetonline_option_btn);
                status_movil = (ConstraintLayout) v.findViewById(R.id.myfleetonline_status_movil);
                status_clock = (TextView) v.findViewById(R.id.myfleetonline_status_clock);
                status_icon = (ImageView) v.findViewById(R.id.myfleetonline_status_icon);
                status_time = (TextView) v.findViewById(R.id.myfleetonline_status_time);
                status_distance_icon = (ImageView) v.findViewById(R.id.myfleetonline_status_distnace_icon);
                status_distance = (TextView) v.findViewById(R.id.myfleetonline_status_distnace);
                status_vel_icon = (ImageView) v.findViewById(R.id.myfleetonline_status_vel_icon);
                status_vel_units = (TextView) v.findViewById(R.id.myfleetonline_status_vel_kmh);
                status_vel = (TextView) v.findViewById(R.id.myfleetonline_status_vel);
                status_max_vel_icon = (ImageView) v.findViewById(R.id.myfleetonline_status_vel_max_icon);
                status_max_vel = (TextView) v.findViewById(R.id.myfleetonline_status_vel_max);
                status_temp_icon = (ImageView) v.findViewById(R.id.myfleetonline_status_temp_icon);
                status_temp = (TextView) v.findViewById(R.id.myfleetonline_status_temp);
            }else {

                detCell = (CardView) v.findViewById(R.id.myfleetonline_det_cell);
                detLine = (TextView) v.findViewById(R.id.myfleetonline_det_line);
                map = (ImageView) v.findViewById(R.id.myfleetonline_map);
                mapLoad = (ProgressBar) v.findViewById(R.id.myfleetonline_map_load);
                movil_id = (TextView) v.findViewById(R.id.myfleetonline_det_movil_id);
                movil_plate = (TextView) v.findViewById(R.id.myfleetonline_det_movil_plate);
                chart = (LineChart) v.findViewById(R.id.myfleetonline_det_movil_chart);
                status_data0 = (TextView) v.findViewById(R.id.myfleetonline_det_status_data0);
                status_data1 = (TextView) v.findViewById(R.id.myfleetonline_det_status_data1);
                status_data2 = (TextView) v.findViewById(R.id.myfleetonline_det_status_data2);
                status_data3 = (TextView) v.findViewById(R.id.myfleetonline_det_status_data3);
                option = (ImageView) v.findViewById(R.id.myfleetonline_det_option_btn);
                status_movil = (ConstraintLayout) v.findViewById(R.id.myfleetonline_det_status_movil);
                status_clock = (TextView) v.findViewById(R.id.myfleetonline_det_status_clock);
                status_icon = (ImageView) v.findViewById(R.id.myfleetonline_det_status_icon);
                status_time = (TextView) v.findViewById(R.id.myfleetonline_det_status_time);
                status_distance_icon = (ImageView) v.findViewById(R.id.myfleetonline_det_status_distnace_icon);
                status_distance = (TextView) v.findViewById(R.id.myfleetonline_det_status_distnace);
                status_vel_icon = (ImageView) v.findViewById(R.id.myfleetonline_det_status_vel_icon);
                status_vel_units = (TextView) v.findViewById(R.id.myfleetonline_det_status_vel_kmh);
                status_vel = (TextView) v.findViewById(R.id.myfleetonline_det_status_vel);
                status_max_vel_icon = (ImageView) v.findViewById(R.id.myfleetonline_det_status_vel_max_icon);
                status_max_vel = (TextView) v.findViewById(R.id.myfleetonline_det_status_vel_max);
                status_temp_icon = (ImageView) v.findViewById(R.id.myfleetonline_det_status_temp_icon);
                status_temp = (TextView) v.findViewById(R.id.myfleetonline_det_status_temp);
                det2_status_layout1 = (ConstraintLayout) v.findViewById(R.id.myfleetonline_det2_status_movil);
                det2_status_clock = (TextView) v.findViewById(R.id.myfleetonline_det2_status_clock);
                det2_status_icon = (ImageView) v.findViewById(R.id.myfleetonline_det2_status_icon);
                detStatusTime = (TextView) v.findViewById(R.id.myfleetonline_det2_status_time);
                det2_status_distance_icon = (ImageView) v.findViewById(R.id.myfleetonline_det2_status_distnace_icon);
                det2_status_distance = (TextView) v.findViewById(R.id.myfleetonline_det2_status_distnace);
                det2_status_max_vel_icon = (ImageView) v.findViewById(R.id.myfleetonline_det2_status_vel_max_icon);
                det2_status_max_vel = (TextView) v.findViewById(R.id.myfleetonline_det2_status_vel_max);
            }
            // The tag is set on the view handed to performItemClick, so an item click listener can
            // read it to tell the option button from other parts of the row. The cast needs parent
            // to be a ListView.
            option.setTag("option");
            option.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    ((ListView)parent).performItemClick(view, position, 0);
                }
            });

            // copies for use inside the image loading callbacks
            final ImageView finalMap = map;
            final ProgressBar finalMapLoad = mapLoad;

            if(map != null) {
                // The map stays dimmed at alpha 100 until an image arrives. The progress bar shows
                // only while an image loads: the load callbacks raise the alpha to 255 on success or
                // keep 100 on error, and they hide the progress bar either way.
                map.setImageAlpha(100);
                // Map taps take the same performItemClick path, marked with the tag "map".
                map.setTag("map");
                // isTablet decides the scaling: FIT_CENTER shows the whole image inside the view,
                // while CENTER_CROP fills the view and crops the edges.
                map.setScaleType(isTablet()? ImageView.ScaleType.FIT_CENTER:ImageView.ScaleType.CENTER_CROP);
                map.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        ((ListView)parent).performItemClick(view, position, 0);
                    }
                });
            }

            // Defaults for missing data; each section below overwrites only what its own data
            // provides.
            movil_id.setText("");
            movil_plate.setText("");
            status_data0.setText("--:--");
            status_data1.setText("0 Km");
            status_data2.setText("--:--");
            status_data3.setText("0 K/h");
            status_movil.setBackgroundColor(Color.parseColor("#00FFFFFF"));
            status_icon.setImageResource(R.drawable.warning);
            status_clock.setText("--:--");
            status_time.setText("");
            status_distance.setText("");
            status_distance_icon.setVisibility(View.INVISIBLE);
            status_vel.setText("");
            status_vel_icon.setVisibility(View.INVISIBLE);
            status_vel_units.setVisibility(View.INVISIBLE);
            status_max_vel.setText("");
            status_max_vel_icon.setVisibility(View.INVISIBLE);
            status_temp.setText("");
            status_temp_icon.setVisibility(View.INVISIBLE);

            // The second status block exists only in the detail layout, so its defaults are set
            // only there.
            if(isDetCell){
                det2_status_icon.setImageResource(R.drawable.warning);
                det2_status_clock.setText("--:--");
                detStatusTime.setText("-");
                det2_status_distance_icon.setVisibility(View.INVISIBLE);
                det2_status_distance.setText("");
                det2_status_max_vel_icon.setVisibility(View.INVISIBLE);
                det2_status_max_vel.setText("");
                det2_status_layout1.setBackgroundColor(Color.parseColor("#00FFFFFF"));
            }

            movil_id.setText(Parser.getString(aTarget, "Tag"));
            movil_plate.setText(Parser.getString(aTarget, "Plate"));

            // An empty Tag is replaced by a fixed placeholder text, and the plate check below then
            // compares against that placeholder.
            if(movil_id.getText().length() == 0)
                movil_id.setText("-DESCONOCIDO-");

            // A Plate equal to the shown id, ignoring case, is blanked so the same text is not
            // shown twice.
            if(movil_id.getText().toString().equalsIgnoreCase(movil_plate.getText().toString())){
                movil_plate.setText("");
            }


            if(aTargetInstallationData != null){
                // Builds the subtitle the same way changeFilter builds its search text, appending
                // each part to the TextView's current text; keep the two in step.
                boolean first = movil_plate.getText().length() == 0;

                String brand = Parser.getString(aTargetInstallationData, "Brand");
                if(Parser.isValidString(brand)){
                    if (!first)
                        movil_plate.setText(movil_plate.getText() + " - ");
                    first = false;
                    movil_plate.setText(movil_plate.getText() + brand);
                }

                String model= Parser.getString(aTargetInstallationData, "Model");
                if(Parser.isValidString(model)){
                    if (!first)
                        movil_plate.setText(movil_plate.getText() + " - ");
                    first = false;
                    movil_plate.setText(movil_plate.getText() + model);
                }

                int year = Parser.getInt(aTargetInstallationData, "Year");
                if(year > 0){
                    if (!first)
                        movil_plate.setText(movil_plate.getText() + " - ");
                    movil_plate.setText(movil_plate.getText() + String.format("%d", year));
                }
            }

            // The daily summary fills the four status_data fields: first movement time, distance,
            // route duration and top speed.
            if(aTrackDaily != null){
                String firstMovement = Parser.getString(aTrackDaily, "FirstMovement");
                if(Parser.isValidString(firstMovement)){
                    status_data0.setText(Parser.formatDate(firstMovement, Parser.format_hora));
                }

                // The odometer value is divided by 1000 and shown without decimals above 99, with
                // one decimal otherwise. For example 123456 becomes "123 Km" and 5400 becomes "5.4
                // Km".
                double dist = Parser.getDouble(aTrackDaily, "OdometerGPSDistance") / 1000.0;
                if(dist > 99)
                    status_data1.setText(String.format("%.0f", dist) + " Km");
                else
                    status_data1.setText(String.format("%.1f", dist) + " Km");

                String dur = Parser.getString(aTrackDaily, "OnRouteTimeReadable");
                if(Parser.isValidString(dur)){
                    // The readable duration is cut to its first five characters, and only when it
                    // is longer than five; for example "03:15:42" shows as "03:15", while a value
                    // of five characters or fewer leaves the "--:--" default.
                    if(dur.length() > 5)
                        status_data2.setText(dur.substring(0, 5));
                }

                double velMax = Parser.getDouble(aTrackDaily, "TopSpeed");
                // Shown as a whole number; for example 87.6 shows as "88 K/h".
                status_data3.setText(String.format("%.0f", velMax) + " K/h");
            }

            if(aTrackPositionOnline != null){
                double temp = Parser.getDouble(aTrackPositionOnline, "Temperature1");
                // A temperature of exactly 0.0 counts as no reading, so the icon stays hidden.
                // Readings above 10.0 get red text and a red icon; 10.0 or lower get grey text and
                // the plain icon.
                if(temp != 0.0){
                    status_temp.setText(String.format("%.1f", temp) + "°C");
                    status_temp_icon.setVisibility(View.VISIBLE);
                    if(temp > 10.0) {
                        status_temp.setTextColor(ContextCompat.getColor(context, R.color.vigilooRed));
                        status_temp_icon.setImageResource(R.drawable.temp_red);
                    }else {
                        status_temp.setTextColor(Color.parseColor("#7F7F7F"));
                        status_temp_icon.setImageResource(R.drawable.temp);
                    }
                }
            }

            if(aTrackActivity != null){
                String startDate = Parser.getString(aTrackActivity, "FromTrackerDate");
                if(Parser.isValidString(startDate)){
                    status_clock.setText(Parser.formatDate(startDate, Parser.format_hora));
                }

                // Uses the same priority as changeItems: route, then stop, then idle with
                // OnRouteTime exactly 0, else the warning icon. A negative OnRouteTime with a
                // positive OnRalentiTime also ends at the warning icon.
                if(Parser.getInt(aTrackActivity, "OnRouteTime") > 0){
                    status_icon.setImageResource(R.drawable.nav);
                    status_movil.setBackgroundColor(Color.parseColor("#33CCFFCC"));
                    status_time.setText(Parser.getString(aTrackActivity, "ReadableOnRouteTime"));

                    double dist = Parser.getDouble(aTrackActivity, "OdometerGPSDistance");
                    double vel = Parser.getDouble(aTrackActivity, "AvgSpeed");
                    double velMax = Parser.getDouble(aTrackActivity, "TopSpeed");

                    // Only the route case fills distance, average and top speed; for example
                    // OdometerGPSDistance 2340 shows "2.3 Km".
                    status_distance.setText(String.format("%.1f", dist / 1000.0) + " Km");
                    status_distance_icon.setVisibility(View.VISIBLE);
                    status_distance_icon.setImageResource(R.drawable.road);
                    status_vel.setText(String.format("%.0f", vel));
                    status_vel_icon.setVisibility(View.VISIBLE);
                    status_vel_units.setVisibility(View.VISIBLE);
                    status_max_vel.setText(String.format("%.0f", velMax) + " K/h máx");
                    status_max_vel_icon.setVisibility(View.VISIBLE);

                    // Route maps load only in the detail cell, where finalMap and finalMapLoad are
                    // non-null.
                    if(isDetCell){
                        // A missing MapRoute reads as "", so the row shows no map image.
                        String mapPath = Parser.getString(aTrackActivity, "MapRoute");
                        if(Parser.isValidString(mapPath)){
                            finalMapLoad.setVisibility(View.VISIBLE);
                            // Picasso shows the placeholder and loads the image asynchronously;
                            // the callbacks run later and touch only the captured map and progress
                            // bar.
                            Picasso.get().load(mapPath).placeholder(R.drawable.map_empty).into(finalMap, new Callback() {
                                @Override
                                public void onSuccess() {
                                    finalMap.setImageAlpha(255);
                                    finalMapLoad.setVisibility(View.GONE);
                                }

                                @Override
                                public void onError(Exception e) {
                                    finalMap.setImageAlpha(100);
                                    finalMapLoad.setVisibility(View.GONE);
                                }
                            });
                        }
                    }
                }else if(Parser.getInt(aTrackActivity, "OnStopTime") > 0){
                    status_icon.setImageResource(R.drawable.flag_black);
                    status_time.setText(Parser.getString(aTrackActivity, "ReadableOnStopTime"));
                }else if(Parser.getInt(aTrackActivity, "OnRalentiTime") > 0){
                    if(Parser.getInt(aTrackActivity, "OnRouteTime") == 0){
                        status_icon.setImageResource(R.drawable.flag_white);
                        status_time.setText(Parser.getString(aTrackActivity, "ReadableOnRalentiTime"));
                    }else{
                        status_icon.setImageResource(R.drawable.warning);
                    }
                }else{
                    status_icon.setImageResource(R.drawable.warning);
                }

                // Runs for every non-route case, including stop, idle and both warning fallbacks:
                // the distance slot is reused for the start address with a pin icon, or a fixed
                // not-available text when no address is present.
                if(Parser.getInt(aTrackActivity, "OnRouteTime") <= 0){
                    String fromAddress = Parser.getString(aTrackActivity, "FromAddress");
                    status_distance_icon.setVisibility(View.VISIBLE);
                    status_distance_icon.setImageResource(R.drawable.poi);
                    if(Parser.isValidString(fromAddress)){
                        status_distance.setText(fromAddress);
                    }else{
                        status_distance.setText("-no disponible-");
                    }

                    if(isDetCell) {
                        // Non-route detail cells load the MapStop image instead of MapRoute, with
                        // the same placeholder, alpha and progress handling.
                        String mapPath = Parser.getString(aTrackActivity, "MapStop");
                        if (Parser.isValidString(mapPath)) {
                            finalMapLoad.setVisibility(View.VISIBLE);
                            Picasso.get().load(mapPath).placeholder(R.drawable.map_empty).into(finalMap, new Callback() {
                                @Override
                                public void onSuccess() {
                                    finalMap.setImageAlpha(255);
                                    finalMapLoad.setVisibility(View.GONE);
                                }

                                @Override
                                public void onError(Exception e) {
                                    finalMap.setImageAlpha(100);
                                    finalMapLoad.setVisibility(View.GONE);
                                }
                            });
                        }
                    }
                }
            }

            // The previous-activity block appears only in detail cells whose record has
            // TrackActivityPrevious, and the card and connecting line grow to make room for it.
            if(isDetCell && aTrackActivityPrevious != null){
                det2_status_layout1.setVisibility(View.VISIBLE);

                ConstraintLayout.LayoutParams cellParams = (ConstraintLayout.LayoutParams)detCell.getLayoutParams();
                // Heights are given in dp and multiplied by the screen density: at density 2.0,
                // 420 dp becomes 840 px and 316 dp becomes 632 px. The casts need the card's
                // parent to be a ConstraintLayout and the line's parent to be a FrameLayout.
                cellParams.height = (int)(420 * context.getResources().getDisplayMetrics().density);
                detCell.setLayoutParams(cellParams);
                FrameLayout.LayoutParams lineParams = (FrameLayout.LayoutParams)detLine.getLayoutParams();
                lineParams.height = (int)(316 * context.getResources().getDisplayMetrics().density);
                detLine.setLayoutParams(lineParams);

                String startDate = Parser.getString(aTrackActivityPrevious, "FromTrackerDate");
                if(Parser.isValidString(startDate)){
                    det2_status_clock.setText(Parser.formatDate(startDate, Parser.format_hora));
                }

                // Same priority rules as the current activity, but without average speed or a map
                // image.
                if(Parser.getInt(aTrackActivityPrevious, "OnRouteTime") > 0){
                    det2_status_icon.setImageResource(R.drawable.nav);
                    detStatusTime.setText(Parser.getString(aTrackActivityPrevious, "ReadableOnRouteTime"));

                    double dist = Parser.getDouble(aTrackActivityPrevious, "OdometerGPSDistance");
                    double velMax = Parser.getDouble(aTrackActivityPrevious, "TopSpeed");

                    det2_status_distance.setText(String.format("%.1f", dist / 1000.0) + " Km");
                    det2_status_distance_icon.setVisibility(View.VISIBLE);
                    det2_status_distance_icon.setImageResource(R.drawable.road);
                    det2_status_max_vel.setText(String.format("%.0f", velMax) + " K/h máx");
                    det2_status_max_vel_icon.setVisibility(View.VISIBLE);

                }else if(Parser.getInt(aTrackActivityPrevious, "OnStopTime") > 0){
                    det2_status_icon.setImageResource(R.drawable.flag_black);
                    detStatusTime.setText(Parser.getString(aTrackActivityPrevious, "ReadableOnStopTime"));
                }else if(Parser.getInt(aTrackActivityPrevious, "OnRalentiTime") > 0){
                    if(Parser.getInt(aTrackActivityPrevious, "OnRouteTime") == 0){
                        det2_status_icon.setImageResource(R.drawable.flag_white);
                        detStatusTime.setText(Parser.getString(aTrackActivityPrevious, "ReadableOnRalentiTime"));
                    }else{
                        det2_status_icon.setImageResource(R.drawable.warning);
                    }
                }else{
                    det2_status_icon.setImageResource(R.drawable.warning);
                }

                // A non-route previous activity shows its start address in the distance slot, the
                // same way as the current one.
                if(Parser.getInt(aTrackActivityPrevious, "OnRouteTime") <= 0){
                    String fromAddress = Parser.getString(aTrackActivityPrevious, "FromAddress");
                    det2_status_distance_icon.setVisibility(View.VISIBLE);
                    det2_status_distance_icon.setImageResource(R.drawable.poi);
                    if(Parser.isValidString(fromAddress)){
                        det2_status_distance.setText(fromAddress);
                    }else{
                        det2_status_distance.setText("-no disponible-");
                    }
                }
            }else{
                // det2_status_layout1 is non-null only in detail cells, so this shrinks a detail
                // card with no previous activity to 364 dp, shortens the line to 20 dp and hides
                // the second block; plain rows skip it.
                if(det2_status_layout1 != null){
                    ConstraintLayout.LayoutParams cellParams = (ConstraintLayout.LayoutParams)detCell.getLayoutParams();
                    cellParams.height = (int)(364 * context.getResources().getDisplayMetrics().density);
                    detCell.setLayoutParams(cellParams);
                    FrameLayout.LayoutParams lineParams = (FrameLayout.LayoutParams)detLine.getLayoutParams();
                    lineParams.height = (int)(20 * context.getResources().getDisplayMetrics().density);
                    detLine.setLayoutParams(lineParams);
                    det2_status_layout1.setVisibility(View.GONE);
                }
            }

            if(aTrackPositionLasts != null){
                // Every value of TrackPositionLasts becomes one chart point, taken in the order
                // the key iterator returns; the key names themselves are not used.
                Iterator<String> keys = aTrackPositionLasts.keys();
                ArrayList<Double> lastPosition = new ArrayList<Double>();
                while(keys.hasNext()){
                    lastPosition.add(Parser.getDouble(aTrackPositionLasts, keys.next()));
                }

                // The chart is styled on every call because it comes from a newly inflated row.
                chart.getDescription().setEnabled(false);

                // disable touch gestures
                chart.setTouchEnabled(false);

                chart.setDragDecelerationFrictionCoef(0.9f);

                // disable scaling and dragging
                chart.setDragEnabled(false);
                chart.setScaleEnabled(false);

                chart.setDrawGridBackground(false);
                chart.setHighlightPerDragEnabled(false);

                chart.setPinchZoom(false);

                chart.setBackgroundColor(Color.WHITE);

                Legend l = chart.getLegend();

                // hide the legend text
                l.setForm(Legend.LegendForm.LINE);
                // Legend and axis labels are hidden by using text size 0 and a transparent colour.
                // The lines themselves still draw.
                l.setTextSize(0f);
                l.setTextColor(Color.TRANSPARENT);
                l.setDrawInside(false);

                // The x axis hides its labels, grid lines and axis line.
                XAxis xAxis = chart.getXAxis();
                xAxis.setTextSize(0f);
                xAxis.setTextColor(Color.TRANSPARENT);
                xAxis.setDrawGridLines(false);
                xAxis.setDrawAxisLine(false);

                YAxis leftAxis = chart.getAxisLeft();
                // Both y axes keep their scaling but hide labels and grid lines, so only the
                // plotted line stays readable.
                leftAxis.setTextColor(Color.TRANSPARENT);
                leftAxis.setDrawGridLines(false);
                leftAxis.setGranularityEnabled(false);

                YAxis rightAxis = chart.getAxisRight();
                rightAxis.setTextColor(Color.TRANSPARENT);
                rightAxis.setDrawGridLines(false);
                rightAxis.setDrawZeroLine(false);
                rightAxis.setGranularityEnabled(false);
                // When TrackPositionLasts has no keys, setData gets an empty list and the chart
                // receives two empty data sets.
                setData(chart, lastPosition);
            }

        }catch(Exception e){Log.println(Log.ERROR, String.valueOf(e.getCause()), "Log" + e.getMessage());}
        return v;
    }
    //*******************************************************************************
    private void setData(LineChart optionChart, ArrayList<Double> list) {

        // Builds two series on the same x positions 0 to n-1: the real values, and a constant 100
        // at each x. For example [3.0, 7.5] gives points (0,3) and (1,7.5) plus (0,100) and
        // (1,100).
        ArrayList<Entry> values = new ArrayList<Entry>();
        ArrayList<Entry> values2 = new ArrayList<Entry>();

        for(int index=0; index < list.size(); index++){
            values.add(new Entry(index, list.get(index).floatValue()));
            values2.add(new Entry(index, 100));
        }

        LineDataSet set1, set2;

        // If the chart already holds data, the two existing sets at indexes 0 and 1 are refilled
        // in place and the chart is notified; this relies on the chart having been built by the
        // branch below. Rows from getView are freshly inflated, so there the chart has no data yet
        // and the else branch runs.
        if (optionChart.getData() != null &&
                optionChart.getData().getDataSetCount() > 0) {
            set1 = (LineDataSet) optionChart.getData().getDataSetByIndex(0);
            set1.setValues(values);
            set1.notifyDataSetChanged();

            set2 = (LineDataSet) optionChart.getData().getDataSetByIndex(1);
            set2.setValues(values2);
            set2.notifyDataSetChanged();

            optionChart.getData().notifyDataChanged();
            optionChart.notifyDataSetChanged();
        } else {
            // create a dataset and give it a type
            set1 = new LineDataSet(values, "");

            set1.setDrawIcons(false);

            // Only set1 is visible: its circles, value labels and legend form are transparent or
            // zero-sized, so just the line shows.
            set1.setColor(0xFF1AB394);
            set1.setCircleColor(Color.TRANSPARENT);
            set1.setLineWidth(2f);
            set1.setCircleRadius(1f);
            set1.setDrawCircleHole(false);
            set1.setFormLineWidth(0f);
            set1.setFormSize(0f);
            set1.setValueTextColor(Color.TRANSPARENT);
            set1.enableDashedHighlightLine(1f, 1f, 0f);

            // invisible reference line at 100
            set2 = new LineDataSet(values2, "");

            set2.setDrawIcons(false);

            // set2 is transparent but still counts when the chart fits its y range, so the plot
            // spans up to at least 100 even when every real value is lower.
            set2.setColor(Color.TRANSPARENT);
            set2.setCircleColor(Color.TRANSPARENT);
            set2.setLineWidth(2f);
            set2.setCircleRadius(1f);
            set2.setDrawCircleHole(false);
            set2.setFormLineWidth(0f);
            set2.setFormSize(0f);
            set2.setValueTextColor(Color.TRANSPARENT);
            set2.enableDashedHighlightLine(1f, 1f, 0f);

            // create a data object with the data sets
            ArrayList<ILineDataSet> dataSets = new ArrayList<ILineDataSet>();
            dataSets.add(set1);
            dataSets.add(set2);
            LineData data = new LineData(dataSets);

            // set data
            optionChart.setData(data);
        }
    }
    //*******************************************************************************
    public boolean isTablet(){
        // A device whose telephony service reports no phone type is treated as a tablet;
        // requireNonNull throws if the service is unavailable, and inside getView that exception
        // is caught and logged.
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return Objects.requireNonNull(manager).getPhoneType() == TelephonyManager.PHONE_TYPE_NONE;
    }
}
