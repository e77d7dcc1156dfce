/*
 * Static helpers that read typed values from org.json objects without throwing, and that reformat
 * server timestamps for display. Each getter returns a fallback (null object, empty array, empty
 * string, 0, 0.0 or false) when the object is null, the key is missing or JSON null, or the value
 * cannot be read as that type. Because of this, callers cannot tell a missing value from a real
 * zero or false.
 */
package com.cyvito.Helper.Generic;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Parser {

    /**
     * These formats are shared statics. format_server is the input pattern that formatDate
     * expects, and the others are display patterns passed as its tipo argument.
     */
    public static SimpleDateFormat format_server = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    public static SimpleDateFormat format_fecha = new SimpleDateFormat("dd/MM/yy");
    public static SimpleDateFormat format_hora = new SimpleDateFormat("HH:mm");
    public static SimpleDateFormat format_dia_mes = new SimpleDateFormat("EEE dd/MM");
    public static SimpleDateFormat format_dia_mes_anio = new SimpleDateFormat("EEE dd/MM/yyyy");
    public static SimpleDateFormat format_yyyyMMdd = new SimpleDateFormat("yyyyMMdd");

    /**
     * Devuelve que el String valido.
     * @param texto String a validar.
     * @return Verdadero si el String no es nulo y no esta vacio.
     */
    public static boolean isValidString(String texto) {
        // Validar NULL o Vacio
        if (texto == null || texto.getClass() != String.class || texto.isEmpty() || texto.trim().equalsIgnoreCase("null")) {
            // The literal text "null", in any case and with surrounding spaces, counts as missing.
            // A string of only spaces passes, since it is not empty and trims to "".
            return false;
        }
        return true;
    }

    public static JSONObject getJSONObject(JSONObject json, String name) {
        try {
            if (json != null && !json.isNull(name)) {
                return json.getJSONObject(name);
            }
        } catch (JSONException e) {
        }
        return null;
    }

    public static JSONArray getJSONArray(JSONObject json, String name) {
        try {
            if (json != null && !json.isNull(name)) {
                return json.getJSONArray(name);
            }
        } catch (JSONException e) {
        }
        // An absent array comes back empty rather than null, so callers can loop over it without a
        // check.
        return new JSONArray();
    }

    public static String getString(JSONObject json, String name) {
        try {
            if (json != null && !json.isNull(name)) {
                // Values such as "null" are filtered out here, and the value returned is trimmed.
                if (isValidString(json.getString(name))) {
                    return json.getString(name).trim();
                }
            }
        } catch (JSONException e) {
        }
        return "";
    }

    public static int getInt(JSONObject json, String name) {
        try {
            if (json != null && !json.isNull(name))
                return json.getInt(name);
        } catch (JSONException e) {
        }
        return 0;
    }

    public static double getDouble(JSONObject json, String name) {
        try {
            if (json != null && !json.isNull(name))
                return json.getDouble(name);
        } catch (JSONException e) {
        }
        return 0.0;
    }

    public static boolean getBoolean(JSONObject json, String name) {
        try {
            if (json != null && !json.isNull(name))
                return json.getBoolean(name);
        } catch (JSONException e) {
        }
        return false;
    }


    public static String formatDate(String fecha, SimpleDateFormat tipo){
        if (!isValidString(fecha) || tipo == null) {
            return "";
        }

        // Server values put a 'T' between date and time; replacing it with a space fits
        // format_server. For example, a time part of "14:05:00" formatted with format_hora gives
        // "14:05".
        String date_f = fecha.replace("T", " ");
        try {

            Date date = format_server.parse(date_f);
            String date_final = tipo.format(date);

            return date_final;
        } catch (Exception err) {
            // Any parse or format failure yields the empty string, the same result as invalid
            // input above.
            return "";
        }

    }


}
