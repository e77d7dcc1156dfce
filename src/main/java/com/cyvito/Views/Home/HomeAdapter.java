/*
 * Builds the rows of a home dashboard list from one JSON payload: fixed summary headers for
 * distance, start of activity, routes, stops and speed, an optional trips-by-day block, and a
 * section of vehicle rows. The constructor reads the payload once, decides whether the trips block
 * exists, and fills a list of per-section arrays. getCount and getIndexPath flatten those sections
 * into list positions: one header per section, plus one row per element of each open section.
 * getView maps a position back to a section and row and inflates a fresh view for it. getItem and
 * showDetailCell change shared state (which sections are open, which vehicle row is expanded) and
 * call notifyDataSetChanged so the list redraws, while setData and setDataEmpty fill the small
 * line charts.
 */
package com.cyvito.Views.Home;

import android.annotation.SuppressLint;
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
import com.github.mikephil.charting.components.Description;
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
import java.util.Collections;
import java.util.Iterator;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Section indices are fixed: 0 distance, 1 start of activity, 2 routes, 3 stops, 4 speed, then 5
 * is either the trips-by-day block or the vehicle list, and 6 is the vehicle list when trips
 * exist. Every branch in getItem, getView and showDetailCell relies on this numbering together
 * with activitySectionEnable.
 */
public class HomeAdapter extends BaseAdapter {

    /**
     * Used to inflate every cell, resolve colours and display density, and reach the telephony
     * service in isTablet.
     */
    private Context context;
    /**
     * Whole payload as passed in; the header cells re-read FleetToday and its children from it on
     * every getView call instead of caching them.
     */
    private JSONObject components;
    /**
     * Row index, inside the vehicle section, of the one vehicle drawn with the detail layout; -1
     * means none is expanded. It is compared with indexPath.row, so it is a row within the
     * section, not a list position.
     */
    private int selectItem;
    /**
     * Read from FleetActivityONLINE and shown as the main number in the vehicle section header.
     */
    private int FleetTotal;
    /**
     * True only when ActivitySummary.Totals.TotalTrips is above zero; it inserts the trips-by-day
     * section at index 5 and moves the vehicle list to index 6, which is why every section test
     * also checks it.
     */
    private boolean activitySectionEnable;
    private boolean activitySummaryDetail;
    /**
     * When true, rows come from ParcialList and the partial speed list; when false, from FullList
     * and the full speed list. The vehicle header shows its fleet label only when true.
     */
    private boolean ViewPartial;
    /**
     * Vehicle objects drawn as rows of the last section; holds only the MyCar object when the
     * payload has one.
     */
    private JSONArray FleetActivityONLINE;
    /**
     * Speed rows of section 4; it holds the full speed list when ViewPartial is false, and an
     * empty array when MyCar is present.
     */
    private JSONArray FleetTodaySpeedPartial;
    /**
     * Per-day trip totals, used as the rows of section 5 when the trips section is on; getItem and
     * getView index it by row.
     */
    private JSONArray TotalsByDay;
    private JSONObject ActivitySummary;
    /**
     * One array per section, indexed by section number. Only their lengths drive getCount and
     * getIndexPath, while getView reads row data from the typed fields above, which hold the same
     * arrays.
     */
    private ArrayList<JSONArray> sections;
    /**
     * Open flag per section with the same length as sections: 1 means the section's rows are
     * counted and drawn, 0 means only its header is. getItem toggles index 4 and, with trips,
     * index 5.
     */
    private int[] open_sections;

    /**
     * The steps must run in this order: activitySectionEnable must be decided before initSections,
     * because it fixes how many sections and open flags exist, and sections must exist before the
     * set calls at the end. Any exception stops the filling and is only printed, so fields
     * assigned later keep their defaults.
     */
    public HomeAdapter(Context context, JSONObject components) {
        this.context = context;
        selectItem = -1;
        activitySummaryDetail = true; //Para mostrar detalle o no de cada viaje
        activitySectionEnable = false; //Para activar o desactivar panel de viajes/actividad
        try {
            this.components = components;
            // Unlike the Parser helpers, JSONObject.getJSONObject throws JSONException when the
            // key is missing, which jumps straight to the catch before anything else is set.
            JSONObject fleetActivityONLINE = components.getJSONObject("FleetActivityONLINE");

            ActivitySummary = Parser.getJSONObject(this.components, "ActivitySummary");
            // Without ActivitySummary, activitySectionEnable keeps the false set above and no
            // trips section is built.
            if(ActivitySummary != null){
                JSONObject Totals = Parser.getJSONObject(ActivitySummary, "Totals");
                int totalTrips = 0;
                TotalsByDay = Parser.getJSONArray(ActivitySummary, "TotalsByDay");
                if(Totals != null) {
                    // With no Totals object, totalTrips stays 0 and the section stays off; for
                    // example, TotalTrips 3 turns it on, and 0 leaves it off.
                    totalTrips = Parser.getInt(Totals, "TotalTrips");
                }
                if(totalTrips > 0) {
                    activitySectionEnable = true;
                }else{
                    activitySectionEnable = false;
                }
            }

            // Must follow the TotalTrips check: initSections sizes both lists from
            // activitySectionEnable, giving six sections without trips and seven with them.
            initSections();

            FleetTotal = Parser.getInt(fleetActivityONLINE, "FleetTotal");
            ViewPartial = Parser.getBoolean(fleetActivityONLINE, "ViewPartial");
            JSONObject FleetToday = Parser.getJSONObject(this.components, "FleetToday");
            JSONObject myCar = Parser.getJSONObject(fleetActivityONLINE, "MyCar");
            // A MyCar entry limits the list to that single vehicle and leaves the speed rows
            // empty, whatever ViewPartial says.
            if(myCar != null){
                FleetActivityONLINE = new JSONArray();
                FleetTodaySpeedPartial = new JSONArray();
                FleetActivityONLINE.put(myCar);
            }else{
                // ViewPartial picks the vehicle list and the matching speed list together, so
                // section 4 and the vehicle section describe the same set of vehicles.
                if(ViewPartial){
                    FleetActivityONLINE = Parser.getJSONArray(fleetActivityONLINE, "ParcialList");
                    FleetTodaySpeedPartial = Parser.getJSONArray(FleetToday,"FleetTodaySpeedPartial");
                }else{
                    FleetActivityONLINE = Parser.getJSONArray(fleetActivityONLINE, "FullList");
                    FleetTodaySpeedPartial = Parser.getJSONArray(FleetToday,"FleetTodaySpeedFull");
                }
            }
            // Section 4 gets the speed rows. With trips, section 5 gets the day totals and section
            // 6 the vehicles; without trips, the vehicles go to section 5, which is then the last
            // section and the only one open by default.
            sections.set(4, FleetTodaySpeedPartial);
            if(activitySectionEnable){
                sections.set(5, TotalsByDay);
                sections.set(6, FleetActivityONLINE);
            }else{
                sections.set(5, FleetActivityONLINE);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates one empty array per section, for indices 0 to full inclusive, so there are 6 entries
     * without the trips section and 7 with it. The constructor then replaces slots 4 onward with
     * the real lists.
     */
    private void initSections(){
        sections = new ArrayList<>();
        initOpenSections();
        int full = 5; //no hay cuadro de viajes
        if(activitySectionEnable){
            full = 6; //hay cuadro de viajes
        }
        // The <= makes full the last index, not a count: full 5 produces sections 0 through 5.
        for(int i = 0; i <= full; i++){
            sections.add(new JSONArray());
        }
    }

    /**
     * Only the last section, the vehicle list, starts open, so the first draw shows every header
     * plus the vehicle rows. The array length must equal sections.size(), because getCount and
     * getIndexPath index both with the same i.
     */
    private void initOpenSections(){
        if(activitySectionEnable){
            open_sections = new int[] {0,0,0,0,0,0,1}; //el ultimo (1) es el primario
        }else{
            open_sections = new int[] {0,0,0,0,0,1}; //el ultimo (1) es el primario
        }
    }

    /**
     * Walks the sections in order. At the start of iteration i, count is the list position of
     * section i's header, so reaching the position there leaves row -1 (a header). Inside an open
     * section, each element advances count and calls addRow from the starting -1. Example without
     * trips, sections 0-4 closed and 3 vehicles open in section 5: positions 0-5 are headers and
     * 6-8 are rows. For position 7, five addSection calls bring count to 5, then two addRow calls
     * reach 7, which is row 1.
     */
    private IndexPath getIndexPath(int position){
        IndexPath indexPath = new IndexPath(0, -1);
        int count = 0;
        boolean find = false;
        for (int i = 0; i < sections.size(); i++){
            // Once the position is found, the later iterations stop here or do nothing, so the
            // section and row reached are returned unchanged.
            if(count == position) break;
            if(!find){
                if(open_sections[i] == 1){
                    for(int j = 0; j < sections.get(i).length(); j++){
                        count++;
                        indexPath.addRow();
                        if(count == position){
                            find = true;
                            break;
                        }
                    }
                }if(!find){
                    indexPath.addSection();
                    count++;
                }
            }
        }
        return indexPath;
    }


    @Override
    public int getCount() {
        int count = 0;
        for (int i = 0; i < sections.size(); i++){
            count++;
            if(open_sections[i] == 1){
                for(int j = 0; j < sections.get(i).length(); j++){
                    count++;
                }
            }

        }
        return count;
    }


    /**
     * Takes a list position; only rows of the vehicle section (6 with trips, 5 without) react, and
     * headers with row -1 are ignored. Tapping the expanded row collapses it, and tapping another
     * row moves the expansion there. notifyDataSetChanged makes getView redraw those rows with the
     * detail or compact layout.
     */
    public void showDetailCell(int row){
        IndexPath indexPath = getIndexPath(row);
        if(indexPath.section == 6 || (indexPath.section == 5 && !activitySectionEnable)){
            if (indexPath.row >= 0){
                if(selectItem != indexPath.row) {
                    selectItem = indexPath.row;
                }else{
                    selectItem = -1;
                }
                notifyDataSetChanged();
            }
        }
    }

    @Override
    public Object getItem(int position) {

        IndexPath indexPath = getIndexPath(position);
        // The vehicle section is 6 when trips exist and 5 otherwise; this same test recurs
        // wherever vehicle rows are handled.
        if(indexPath.section == 6 || (indexPath.section == 5 && !activitySectionEnable)){
            if (indexPath.row == -1){
                return "MORE_BUTTON";
            }
        }

        if (indexPath.section == 5 && activitySectionEnable){
            if (indexPath.row == -1){
                // Closing the section removes its rows from getCount: with 4 days in TotalsByDay,
                // the count drops by 4 and later positions shift up by 4.
                open_sections[5] = (open_sections[5] == 1) ? 0 : 1;
                notifyDataSetChanged();
            }
        }

        if(indexPath.section == 5 && activitySectionEnable && indexPath.row >= 0){

            JSONObject TripsByDay = null;

            try {
                // An out-of-range row throws, and TripsByDay stays null, so "OPERATIONS" is
                // returned. A day without a valid Date also gives "OPERATIONS".
                TripsByDay = (JSONObject) TotalsByDay.get(indexPath.row);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            if(TripsByDay != null){
                    String date = Parser.getString(TripsByDay,"Date");
                    if(Parser.isValidString(date)) {
                        return date;
                    }
            }
            return "OPERATIONS";
        }

        if (indexPath.section == 4){
            if (indexPath.row == -1){
                // Same toggle for the speed rows; the count changes by the length of the speed
                // list.
                open_sections[4] = (open_sections[4] == 1) ? 0 : 1;
                notifyDataSetChanged();
            }
        }

        if((indexPath.section == 6 || (indexPath.section == 5 && !activitySectionEnable)) && indexPath.row >= 0){
            JSONObject car = null;

            try {
                // A failure here, such as a bad index, is logged and the method falls through to
                // returning "".
                car = (JSONObject) FleetActivityONLINE.get(indexPath.row);
            } catch (Exception e) {
                // The log tag is the exception's cause as text, or "null" when there is none.
                Log.println(Log.ERROR, String.valueOf(e.getCause()),"Log" + e.getMessage()); //Imprimimos la Excepcion
            }

            if(car != null){
                return car;
            }
        }
        return "";
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id; the click listeners in getView pass 0 as the id instead.
        return position;
    }

    @SuppressLint("DefaultLocale")
    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        IndexPath indexPath = getIndexPath(position);
        View v;


        if(indexPath.row == -1) {
            // Distance header: the total on-route distance for the day plus a sparkline of
            // kilometres per hour.
            if (indexPath.section == 0){
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = inflater.inflate(R.layout.home_section_0, parent, false);

                ImageView icon = (ImageView)v.findViewById(R.id.section_0_icon);

                TextView title = (TextView)v.findViewById(R.id.section_0_title);
                TextView value = (TextView)v.findViewById(R.id.section_0_value);
                LineChart chart = (LineChart) v.findViewById(R.id.section_0_chart);


                String text_title = "Total\nrecorrido";
                String text_value = "0 Km";
                icon.setImageResource(R.drawable.ic_routes);

                title.setText(text_title);

                JSONObject FleetToday = Parser.getJSONObject(components, "FleetToday");
                JSONObject FleetActivityTotal = Parser.getJSONObject(FleetToday, "FleetActivityTotal");
                JSONArray FleetKmByHours = Parser.getJSONArray(FleetToday, "FleetKmByHour");

                double FleetKmTotal = Parser.getDouble(FleetActivityTotal, "OnRouteDistance");
                // "%.0f" rounds to a whole number, so 1234.6 shows as "1235 Km"; a missing total
                // reads through Parser.getDouble.
                text_value = String.format("%.0f", FleetKmTotal) +  " Km";

                value.setText(text_value);

                // The chart is configured and filled only when the hourly array exists; otherwise
                // it stays as the layout inflates it.
                if(FleetKmByHours != null){

                    ArrayList<Double> list = new ArrayList<>();
                    JSONObject FleetHour;
                    // Each hour adds its Km value in array order, giving one chart point per
                    // element with x equal to the index.
                    for (int i = 0; i < FleetKmByHours.length(); i++){
                        try {
                            FleetHour = (JSONObject) FleetKmByHours.get(i);
                            double Km = Parser.getDouble(FleetHour, "Km");
                            list.add(Km);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    // Touch, drag and zoom are switched off, and every label is made transparent
                    // or zero-sized, so the chart draws only its line.
                    Description description = chart.getDescription();
                    description.setEnabled(false);

                    chart.setTouchEnabled(false);
                    chart.setDragDecelerationFrictionCoef(0.9f);
                    chart.setDragEnabled(false);
                    chart.setScaleEnabled(false);
                    chart.setDrawGridBackground(false);
                    chart.setHighlightPerDragEnabled(false);
                    chart.setPinchZoom(false);
                    chart.setBackgroundColor(Color.WHITE);

                    Legend l = chart.getLegend();
                    l.setForm(Legend.LegendForm.LINE);
                    l.setTextSize(0f);  //con esto quitamos el texto para que no se vea
                    l.setTextColor(Color.TRANSPARENT);  //con esto quitamos el texto para que no se vea
                    l.setDrawInside(false);

                    XAxis xAxis = chart.getXAxis();
                    xAxis.setTextSize(0f);  //con esto quitamos el texto para que no se vea
                    xAxis.setTextColor(Color.TRANSPARENT);  //con esto quitamos el texto para que no se vea
                    xAxis.setDrawGridLines(false);
                    xAxis.setDrawAxisLine(false);

                    YAxis leftAxis = chart.getAxisLeft();
                    leftAxis.setTextColor(Color.TRANSPARENT);  //con esto quitamos el texto para que no se vea
                    leftAxis.setDrawGridLines(false);
                    leftAxis.setGranularityEnabled(false);

                    YAxis rightAxis = chart.getAxisRight();
                    rightAxis.setTextColor(Color.TRANSPARENT);  //con esto quitamos el texto para que no se vea
                    rightAxis.setDrawGridLines(false);
                    rightAxis.setDrawZeroLine(false);
                    rightAxis.setGranularityEnabled(false);

                    // setDataEmpty plots a single visible line, so the y range follows these
                    // values alone.
                    setDataEmpty(chart, list);
                }
            } else if (indexPath.section == 1){
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = inflater.inflate(R.layout.home_section_0, parent, false);

                ImageView icon = (ImageView)v.findViewById(R.id.section_0_icon);

                TextView title = (TextView)v.findViewById(R.id.section_0_title);
                TextView value = (TextView)v.findViewById(R.id.section_0_value);
                LineChart chart = (LineChart) v.findViewById(R.id.section_0_chart);

                String text_title = "Inicio\nactividad";
                String text_value = "00:00";
                icon.setImageResource(R.drawable.ic_clock);

                title.setText(text_title);

                JSONObject FleetToday = Parser.getJSONObject(components, "FleetToday");
                JSONObject FleetActivityTotal = Parser.getJSONObject(FleetToday, "FleetActivityTotal");
                JSONObject FleetHoursCount = Parser.getJSONObject(FleetActivityTotal, "StartActivityByHours");

                String StartActivityAt = Parser.getString(FleetActivityTotal, "StartActivityAt");

                // "00:00" stays when StartActivityAt is not a valid string; otherwise it is
                // formatted with Parser.format_hora.
                text_value = "00:00";
                if(Parser.isValidString(StartActivityAt)) {
                    text_value = Parser.formatDate(StartActivityAt, Parser.format_hora);
                }

                value.setText(text_value);

                if(FleetHoursCount != null) {
                    ArrayList<Double> list = new ArrayList<>();
                    // One point per key of StartActivityByHours, in the order keys() returns them.
                    Iterator<String> iter = FleetHoursCount.keys();
                    while (iter.hasNext()) {
                        String key = iter.next();
                        double hoursCount = Parser.getDouble(FleetHoursCount, key);
                        list.add(hoursCount);
                    }

                    Description description = chart.getDescription();
                    description.setEnabled(false);

                    chart.setTouchEnabled(false);
                    chart.setDragDecelerationFrictionCoef(0.9f);
                    chart.setDragEnabled(false);
                    chart.setScaleEnabled(false);
                    chart.setDrawGridBackground(false);
                    chart.setHighlightPerDragEnabled(false);
                    chart.setPinchZoom(false);
                    chart.setBackgroundColor(Color.WHITE);

                    Legend l = chart.getLegend();
                    l.setForm(Legend.LegendForm.LINE);
                    l.setTextSize(0f);  //con esto quitamos el texto para que no se vea
                    l.setTextColor(Color.TRANSPARENT);  //con esto quitamos el texto para que no se vea
                    l.setDrawInside(false);

                    XAxis xAxis = chart.getXAxis();
                    xAxis.setTextSize(0f);  //con esto quitamos el texto para que no se vea
                    xAxis.setTextColor(Color.TRANSPARENT);  //con esto quitamos el texto para que no se vea
                    xAxis.setDrawGridLines(false);
                    xAxis.setDrawAxisLine(false);

                    YAxis leftAxis = chart.getAxisLeft();
                    leftAxis.setTextColor(Color.TRANSPARENT);  //con esto quitamos el texto para que no se vea
                    leftAxis.setDrawGridLines(false);
                    leftAxis.setGranularityEnabled(false);

                    YAxis rightAxis = chart.getAxisRight();
                    rightAxis.setTextColor(Color.TRANSPARENT);  //con esto quitamos el texto para que no se vea
                    rightAxis.setDrawGridLines(false);
                    rightAxis.setDrawZeroLine(false);
                    rightAxis.setGranularityEnabled(false);


                    // The list is reversed before plotting, so the last key read becomes x = 0.
                    Collections.reverse(list);
                    setDataEmpty(chart, list);
                }
            }else if (indexPath.section == 2){

                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = inflater.inflate(R.layout.home_section_2, parent, false);

                TextView value = (TextView)v.findViewById(R.id.section_2_value);
                TextView max_ruta = (TextView)v.findViewById(R.id.section_2_max_ruta);
                TextView max_ruta_time = (TextView)v.findViewById(R.id.section_2_max_ruta_time);
                TextView prom_dist = (TextView)v.findViewById(R.id.section_2_prom_dist);
                TextView prom_time = (TextView)v.findViewById(R.id.section_2_prom_time);

                JSONObject FleetToday = Parser.getJSONObject(components, "FleetToday");
                JSONObject FleetActivityTotal = Parser.getJSONObject(FleetToday, "FleetActivityTotal");

                String text_value = "0";
                int RoutesCount = Parser.getInt(FleetActivityTotal, "RoutesCount");
                text_value = String.format("%d", RoutesCount);
                value.setText(text_value);

                // Distances are read as ints and printed with "%d" plus " Km"; the readable times
                // are shown exactly as received.
                int RoutesDistanceAVG = Parser.getInt(FleetActivityTotal, "RoutesDistanceAVG");
                String RoutesTimeAVGReadable = Parser.getString(FleetActivityTotal, "RoutesTimeAVGReadable");
                prom_dist.setText(String.format("%d", RoutesDistanceAVG) +  " Km");
                prom_time.setText(RoutesTimeAVGReadable);

                int RoutesDistanceMax = Parser.getInt(FleetActivityTotal, "RoutesDistanceMax");
                String RoutesTimeMaxReadable = Parser.getString(FleetActivityTotal, "RoutesTimeMaxReadable");
                max_ruta.setText(String.format("%d", RoutesDistanceMax) +  " Km");
                max_ruta_time.setText(RoutesTimeMaxReadable);

            }else if (indexPath.section == 3){

                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = inflater.inflate(R.layout.home_section_3, parent, false);

                TextView value = (TextView)v.findViewById(R.id.section_3_value);
                TextView time = (TextView)v.findViewById(R.id.section_3_time);

                JSONObject FleetToday = Parser.getJSONObject(components, "FleetToday");
                JSONObject FleetActivityTotal = Parser.getJSONObject(FleetToday, "FleetActivityTotal");

                String text_value = "0 V";
                // The "0 V" placeholder is always replaced by the plain count from StopsCount.
                int StopsCount = Parser.getInt(FleetActivityTotal, "StopsCount");
                text_value = String.format("%d", StopsCount);
                value.setText(text_value);

                String StopsTimeAVGReadable = Parser.getString(FleetActivityTotal, "StopsTimeAVGReadable");

                time.setText(StopsTimeAVGReadable);

            }else if (indexPath.section == 4){

                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = inflater.inflate(R.layout.home_section_4, parent, false);

                TextView value = (TextView)v.findViewById(R.id.section_4_value);
                TextView max = (TextView)v.findViewById(R.id.section_4_max);
                TextView max_vel = (TextView)v.findViewById(R.id.section_4_max_vel);
                TextView max_vel_title = (TextView)v.findViewById(R.id.section_4_max_vel_title);
                TextView max_vel_arrow = (TextView)v.findViewById(R.id.section_4_max_vel_arrow);

                // The top-speed caption and arrow stay hidden unless the speed list has at least
                // one entry.
                max_vel_title.setVisibility(View.INVISIBLE);
                max_vel_arrow.setVisibility(View.INVISIBLE);

                JSONObject FleetToday = Parser.getJSONObject(components, "FleetToday");

                String text_value = "0";
                int FleetSpeedLimitExceded = Parser.getInt(FleetToday, "FleetSpeedLimitExceded");
                text_value = String.format("%d", FleetSpeedLimitExceded);
                value.setText(text_value);

                // Re-reads the list from FleetToday by ViewPartial alone, ignoring MyCar, so this
                // header can name a vehicle even when section 4 has no rows.
                JSONArray FleetOnlineSpeed;
                if(ViewPartial){
                    FleetOnlineSpeed = Parser.getJSONArray(FleetToday, "FleetTodaySpeedPartial");
                }else{
                    FleetOnlineSpeed = Parser.getJSONArray(FleetToday, "FleetTodaySpeedFull");
                }

                max.setText("");
                max_vel.setText("");
                if(FleetOnlineSpeed != null && FleetOnlineSpeed.length() > 0){
                    JSONObject car;

                    String TargetTag = ""; //error
                    try {
                        // Only element 0 is read; the list's own order decides which vehicle is
                        // shown as the maximum.
                        car = FleetOnlineSpeed.getJSONObject(0);
                        TargetTag = Parser.getString(car, "TargetTag");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    max.setText(TargetTag);

                    double TopSpeed = 0; //error
                    try {
                        TopSpeed = Parser.getDouble(FleetOnlineSpeed.getJSONObject(0), "TopSpeed");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // For example, TopSpeed 87.6 shows as "88 K/h"; if reading element 0 fails, 0
                    // is shown.
                    max_vel.setText(String.format("%.0f", TopSpeed) +  " K/h");

                    max_vel_title.setVisibility(View.VISIBLE);
                    max_vel_arrow.setVisibility(View.VISIBLE);
                }
            }else if (indexPath.section == 5 && activitySectionEnable){

                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = inflater.inflate(R.layout.home_section_6, parent, false);

                TextView value = (TextView)v.findViewById(R.id.section_6_value);
                TextView recorrido = (TextView)v.findViewById(R.id.section_6_recorrido);
                TextView curso = (TextView)v.findViewById(R.id.section_6_curso);
                TextView espera = (TextView)v.findViewById(R.id.section_6_espera);

                JSONObject Totals = Parser.getJSONObject(ActivitySummary, "Totals");

                String text_value = "0";
                double totalKm = 0;
                int TotalTrips = 0;
                int TotalTripsInProgress = 0;
                int TotalTripsWaiting = 0;

                if(Totals != null){

                    TotalTrips = Parser.getInt(Totals, "TotalTrips");

                    double TotalRouteInMeters = Parser.getDouble(Totals, "TotalRouteInMeters");
                    // Metres to kilometres.
                    totalKm = TotalRouteInMeters / 1000;
                    TotalTripsInProgress = Parser.getInt(Totals, "TotalTripsInProgress");
                    TotalTripsWaiting = Parser.getInt(Totals, "TotalTripsWaiting");
                }

                text_value = String.format("%d", TotalTrips);
                value.setText(text_value);

                // Above 99 km the decimal is dropped: 150300 m gives "150 Km", while 12345 m gives
                // "12.3 Km".
                if(totalKm > 99) {
                    recorrido.setText(String.format("%.0f", totalKm) + " Km");
                }else{
                    recorrido.setText(String.format("%.1f", totalKm) + " Km");
                }

                text_value = String.format("%d", TotalTripsInProgress);
                curso.setText(text_value);

                text_value = String.format("%d", TotalTripsWaiting);
                espera.setText(text_value);


            }else if (indexPath.section == 6 || (indexPath.section == 5 && !activitySectionEnable) ){

                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = inflater.inflate(R.layout.home_section_5, parent, false);

                TextView value = (TextView)v.findViewById(R.id.section_5_value);
                TextView TripsInProgress = (TextView)v.findViewById(R.id.section_5_activos);
                TextView Fleet = (TextView)v.findViewById(R.id.section_5_flota);

                Fleet.setVisibility(View.INVISIBLE);


                String text_value = "0 V";
                text_value = String.format("%d", FleetTotal);
                value.setText(text_value);

                if(activitySectionEnable){
                    // Counts the array in the vehicle section, index 6 with trips and 5 without,
                    // which is where the constructor stored FleetActivityONLINE.
                    text_value = String.format("%d", sections.get(6).length());
                }else {
                    text_value = String.format("%d", sections.get(5).length());
                }
                TripsInProgress.setText(text_value);

                if(ViewPartial){
                    Fleet.setVisibility(View.VISIBLE);
                }
            }else{
                // Any other header section falls back to the convertView the list passed in, which
                // may be null.
                v = convertView;
            }
        }else {
            //Filas de velocidades de la seccion 4
            if (indexPath.section == 4){

                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = inflater.inflate(R.layout.home_section_4_row, parent, false);

                TextView value = (TextView) v.findViewById(R.id.section_4_row_value);
                TextView value2 = (TextView) v.findViewById(R.id.section_4_row_value2);

                try {
                    JSONObject car = (JSONObject) FleetTodaySpeedPartial.get(indexPath.row);

                    value.setText("");
                    value2.setText("");

                    String TargetTag = Parser.getString(car, "TargetTag");
                    value.setText(TargetTag);

                    double TopSpeed = Parser.getDouble(car, "TopSpeed");
                    value2.setText(String.format("%.0f", TopSpeed) +  " K/h");

                } catch (Exception e) {
                    // The row is still returned after a logged failure, holding whatever was set
                    // before it.
                    Log.println(Log.ERROR, String.valueOf(e.getCause()),"Log" + e.getMessage()); //Imprimimos la Excepcion
                }
                return v;
            }

            // Trips-by-day rows: the day as formatted with Parser.format_dia_mes, plus its ended,
            // started and pending counts.
            if (indexPath.section == 5 && activitySectionEnable){

                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = inflater.inflate(R.layout.home_section_6_row, parent, false);

                TextView value = (TextView) v.findViewById(R.id.section_6_row_value);
                TextView finalizado = (TextView) v.findViewById(R.id.section_6_row_finalizado);
                TextView viaje = (TextView) v.findViewById(R.id.section_6_row_viaje);
                TextView espera = (TextView) v.findViewById(R.id.section_6_row_espera);

                try {
                    JSONObject TripsByDay = (JSONObject) TotalsByDay.get(indexPath.row);

                    value.setText("");
                    finalizado.setText("");
                    viaje.setText("");
                    espera.setText("");

                    String date = Parser.getString(TripsByDay, "Date");
                    if(Parser.isValidString(date)) {
                        // A missing or invalid Date leaves the day cell blank.
                        date = Parser.formatDate(date, Parser.format_dia_mes);
                        value.setText(date);
                    }

                    int Ended = Parser.getInt(TripsByDay, "Ended");
                    int Started = Parser.getInt(TripsByDay, "Started");
                    int Pending = Parser.getInt(TripsByDay, "Pending");

                    String text_value = String.format("%d", Ended);
                    finalizado.setText(text_value);

                    text_value = String.format("%d", Started);
                    viaje.setText(text_value);

                    text_value = String.format("%d", Pending);
                    espera.setText(text_value);

                } catch (Exception e) {
                    Log.println(Log.ERROR, String.valueOf(e.getCause()),"Log" + e.getMessage()); //Imprimimos la Excepcion
                }
                return v;
            }

            //Cuando muestra todos los campos de viaje activo
            boolean selected = indexPath.row == selectItem;
            // The expanded vehicle uses the detail layout and the others the compact one. The two
            // layouts use different view ids, which is why there are two lookup blocks below.
            if(selected){
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = inflater.inflate(R.layout.myfleetonline_cell_det, parent, false);
            }else{
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = inflater.inflate(R.layout.myfleetonline_cell, parent, false);
            }

            try {
                TextView movilID = null;
                TextView movilPlate = null;
                ImageView map = null;
                TextView start = null;
                TextView distance = null;
                TextView duration = null;
                TextView speed = null;
                ImageView option = null;
                ConstraintLayout movilLayout = null;
                CardView details = null;
                TextView detLine = null;
                LineChart movilPositions = null;
                ProgressBar map_load =null;
                ImageView movilStatus = null;
                TextView movilTime = null;
                TextView movilDuration = null;
                TextView status_distance = null;
                ImageView img_b = null;
                ImageView speedIcon = null;
                TextView speedText = null;
                TextView speedKm = null;
                TextView speedLeft = null;
                ImageView speedLeftIcon = null;
                TextView tmpText = null;
                ImageView tmpIcon = null;
                ImageView imgDet2Status = null;
                TextView time2Det = null;
                TextView duration2Det = null;
                TextView status2_distance = null;
                ImageView imgDet2_b = null;
                TextView speed2Left = null;
                ImageView speed2LeftIcon = null;
                ConstraintLayout movilLayout2 = null;
                // A bad index or cast throws here, and the outer catch logs it and returns the
                // freshly inflated view.
                JSONObject car = (JSONObject) FleetActivityONLINE.get(indexPath.row);

                JSONObject Target = Parser.getJSONObject(car, "Target"); //puede llegar el Tag
                JSONObject TargetOdometer = Parser.getJSONObject(car, "TargetOdometer"); //Valor de kilometraje de odometro
                JSONObject TrackActivity = Parser.getJSONObject(car, "TrackActivity"); //Jornada de viaje
                JSONObject TrackActivityPrevious = Parser.getJSONObject(car, "TrackActivityPrevious"); //Jornada de viaje anterior
                JSONObject TrackPositionLasts = Parser.getJSONObject(car, "TrackPositionLasts"); //Ultimas posiciones
                JSONObject TrackDaily = Parser.getJSONObject(car, "TrackDaily"); //Jornada del dia

                JSONObject TargetInstallationData = Parser.getJSONObject(Target, "TargetInstallationData"); //puede contener Marca Plate Model Year
                JSONObject TrackPositionONLINE = Parser.getJSONObject(car, "TrackPositionONLINE");

                // Views that exist only in the detail layout (card, line, map, spinner, second
                // status block) stay null for compact rows, and later code guards them with
                // selected or a null check.
                if(selected) {
                    details = (CardView) v.findViewById(R.id.myfleetonline_det_cell);
                    detLine = (TextView) v.findViewById(R.id.myfleetonline_det_line);
                    map = (ImageView) v.findViewById(R.id.myfleetonline_map);
                    map_load = (ProgressBar) v.findViewById(R.id.myfleetonline_map_load);
                    movilID = (TextView) v.findViewById(R.id.myfleetonline_det_movil_id);
                    movilPlate = (TextView) v.findViewById(R.id.myfleetonline_det_movil_plate);
                    movilPositions = (LineChart) v.findViewById(R.id.myfleetonline_det_movil_chart);
                    start = (TextView) v.findViewById(R.id.myfleetonline_det_status_data0);
                    distance = (TextView) v.findViewById(R.id.myfleetonline_det_status_data1);
                    duration = (TextView) v.findViewById(R.id.myfleetonline_det_status_data2);
                    speed = (TextView) v.findViewById(R.id.myfleetonline_det_status_data3);
                    option = (ImageView) v.findViewById(R.id.myfleetonline_det_option_btn);
                    movilLayout = (ConstraintLayout) v.findViewById(R.id.myfleetonline_det_status_movil);
                    movilTime = (TextView) v.findViewById(R.id.myfleetonline_det_status_clock);
                    movilStatus = (ImageView) v.findViewById(R.id.myfleetonline_det_status_icon);
                    movilDuration = (TextView) v.findViewById(R.id.myfleetonline_det_status_time);
                    img_b = (ImageView) v.findViewById(R.id.myfleetonline_det_status_distnace_icon);
                    status_distance = (TextView) v.findViewById(R.id.myfleetonline_det_status_distnace);
                    speedIcon = (ImageView) v.findViewById(R.id.myfleetonline_det_status_vel_icon);
                    speedKm = (TextView) v.findViewById(R.id.myfleetonline_det_status_vel_kmh);
                    speedText = (TextView) v.findViewById(R.id.myfleetonline_det_status_vel);
                    speedLeftIcon = (ImageView) v.findViewById(R.id.myfleetonline_det_status_vel_max_icon);
                    speedLeft = (TextView) v.findViewById(R.id.myfleetonline_det_status_vel_max);
                    tmpIcon = (ImageView) v.findViewById(R.id.myfleetonline_det_status_temp_icon);
                    tmpText = (TextView) v.findViewById(R.id.myfleetonline_det_status_temp);
                    movilLayout2 = (ConstraintLayout) v.findViewById(R.id.myfleetonline_det2_status_movil);
                    time2Det = (TextView) v.findViewById(R.id.myfleetonline_det2_status_clock);
                    imgDet2Status = (ImageView) v.findViewById(R.id.myfleetonline_det2_status_icon);
                    duration2Det = (TextView) v.findViewById(R.id.myfleetonline_det2_status_time);
                    imgDet2_b = (ImageView) v.findViewById(R.id.myfleetonline_det2_status_distnace_icon);
                    status2_distance = (TextView) v.findViewById(R.id.myfleetonline_det2_status_distnace);
                    speed2LeftIcon = (ImageView) v.findViewById(R.id.myfleetonline_det2_status_vel_max_icon);
                    speed2Left = (TextView) v.findViewById(R.id.myfleetonline_det2_status_vel_max);
                }else {
                    movilLayout = (ConstraintLayout) v.findViewById(R.id.myfleetonline_status_movil);
                    movilID = (TextView) v.findViewById(R.id.myfleetonline_movil_id);
                    movilPlate = (TextView) v.findViewById(R.id.myfleetonline_movil_plate);
                    movilPositions = (LineChart) v.findViewById(R.id.myfleetonline_movil_chart);
                    start = (TextView) v.findViewById(R.id.myfleetonline_status_data0);
                    distance = (TextView) v.findViewById(R.id.myfleetonline_status_data1);
                    duration = (TextView) v.findViewById(R.id.myfleetonline_status_data2);
                    speed = (TextView) v.findViewById(R.id.myfleetonline_status_data3);
                    option = (ImageView) v.findViewById(R.id.myfleetonline_option_btn);
                    movilTime = (TextView) v.findViewById(R.id.myfleetonline_status_clock);
                    movilStatus = (ImageView) v.findViewById(R.id.myfleetonline_status_icon);
                    movilDuration = (TextView) v.findViewById(R.id.myfleetonline_status_time);
                    img_b = (ImageView) v.findViewById(R.id.myfleetonline_status_distnace_icon);
                    status_distance = (TextView) v.findViewById(R.id.myfleetonline_status_distnace);
                    speedIcon = (ImageView) v.findViewById(R.id.myfleetonline_status_vel_icon);
                    speedKm = (TextView) v.findViewById(R.id.myfleetonline_status_vel_kmh);
                    speedText = (TextView) v.findViewById(R.id.myfleetonline_status_vel);
                    speedLeftIcon = (ImageView) v.findViewById(R.id.myfleetonline_status_vel_max_icon);
                    speedLeft = (TextView) v.findViewById(R.id.myfleetonline_status_vel_max);
                    tmpIcon = (ImageView) v.findViewById(R.id.myfleetonline_status_temp_icon);
                    tmpText = (TextView) v.findViewById(R.id.myfleetonline_status_temp);
                }

                // The tag lets the list's item-click handler tell the options button apart from a
                // plain row tap; both arrive through performItemClick with this row's position and
                // id 0.
                option.setTag("option");
                option.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ((ListView) parent).performItemClick(view, position, 0);
                    }
                });

                // map is non-null only in the detail layout. It stays dim (alpha 100), with a
                // spinner while an image loads, until the image load finishes.
                if(map != null){
                    // The "map" tag marks map taps the same way the "option" tag marks button
                    // taps.
                    map.setTag("map");
                    map.setImageAlpha(100);
                    // When isTablet is true, FIT_CENTER keeps the whole image visible; otherwise
                    // CENTER_CROP fills the view and trims the edges.
                    map.setScaleType(isTablet()?ImageView.ScaleType.FIT_CENTER:ImageView.ScaleType.CENTER_CROP);

                    map.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            ((ListView) parent).performItemClick(view, position, 0);
                        }
                    });
                }

                // This final copy is needed because the Picasso callback captures it, and map_load
                // is assigned inside a branch, so it is not effectively final.
                final ProgressBar finalMapLoad = map_load;

                // Placeholders are written first. Each block below overwrites only the fields its
                // JSON object supplies, so any missing object leaves these values on screen.
                movilID.setText("");
                movilPlate.setText("");
                start.setText("--:--");
                distance.setText("0 Km");
                duration.setText("--:--");
                speed.setText("0 K/h");

                // An alpha of 00 makes the status strip fully transparent until an on-route state
                // tints it.
                movilLayout.setBackgroundColor(Color.parseColor("#00FFFFFF"));  //transparente
                movilStatus.setImageResource(R.drawable.warning);
                movilTime.setText("--:--");
                movilDuration.setText("");
                status_distance.setText("");
                img_b.setVisibility(View.INVISIBLE);

                speedText.setText("");
                speedIcon.setVisibility(View.INVISIBLE);
                speedKm.setVisibility(View.INVISIBLE);

                speedLeft.setText("");
                speedLeftIcon.setVisibility(View.INVISIBLE);

                tmpText.setText("");
                tmpIcon.setVisibility(View.INVISIBLE);

                // The second status block exists only in the detail layout, so it is reset only
                // when selected.
                if(selected) {
                    imgDet2Status.setImageResource(R.drawable.warning);
                    time2Det.setText("--:--");
                    duration2Det.setText("-");
                    imgDet2_b.setVisibility(View.INVISIBLE);
                    status2_distance.setText("");
                    speed2LeftIcon.setVisibility(View.INVISIBLE);
                    speed2Left.setText("");
                    movilLayout2.setBackgroundColor(Color.parseColor("#00FFFFFF"));  //transparente
                }

                String text = Parser.getString(Target, "Tag");
                movilID.setText(text);

                text = Parser.getString(Target, "Plate");
                movilPlate.setText(text);

                // An empty Tag shows "-DESCONOCIDO-". A plate equal to the tag text, ignoring
                // case, is then blanked so the same text is not shown twice.
                if(movilID.getText().length() == 0){
                    movilID.setText("-DESCONOCIDO-");
                }

                text = movilID.getText().toString();
                String placa = movilPlate.getText().toString();
                if(text.equalsIgnoreCase(placa)){
                    movilPlate.setText("");
                }

                // Brand, model and year are appended to the plate with " - ", or start the text
                // when the plate is empty. For example, plate "P", brand "B", no model and year 0
                // give "P - B", while an empty plate with brand "B" and model "M" gives "B - M". A
                // year of 0 or less is skipped.
                if(TargetInstallationData != null) {
                    boolean isEmpty = movilPlate.getText().length() == 0;
                    String brand = Parser.getString(TargetInstallationData,"Brand");
                    if(Parser.isValidString(brand)){
                        movilPlate.setText(isEmpty?brand:movilPlate.getText() + " - " + brand);
                        isEmpty = false;
                    }
                    String model = Parser.getString(TargetInstallationData,"Model");
                    if(Parser.isValidString(model)){
                        movilPlate.setText(isEmpty?model:movilPlate.getText() + " - " + model);
                        isEmpty = false;
                    }
                    int year = Parser.getInt(TargetInstallationData,"Year");
                    if(year > 0){
                        movilPlate.setText(isEmpty?String.format("%d", year):movilPlate.getText() + " - " + String.format("%d", year));
                    }
                }

                if(TrackDaily != null) {
                    // Primer encendido (From Tracker)
                    String FirstMovement = Parser.getString(TrackDaily, "FirstMovement");
                    if(Parser.isValidString(FirstMovement)) {
                        text = Parser.formatDate(FirstMovement, Parser.format_hora);
                        start.setText(text);
                    }

                    //kilometros recorridos hoy
                    double distancia = Parser.getDouble(TrackDaily, "OdometerGPSDistance");
                    // Metres to kilometres; above 99 km the decimal is dropped, so 5400 m shows
                    // "5.4 Km" and 120000 m shows "120 Km".
                    distancia = distancia / 1000;
                    if(distancia > 99) {
                        distance.setText(String.format("%.0f", distancia) + " Km");
                    }else{
                        distance.setText(String.format("%.1f", distancia) + " Km");
                    }

                    //Tiempo en ROUTE
                    text = Parser.getString(TrackDaily, "OnRouteTimeReadable");
                    // Only strings longer than five characters replace the "--:--" placeholder;
                    // "01:23:45" becomes "01:23".
                    if(Parser.isValidString(text) && text.length() > 5) {
                        text = text.substring(0, 5); //solo HH:MM
                        duration.setText(text);
                    }

                    //Velocidad maxima
                    double topSpeed = Parser.getDouble(TrackDaily, "TopSpeed");
                    // The daily top speed is always written, so a missing value shows "0 K/h".
                    text = String.format("%.0f", topSpeed) + " K/h";
                    speed.setText(text);
                }

                if(TrackPositionONLINE != null){
                    //Temperature
                    double Temperature = Parser.getDouble(TrackPositionONLINE,"Temperature1");
                    // A reading of exactly 0 counts as no reading and leaves the temperature
                    // hidden. Above 10 it uses the red colour and red icon, so 12.3 shows "12.3°C"
                    // in red and 4.0 shows "4.0°C" in grey.
                    if (Temperature != 0) {
                        tmpText.setText(String.format("%.1f", Temperature) + "\u00B0C");
                        tmpIcon.setVisibility(View.VISIBLE);
                        if(Temperature > 10) {
                            tmpText.setTextColor(ContextCompat.getColor(context, R.color.vigilooRed));
                            tmpIcon.setImageResource(R.drawable.temp_red);
                        }else {
                            tmpText.setTextColor(Color.parseColor("#7F7F7F"));
                            tmpIcon.setImageResource(R.drawable.temp);
                        }
                    }
                }

                // The current activity picks one status in order: on route when OnRouteTime is
                // above 0, else stopped when OnStopTime is above 0, else idle when OnRalentiTime
                // is above 0, else the warning icon.
                if(TrackActivity != null){
                    //not on Route
                    text = Parser.getString(TrackActivity,"FromTrackerDate");
                    if(Parser.isValidString(text)) {
                        text = Parser.formatDate(text, Parser.format_hora);
                        movilTime.setText(text);
                    }

                    int OnRouteTime = Parser.getInt(TrackActivity,"OnRouteTime");
                    if(OnRouteTime > 0){ //on route
                        movilStatus.setImageResource(R.drawable.nav);
                        // The strip gets a faint green tint, with alpha 0x33, only while on route.
                        movilLayout.setBackgroundColor(Color.parseColor("#33CCFFCC"));  //verde
                        String ReadableOnRouteTime = Parser.getString(TrackActivity, "ReadableOnRouteTime");
                        movilDuration.setText(ReadableOnRouteTime);
                        double Km = Parser.getDouble(TrackActivity, "OdometerGPSDistance");
                        Km = Km / 1000;
                        double avgSpeed = Parser.getDouble(TrackActivity, "AvgSpeed");
                        double topSpeed = Parser.getDouble(TrackActivity, "TopSpeed");

                        //distancia recorrido
                        status_distance.setText(String.format("%.1f", Km) + " Km");
                        img_b.setVisibility(View.VISIBLE);
                        img_b.setImageResource(R.drawable.road);

                        //Speed
                        speedText.setText(String.format("%.0f", avgSpeed));
                        speedIcon.setVisibility(View.VISIBLE);
                        speedKm.setVisibility(View.VISIBLE);

                        //Left Speed
                        speedLeft.setText(String.format("%.0f",topSpeed) + " K/h m\u00e1x");
                        speedLeftIcon.setVisibility(View.VISIBLE);

                        // The route map loads only for the expanded row, where map and its spinner
                        // exist. The dimmed image and spinner stay until Picasso calls back, and
                        // both outcomes hide the spinner.
                        if(selected) {
                            // A missing MapRoute reads as "", so the row shows no map image.
                            String MapRoute = Parser.getString(TrackActivity, "MapRoute");
                            if (Parser.isValidString(MapRoute)) {
                                finalMapLoad.setVisibility(View.VISIBLE);
                                // This final local lets the callback capture the map; map itself
                                // is assigned in a branch, so it is not effectively final.
                                final ImageView finalMap = map;
                                Picasso.get()
                                        .load(MapRoute)
                                        .placeholder(R.drawable.map_empty)
                                        .into(finalMap, new Callback() {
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

                    }else {
                        // These final copies serve the stop-map callback below for the same
                        // capture reason.
                        final ImageView imgMap = map;
                        final ProgressBar finalMapLoad1 = map_load;
                        int OnStopTime = Parser.getInt(TrackActivity, "OnStopTime");
                        if (OnStopTime > 0) { //on stop
                            movilStatus.setImageResource(R.drawable.flag_black);
                            String ReadableOnStopTime = Parser.getString(TrackActivity, "ReadableOnStopTime");
                            movilDuration.setText(ReadableOnStopTime);
                        } else {
                            int OnRalenti = Parser.getInt(TrackActivity, "OnRalentiTime");
                            int OnRoute = Parser.getInt(TrackActivity, "OnRouteTime");
                            if (OnRalenti > 0 && OnRoute == 0) {
                                movilStatus.setImageResource(R.drawable.flag_white);
                                String ReadableOnRalentiTime = Parser.getString(TrackActivity, "ReadableOnRalentiTime");
                                movilDuration.setText(ReadableOnRalentiTime);
                            } else { //Unknown
                                movilStatus.setImageResource(R.drawable.warning);
                            }
                        }
                        //Address
                        text = Parser.getString(TrackActivity,"FromAddress");
                        img_b.setVisibility(View.VISIBLE);
                        img_b.setImageResource(R.drawable.poi);
                        if(Parser.isValidString(text)){
                            status_distance.setText(text);
                        }else{
                            status_distance.setText("-no disponible-");
                        }

                        if(selected) {
                            // The stop map loads the same way as the route map: only for the
                            // expanded row, and only when MapStop is a valid string.
                            String MapStop = Parser.getString(TrackActivity, "MapStop");

                            if (Parser.isValidString(MapStop)) {
                                finalMapLoad1.setVisibility(View.VISIBLE);
                                Picasso.get()
                                        .load(MapStop)
                                        .placeholder(R.drawable.map_empty)
                                        .into(imgMap, new Callback() {
                                            @Override
                                            public void onSuccess() {
                                                imgMap.setImageAlpha(255);
                                                finalMapLoad1.setVisibility(View.GONE);
                                            }

                                            @Override
                                            public void onError(Exception e) {
                                                imgMap.setImageAlpha(100);
                                                finalMapLoad1.setVisibility(View.GONE);
                                            }
                                        });
                            }
                        }
                    }
                }



                // Only an expanded row whose vehicle has previous activity shows the second status
                // block, and the card and its connecting line are enlarged to make room.
                if(selected && TrackActivityPrevious != null){

                    movilLayout2.setVisibility(View.VISIBLE);

                    ConstraintLayout.LayoutParams cellParams = (ConstraintLayout.LayoutParams) details.getLayoutParams();
                    // Density converts dp to pixels: 420 dp at density 2.0 becomes 840 px, and the
                    // line's 316 dp becomes 632 px.
                    cellParams.height = (int) (420 * context.getResources().getDisplayMetrics().density);
                    details.setLayoutParams(cellParams);
                    FrameLayout.LayoutParams lineParams = (FrameLayout.LayoutParams) detLine.getLayoutParams();
                    lineParams.height = (int) (316 * context.getResources().getDisplayMetrics().density);
                    detLine.setLayoutParams(lineParams);

                    // Primer encendido detail (From Tracker)
                    text = Parser.getString(TrackActivityPrevious,"FromTrackerDate");
                    if(Parser.isValidString(text)) {
                        text = Parser.formatDate(text, Parser.format_hora);
                        time2Det.setText(text);
                    }

                    // The status order matches the current-activity block. The route case fills
                    // duration, distance and top speed; the other cases fill the readable time and
                    // the starting address.
                    int OnRouteTime = Parser.getInt(TrackActivityPrevious,"OnRouteTime");
                    if(OnRouteTime > 0){

                        imgDet2Status.setImageResource(R.drawable.nav);

                        //Tiempo en ROUTE
                        text = Parser.getString(TrackActivityPrevious, "ReadableOnRouteTime");
                        duration2Det.setText(text);

                        //kilometros recorridos detail
                        double distancia = Parser.getDouble(TrackActivityPrevious, "OdometerGPSDistance");
                        distancia = distancia / 1000;
                        // The previous trip distance is always shown with one decimal: 8250 m
                        // gives "8.3 Km".
                        status2_distance.setText(String.format("%.1f", distancia) + " Km");
                        imgDet2_b.setVisibility(View.VISIBLE);
                        imgDet2_b.setImageResource(R.drawable.road);

                        //Velocidad maxima detail
                        double topSpeed = Parser.getDouble(TrackActivityPrevious, "TopSpeed");
                        speed2Left.setText(String.format("%.0f",topSpeed) + " K/h m\u00e1x");
                        speed2LeftIcon.setVisibility(View.VISIBLE);

                    }else{
                        int OnStopTime = Parser.getInt(TrackActivityPrevious,"OnStopTime");
                        if(OnStopTime > 0){
                            imgDet2Status.setImageResource(R.drawable.flag_black);
                            text = Parser.getString(TrackActivityPrevious, "ReadableOnStopTime");
                            duration2Det.setText(text);
                        }else{
                            int OnRalenti = Parser.getInt(TrackActivityPrevious,"OnRalentiTime");
                            int OnRoute = Parser.getInt(TrackActivityPrevious,"OnRouteTime");
                            if(OnRalenti > 0 && OnRoute == 0){
                                imgDet2Status.setImageResource(R.drawable.flag_white);
                                text = Parser.getString(TrackActivityPrevious, "ReadableOnRalentiTime");
                                duration2Det.setText(text);
                            } else { //Unknown
                                imgDet2Status.setImageResource(R.drawable.warning);
                            }
                        }

                        //Address
                        text = Parser.getString(TrackActivityPrevious,"FromAddress");
                        imgDet2_b.setVisibility(View.VISIBLE);
                        imgDet2_b.setImageResource(R.drawable.poi);
                        if(Parser.isValidString(text)){
                            status2_distance.setText(text);
                        }else{
                            status2_distance.setText("-no disponible-");
                        }
                    }
                }else{

                    // movilLayout2 is non-null only in the detail layout, so compact rows skip
                    // this. An expanded row without previous activity gets a 364 dp card, a 20 dp
                    // line and a hidden second block.
                    if(movilLayout2 != null){
                        ConstraintLayout.LayoutParams cellParams = (ConstraintLayout.LayoutParams) details.getLayoutParams();
                        cellParams.height = (int) (364 * context.getResources().getDisplayMetrics().density);
                        details.setLayoutParams(cellParams);
                        FrameLayout.LayoutParams lineParams = (FrameLayout.LayoutParams) detLine.getLayoutParams();
                        lineParams.height = (int) (20 * context.getResources().getDisplayMetrics().density);
                        detLine.setLayoutParams(lineParams);

                        movilLayout2.setVisibility(View.GONE);
                    }
                }

                // Sparkline of recent positions, one point per key in keys() order. It goes
                // through setData, which adds a hidden line at 100.
                if(TrackPositionLasts != null) {
                    Iterator<String> iter = TrackPositionLasts.keys();

                    ArrayList<Double> list = new ArrayList<>();
                    while (iter.hasNext()) {
                        String key = iter.next();
                        double hoursCount = Parser.getDouble(TrackPositionLasts, key);
                        list.add(hoursCount);
                    }


                    Description description = movilPositions.getDescription();
                    description.setEnabled(false);

                    movilPositions.setTouchEnabled(false);
                    movilPositions.setDragDecelerationFrictionCoef(0.9f);
                    movilPositions.setDragEnabled(false);
                    movilPositions.setScaleEnabled(false);
                    movilPositions.setDrawGridBackground(false);
                    movilPositions.setHighlightPerDragEnabled(false);
                    movilPositions.setPinchZoom(false);
                    movilPositions.setBackgroundColor(Color.WHITE);

                    Legend l = movilPositions.getLegend();
                    l.setForm(Legend.LegendForm.LINE);
                    l.setTextSize(0f);  //con esto quitamos el texto para que no se vea
                    l.setTextColor(Color.TRANSPARENT);  //con esto quitamos el texto para que no se vea
                    l.setDrawInside(false);

                    XAxis xAxis = movilPositions.getXAxis();
                    xAxis.setTextSize(0f);  //con esto quitamos el texto para que no se vea
                    xAxis.setTextColor(Color.TRANSPARENT);  //con esto quitamos el texto para que no se vea
                    xAxis.setDrawGridLines(false);
                    xAxis.setDrawAxisLine(false);

                    YAxis leftAxis = movilPositions.getAxisLeft();
                    leftAxis.setTextColor(Color.TRANSPARENT);  //con esto quitamos el texto para que no se vea
                    leftAxis.setDrawGridLines(false);
                    leftAxis.setGranularityEnabled(false);

                    YAxis rightAxis = movilPositions.getAxisRight();
                    rightAxis.setTextColor(Color.TRANSPARENT);  //con esto quitamos el texto para que no se vea
                    rightAxis.setDrawGridLines(false);
                    rightAxis.setDrawZeroLine(false);
                    rightAxis.setGranularityEnabled(false);

                    setData(movilPositions, list);
                }
            } catch (Exception e) {
                // A failure anywhere in the vehicle row is logged, and the partly filled view is
                // still returned below.
                Log.println(Log.ERROR, String.valueOf(e.getCause()),"Log" + e.getMessage()); //Imprimimos la Excepcion
            }
        }

        return v;
    }

    /**
     * Builds two series over the same x indices: the values as the visible line, and a transparent
     * constant line at 100. The chart's y range covers every dataset, so the hidden line keeps the
     * scale reaching at least 100; values 20 and 40 sit in the lower part instead of filling the
     * height. If the chart already has data, both sets are updated in place, which requires the
     * two datasets that this method creates.
     */
    private void setData(LineChart chart, ArrayList<Double> lastPosition) {

        final ArrayList<Entry> values = new ArrayList<Entry>();
        final ArrayList<Entry> limitValues = new ArrayList<Entry>();

        // x is the list index and y the value, so the points are evenly spaced whatever the source
        // keys were.
        for (int i = 0; i < lastPosition.size(); i++) {
            float val = lastPosition.get(i).floatValue();
            values.add(new Entry(i, val));
            limitValues.add(new Entry(i, 100f));
        }

        LineDataSet set1, set2;
        if (chart.getData() != null &&
                chart.getData().getDataSetCount() > 0) {

            set1 = (LineDataSet) chart.getData().getDataSetByIndex(0);
            set1.setValues(values);
            set1.notifyDataSetChanged();

            set2 = (LineDataSet) chart.getData().getDataSetByIndex(1);
            set2.setValues(limitValues);
            set2.notifyDataSetChanged();

            // The data object and then the chart are notified, so the chart recomputes its ranges
            // from the new entries.
            chart.getData().notifyDataChanged();
            chart.notifyDataSetChanged();

        } else {

            // create a dataset and give it a type
            set1 = new LineDataSet(values, "");
            // The second series is styled fully transparent below, so it affects only the axis
            // range.
            set2 = new LineDataSet(limitValues, "");

            set1.setDrawIcons(false);
            set1.setColor(0xFF1AB394);
            set1.setCircleColor(Color.TRANSPARENT);  //para que no se vea
            set1.setLineWidth(2f);
            set1.setCircleRadius(1f); //tamanio del punto
            set1.setDrawCircleHole(false); //punto relleno lleno o con hoyo
            set1.setFormLineWidth(0f);  //tamanio de la linea a la izquierda de la etiqueta // para que no se vea
            set1.setFormSize(0f);   // tamanio de la etiqueta // para que no se vea
            set1.setValueTextColor(Color.TRANSPARENT);  //para que no se vea
            set1.enableDashedHighlightLine(1f, 1f, 0f);

            set2.setDrawIcons(false);
            set2.setColor(Color.TRANSPARENT);
            set2.setCircleColor(Color.TRANSPARENT);
            set2.setLineWidth(2f);
            set2.setCircleRadius(1f); //tamanio del punto
            set2.setDrawCircleHole(false); //punto relleno lleno o con hoyo
            set2.setFormLineWidth(0f);  //tamanio de la linea a la izquierda de la etiqueta // para que no se vea
            set2.setFormSize(0f);   // tamanio de la etiqueta // para que no se vea
            set2.setValueTextColor(Color.TRANSPARENT);  //para que no se vea
            set2.enableDashedHighlightLine(1f, 1f, 0f);

            // create a data object with the data sets
            ArrayList<ILineDataSet> dataSets = new ArrayList<>();
            dataSets.add(set1); // add the data sets
            dataSets.add(set2); // add the data sets

            // create a data object with the data sets
            LineData data = new LineData(dataSets);

            // set data
            chart.setData(data);
        }
    }

    /**
     * Same as setData but with the single visible series, so the y range follows the data alone;
     * its update branch reuses only dataset 0. An empty list yields a dataset with no entries.
     */
    private void setDataEmpty(LineChart chart, ArrayList<Double> lastPosition) {

        final ArrayList<Entry> values = new ArrayList<Entry>();

        for (int i = 0; i < lastPosition.size(); i++) {
            float val = lastPosition.get(i).floatValue();
            values.add(new Entry(i, val));
        }

        LineDataSet set1;
        if (chart.getData() != null &&
                chart.getData().getDataSetCount() > 0) {


            set1 = (LineDataSet) chart.getData().getDataSetByIndex(0);
            set1.setValues(values);
            set1.notifyDataSetChanged();

            chart.getData().notifyDataChanged();
            chart.notifyDataSetChanged();

        } else {

            // create a dataset and give it a type
            set1 = new LineDataSet(values, "");

            set1.setDrawIcons(false);
            set1.setColor(0xFF1AB394);
            set1.setCircleColor(Color.TRANSPARENT);  //para que no se vea
            set1.setLineWidth(2f);
            set1.setCircleRadius(1f); //tamanio del punto
            set1.setDrawCircleHole(false); //punto relleno lleno o con hoyo
            set1.setFormLineWidth(0f);  //tamanio de la linea a la izquierda de la etiqueta // para que no se vea
            set1.setFormSize(0f);   // tamanio de la etiqueta // para que no se vea
            set1.setValueTextColor(Color.TRANSPARENT);  //para que no se vea
            set1.enableDashedHighlightLine(1f, 1f, 0f);

            // create a data object with the data sets
            ArrayList<ILineDataSet> dataSets = new ArrayList<>();
            dataSets.add(set1); // add the data sets

            // create a data object with the data sets
            LineData data = new LineData(dataSets);

            // set data
            chart.setData(data);
        }
    }

    /**
     * Treats a device whose telephony service reports no phone radio as a tablet. requireNonNull
     * throws when the service is unavailable instead of returning false.
     */
    public boolean isTablet() {
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        Objects.requireNonNull(manager);
        return manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE;
    }

}
