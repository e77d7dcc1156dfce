/*
 * Turns a JSON array of operation objects into rows of the operations list. getView maps the
 * fields of each object onto the cell: a start time badge coloured by whether the task started,
 * the driver, target and vehicle status, the start text, two distances and a GPS or end status.
 * updateList swaps the array and redraws the list, and getItem returns the raw object for a
 * position.
 */
package com.cyvito.Views.Operations;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyvito.Helper.Generic.Parser;
import com.cyvito.R;

import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OperationsAdapter  extends BaseAdapter {
    private Context context;
    /**
     * Row index chosen through showDetailCell, with -1 meaning none.
     */
    private int selectItem;
    public JSONArray items;

    public OperationsAdapter(Context aContext, JSONArray _items)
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

        JSONObject result;
        try {
            // An out-of-range index makes get throw JSONException, which is turned into null for
            // the caller.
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
     * The same index twice clears the choice to -1, and a different index replaces it; the list
     * redraws in both cases.
     */
    public void showDetailCell (int section) {
        if (this.selectItem != section) {
            this.selectItem = section;
        }
        else {
            this.selectItem = -1;
        }
        this.notifyDataSetChanged();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) this.context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View rowView = inflater.inflate(R.layout.operations_cell, parent, false);
        try {

            final JSONObject jsonObject = (JSONObject) this.items.get(position);
            TextView day = (TextView) rowView.findViewById(R.id.activityDate);
            TextView distance = (TextView) rowView.findViewById(R.id.activityCalculatedDrive);
            TextView title = (TextView) rowView.findViewById(R.id.activityTitle);
            TextView driverName = (TextView) rowView.findViewById(R.id.activityDriverName);
            TextView targetTag = (TextView) rowView.findViewById(R.id.activityTargetTag);

            TextView GPS = (TextView) rowView.findViewById(R.id.activityGpsStatus);
            ImageView GPSimg = (ImageView) rowView.findViewById(R.id.activityGpsStatusImg);

            TextView estado = (TextView) rowView.findViewById(R.id.activityStarted);

            TextView distance2 = (TextView) rowView.findViewById(R.id.activityTotalDrive);
            ImageView wheelImg = (ImageView) rowView.findViewById(R.id.activityTotalDriveWheelImg);

            // GPS text and marker icon are reset first, so an ended task without end text still
            // shows a blank status with the map marker.
            GPS.setText("");
            GPSimg.setImageResource(R.drawable.map_point);

            String date = Parser.getString(jsonObject, "Date");
            boolean started = Parser.getBoolean(jsonObject,"Started");
            boolean ended = Parser.getBoolean(jsonObject, "Ended");

            // The time is padded with one space on each side, and " --:-- " keeps the same width
            // when no date is given.
            if (Parser.isValidString(date)) {
                day.setText(" " + Parser.formatDate(date, Parser.format_hora) + " ");
            }else {
                day.setText(" --:-- ");
            }

            if (started) {
                day.setBackgroundResource(R.drawable.round_velocity);
            }else {
                day.setBackgroundResource(R.drawable.round_velocity_orange);
            }

            title.setText("#" + Parser.getString(jsonObject, "IdRef"));

            String driverNameStr = Parser.getString(jsonObject,"DriverName");

            // Commas are removed before the validity check, so the check sees the cleaned name.
            driverNameStr = driverNameStr.replace(",", "");

            if (Parser.isValidString(driverNameStr)) {
                driverName.setText(driverNameStr);
            }else {
                driverName.setText("-no asignado-");
            }
            String extrasStr = Parser.getString(jsonObject, "TargetTag");
            extrasStr = extrasStr.trim();
            String vehicleStatus = Parser.getString(jsonObject, "VehicleStatus");
            // A present vehicle status is appended after " - ". For example, tag "T1" with status
            // "Parked" gives "T1 - Parked".
            if (Parser.isValidString(vehicleStatus)) {
                extrasStr = extrasStr + " - " + Parser.getString(jsonObject, "VehicleStatus");
            }

            targetTag.setText(extrasStr);

            // A started task shows its start text, or "Cargando" while that text is not valid. A
            // task that has not started shows a fixed placeholder.
            if (started) {
                String startedATText = Parser.getString(jsonObject, "StartedATText");
                if (Parser.isValidString(startedATText)) {
                    estado.setText(Parser.getString(jsonObject, "StartedATText"));
                }else {
                    estado.setText("Cargando");
                }
            }else {
                estado.setText("-no inicio-");
            }

            double onlineDriveDistance = Parser.getDouble(jsonObject, "OnlineDriveDistance");
            double CalculatedDriveDistance = Parser.getDouble(jsonObject, "CalculatedDriveDistance");

            // Values above 99 drop the decimals and others keep one: 150.4 gives "150 Km", 12.34
            // gives "12.3 Km" and 99.0 gives "99.0 Km". Formatting follows the device locale, so
            // the decimal separator may be a comma.
            if (onlineDriveDistance > 99) {
                distance2.setText(String.format("%.0f", onlineDriveDistance)+" Km");
            }else {
                distance2.setText(String.format("%.1f", onlineDriveDistance)+" Km");
            }

            // The live distance text is set for every row but visible only for started tasks.
            // INVISIBLE keeps its space in the row.
            distance2.setVisibility(started?View.VISIBLE:View.INVISIBLE);
            wheelImg.setVisibility(started?View.VISIBLE:View.INVISIBLE);


            if (CalculatedDriveDistance > 99) {
                distance.setText(String.format("%.0f", CalculatedDriveDistance)+" Km");
            }else {
                distance.setText(String.format("%.1f", CalculatedDriveDistance)+" Km");
            }

            // An ended task swaps the marker for a flag only when end text exists; otherwise the
            // status stays empty. A task still running shows its GPS status in lower case.
            if (ended) {
                String EndedATText = Parser.getString(jsonObject, "EndedATText");
                if (Parser.isValidString(EndedATText)) {
                    GPS.setText(Parser.getString(jsonObject, "EndedATText"));
                    GPSimg.setImageResource(R.drawable.flag);
                }
            }else {
                String GPSStatus = Parser.getString(jsonObject, "GpsStatus").toLowerCase();
                GPS.setText(GPSStatus);
            }
        }catch (Exception e) {
            // Failures are logged with the cause as the tag, and the partly filled row is still
            // returned.
            Log.println(Log.ERROR, String.valueOf(e.getCause()), "Log" + e.getMessage());
        }

        return rowView;
    }

    public boolean isTablet() {
        // A device reporting no phone radio counts as a tablet. requireNonNull throws
        // NullPointerException when the telephony service is not available.
        TelephonyManager manager = (TelephonyManager) this.context.getSystemService(Context.TELEPHONY_SERVICE);
        Objects.requireNonNull(manager);
        return manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE;
    }


    /**
     * Holds the given array itself, not a copy, and asks the list to redraw.
     */
    public void updateList(JSONArray items) {
        this.items = items;
        this.notifyDataSetChanged();
    }
}
