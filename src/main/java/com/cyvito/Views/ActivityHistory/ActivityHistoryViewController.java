/*
 * Shows one tracked vehicle's activity for a chosen day: a header with its tag, plate and
 * installation details, four daily summary figures, a small line chart and a list of activities.
 * onCreate parses the selected item from the launching intent, wires the views, draws the header
 * from that item alone and then requests the day's history. TargetActivityHistory posts a request
 * covering the selected date up to the next day; the reply is merged into the shared selectItem
 * object, the list adapter is replaced and setHeaderView redraws from the merged data. Picking a
 * date or pulling to refresh repeats the request, and tapping a row view tagged "map" opens the
 * map screen for that row.
 */
package com.cyvito.Views.ActivityHistory;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.EditText;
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
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.cyvito.Helper.Generic.GenericViewController;
import com.cyvito.Helper.Generic.Parser;
import com.cyvito.R;
import com.cyvito.Views.ActivityHistoryMap.ActivityHistoryMapViewController;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityHistoryViewController extends GenericViewController {
    /* Tool bar */
    Toolbar activity_history_toolBar;

    /* Formato de la fecha */
    SimpleDateFormat simpleDate = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    /**
     * No Locale is given, so the weekday abbreviation shown in the date field follows the device
     * language, while simpleDate is pinned to US so the query dates stay in yyyy-MM-dd digits.
     */
    SimpleDateFormat formatDate = new SimpleDateFormat("EEE dd/MM/yyyy");

    /* fecha que se usara para resultate */
    Date select_date = null;

    /* control donde se almacena resultado seleccionado */
    private EditText activity_date = null; /* almacena la fecha seleccionada */
    /**
     * Holds the date the picker opens on; select_date is rebuilt from it only in updateDate, so
     * the two stay in step only through that method.
     */
    final Calendar myCalendar = Calendar.getInstance();

    /* campos de texto de los datos */
    private TextView movil_id = null;
    private TextView movil_plate = null;
    private TextView data0 = null;
    private TextView data1 = null;
    private TextView data2 = null;
    private TextView data3 = null;

    /* listado de actividades */
    private ListView listView;
    /**
     * Replaced by the Items array of each successful reply.
     */
    public JSONArray items;

    /* item seleccionado */
    private JSONObject selectItem;

    /* refresh control to list */
    private SwipeRefreshLayout pullToRefresh;

    /* control donde se almacenara el chart */
    private LineChart chart;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history);
        hiddeLoagind();

        // When the extra is missing or is not valid JSON, selectItem stays null and the parse
        // error is only printed.
        if (getIntent().hasExtra("selectItem")) {
            try {
                selectItem = new JSONObject(getIntent().getStringExtra("selectItem"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /* Barra superior de la situacion*/
        activity_history_toolBar = findViewById(R.id.activity_history_toolBar);
        setSupportActionBar(activity_history_toolBar);
        // An empty title keeps the default activity label out of the toolbar.
        getSupportActionBar().setTitle("");

        /* control de la fecha */
        select_date = new Date();
        activity_date = findViewById(R.id.activity_history_date);
        activity_date.setText(formatDate.format(select_date ));
        // Seeding the calendar with today makes the picker open on the current day.
        myCalendar.setTime(select_date);
        activity_date.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DateDialog();
            }
        });

        /* LOCATE THE LISTVIEW */
        listView = (ListView)findViewById(R.id.activity_history_listview);

        /* LOCATE THE REFRESH */
        pullToRefresh = findViewById(R.id.pullToRefresh);

        /* al deslizar se vuelven a buscar las actividades */
        pullToRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A refresh repeats the request for the date already selected.
                TargetActivityHistory();

                // The swipe spinner is stopped as soon as the request is queued, because the call
                // is asynchronous; the screen's own loading view shows progress instead.
                pullToRefresh.setRefreshing(false);
            }
        });

        /* LINK LA VISTA */
        movil_id = (TextView)findViewById(R.id.activity_history_movil_id);
        movil_plate = (TextView)findViewById(R.id.activity_history_movil_plate);
        chart = (LineChart)findViewById(R.id.activity_history_movil_chart);
        data0 = (TextView)findViewById(R.id.activity_history_status_data0);
        data1 = (TextView)findViewById(R.id.activity_history_status_data1);
        data2 = (TextView)findViewById(R.id.activity_history_status_data2);
        data3 = (TextView)findViewById(R.id.activity_history_status_data3);

        // The up arrow is handled by onSupportNavigateUp; the header drawn next uses only the
        // intent data, before the day's history arrives.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        /* Pongo los datos en base al item seleccionado */
        setHeaderView();

        /* Buscar las actividades del dia */
        TargetActivityHistory();
    }

    /**
     * Opens a picker initialised from myCalendar; on confirmation the listener writes year,
     * zero-based month and day into the calendar, leaving its time of day as it was, and
     * updateDate reloads the list.
     */
    public void DateDialog(){
        DatePickerDialog.OnDateSetListener dateSetListener = (new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                myCalendar.set(Calendar.YEAR, year);
                myCalendar.set(Calendar.MONTH, monthOfYear);
                myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                updateDate();
            }
        });

        new DatePickerDialog(this, dateSetListener,
                myCalendar.get(Calendar.YEAR), myCalendar.get(Calendar.MONTH), myCalendar.get(Calendar.DAY_OF_MONTH)
        ).show();
    }

    /* actualizar la fecha seleccionada y recargar las actividades */
    private void updateDate() {
        activity_date.setText(formatDate.format(myCalendar.getTime() ));
        // A new Date is built from the calendar's millis, so later changes to myCalendar do not
        // alter select_date.
        select_date = new Date (myCalendar.getTimeInMillis());
        TargetActivityHistory();
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        // onBackPressed has already closed the screen, so the returned value has no further effect
        // here.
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

    private void TargetActivityHistory(){
        showLoading();
        String url = "";

        // The window runs from select_date's day to the following day; Calendar.add rolls over
        // month and year ends, so the last day of a month yields the first day of the next month
        // as toDate.
        String target_keyid = Parser.getString(selectItem, "TargetId");
        String fromDate = simpleDate.format(select_date);
        Calendar end_date = Calendar.getInstance();
        end_date.setTime(select_date);
        end_date.add(Calendar.DATE, 1);

        // The target key and both dates travel as query parameters and the request body is null.
        url = "https://app-api.tracker.example/api/TargetActivityHistory?targetKEY=" + target_keyid + "&fromDate=" + fromDate
                + "&toDate=" + simpleDate.format(end_date.getTime());

        RequestQueue queue = getRequestQueue();
        JsonObjectRequest postRequest = new JsonObjectRequest(Request.Method.POST, url, null,
                new Response.Listener<JSONObject>()
                {
                    @Override
                    public void onResponse(JSONObject response) {
                        // Loading is hidden before parsing so the indicator disappears even when
                        // the code below throws.
                        hiddeLoagind();
                        try {
                            TextView activity_history_title = (TextView)findViewById(R.id.activity_history_title);
                            /* resumen del rastreo diario */
                            selectItem.put("TrackDaily", Parser.getJSONObject(response, "TrackDaily"));

                            /*  objeto completo con movimientos*/
                            JSONObject TrackPositionLasts = Parser.getJSONObject(response, "TrackPositionLasts");

                            // When the reply has no TrackPositionLasts the key is removed, so
                            // setHeaderView charts an empty series instead of the previous date's
                            // values.
                            if (TrackPositionLasts != null)
                                selectItem.put("TrackPositionLasts", Parser.getJSONObject(response, "TrackPositionLasts"));
                            else
                                selectItem.remove("TrackPositionLasts");

                            /* elementos de la actividad */
                            items = Parser.getJSONArray(response,"Items");
                            // The title shows the item count, e.g. seven items give "Actividad
                            // (7)".
                            activity_history_title.setText("Actividad (" + String.format("%d", items.length()) + ")");

                            // A new adapter is built on every reply rather than updating the old
                            // one.
                            listView.setAdapter(new ActivityHistoryAdapter(getApplicationContext(), items)); /* asigno la data al control */

                            /* CAPTURA EL TAP SOBRE EL LISTVIEW */
                            listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
                            {
                                @Override
                                public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                                {
                                    Object o =  listView.getItemAtPosition(position);

                                    // A row that is not a JSONObject, or whose tapped view has no
                                    // tag, has its position passed to the adapter's
                                    // showDetailCell; only a view tagged "map", compared ignoring
                                    // case, leads to goToMaps.
                                    if (o == null || !o.getClass().equals(JSONObject.class) || view.getTag() == null) {
                                        ((ActivityHistoryAdapter)listView.getAdapter()).showDetailCell(position);
                                        return;
                                    }

                                    if (view.getTag().toString().equalsIgnoreCase("map"))
                                        goToMaps((JSONObject) o );
                                }
                            });

                            /* Pongo los datos en base al item seleccionado */
                            setHeaderView();
                        } catch (Exception e){
                            // A failure part way leaves any earlier steps, such as the merged
                            // TrackDaily, in place, and the header is not redrawn.
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        hiddeLoagind();
                        // Network and HTTP failures both hide loading and defer to the base
                        // class's errorInternetConnection.
                        errorInternetConnection();
                    }
                }
        ){
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();

                // Headers are read from private shared preferences each time the request is sent;
                // a missing token or signature falls back to "0".
                SharedPreferences settings = getApplicationContext().getSharedPreferences("vigiloo_session", Context.MODE_PRIVATE);
                String code = settings.getString("vigiloo_TokenId", "0");
                String signature = settings.getString("vigiloo_TokenId_signature", "0");

                params.put("token", code);
                params.put("signature", signature);
                return params;
            }
        };
        // Each attempt waits up to 30 seconds, with Volley's default retry count and backoff
        // multiplier.
        postRequest.setRetryPolicy(new DefaultRetryPolicy(30000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(postRequest);
    }

    /* visualizacion de carga */
    public void showLoading(){
        findViewById(R.id.activity_history_loading).setVisibility(View.VISIBLE);
    }

    /* ocultar de carga */
    public void hiddeLoagind(){
        // GONE removes the indicator from the layout as well as hiding it.
        findViewById(R.id.activity_history_loading).setVisibility(View.GONE);
    }

    /* captura los datos del objeto para usarlos en la vista */
    public void setHeaderView(){
        // Every field is first reset to its placeholder, so values from a previous date never
        // survive when the new data lacks them.
        JSONObject item = selectItem;
        JSONObject Target = Parser.getJSONObject(item, "Target");
        JSONObject TrackPositionLasts = Parser.getJSONObject(item, "TrackPositionLasts");
        JSONObject TrackDaily = Parser.getJSONObject(item, "TrackDaily");
        JSONObject TargetInstallationData = Parser.getJSONObject(Target, "TargetInstallationData");

        movil_id.setText("");
        movil_plate.setText("");
        data0.setText("--:--");
        data1.setText("0 Km");
        data2.setText("--:--");
        data3.setText("0 K/h");

        /* cargo la placa del vehiculo - Se agregara los detalles del vehiculo */
        movil_id.setText(Parser.getString(Target, "Tag"));
        movil_plate.setText(Parser.getString(Target, "Plate"));

        // An empty tag shows "-DESCONOCIDO-" instead.
        if (movil_id.getText().length() == 0)
            movil_id.setText("-DESCONOCIDO-");

        // A plate equal to the tag, ignoring case, is cleared so the same text is not shown twice.
        if (movil_id.getText().toString().equalsIgnoreCase(movil_plate.getText().toString()))
            movil_plate.setText("");

        /* la data de instalacion del dispositivo */
        if (TargetInstallationData != null) {
            // first records whether the plate line is empty so " - " only goes between parts:
            // plate P1, brand B, model M and year 2015 give "P1 - B - M - 2015"; with no plate the
            // line is "B - M - 2015".
            boolean first = movil_plate.getText().length() == 0 ? true : false;

            /* Marcas */
            String anotherText = Parser.getString(TargetInstallationData,"Brand");
            if (Parser.isValidString(anotherText)) {
                movil_plate.setText(first == true ? anotherText : movil_plate.getText() + " - " + anotherText );
                first = false;
            }
            /* modelo del vehiculo */
            anotherText = Parser.getString(TargetInstallationData,"Model");
            if (Parser.isValidString(anotherText)) {
                movil_plate.setText(first == true ? anotherText : movil_plate.getText() + " - " + anotherText );
                first = false;
            }

            /* año del vehiculo */
            int year = Parser.getInt(TargetInstallationData,"Year");
            // A year of zero or less is left out.
            if (year > 0) {
                movil_plate.setText(first == true ? String.format("%d", year) : movil_plate.getText() + " - " + String.format("%d", year) );
            }
        }

        /* rastreo diario */
        if (TrackDaily != null){
            String date_text = Parser.getString(TrackDaily, "FirstMovement");
            if (Parser.isValidString(date_text)) {
                // The first movement time is reformatted with Parser.format_hora before display.
                date_text = Parser.formatDate(date_text, Parser.format_hora);
                data0.setText(date_text);
            }

            /* Odometro */
            Double odometer = Parser.getDouble(TrackDaily, "OdometerGPSDistance");
            // The distance is divided by 1000 to show kilometres; above 99 no decimals are kept,
            // so 123456 gives "123 Km", while 8460 gives 8.46 and "8.5 Km", with the decimal mark
            // taken from the default locale.
            odometer = odometer / 1000;
            if (odometer > 99){
                date_text = String.format("%.0f", odometer) + " Km";
                data1.setText(date_text);
            }
            else {
                date_text = String.format("%.1f", odometer) + " Km";
                data1.setText(date_text);
            }

            /* Tiempo de conduccion */
            date_text = Parser.getString(TrackDaily, "OnRouteTimeReadable");
            // Only the first five characters are kept, e.g. "02:15:30" shows "02:15"; a string of
            // five characters or fewer leaves the "--:--" placeholder.
            if (Parser.isValidString(date_text) && date_text.length() > 5) {
                date_text = date_text.substring(0,5);
                data2.setText(date_text);
            }

            // Top speed is rounded to a whole number, e.g. 87.6 shows "88 K/h".
            odometer = Parser.getDouble(TrackDaily, "TopSpeed");
            date_text = String.format("%.0f", odometer) + " K/h";
            data3.setText(date_text);
        }

        /* Pongo las ultimas posiciones en la gráfica */
        if (TrackPositionLasts == null)
            TrackPositionLasts = new JSONObject();

        // After the substitution above this branch is taken every time, so an empty object
        // produces an empty series and clears the chart.
        if (TrackPositionLasts != null) {
            // Values are taken in the JSONObject's key iteration order and the keys are dropped,
            // so each point's x position is just its index.
            Iterator<String> iterator = TrackPositionLasts.keys();
            ArrayList< Double > arrayList = new ArrayList < Double > ();

            /* agruo los datos en un array para manejarlo como array */
            while (iterator.hasNext()) {
                arrayList.add(Parser.getDouble(TrackPositionLasts, iterator.next()));
            }

            /* defino las gráficas que se usara */
            chart.getDescription().setEnabled(false);
            // Touch, drag, scaling and zoom are all turned off, so the chart cannot be moved.
            chart.setTouchEnabled(false);
            chart.setDragDecelerationFrictionCoef(0.9f);
            chart.setDragEnabled(false);
            chart.setScaleEnabled(false);
            chart.setDrawGridBackground(false);
            chart.setHighlightPerDragEnabled(false);
            chart.setPinchZoom(false);
            chart.setBackgroundColor(Color.WHITE);
            Legend l = chart.getLegend();
            l.setForm(Legend.LegendForm.LINE);
            // Zero text size plus a transparent colour hide the legend, axis labels and grid,
            // leaving only the plotted line.
            l.setTextSize(0);
            l.setTextColor(Color.TRANSPARENT);
            l.setDrawInside(false);
            XAxis xAxis = chart.getXAxis();
            xAxis.setTextSize(0);
            xAxis.setTextColor(Color.TRANSPARENT);
            xAxis.setDrawGridLines(false);
            xAxis.setDrawAxisLine(false);
            YAxis leftAxis = chart.getAxisLeft();
            leftAxis.setTextColor(Color.TRANSPARENT);
            leftAxis.setDrawGridLines(false);
            leftAxis.setGranularityEnabled(false);
            YAxis rightAxis = chart.getAxisRight();
            rightAxis.setTextColor(Color.TRANSPARENT);
            rightAxis.setDrawGridLines(false);
            rightAxis.setDrawZeroLine(false);
            rightAxis.setGranularityEnabled(false);

            /* asigno el array */
            setData(chart,arrayList);
        }
    }

    /**
     * Builds two series of equal length, the real values and a constant line at 100 drawn
     * transparent, so the automatic y range reaches at least 100 and small values do not fill the
     * full chart height.
     */
    private void setData(LineChart chart, ArrayList<Double> lastPosition) {

        ArrayList<Entry> values = new ArrayList<>();
        ArrayList<Entry> background = new ArrayList<>();

        for (int i = 0; i < lastPosition.size(); i++) {
            float val = lastPosition.get(i).floatValue();
            values.add(new Entry(i, val));
            background.add(new Entry(i, 100));
        }

        LineDataSet set1, set2;

        // After the first call the chart already holds the two sets created below, set1 at index 0
        // and set2 at index 1; their values are swapped in place and both the data and the chart
        // are notified so ranges are recomputed.
        if (chart.getData() != null &&
                chart.getData().getDataSetCount() > 0) {

            // RECIBO LOS 2 SET CREADOS
            set1 = (LineDataSet)chart.getData().getDataSetByIndex(0);
            set1.setValues(values);
            set1.notifyDataSetChanged();

            set2 = (LineDataSet)chart.getData().getDataSetByIndex(1);
            set2.setValues(background);
            set2.notifyDataSetChanged();

            chart.getData().notifyDataChanged();
            chart.notifyDataSetChanged();

        } else {
            set1 = new LineDataSet(values, "");

            set1.setDrawIcons(false);
            // Only the first series gets a visible colour; its circles and value labels are
            // transparent, so it reads as a plain line.
            set1.setColor(Color.rgb(26, 179, 148));
            set1.setCircleColor(Color.TRANSPARENT);
            set1.setLineWidth(2f);
            set1.setCircleRadius(1f);
            set1.setDrawCircleHole(false);
            set1.setFormLineWidth(0f);
            set1.setFormSize(0f);
            set1.setValueTextColor(Color.TRANSPARENT);
            set1.enableDashedHighlightLine(1f, 1f, 0f);

            set2 = new LineDataSet(background, "");

            set2.setDrawIcons(false);
            // The background series is fully transparent and serves only to stretch the y axis.
            set2.setColor(Color.TRANSPARENT);
            set2.setCircleColor(Color.TRANSPARENT);
            set2.setLineWidth(2f);
            set2.setCircleRadius(1f);
            set2.setDrawCircleHole(false);
            set2.setFormLineWidth(0f);
            set2.setFormSize(0f);
            set2.setValueTextColor(Color.TRANSPARENT);
            set2.enableDashedHighlightLine(1f, 1f, 0f);

            ArrayList<ILineDataSet> dataSets = new ArrayList<>();
            // Adding order fixes the indexes 0 and 1 that the update branch reads back.
            dataSets.add(set1); // add the datasets
            dataSets.add(set2);

            // create a data object with the datasets
            LineData data = new LineData(dataSets);

            // set data
            chart.setData(data);
        }
    }

    /* Va a ir al mapa para ver los detealles de esa actividad */
    public void goToMaps(JSONObject selectItem) {
        // The tapped row travels as a JSON string under "TrackActivity", the key the map screen
        // receives.
        Intent intent = new Intent( this, ActivityHistoryMapViewController.class );
        intent.putExtra("TrackActivity", selectItem.toString());
        startActivity( intent);
    }
}
