/*
 * Turns search hits, held as a JSON array of task objects, into list rows for the operation search
 * screen. The owning screen creates it with an empty array and swaps in each server result through
 * updateList, which redraws the list. getView then maps the fields of each object onto the detail
 * row layout, and getItem hands the raw object back to click handling.
 */
package com.cyvito.Views.OperationSearch;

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

public class OperationsSearchAdapter extends BaseAdapter {
    private Context context;
    /**
     * Index of the row marked for detail, where -1 means none; only showDetailCell changes it.
     */
    private int selectItem;
    public JSONArray items;



    public OperationsSearchAdapter(Context aContext, JSONArray _items)
    {
        this.context = aContext;
        this.selectItem = -1;
        this.items = _items;
    }


    @Override
    public int getCount() {
        return items.length();
    }

    @Override
    public Object getItem(int position) {
        // An index outside the array makes get throw JSONException, so the caller receives null
        // instead of an object.
        JSONObject result;
        try {
            result = (JSONObject) this.items.get(position);
        } catch (JSONException e) {
            e.printStackTrace();
            result = null;
        }
        return result;
    }

    @Override
    public long getItemId(int position) {
        return  position;
    }

    /**
     * Toggles the marked row: passing the marked index again clears it to -1, and any other index
     * replaces it. For example, 3 then 3 gives -1, while 3 then 5 gives 5. The list is redrawn
     * either way.
     */
    public void showDetailCell (int section) {
        if (this.selectItem != section) {
            this.selectItem = section;
        }else {
            this.selectItem = -1;
        }
        this.notifyDataSetChanged();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) this.context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Passing parent with false takes layout params from the list without attaching the row,
        // because the list adds the returned view itself.
        View rowView = inflater.inflate(R.layout.operations_cell_det, parent, false);
        try {

            final JSONObject jsonObject = (JSONObject) this.items.get(position);
            TextView day = rowView.findViewById(R.id.det_activityDate);
            TextView title = rowView.findViewById(R.id.det_activityTitle);
            TextView started = rowView.findViewById(R.id.det_activityStarted);
            ImageView startedImg = rowView.findViewById(R.id.det_activityStartedImg);
            TextView ended = rowView.findViewById(R.id.det_activityEnded);
            ImageView endedImg = rowView.findViewById(R.id.det_activityEndedFlagImg);
            TextView totalDrive = rowView.findViewById(R.id.det_activityTotalDrive);
            ImageView phoneImg = rowView.findViewById(R.id.det_activityPhone);

            // The date cell carries no text; its state shows only through the background chosen
            // below from TaskEnded.
            day.setText("   ");
            title.setText(  Parser.getString(jsonObject,"POIName"));
            String driveDistanceText = Parser.getString(jsonObject, "DriveDistanceText");
            // A distance of exactly "0 m", compared ignoring case, is handled like a missing one:
            // the text is cleared and the icon hidden. INVISIBLE rather than GONE keeps the icon's
            // space in the layout.
            if (Parser.isValidString(driveDistanceText) && (driveDistanceText.equalsIgnoreCase("0 m") == false) ) {
                started.setText(driveDistanceText);
                startedImg.setVisibility(View.VISIBLE);
            }else {
                started.setText("");
                startedImg.setVisibility(View.INVISIBLE);
            }

            String locationEstimatedArrivalText = Parser.getString(jsonObject,"LocationEstimatedArrivalText");

            if ( Parser.isValidString(locationEstimatedArrivalText)) {
                ended.setText(locationEstimatedArrivalText);
                endedImg.setVisibility(View.VISIBLE);
            }else {
                ended.setText("");
                endedImg.setVisibility(View.INVISIBLE);
            }

            // Without a GPS arrival the cell shows a fixed Spanish placeholder instead of the
            // arrival time text.
            if (Parser.getBoolean(jsonObject,"TaskGPSArrived")) {
                totalDrive.setText( Parser.getString(jsonObject,"TaskGPSArrivedATText"));
            }else {
                totalDrive.setText("Sin llegada GPS");
            }

            if (Parser.getBoolean(jsonObject, "TaskEnded")) {
                day.setBackgroundResource(R.drawable.round_velocity);
            }else {
                day.setBackgroundResource(R.drawable.round_velocity_gray);
            }

            if (Parser.getBoolean(jsonObject, "TaskAPPEnded")) {
                phoneImg.setImageResource(R.drawable.phone_green);
            }else {
                phoneImg.setImageResource(R.drawable.phone_red);
            }

        }catch (Exception e) {
            // Any failure while filling the row is only logged, with the exception's cause as the
            // log tag, and the partly filled row is still returned.
            Log.println(Log.ERROR, String.valueOf(e.getCause()), "Log" + e.getMessage());
        }

        return rowView;
    }

    /**
     * Keeps the given array reference rather than copying entries, then notifies the list so it
     * rereads count and rows.
     */
    public void updateList(JSONArray resultArray) {
        this.items = resultArray;
        this.notifyDataSetChanged();
    }
}
