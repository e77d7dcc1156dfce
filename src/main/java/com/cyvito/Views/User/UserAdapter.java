/*
 * Turns a JSON array of row descriptions into list rows: a numeric type picks a header, a cell or
 * a separator layout, and each row's flags decide whether its switch shows and whether its title
 * acts as a button. Titles and switch states can be filled from a second JSON object, menuData, by
 * the key a row names in title_ref or swich_ref, and changeMenuData swaps that object and redraws
 * the rows. Taps on a switch or on a logout title are forwarded to the owning ListView as item
 * clicks with the tapped view and the row position.
 */
package com.cyvito.Views.User;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.cyvito.Helper.Generic.Parser;
import com.cyvito.R;

import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserAdapter extends BaseAdapter {

    private Context         context;
    /**
     * Each element is expected to be a JSONObject; an index out of range or a non-object element
     * is caught as a failure in getItem and getView.
     */
    public JSONArray        items;
    /**
     * Read on every getView, so it must hold current values before the list is redrawn.
     */
    public JSONObject       menuData;

    public UserAdapter(Context context, JSONArray items, JSONObject jData) {

        this.context  = context;
        this.items    = items;
        this.menuData = jData;
    }

    /**
     * notifyDataSetChanged makes the list call getView again, which re-reads titles and switch
     * states from the new object.
     */
    public void changeMenuData(JSONObject jData) {
        this.menuData = jData;
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return this.items.length();
    }

    @Override
    public Object getItem(int position) {

        JSONObject jData = null;

        try{
            jData = (JSONObject) this.items.get(position);
        }
        catch (Exception e)
        {
            Log.println(Log.ERROR, String.valueOf(e.getCause()), "Log" + e.getMessage());
        }
        // An empty string instead of null lets callers tell a real row by checking for JSONObject.
        return jData != null ? jData : "";
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View vi, final ViewGroup parent) {

        // A new view is inflated on every call and vi is not reused, so no row inherits listeners
        // or state from an earlier row.
        LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        JSONObject jData = null;
        View v = null;

        try{
            jData = (JSONObject) this.items.get(position);
        }
        catch (Exception e)
        {
            Log.println(Log.ERROR, String.valueOf(e.getCause()), "Log" + e.getMessage());
            return vi;
        }

        // 0 gives a header, 1 a cell, and any other value, such as 2, a bare line with nothing to
        // fill.
        int type = Parser.getInt(jData, "type");

        if( type == 0 )
        {
            v = inflater.inflate(R.layout.user_header, parent, false);
        }
        else if( type == 1 )
        {
            v = inflater.inflate(R.layout.user_cell, parent, false);
        }
        else
        {
            return inflater.inflate(R.layout.user_line, parent, false);
        }

        try
        {
            boolean loSwitch   = false;
            boolean loButton   = false;
            String title    = "";
            String title_ref    = "";
            String swich_ref    = "";
            String button_ref   = "";

            TextView labelTitle  = null;
            Switch   switchView = null;

            if( type == 0 )
            {
                labelTitle  = (TextView) v.findViewById(R.id.user_header_title);
                switchView = (Switch) v.findViewById(R.id.user_header_switch);
            }
            else
            {
                labelTitle  = (TextView) v.findViewById(R.id.user_cell_title);
                switchView = (Switch) v.findViewById(R.id.user_cell_switch);
            }

            labelTitle.setText("");
            labelTitle.setTag("");

            switchView.setChecked(false);
            // The empty tag matters: a switch forwards itself as the clicked view, and the list's
            // listener treats a non-null tag other than logout as a switch change.
            switchView.setTag("");

            loSwitch   = Parser.getBoolean(jData, "swich");
            swich_ref    = Parser.getString(jData, "swich_ref");

            loButton   = Parser.getBoolean(jData, "button");
            button_ref   = Parser.getString(jData, "button_ref");

            title    = Parser.getString(jData, "title");
            title_ref    = Parser.getString(jData, "title_ref");

            switchView.setVisibility(loSwitch ? View.VISIBLE : View.GONE);
            switchView.setChecked(false);
            labelTitle.setText(title);

            if( type == 0 )
            {
                labelTitle.setTextColor(ContextCompat.getColor(context, R.color.filterGray));
            }
            else
            {
                labelTitle.setTextColor(ContextCompat.getColor(context, R.color.dataGray));
            }

            if( loButton )
            {
                // Overrides the header or cell colour just set; only a button_ref of logout also
                // gets a tag and click handler.
                labelTitle.setTextColor(ContextCompat.getColor(context, R.color.vigilooOrange));

                if( button_ref.equalsIgnoreCase("logout") )
                {
                    labelTitle.setTag("logout");

                    labelTitle.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ((ListView)parent).performItemClick(v, position, 0);
                        }
                    });
                }
            }

            if( Parser.isValidString(title_ref) )
            {
                String sTitle = Parser.getString(menuData, title_ref);

                // The fixed title stays unless menuData has a valid string under title_ref.
                if( Parser.isValidString(sTitle) )
                    labelTitle.setText(sTitle);
            }

            if( Parser.isValidString(swich_ref) )
            {
                // The stored state is set before the listener is attached, so this does not fire a
                // click; only a later user toggle does.
                switchView.setChecked(Parser.getBoolean(menuData, swich_ref));

                switchView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        ((ListView)parent).performItemClick(buttonView, position, 0);
                    }
                });
            }
        }
        catch (Exception e)
        {
            Log.println(Log.ERROR, String.valueOf(e.getCause()), "Log" + e.getMessage());
        }

        return v;
    }

    public boolean isTablet() {
        // Reports a tablet when there is no phone type; requireNonNull throws NullPointerException
        // if the service is unavailable.
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        Objects.requireNonNull(manager);
        return manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE;
    }
}
