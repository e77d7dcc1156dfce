/*
 * Runs the sign-in screen: the login button checks that both fields are filled, then posts the
 * typed credentials to the account API, and the demo button posts a fixed account through the same
 * request shape. Each request carries a fresh random token and its signature as headers. A reply
 * with a usable TokenId is written to the private session preferences, passed to TokenSign and
 * followed by a move to the home screen. Any other reply shows an alert, and network or parse
 * failures go to errorInternetConnection. Password recovery opens a web page, and the privacy
 * button opens the policy screen.
 */
package com.cyvito.Views.Login;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.pushwoosh.Pushwoosh;
import com.pushwoosh.tags.Tags;
import com.cyvito.Helper.Generic.GenericViewController;
import com.cyvito.R;
import com.cyvito.Views.Home.HomeViewController;
import com.cyvito.Views.Privacy.PrivacyViewController;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

public class LoginViewController extends GenericViewController
{
    /**
     * Bound in onCreate once the layout is set; reading them before setContentView has run would
     * give null.
     */
    EditText user_name;
    EditText user_pass;
    Button login_btn;
    Button recovery_pass_btn;
    Button demo_btn;
    Button privacypolicy_btn;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login);
        // Start with the overlay hidden so that only a request in flight shows it.
        hiddeLoagind();

        user_name   = findViewById(R.id.user_name);
        user_pass   = findViewById(R.id.user_pass);
        login_btn   = findViewById(R.id.login_btn);
        recovery_pass_btn = findViewById(R.id.recovery_pass_btn);
        demo_btn = findViewById(R.id.demo_btn);

        login_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                hiddeKeyboard();
                // No request is sent unless both fields are non-empty; validate marks the empty
                // ones itself.
                if(validate())
                    Account();
            }
        });

        recovery_pass_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                hiddeKeyboard();
                goToRecovery();
            }
        });

        demo_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                hiddeKeyboard();
                goToDemo();
            }
        });

        ((Button) findViewById(R.id.privacypolicy_btn)).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The intent only names the target activity and no result is expected back, so the
                // application context is enough.
                Intent i = new Intent(getApplicationContext(), PrivacyViewController.class);
                startActivity(i);
            }
        });
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Checks both fields without short-circuiting, so an empty name and an empty password are
     * marked at the same time, and a filled field has any earlier error cleared. For example, name
     * "abc" with an empty password gives true and then false, so only the password is marked and
     * the method returns false.
     */
    private boolean validate()
    {
        boolean valid = true;
        if (user_name.getText().length() > 0)
        {
            user_name.setError(null);
        } else {
            user_name.setError("Requerido");
            valid = false;
        }

        if (user_pass.getText().length()>0)
        {
            user_pass.setError(null);
        } else {
            user_pass.setError("Requerido");
            valid = false;
        }

        return valid;
    }

    private void Account()
    {
        // The overlay stays up until one of the two listeners below calls hiddeLoagind.
        showLoading();
        RequestQueue requestQueue = getRequestQueue();


        final JSONObject jsonBody = new JSONObject();
        try
        {
            // The Editable values are stored as given and written out through toString when the
            // body is serialised.
            jsonBody.put("username", user_name.getText());
            jsonBody.put("password", user_pass.getText());
        } catch (Exception e)
        {
            e.printStackTrace();
        }

        // A new random token is made for each attempt and signed by GetKeySignature. Both are
        // captured as finals, so getHeaders sends the matching pair.
        final String token = UUID.randomUUID().toString();
        final String signature = GetKeySignature(token);

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(com.android.volley.Request.Method.POST, "https://app-api.fleetwatch.example/api/Account?", jsonBody,
                new Response.Listener<JSONObject>()
                {
                    @Override
                    public void onResponse(JSONObject response)
                    {
                        hiddeLoagind();
                        try
                        {
                            // getString throws if either key is missing. That lands in the catch
                            // below and is reported as a connection error rather than a wrong
                            // login.
                            String TokenId      = response.getString("TokenId");
                            String AccountType  = response.getString("AccountType");

                            // an empty GUID means the credentials were rejected
                            if(isValidString(TokenId) && !TokenId.equalsIgnoreCase("00000000-0000-0000-0000-000000000000"))
                            {
                                // Later screens read the token from this private file. apply
                                // updates the in-memory values at once and writes to disk in the
                                // background, so the home screen may start before the write has
                                // finished.
                                SharedPreferences vigiloo_session = getApplicationContext().getSharedPreferences("vigiloo_session", MODE_PRIVATE);

                                SharedPreferences.Editor edita = vigiloo_session.edit();
                                edita.putString("vigiloo_TokenId", TokenId);
                                edita.putString("vigiloo_AccountType", AccountType);
                                edita.putString("vigiloo_User", user_name.getText().toString());
                                edita.putString("vigiloo_Pass", user_pass.getText().toString());
                                edita.apply();

                                TokenSign(TokenId);
                                // Tags the push registration with the user name in upper case, so
                                // "abc" becomes "ABC". The demo path sets no tag.
                                Pushwoosh.getInstance().setTags(Tags.stringTag("UserName", user_name.getText().toString().toUpperCase()));
                                goToHome();
                            }
                            else
                            {
                                alertMsg("Usuario o contraseña incorrecta", "Atención!", "Aceptar");
                            }
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                            errorInternetConnection();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        hiddeLoagind();
                        errorInternetConnection();
                    }
                }) {
            // Volley calls this when it sends the request. It returns the token and signature made
            // above, not values stored in the session preferences.
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError
            {
                Map<String, String> params = new HashMap<>();
                params.put("token", token);
                params.put("signature", signature);

                return params;
            }
        };

        // Each attempt gets a 30000 ms timeout, with Volley's default retry count and backoff
        // multiplier, so a timed-out POST may be sent again.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy( 30000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(jsonObjectRequest);
    }

    /**
     * Signs in with fixed demo credentials through the same request as Account, but without
     * validating the form.
     */
    private void goToDemo()
    {
        showLoading();
        RequestQueue requestQueue = getRequestQueue();

        final JSONObject jsonBody = new JSONObject();
        try
        {
            jsonBody.put("username", "demouser");
            jsonBody.put("password", "<DEMO_PASSWORD>");
        } catch (Exception e)
        {
            e.printStackTrace();
        }

        final String token = UUID.randomUUID().toString();
        final String signature = GetKeySignature(token);

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(com.android.volley.Request.Method.POST, "https://app-api.fleetwatch.example/api/Account?", jsonBody,
                new Response.Listener<JSONObject>()
                {
                    @Override
                    public void onResponse(JSONObject response)
                    {
                        hiddeLoagind();
                        try
                        {
                            String TokenId      = response.getString("TokenId");
                            String AccountType  = response.getString("AccountType");

                            // an empty GUID means the credentials were rejected
                            if(isValidString(TokenId) && !TokenId.equalsIgnoreCase("00000000-0000-0000-0000-000000000000"))
                            {
                                SharedPreferences vigiloo_session = getApplicationContext().getSharedPreferences("vigiloo_session", MODE_PRIVATE);

                                SharedPreferences.Editor edita = vigiloo_session.edit();
                                edita.putString("vigiloo_TokenId", TokenId);
                                edita.putString("vigiloo_AccountType", AccountType);
                                // Stores a display name in place of a typed one and removes any
                                // saved password, so a password left by an earlier real login does
                                // not remain after switching to the demo account.
                                edita.putString("vigiloo_User", "Vigiloo DEMO");
                                edita.remove("vigiloo_Pass");
                                edita.apply();

                                TokenSign(TokenId);
                                goToHome();
                            }
                            else
                            {
                                alertMsg("Usuario o contraseña incorrecta", "Atención!", "Aceptar");
                            }
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                            errorInternetConnection();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        hiddeLoagind();
                        errorInternetConnection();
                    }
                }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError
            {
                Map<String, String> params = new HashMap<>();
                params.put("token", token);
                params.put("signature", signature);

                return params;
            }
        };

        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy( 30000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(jsonObjectRequest);
    }

    /**
     * Shows the overlay with id login_loading. hiddeLoagind sets it to GONE, so it takes no layout
     * space while hidden.
     */
    public void showLoading()
    {
        findViewById(R.id.login_loading).setVisibility(View.VISIBLE);
    }

    public void hiddeLoagind()
    {
        findViewById(R.id.login_loading).setVisibility(View.GONE);
    }

    private void goToHome()
    {
        // Opens home without finishing this activity.
        Intent i = new Intent(this, HomeViewController.class);
        startActivity(i);
    }

    private void goToRecovery()
    {
        // Hands the page address to whatever app handles a view intent for a web URI.
        String url = "https://www.fleetwatch.example/Account/PasswordRecovery";
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(url));
        startActivity(i);
    }
}
