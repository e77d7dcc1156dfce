/*
 * An Android screen that fetches the user's activity records once, groups them by calendar day and
 * shows the list for one selected day. onCreate wires the toolbar, the date field, the back and
 * next day buttons, pull-to-refresh and search, then calls Activity() to run the GET request. The
 * response fills activitiesByDay, keyed by yyyyMMdd strings, and installs a new OperationsAdapter.
 * After that, backDay, nextDay and the date picker only change selectDay and call changeSetDate,
 * which reads the cached map and needs no new request. selectDay and myCalendar are kept holding
 * the same instant so the picker opens on the day shown.
 */
package com.cyvito.Views.Operations;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.cyvito.Helper.Generic.GenericViewController;
import com.cyvito.Helper.Generic.Parser;
import com.cyvito.R;
import com.cyvito.Views.OperationDetail.OperationsDetailViewController;
import com.cyvito.Views.OperationSearch.OperationsSearchViewController;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OperationsViewController extends GenericViewController{
    private EditText operations_date = null;
    final Calendar myCalendar = Calendar.getInstance();
    /**
     * Defaults to now and is replaced in onCreate when the launching intent carries a start date.
     */
    Date selectDay= null;
    private ListView listView;
    private ImageView operations_search_btn, operations_backDay_btn, operations_nextDay_btn;
    private TextView operations_no_results;
    /**
     * Maps each yyyyMMdd day key to a JSONArray of that day's events; it stays empty until the
     * first successful response.
     */
    public JSONObject activitiesByDay;
    Toolbar operations_toolBar;
    private SwipeRefreshLayout pullToRefresh;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.operations);
        hiddeLoagind();
        activitiesByDay=new JSONObject();
        String firstSelectDate=null;
        if (getIntent().hasExtra("firstSelectDate"))
            firstSelectDate=getIntent().getStringExtra("firstSelectDate");
        selectDay=new Date();
        //toolbar
        operations_toolBar= (Toolbar) findViewById(R.id.operations_toolBar);
        setSupportActionBar(operations_toolBar);
        getSupportActionBar().setTitle("");

        operations_search_btn=(ImageView)findViewById(R.id.operations_search_btn);
        operations_search_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goToSearch();
            }
        });
        operations_no_results=(TextView)findViewById(R.id.operations_no_results);
        operations_no_results.setVisibility(View.INVISIBLE);

        if (firstSelectDate!=null){
            try {
                // If parsing fails, the exception is only printed and selectDay keeps the current
                // date set just above.
                selectDay=Parser.format_fecha.parse(Parser.formatDate(firstSelectDate,Parser.format_fecha));
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        operations_date = (EditText) findViewById(R.id.operations_date);
        operations_date.setText(Parser.format_dia_mes_anio.format(selectDay));
        // Syncing myCalendar here makes the date picker open on the day that is shown rather than
        // today.
        myCalendar.setTime(selectDay);
        operations_date.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DateDialog();
            }
        });

        listView=(ListView)findViewById(R.id.operations_listview);
        pullToRefresh = findViewById(R.id.pullToRefresh);
        pullToRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The spinner is cleared right after the request is queued, not when it finishes;
                // the separate loading view tracks the request instead.
                Activity();
                pullToRefresh.setRefreshing(false);
            }
        });

        operations_backDay_btn=(ImageView)findViewById(R.id.operations_backDay_btn);
        operations_backDay_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                backDay();
            }
        });
        operations_nextDay_btn=(ImageView)findViewById(R.id.operations_nextDay_btn);
        operations_nextDay_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                nextDay();
            }
        });
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Activity();
    }
    /**
     * GregorianCalendar.add rolls across month and year bounds, so going back one day from 1 March
     * gives the last day of February.
     */
    public void backDay (){
        GregorianCalendar calendar = new GregorianCalendar();
        calendar.setTime(selectDay);
        calendar.add(Calendar.DAY_OF_MONTH,-1);
        selectDay=calendar.getTime();
        operations_date.setText(Parser.format_dia_mes_anio.format(selectDay.getTime()));
        myCalendar.setTime(selectDay);
        changeSetDate ();
    }
    public void nextDay (){
        GregorianCalendar calendar = new GregorianCalendar();
        calendar.setTime(selectDay);
        calendar.add(Calendar.DAY_OF_MONTH,1);
        selectDay=calendar.getTime();
        operations_date.setText(Parser.format_dia_mes_anio.format(selectDay.getTime()));
        myCalendar.setTime(selectDay);
        changeSetDate ();
    }
    /**
     * Redraws the list for selectDay from the cached map alone; a day with no key yields an empty
     * array and the no-results label.
     */
    public void changeSetDate (){
        JSONArray events=new JSONArray();
        String date=Parser.format_yyyyMMdd.format(selectDay);
        if (date!=null && activitiesByDay!=null) {
            try {
                if (activitiesByDay!=null && activitiesByDay.has(date))
                    events=(JSONArray) activitiesByDay.get(date);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Before the first response has installed an adapter, nothing is redrawn; the data
            // appears once Activity() succeeds.
            if (listView.getAdapter()!=null) {
                OperationsAdapter adapter = (OperationsAdapter) listView.getAdapter();
                if (events.length() > 0)
                    operations_no_results.setVisibility(View.INVISIBLE);
                else
                    operations_no_results.setVisibility(View.VISIBLE);

                adapter.updateList(events);
            }
        }
    }
    public void DateDialog() {
        DatePickerDialog.OnDateSetListener date = new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                // Only year, month and day are set, so the time of day already in myCalendar is
                // kept.
                myCalendar.set(Calendar.YEAR, year);
                myCalendar.set(Calendar.MONTH, monthOfYear);
                myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                updateDate();
            }

        };
        new DatePickerDialog(this, date, myCalendar.get(Calendar.YEAR), myCalendar.get(Calendar.MONTH),
                myCalendar.get(Calendar.DAY_OF_MONTH)).show();
    }
    private void updateDate() {
        operations_date.setText(Parser.format_dia_mes_anio.format(myCalendar.getTime()));
        selectDay=new Date(myCalendar.getTimeInMillis());
        changeSetDate ();
    }
    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        // Returns false after calling onBackPressed, which finishes the screen.
        return false;
    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Shows the loading view, then sends an authenticated GET whose handler builds the day map and
     * a fresh adapter for the current selectDay.
     */
    private void Activity() {
        showLoading();
        RequestQueue queue = getRequestQueue();
        JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.GET, "https://app-api.tracker.example/api/Activity?", null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                hiddeLoagind();
                try {
                    //Parseamos las acciones y las agrupamos por días
                    JSONObject activitiesByDay=new JSONObject();
                    JSONArray activities=Parser.getJSONArray(response,"Items");
                    for (int i=0;i<activities.length();i++){
                        JSONObject event=(JSONObject) activities.get(i);
                        Date fh_evento=getDateString(Parser.getString(event,"Date"));
                        // Events whose Date yields no parsed value are skipped and never listed.
                        if (fh_evento!=null){
                            String anyo_dia= Parser.format_yyyyMMdd.format(fh_evento);
                            if (!activitiesByDay.has(anyo_dia))
                                activitiesByDay.put(anyo_dia, new JSONArray());
                            // Each event is inserted at the front, so every day's array holds its
                            // events in the reverse of the response order.
                            addToPos(0,event,(JSONArray)activitiesByDay.get(anyo_dia) );
                        }
                    }
                    OperationsViewController.this.activitiesByDay=activitiesByDay;
                    JSONArray events=new JSONArray();
                    String date=Parser.format_yyyyMMdd.format(selectDay);
                    if (OperationsViewController.this.activitiesByDay.has(date))
                        events=(JSONArray) OperationsViewController.this.activitiesByDay.get(date);
                    if (events.length()>0)
                        operations_no_results.setVisibility(View.INVISIBLE);
                    else
                        operations_no_results.setVisibility(View.VISIBLE);
                    OperationsAdapter adapter=new OperationsAdapter(getApplicationContext(),events);
                    listView.setAdapter(adapter);
                    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                            Object o = listView.getItemAtPosition(i);
                            // Only an item whose class is exactly JSONObject opens the detail
                            // screen.
                            if (o!=null && o.getClass().equals(JSONObject.class)){
                                goToDetail((JSONObject)o);
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                hiddeLoagind();
                errorInternetConnection();
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                SharedPreferences session_vigiloo= getApplicationContext().getSharedPreferences("vigiloo_session",MODE_PRIVATE);
                // When no token or signature is stored, the literal "0" is sent in its place.
                String strTokenId=session_vigiloo.getString("vigiloo_TokenId", "0");
                String strTokenId_signature=session_vigiloo.getString("vigiloo_TokenId_signature", "0");
                headers.put("token",strTokenId);
                headers.put("signature",strTokenId_signature);
                return headers;
            }
        };
        // Sets a 30000 ms timeout per attempt while keeping Volley's default retry count and
        // backoff multiplier.
        jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(30000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(jsObjRequest);
    }
    public void showLoading(){
        findViewById(R.id.operations_loading).setVisibility(View.VISIBLE);
    }
    public void hiddeLoagind(){
        findViewById(R.id.operations_loading).setVisibility(View.GONE);
    }
    public void goToDetail(JSONObject activity){
        Intent intent=new Intent(OperationsViewController.this, OperationsDetailViewController.class);
        intent.putExtra("activity", activity.toString());
        startActivity(intent);
    }
    public void goToSearch(){
        Intent intent=new Intent(OperationsViewController.this,OperationsSearchViewController.class);
        startActivity(intent);
    }
    /**
     * Shifts every element from position onward up one slot, then writes obj at position;
     * inserting C at 0 into [A,B] goes [A,B,B], [A,A,B], then [C,A,B].
     */
    public void addToPos(int position, JSONObject obj, JSONArray events) throws JSONException {
        for(int i = events.length(); i > position; i--)
            events.put(i, events.get(i-1));

        events.put(position, obj);
    }
}
