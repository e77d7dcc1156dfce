/*
 * Feeds the map search list from a JSON array of results, each holding a "Target" and a
 * "TrackActivity" object. getView inflates a new cell for every row, showing the target's tag, a
 * description line built from the plate and installation data, and an arrow whose colour reflects
 * the movement times. getItem returns only the row's TargetId string, so click handlers receive
 * that id rather than the JSON row.
 */
package com.cyvito.Views.LocalizeMap;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyvito.Helper.Generic.Parser;
import com.cyvito.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchAdapter extends BaseAdapter {

    private Context context;
    /**
     * Each element is expected to be a JSONObject; getItem and getView cast it.
     */
    public JSONArray items;

    public SearchAdapter(Context context, JSONArray items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.length();
    }

    @Override
    public Object getItem(int position) {
        // Returns null when the position cannot be read, because the JSONException is caught and
        // targetId keeps its initial value.
        JSONObject item = null;
        String targetId = null;
        try {
            item = (JSONObject) items.get(position);

            JSONObject target = Parser.getJSONObject( item, "Target");
            targetId = Parser.getString( target, "TargetId");

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return targetId;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int i, View view, ViewGroup viewGroup) {
        LayoutInflater inflater =
                (LayoutInflater) context.
                        getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A new view is inflated for every row, and the recycled view passed in is ignored.
        view = inflater.inflate(R.layout.maps_search_cell, viewGroup, false);

        JSONObject item = null;
        try {
            item = (JSONObject) items.get(i);
            JSONObject target = Parser.getJSONObject( item, "Target");
            JSONObject installationData = Parser.getJSONObject( target, "TargetInstallationData");
            JSONObject track = Parser.getJSONObject( item, "TrackActivity");

            ImageView iconView = (ImageView) view.findViewById(R.id.maps_search_movil_icon);
            TextView idView = (TextView) view.findViewById(R.id.maps_search_movil_id);
            TextView plateView = (TextView) view.findViewById(R.id.maps_search_movil_plate);

            //reset
            idView.setText("");
            plateView.setText("");

            String tag = Parser.getString( target, "Tag");
            idView.setText(tag);
            String plate= Parser.getString( target, "Plate");
            plateView.setText(plate);

            // arreglo para cuando no esta TAG o no coinciden
            if ( idView.getText().length()==0)
                idView.setText("-DESCONOCIDO-");

            // A plate equal to the tag, ignoring case, is cleared so it is not shown twice.
            if ( idView.getText().toString().equalsIgnoreCase(plateView.getText().toString()))
                plateView.setText("");

            if (installationData != null) {
                // canShow is true only while the description line is empty, so the first non-empty
                // value replaces it and later ones are appended with " - ". With plate "P1", brand
                // "B" and model "M" the line reads "P1 - B - M"; with no plate it reads "B - M".
                Boolean canShow = plateView.getText().length()==0;
                String brand = Parser.getString( installationData, "Brand");
                if ( Parser.isValidString(brand)) {
                    if (canShow) {
                        canShow = false;
                        plateView.setText(brand);
                    } else {
                        plateView.setText(plateView.getText()+" - "+brand);
                    }
                }
                String model = Parser.getString( installationData, "Model");
                if ( Parser.isValidString(model)) {
                    if (canShow) {
                        canShow = false;
                        plateView.setText(model);
                    } else {
                        plateView.setText(plateView.getText()+" - "+model);
                    }
                }
                int year= Parser.getInt( installationData, "Year");;
                // A year of 0 or less is left out.
                if ( year>0) {
                    if (canShow) {
                        canShow = false;
                        plateView.setText(String.format("%d", year));
                    } else {
                        plateView.setText(plateView.getText()+" - "+String.format("%d", year));
                    }
                }
            }


            // ICON
            int iconSource = R.drawable.arrow_red;
            if( track != null) {
                int OnRoute = Parser.getInt( track, "OnRouteTime");
                int OnStop = Parser.getInt( track, "OnStopTime");
                int OnRalenti = Parser.getInt( track, "OnRalentiTime");

                // The checks go in order: route time above 0 gives green, then stop time above 0
                // gives red, then idle time above 0 gives yellow.
                if ( OnRoute > 0) {
                    iconSource = R.drawable.arrow_green;
                } else if ( OnStop > 0) {
                    iconSource = R.drawable.arrow_red;
                } else if ( OnRalenti > 0 && OnRoute == 0) {
                    iconSource = R.drawable.arrow_yellow;
                }

            }

            iconView.setImageResource( iconSource );


        }catch (Exception e){
            // Errors are logged at Log.ERROR. The partly filled cell is still returned.
            Log.println(Log.ERROR, String.valueOf(e.getCause()), "Log"+e.getMessage());
        }

        return view;
    }
}
