/*
 * Searches tasks by a typed filter and lists the hits. Submitting the search view runs
 * ActivityTaskSearch, which shows the loading indicator and sends an authenticated GET through the
 * request queue. On reply it feeds the "Items" array to the OperationsSearchAdapter and toggles
 * the no-results label. Any edit to the query clears the list, and tapping a row opens the detail
 * screen with the task and activity ids. Both query callbacks read the adapter from the list, so
 * they rely on onCreate having set it.
 */
package com.cyvito.Views.OperationSearch;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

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

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class OperationsSearchViewController extends GenericViewController {


    private SearchView searchView;
    Toolbar operations_toolBar;
    private ListView listView;
    private TextView operations_search_no_results;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.operations_search);
        // Starts with the loading indicator removed; it only appears while a search is pending.
        hiddeLoagind();
        operations_toolBar = (Toolbar) findViewById(R.id.operations_toolBar);
        setSupportActionBar(operations_toolBar);
        getSupportActionBar().setTitle("");

        operations_search_no_results = (TextView) findViewById(R.id.operations_search_no_results);
        operations_search_no_results.setVisibility(View.INVISIBLE);

        searchView = (SearchView) findViewById(R.id.operations_search);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                hiddeKeyboard();
                ActivityTaskSearch(query);
                // Returning false lets the search view go on with its default submit handling once
                // the search has been started.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Every keystroke empties the results and hides the no-results label, so old hits
                // never sit beside a changed query. A new search only runs on submit.
                OperationsSearchAdapter adapter = (OperationsSearchAdapter) listView.getAdapter();
                adapter.updateList(new JSONArray());
                operations_search_no_results.setVisibility(View.INVISIBLE);
                return false;
            }
        });

        listView = (ListView) findViewById(R.id.operations_listview);
        OperationsSearchAdapter adapter = new OperationsSearchAdapter(getApplicationContext(),new JSONArray());
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                Object item = listView.getItemAtPosition(i);
                // getItem yields null for an index the array lacks, so only real JSON objects lead
                // to the detail screen.
                if (item != null && item.getClass().equals(JSONObject.class)) {
                    goToDetail((JSONObject) item);
                }
            }
        });

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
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

    private void ActivityTaskSearch(final String filter) {
        // The indicator is shown before the filter is checked, so the early return below has to
        // hide it again.
        showLoading();

        if (!Parser.isValidString(filter)) {
            OperationsSearchAdapter adapter = (OperationsSearchAdapter) this.listView.getAdapter();
            adapter.updateList(new JSONArray());
            this.operations_search_no_results.setVisibility(View.INVISIBLE);
            this.hiddeLoagind();
            return;
        }

        // The filter is percent-encoded so that spaces or symbols such as & stay inside the single
        // query parameter.
        String endpoint = "https://app-api.fleet.example/api/ActivityTask?filter=" + Uri.encode(filter);

        // Every search reuses the screen's one request queue.

        RequestQueue queue = getRequestQueue();

        // Formulate the request and handle the response.
        JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.GET, endpoint, null,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject results) {
                        hiddeLoagind();

                        try {
                            // The label follows the count: zero items shows it, and one or more
                            // hides it. Any exception here is printed and leaves the previous list
                            // in place.
                            JSONArray items = Parser.getJSONArray(results, "Items");
                            if (items.length() > 0) {
                                operations_search_no_results.setVisibility(View.INVISIBLE);
                            }else {
                                operations_search_no_results.setVisibility(View.VISIBLE);
                            }
                            OperationsSearchAdapter adapter = (OperationsSearchAdapter) listView.getAdapter();
                            adapter.updateList(items);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Network or server errors hide the indicator before the connection
                        // problem is reported.
                        hiddeLoagind();
                        errorInternetConnection();
                    }
                }
        ) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Headers are built on each send from the saved session, holding the stored token
                // and its signature. Each one falls back to "0" when nothing is saved.
                Map<String, String> headers = new HashMap<>();
                SharedPreferences prefs = getApplicationContext().getSharedPreferences("vigiloo_session", MODE_PRIVATE);
                String token = prefs.getString("vigiloo_TokenId", "0");
                String signature = prefs.getString("vigiloo_TokenId_signature", "0");

                headers.put("token", token);
                headers.put("signature", signature);

                return headers;
            }
        };

        // Each attempt may wait 30000 ms before timing out, with Volley's default retry count and
        // backoff multiplier.
        jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(
                30000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        queue.add(jsObjRequest);
    }

    public void showLoading() {
        findViewById(R.id.operations_search_loading).setVisibility(View.VISIBLE);
    }

    public void hiddeLoagind() {
        findViewById(R.id.operations_search_loading).setVisibility(View.GONE);
    }

    public void goToDetail(JSONObject selectedData) {

        Intent intent = new Intent(this,OperationsDetailViewController.class);
        // The detail screen receives the task's Id as taskID and its ActivityId as activityID,
        // both read as strings through Parser.
        intent.putExtra("taskID",Parser.getString(selectedData,"Id"));
        intent.putExtra("activityID", Parser.getString(selectedData,"ActivityId"));
        startActivity(intent);

    }
}
