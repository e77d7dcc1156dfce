/*
 * Shows one activity in detail: a header built from the activity JSON and, below it, a list of its
 * tasks. The activity comes from the launching intent as JSON text or, failing that, is fetched by
 * the activityID extra. The task list is always fetched, and fetched again on pull to refresh.
 * Both GET requests send the token and signature kept in the session preferences. Task rows are
 * drawn by OperationsDetailAdapter, and the header counts how many tasks have ended.
 */
package com.cyvito.Views.OperationDetail;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.cyvito.Helper.Generic.GenericViewController;
import com.cyvito.Helper.Generic.Parser;
import com.cyvito.R;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OperationsDetailViewController extends GenericViewController
{
    /**
     * Id taken from the intent and used for fetching when no activity JSON is available.
     */
    private String activityID;
    private String taskID;
    private SwipeRefreshLayout pullToRefresh;
    private ListView listView;
    private TextView operations_det_no_results;
    Toolbar operations_toolBar;
    /**
     * Source for the header. It stays null until it is parsed from the intent or filled by
     * getActivity, and while it is null getActivityTasks falls back to activityID.
     */
    private JSONObject activity;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.operations_det);
        hiddeLoagind();

        if(getIntent().hasExtra("activityID"))
            activityID = getIntent().getStringExtra("activityID");

        if(getIntent().hasExtra("taskID"))
            taskID = getIntent().getStringExtra("taskID");

        // A malformed JSON extra leaves this null, so the activity is fetched by id instead of the
        // screen failing.
        activity = null;
        if(getIntent().hasExtra("activity"))
        {
            try
            {
                activity = new JSONObject( getIntent().getStringExtra("activity") );
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }

        operations_det_no_results = findViewById(R.id.operations_det_no_results);
        // The empty-state text and the task counter stay hidden until the first task reply decides
        // them.
        operations_det_no_results.setVisibility(View.INVISIBLE);

        TextView header_activityTotalTask       = findViewById(R.id.header_activityTotalTask);
        ImageView header_activityTotalTaskImg   = findViewById(R.id.header_activityTotalTaskImg);
        header_activityTotalTask.setVisibility(View.INVISIBLE);
        header_activityTotalTaskImg.setVisibility(View.INVISIBLE);

        operations_toolBar = findViewById(R.id.operations_det_toolBar);
        setSupportActionBar(operations_toolBar);
        getSupportActionBar().setTitle("");
        listView = findViewById(R.id.operations_det_listview);
        pullToRefresh = findViewById(R.id.pullToRefresh);
        pullToRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
        {
            @Override
            public void onRefresh()
            {
                // The pull spinner is stopped at once; the overlay raised by getActivityTasks
                // shows progress instead.
                getActivityTasks();
                pullToRefresh.setRefreshing(false);
            }
        });

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // getActivity is asynchronous, so getActivityTasks below starts before the header data
        // arrives and builds its URL from activityID.
        if(activity != null)
            updateViewHeaderActivity();
        else
            getActivity();

        getActivityTasks();
    }

    /**
     * Fills the header from the activity field. The GPS status text and icon are reset first
     * because the ended branch below may leave them untouched. For example, an ended activity with
     * no EndedATText shows an empty status with the map point icon.
     */
    private void updateViewHeaderActivity()
    {
        try
        {
            final JSONObject objActivity = activity;

            TextView operations_det_title       = findViewById(R.id.operations_det_title);
            TextView date                       = findViewById(R.id.header_activityDate);
            TextView costo                      = findViewById(R.id.header_activityCalculatedDrive);
            TextView activityTitle              = findViewById(R.id.header_activityTitle);
            TextView activityDriverName         = findViewById(R.id.header_activityDriverName);
            TextView activityTargetTag          = findViewById(R.id.header_activityTargetTag);
            TextView activityGpsStatus          = findViewById(R.id.header_activityGpsStatus);
            ImageView activityGpsStatusImgView  = findViewById(R.id.header_activityGpsStatusImg);
            TextView activityStarted            = findViewById(R.id.header_activityStarted);
            TextView activityDrive              = findViewById(R.id.header_activityTotalDrive);
            ImageView activityDriveWheelImgView = findViewById(R.id.header_activityTotalDriveWheelImg);


            activityGpsStatus.setText("");
            activityGpsStatusImgView.setImageResource(R.drawable.map_point);


            String dateTemp = Parser.getString(objActivity, "Date");
            boolean started_temp = Parser.getBoolean(objActivity, "Started");
            boolean ended_temp = Parser.getBoolean(objActivity, "Ended");

            // The header badge gets the time, and the title gets day, month and year, both through
            // Parser formats; without a date, placeholders are shown.
            if(Parser.isValidString(dateTemp))
            {
                date.setText(" "+ Parser.formatDate(dateTemp, Parser.format_hora)+" ");
                operations_det_title.setText(Parser.formatDate(dateTemp, Parser.format_dia_mes_anio));
            }
            else
            {
                date.setText(" --:-- ");
                operations_det_title.setText("Detalle actividad");
            }

            // A started activity gets the normal badge and one not yet started gets the orange
            // one.
            if(started_temp)
                date.setBackgroundResource(R.drawable.round_velocity);
            else
                date.setBackgroundResource(R.drawable.round_velocity_orange);

            activityTitle.setText("#"+Parser.getString(objActivity, "IdRef"));

            // Commas are stripped before the check, so the check and the display both see the name
            // without them.
            String VehicleDriverName = Parser.getString(objActivity,"DriverName").replace(",", "");
            if(Parser.isValidString(VehicleDriverName))
                activityDriverName.setText(VehicleDriverName);
            else
                activityDriverName.setText("-no asignado-");

            String TargetTag = Parser.getString(objActivity, "TargetTag");
            // The vehicle status is added after a dash only when Parser accepts it as a valid
            // string.
            if( Parser.isValidString(Parser.getString(objActivity, "VehicleStatus")))
                activityTargetTag.setText(TargetTag+" - "+Parser.getString(objActivity, "VehicleStatus"));
            else
                activityTargetTag.setText(TargetTag);

            if(started_temp)
            {
                // A started activity with no start text shows a loading placeholder.
                if( Parser.isValidString(Parser.getString(objActivity, "StartedATText")) )
                    activityStarted.setText(Parser.getString(objActivity, "StartedATText"));
                else
                    activityStarted.setText("Cargando");
            }
            else
            {
                activityStarted.setText("-no inicio-");
            }

            double OnlineDriveDistance = Parser.getDouble(objActivity, "OnlineDriveDistance");
            double CalculatedDriveDistance = Parser.getDouble(objActivity, "CalculatedDriveDistance");

            // Distances above 99 lose their decimals, so 123.46 shows "123 Km" and 12.34 shows
            // "12.3 Km". String.format uses the default locale, so the decimal separator may be a
            // comma.
            if( OnlineDriveDistance > 99)
                activityDrive.setText(String.format("%.0f", OnlineDriveDistance)+" Km");
            else
                activityDrive.setText(String.format("%.1f", OnlineDriveDistance)+" Km");

            // The driven distance and its wheel icon show only once the activity has started; the
            // calculated distance below is always shown.
            activityDrive.setVisibility(started_temp ? View.VISIBLE : View.INVISIBLE);
            activityDriveWheelImgView.setVisibility(started_temp ? View.VISIBLE : View.INVISIBLE);

            if( CalculatedDriveDistance > 99)
                costo.setText(String.format("%.0f", CalculatedDriveDistance)+" Km");
            else
                costo.setText(String.format("%.1f", CalculatedDriveDistance)+" Km");

            if(ended_temp)
            {
                if( Parser.isValidString(Parser.getString(objActivity, "EndedATText")))
                {
                    activityGpsStatus.setText(Parser.getString(objActivity, "EndedATText"));
                    activityGpsStatusImgView.setImageResource(R.drawable.flag);
                }
            }
            else
            {
                // For an activity that has not ended, the GPS status is shown in lower case next
                // to the map point icon set above.
                activityGpsStatus.setText(Parser.getString(objActivity, "GpsStatus").toLowerCase());
            }
        }
        catch (Exception e)
        {
            // Failures are only logged, so the header may be left partly filled.
            Log.println(Log.ERROR ,String.valueOf(e.getCause()), "Log"+e.getMessage() );
        }
    }

    @Override
    public boolean onSupportNavigateUp()
    {
        // Makes the toolbar Up button act like Back.
        onBackPressed();
        return false;
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Fetches the activity by activityID and, on success, stores its Item object and redraws the
     * header. It is called only when no activity JSON came with the intent.
     */
    private void getActivity()
    {
        String urlActivity = "https://app-api.fleetwatch.example/api/Activity?activityID="+activityID;

        RequestQueue requestQueue = getRequestQueue();
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(com.android.volley.Request.Method.GET, urlActivity, null,
                new Response.Listener<JSONObject>()
                {
                    @Override
                    public void onResponse(JSONObject response)
                    {
                        hiddeLoagind();
                        try
                        {
                            activity = Parser.getJSONObject(response, "Item");
                            updateViewHeaderActivity();
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError error)
                    {
                        // On error the header keeps its layout defaults and a connection error is
                        // shown.
                        errorInternetConnection();
                    }
                })
        {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError
            {
                Map<String, String> params = new HashMap<>();

                // Token and signature come from the session preferences, and "0" is sent for
                // either one that is missing.
                SharedPreferences vigiloo_session = getApplicationContext().getSharedPreferences("vigiloo_session", MODE_PRIVATE);

                String token        = vigiloo_session.getString("vigiloo_TokenId", "0");
                String signature    = vigiloo_session.getString("vigiloo_TokenId_signature", "0");

                params.put("token", token);
                params.put("signature", signature);

                return params;
            }
        };

        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy( 30000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(jsonObjectRequest);

    }

    /**
     * Fetches the tasks of the current activity, then rebuilds the list, the empty-state text and
     * the ended/total counter from the reply.
     */
    private void getActivityTasks()
    {
        showLoading();
        // Uses the Id inside the activity JSON once it is known, and otherwise the id from the
        // intent.
        String activityID_temp = activity != null ? Parser.getString(activity, "Id") : activityID;
        String urlActivity = "https://app-api.fleetwatch.example/api/ActivityTask?activityID="+activityID_temp;

        RequestQueue requestQueue = getRequestQueue();
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(com.android.volley.Request.Method.GET, urlActivity, null,
                new Response.Listener<JSONObject>()
                {
                    @Override
                    public void onResponse(JSONObject response)
                    {
                        hiddeLoagind();
                        try
                        {

                            JSONArray Items = Parser.getJSONArray(response, "Items");

                            TextView header_activityTotalTask = findViewById(R.id.header_activityTotalTask);
                            ImageView header_activityTotalTaskImg = findViewById(R.id.header_activityTotalTaskImg);
                            header_activityTotalTask.setVisibility(View.VISIBLE);
                            header_activityTotalTaskImg.setVisibility(View.VISIBLE);

                            // The counter starts at 0/0, so an empty reply still shows one.
                            header_activityTotalTask.setText("0/0");
                            if( Items != null && Items.length() >0)
                            {

                                int TaskEnd = 0;
                                for (int i=0; i < Items.length(); i++)
                                {
                                    JSONObject objtemp = (JSONObject)Items.get(i);
                                    boolean TaskEnded = Parser.getBoolean(objtemp, "TaskEnded");

                                    if(TaskEnded)
                                        TaskEnd += 1;
                                }

                                // For example, five tasks of which three have ended gives "3/5".
                                header_activityTotalTask.setText(TaskEnd+"/"+Items.length());
                            }

                            // When the reply has no Items array this throws and is caught below,
                            // leaving the old rows in place.
                            if(Items.length()>0)
                                operations_det_no_results.setVisibility(View.INVISIBLE);
                            else
                                operations_det_no_results.setVisibility(View.VISIBLE);

                            // A new adapter for each reply replaces the old rows wholesale. The
                            // application context is enough because the adapter only inflates
                            // views.
                            listView.setAdapter( new OperationsDetailAdapter(getApplicationContext(), Items));

                            listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
                            {
                                @Override
                                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                                    listView.getItemAtPosition(i);
                                }
                            });
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError error)
                    {
                        // This error path clears the overlay that getActivityTasks raised.
                        hiddeLoagind();
                        errorInternetConnection();
                    }
                })
        {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError
            {
                Map<String, String> params = new HashMap<>();

                SharedPreferences vigiloo_session = getApplicationContext().getSharedPreferences("vigiloo_session", MODE_PRIVATE);

                String token        = vigiloo_session.getString("vigiloo_TokenId", "0");
                String signature    = vigiloo_session.getString("vigiloo_TokenId_signature", "0");

                params.put("token", token);
                params.put("signature", signature);

                return params;
            }
        };

        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy( 30000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(jsonObjectRequest);

    }

    /**
     * Toggles the operations_det_loading overlay; when hidden it is GONE and takes no space.
     */
    public void showLoading()
    {
        findViewById(R.id.operations_det_loading).setVisibility(View.VISIBLE);
    }

    public void hiddeLoagind()
    {
        findViewById(R.id.operations_det_loading).setVisibility(View.GONE);
    }
}
