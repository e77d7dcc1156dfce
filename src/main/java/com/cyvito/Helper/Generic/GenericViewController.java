/*
 * Base activity that other screens extend for shared helpers. It creates one reusable AlertDialog
 * in onCreate, which both alertMsg overloads reconfigure and show. It also builds a per-screen
 * Volley queue on first use, which onDestroy stops, and offers keyboard, date-parsing, tinting and
 * session helpers. Session state lives in the "vigiloo_session" SharedPreferences file, which
 * TokenSign writes and isUserDemo reads. The dialog helpers need onCreate to have run first,
 * because alertDialog is only assigned there.
 */
package com.cyvito.Helper.Generic;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.cyvito.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class GenericViewController extends AppCompatActivity {

    /**
     * Every alertMsg call uses this one dialog, so a second call replaces the title, message and
     * neutral button of the dialog already shown.
     */
    public AlertDialog alertDialog;
    public final String EMPTY_UUID = "00000000-0000-0000-0000-000000000000";

    private final String SECRET_KEY="YOUR_SECRET_KEY";

    private RequestQueue requestQueue;

    /* - - - - - - - - */
    /* - - - LOAD - - -*/
    /* - - - - - - - - */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        alertDialog = new AlertDialog.Builder(GenericViewController.this).create();
    }

    // One request queue per screen, made on first use (the map's poll asks from its timer thread);
    // its dispatcher threads stop when the screen is destroyed.
    public synchronized RequestQueue getRequestQueue() {
        if (requestQueue == null) requestQueue = Volley.newRequestQueue(this);
        return requestQueue;
    }

    @Override
    protected void onDestroy() {
        // The null check covers screens that never asked for a queue, so no queue is created only
        // to be stopped.
        if (requestQueue != null) requestQueue.stop();
        super.onDestroy();
    }

    /* - - - - - - - - - - - - - - - - - - - */
    /* - - - - MENSAJES - - - - - - - - - - */
    /* - - - - - - - - - - - - - - - - - - - */
    public void alertMsg(String mensaje, String titulo, String boton) {
        // Overwrites the shared dialog's content, and this button only dismisses it.
        alertDialog.setTitle(titulo);
        alertDialog.setMessage(mensaje);
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, boton, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alertDialog.show();
    }

    /**
     * Works like the overload above, but the caller's listener decides what the button does,
     * including whether the dialog is dismissed.
     */
    public void alertMsg(String mensaje, String titulo, String boton, DialogInterface.OnClickListener onClick) {
        alertDialog.setTitle(titulo);
        alertDialog.setMessage(mensaje);
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, boton, onClick);
        alertDialog.show();
    }

    public void errorInternetConnection() {
        alertMsg("Verifique su conexión a internet", "Atención!", "Aceptar");
    }


    /* - - - - - - - - - - - - - - - - - - - - - - -*/
    /* - - - - VALIDACIONES / COMPATIBILIDAD - - - */
    /* - - - - - - - - - - - - - - - - - - - - - - -*/
    public void hiddeKeyboard() {
        // The soft input mode keeps the keyboard from reopening when the window regains focus. The
        // explicit hide below needs a window token, so it only runs when some view holds focus.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public boolean isValidString(String texto) {
        return Parser.isValidString(texto);
    }

    public void TokenSign(String Accesstoken) {
        // Stores the HMAC of the access token in the session file. If signing fails, the stored
        // value is the empty string that GetKeySignature returns. apply() writes to disk
        // asynchronously.
        SharedPreferences sharedPref = getApplicationContext().getSharedPreferences("vigiloo_session", Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = sharedPref.edit();

        prefsEditor.putString("vigiloo_TokenId_signature", GetKeySignature(Accesstoken));
        prefsEditor.apply();
    }

    public String GetKeySignature(String Accesstoken)
    {
        String signature="";

        try {

            // The key bytes come from SECRET_KEY and the message bytes from the token, both
            // encoded in the platform default charset.
            byte[] bytesKey = SECRET_KEY.getBytes();
            SecretKeySpec secretKey = new SecretKeySpec(bytesKey, "HmacSHA256");
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(secretKey);

            byte[] bytesDataSigned = mac.doFinal(Accesstoken.getBytes());

            // Base64.DEFAULT adds line breaks. The 32-byte HmacSHA256 output
            // encodes to 44 characters, and removing the newlines leaves just those.
            signature = Base64.encodeToString(bytesDataSigned, Base64.DEFAULT).replace("\n","");
        }
        catch (Exception e) {
            // Any failure, including a null token, is only logged, and the method then returns the
            // empty string.
            Log.e("Security", "GetKeySignature: ", e);
        }

        return signature;
    }

    public Date getDateString(String texto)
    {
        Date date = null;
        // Both patterns use the default locale and time zone. DateFormat.parse(String) reads from
        // the start and ignores trailing text, so a value ending in a ".SSS" fraction is already
        // parsed by the first pattern, with the milliseconds left out.
        SimpleDateFormat format_smp = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        SimpleDateFormat format_smp_2 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");

        if (isValidString(texto)) {
            try {
                date = format_smp.parse(texto);
            } catch (ParseException e) {
                e.printStackTrace();
            }

            if (date == null) {
                try {
                    date = format_smp_2.parse(texto);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        }

        // Null when the text fails isValidString or when neither pattern parses it.
        return date;
    }



    public Drawable getColoredArrow(int color){
        // mutate() gives this drawable its own state, so tinting it does not recolor other uses of
        // the same back-arrow resource.
        Drawable mDrawable = ContextCompat.getDrawable(getBaseContext(), R.drawable.abc_ic_ab_back_material);
        Drawable wrapDrawable = DrawableCompat.wrap(mDrawable);
        if (mDrawable != null && wrapDrawable != null) {
            mDrawable.mutate();
            DrawableCompat.setTint(wrapDrawable, color);
        }
        return wrapDrawable;
    }

    public boolean isUserDemo() {
        // True only when the stored user name equals "Vigiloo DEMO", ignoring case. If no name is
        // stored, the result is false.
        SharedPreferences sp = getApplicationContext().getSharedPreferences("vigiloo_session", Context.MODE_PRIVATE);
        String username = sp.getString("vigiloo_User", null);

        if (username != null) {
            if (username.equalsIgnoreCase("Vigiloo DEMO")) {
                return true;
            }
        }
        return false;

    }

}
