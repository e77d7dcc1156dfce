/*
 * Wraps one private SharedPreferences file that holds the terms answer. setTherms commits
 * synchronously through an editor created once in the constructor, and getTherms returns "NO"
 * until a value is stored.
 */
package com.cyvito.Helper.Generic;

import android.content.Context;
import android.content.SharedPreferences;

public class Preferences {
    private Context mContext;
    private SharedPreferences preferences;
    private SharedPreferences.Editor editor;

    private String FILE_NAME = "app.Preferences";
    private int MODE = Context.MODE_PRIVATE;

    private String KEY_THERMS = "KEY_THERMS";

    public Preferences(Context context) {
        this.mContext = context;
        preferences = mContext.getSharedPreferences(FILE_NAME, MODE);
        editor = preferences.edit();
    }

    public void setTherms(String resp) {

        editor.putString(KEY_THERMS, resp);
        editor.commit();

    }

    public String getTherms() {
        return preferences.getString(KEY_THERMS, "NO");
    }

}
