/*
 * Feeds a ListView with one row per JSON activity-history entry, drawing each as a route segment
 * or a stop on a vertical timeline. At most one row is expanded at a time: showDetailCell records
 * its position in selectItem, and getView inflates the detail layout for that row. The detail
 * layout also loads a map image through Picasso. Field values are read through Parser, so missing
 * data falls back to placeholders instead of breaking the row.
 */
package com.cyvito.Views.ActivityHistory;

import android.content.Context;
import android.graphics.Color;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.cyvito.Helper.Generic.Parser;
import com.cyvito.R;
import com.squareup.picasso.Picasso;

import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityHistoryAdapter extends BaseAdapter {

    private Context context;
    public JSONArray items;

    /**
     * Position of the expanded row, or -1 when every row is collapsed.
     */
    private int selectItem;


    public ActivityHistoryAdapter(Context c, JSONArray items)
    {
        this.context = c;
        this.selectItem = -1;
        this.items = items;
    }

    public int getCount() {
        return items.length();
    }

    /**
     * Tapping the expanded row again collapses it, and tapping another row moves the expansion
     * there. For example, 2 then 2 gives -1, and 2 then 5 gives 5. notifyDataSetChanged makes the
     * list rebuild its rows with the right layouts.
     */
    public void showDetailCell(int detailPosition){
        if (selectItem != detailPosition) {
            selectItem = detailPosition;
        }
        else {
            selectItem = -1;
        }

        notifyDataSetChanged();
    }

    public Object getItem(int position){
        try {
            if (((JSONObject) items.get(position)) != null) {
                return items.get(position);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Reached when items.get throws, for example for an index out of range.
        return "ITEM "+position;
    }

    public long getItemId(int position){
        return position;
    }

    public View getView(final int position, View view, final ViewGroup parent) {

        LayoutInflater gInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);



        Boolean is_detail = (position == selectItem);

        // A new row is inflated on every call and the recycled view is ignored, so the layout
        // always matches whether this position is expanded.
        View row;
        if (is_detail) {
            row = gInflater.inflate(R.layout.activity_history_cell_det, parent, false);
        } else {
            row = gInflater.inflate(R.layout.activity_history_cell, parent, false);
        }

        try {
            final JSONObject item = (JSONObject)items.get(position);

            ConstraintLayout movil_status;
            TextView clock;
            ImageView status_icon;
            TextView status_time;
            ImageView distnce_icon;
            TextView distance;
            ImageView vel_max_icon;
            TextView vel_max;
            TextView line_top;
            TextView line_bottom;

            ImageView map = null;
            ProgressBar map_load = null;

            // Both layouts hold the same widgets under different ids. Only the detail layout has a
            // map and a spinner, so those stay null for collapsed rows.
            if (is_detail) {
                movil_status = row.findViewById(R.id.activity_history_det_status_movil);
                clock = row.findViewById(R.id.activity_history_det_status_clock);
                status_icon = row.findViewById(R.id.activity_history_det_status_icon);
                status_time = row.findViewById(R.id.activity_history_det_status_time);
                distnce_icon = row.findViewById(R.id.activity_history_det_status_distnace_icon);
                distance = row.findViewById(R.id.activity_history_det_status_distnace);
                vel_max_icon = row.findViewById(R.id.activity_history_det_status_vel_max_icon);
                vel_max = row.findViewById(R.id.activity_history_det_status_vel_max);
                line_top = row.findViewById(R.id.activity_history_det_line_top);
                line_bottom = row.findViewById(R.id.activity_history_det_line_bottom);

                map = row.findViewById(R.id.activity_history_det_map);
                map_load = row.findViewById(R.id.activity_history_det_map_load);

            } else {
                movil_status = row.findViewById(R.id.activity_history_status_movil);
                clock = row.findViewById(R.id.activity_history_status_clock);
                status_icon = row.findViewById(R.id.activity_history_status_icon);
                status_time = row.findViewById(R.id.activity_history_status_time);
                distnce_icon = row.findViewById(R.id.activity_history_status_distnace_icon);
                distance = row.findViewById(R.id.activity_history_status_distnace);
                vel_max_icon = row.findViewById(R.id.activity_history_status_vel_max_icon);
                vel_max = row.findViewById(R.id.activity_history_status_vel_max);
                line_top = row.findViewById(R.id.activity_history_line_top);
                line_bottom = row.findViewById(R.id.activity_history_line_bottom);
            }

            // The connector lines form a continuous timeline. The first row has no line above and
            // the last row none below, so a list of one item shows neither.
            line_top.setVisibility(View.VISIBLE);
            line_bottom.setVisibility(View.VISIBLE);
            if (position == 0){
                line_top.setVisibility(View.INVISIBLE);
            }
            if (position == items.length()-1){
                line_bottom.setVisibility(View.INVISIBLE);
            }

            if (map != null) {
                // Alpha 100 dims the empty-map placeholder until an image loads. The Picasso
                // callbacks set 255 on success and keep 100 on error.
                map.setImageAlpha(100);
                map.setTag("map");
                // Tablets fit the whole map image in the view, while phones crop it to fill the
                // view.
                if (isTablet()){
                    map.setScaleType(ImageView.ScaleType.FIT_CENTER);
                }
                else {
                    map.setScaleType(ImageView.ScaleType.CENTER_CROP);
                }
                map.setImageResource(R.drawable.map_empty);


                // Passes a tap on the map to the list's item-click handler with this row's
                // position, as if the row itself were tapped. This relies on parent being a
                // ListView.
                map.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ((ListView)parent).performItemClick(view, position, 0);
                    }
                });
            }

            // Placeholders are set first, so an entry that lacks data still shows a transparent
            // background, a warning icon and "--:--".
            movil_status.setBackgroundColor(Color.parseColor("#00FFFFFF"));
            status_icon.setImageResource(R.drawable.warning);
            clock.setText("--:--");
            status_time.setText("");
            distance.setText("");
            distnce_icon.setVisibility(View.INVISIBLE);
            vel_max.setText("");
            vel_max_icon.setVisibility(View.INVISIBLE);

            if (item != null) {
                String hora = Parser.getString(item, "FromTrackerDate");
                if (Parser.isValidString(hora)) {
                    clock.setText(Parser.formatDate(hora, Parser.format_hora));
                }

                // The status is chosen in priority order: route time, then stop time, then idle
                // (Ralenti) time, otherwise a warning icon.
                if (Parser.getInt(item, "OnRouteTime") > 0) {
                    status_icon.setImageResource(R.drawable.nav);

                    status_time.setText(Parser.getString(item, "ReadableOnRouteTime"));

                    // Distance is divided by 1000 and printed with one decimal, so 12345 gives
                    // "12.3 Km". TopSpeed is rounded, so 87.6 gives "88 K/h máx". Both use the
                    // default locale, so the decimal separator may be a comma.
                    double km = Parser.getDouble(item, "OdometerGPSDistance") / 1000.0;
                    double max = Parser.getDouble(item, "TopSpeed");

                    distance.setText(String.format("%.1f", km) + " Km");
                    distnce_icon.setVisibility(View.VISIBLE);
                    distnce_icon.setImageResource(R.drawable.road);

                    vel_max.setText(String.format("%.0f", max) + " K/h máx");
                    vel_max_icon.setVisibility(View.VISIBLE);

                    if (is_detail) {
                        // A missing MapRoute reads as "", so the row shows no map image and no
                        // spinner.
                        if (Parser.isValidString(Parser.getString(item, "MapRoute"))) {

                            // The spinner is shown while Picasso loads the image, and either
                            // callback hides it.
                            String urlMap = Parser.getString(item, "MapRoute");
                            map_load.setVisibility(View.VISIBLE);
                            final ImageView finalMap = map;
                            final ProgressBar finalMap_load = map_load;

                            Picasso.get().load(urlMap).placeholder(R.drawable.map_empty).into(map, new com.squareup.picasso.Callback() {
                                @Override
                                public void onSuccess() {
                                    finalMap.setImageAlpha(255);
                                    finalMap_load.setVisibility(View.GONE);
                                }

                                @Override
                                public void onError(Exception e) {
                                    finalMap.setImageAlpha(100);
                                    finalMap_load.setVisibility(View.GONE);
                                }
                            });
                        }
                    }
                } else {
                    if (Parser.getInt(item, "OnStopTime") > 0) {
                        status_icon.setImageResource(R.drawable.flag_black);

                        status_time.setText(Parser.getString(item, "ReadableOnStopTime"));
                    } else {
                        if (Parser.getInt(item, "OnRalentiTime") > 0 && Parser.getInt(item, "OnRouteTime") == 0) {
                            status_icon.setImageResource(R.drawable.flag_white);

                            status_time.setText(Parser.getString(item, "ReadableOnRalentiTime"));
                        } else {
                            status_icon.setImageResource(R.drawable.warning);
                        }
                    }

                    // Stops show an address in place of the distance, with fallback text when the
                    // address is missing.
                    String location = Parser.getString(item, "FromAddress");
                    distnce_icon.setVisibility(View.VISIBLE);
                    distnce_icon.setImageResource(R.drawable.poi);
                    if (Parser.isValidString(location)) {
                        distance.setText(location);
                    } else {
                        distance.setText("-no disponible-");
                    }

                    if (is_detail) {
                        // Loads the map the same way as the route branch, but uses the stop's map
                        // image.
                        if (Parser.isValidString(Parser.getString(item, "MapStop"))) {
                            String urlMap = Parser.getString(item, "MapStop");
                            map_load.setVisibility(View.VISIBLE);
                            final ImageView finalMap = map;
                            final ProgressBar finalMap_load = map_load;
                            Picasso.get().load(urlMap).placeholder(R.drawable.map_empty).into(map, new com.squareup.picasso.Callback() {
                                @Override
                                public void onSuccess() {
                                    finalMap.setImageAlpha(255);
                                    finalMap_load.setVisibility(View.GONE);
                                }

                                @Override
                                public void onError(Exception e) {
                                    finalMap.setImageAlpha(100);
                                    finalMap_load.setVisibility(View.GONE);
                                }
                            });
                        }
                    }
                }
            }


        } catch (Exception err) {
            // Any failure is only logged. The row is still returned with whatever values were set
            // before the error.
            Log.println(Log.ERROR, String.valueOf(err.getCause()), "Log" + err.getMessage());
        }
        return row;
    }

    /**
     * A device with no voice radio (PHONE_TYPE_NONE) counts as a tablet. A missing service throws
     * NullPointerException.
     */
    public boolean isTablet(){
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        int typ = Objects.requireNonNull(telephonyManager).getPhoneType();
        if(typ==TelephonyManager.PHONE_TYPE_NONE)
            return true;
        else
            return false;
    }
}
