/*
 * Adapts a JSON array of task objects to list rows, inflating a fresh cell for each position. Each
 * cell gets a letter badge taken from its position, the place name, distance and arrival texts
 * with their icons, a GPS arrival line, and a colour or icon for the ended and app-ended flags.
 * updateList swaps in a whole new array, and showDetailCell toggles a remembered selected
 * position; both trigger a redraw.
 */
package com.cyvito.Views.OperationDetail;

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

public class OperationsDetailAdapter extends BaseAdapter
{
    /**
     * Read directly by getCount and getView; replacing it anywhere other than updateList does not
     * refresh the list.
     */
    public JSONArray items;
    private Context context;
    /**
     * Holds 27 labels in Spanish alphabet order, so index 14 is "Ñ " (with a trailing space) and
     * index 15 is "O".
     */
    private final static String ALPHABETICAL[] = new String[]{"A","B","C","D","E","F","G","H","I","J","K","L","M","N","Ñ ","O","P","Q","R","S","T","U","V","W","X","Y","Z"};
    /**
     * -1 means no row is selected.
     */
    private int selectItem;


    public OperationsDetailAdapter(Context context, JSONArray values)
    {
        this.context = context;
        selectItem = -1;
        items = values;
    }

    @Override
    public int getCount()
    {
        return items.length();
    }

    /**
     * Works as a toggle: choosing a new position selects it, and choosing the selected one again
     * resets to -1. For example, 3 and then 3 again gives -1.
     */
    public void showDetailCell(int pos)
    {
        if(selectItem != pos)
            selectItem = pos;
        else
            selectItem = -1;

        notifyDataSetChanged();
    }

    public void updateList(JSONArray values)
    {
        items = values;
        notifyDataSetChanged();
    }


    @Override
    public Object getItem(int position)
    {
        // Returns null when get throws, for example for a position at or beyond the array length.
        JSONObject objJson = null;
        try {
            objJson = (JSONObject)items.get(position);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return objJson;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }


    @Override
    public View getView(final int position, View rowView, ViewGroup parent)
    {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A new cell is inflated on every call. attachToRoot is false because the ListView adds
        // the row itself.
        View cell = inflater.inflate(R.layout.operations_cell_det, parent, false);

        try
        {
            JSONObject objTask = (JSONObject)items.get(position);

            TextView     activityDate                   = cell.findViewById(R.id.det_activityDate);
            TextView     activityTitle                  = cell.findViewById(R.id.det_activityTitle);
            TextView     activityStarted                = cell.findViewById(R.id.det_activityStarted);
            ImageView    activityStartedImg             = cell.findViewById(R.id.det_activityStartedImg);
            TextView     activityEnded                  = cell.findViewById(R.id.det_activityEnded);
            ImageView    activityEndedFlagImg           = cell.findViewById(R.id.det_activityEndedFlagImg);
            TextView     activityTotalDrive             = cell.findViewById(R.id.det_activityTotalDrive);
            ImageView    activityAPP                    = cell.findViewById(R.id.det_activityPhone);

            activityDate.setText(" "+getWordByAlphabeticalOrder(position)+" ");
            activityTitle.setText(Parser.getString(objTask, "POIName"));

            String driveDistance = Parser.getString(objTask, "DriveDistanceText");
            // A distance reading "0 m" is treated like no distance. INVISIBLE rather than GONE
            // keeps the icon's space, so every row keeps the same layout.
            if(Parser.isValidString(driveDistance) && !driveDistance.equalsIgnoreCase("0 m"))
            {
                activityStarted.setText(driveDistance);
                activityStartedImg.setVisibility(View.VISIBLE);
            }
            else
            {
                activityStarted.setText("");
                activityStartedImg.setVisibility(View.INVISIBLE);
            }

            String driveArive = Parser.getString(objTask, "LocationEstimatedArrivalText");
            if(Parser.isValidString(driveArive))
            {
                activityEnded.setText(driveArive);
                activityEndedFlagImg.setVisibility(View.VISIBLE);
            }
            else
            {
                activityEnded.setText("");
                activityEndedFlagImg.setVisibility(View.INVISIBLE);
            }

            if(Parser.getBoolean(objTask, "TaskGPSArrived"))
            {
                activityTotalDrive.setText(Parser.getString(objTask, "TaskGPSArrivedATText"));
            }
            else
            {
                activityTotalDrive.setText("Sin llegada GPS");
            }

            // An ended task gets the filled badge; any other task gets the gray one.
            if(Parser.getBoolean(objTask, "TaskEnded"))
                activityDate.setBackgroundResource(R.drawable.round_velocity);
            else
                activityDate.setBackgroundResource(R.drawable.round_velocity_gray);


            if(Parser.getBoolean(objTask, "TaskAPPEnded"))
                activityAPP.setImageResource(R.drawable.phone_green);
            else
                activityAPP.setImageResource(R.drawable.phone_red);

        }
        catch (Exception e)
        {
            // Any failure is only logged, with the exception's cause as the tag, and the cell is
            // still returned, possibly half filled.
            Log.println(Log.ERROR ,String.valueOf(e.getCause()), "Log"+e.getMessage() );
        }

        return cell;
    }

    /**
     * Positions outside 0 to 26 fall back to "A", so position 27, the 28th row, repeats the first
     * label.
     */
    public String getWordByAlphabeticalOrder(int position)
    {
        String momentActivityPosition = "A";
        if(position >= 0 && position < ALPHABETICAL.length)
            momentActivityPosition = ALPHABETICAL[position];

        return momentActivityPosition;
    }
}
