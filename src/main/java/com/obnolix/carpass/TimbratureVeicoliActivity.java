/*
 * Lets a worker pick a vehicle order, open one of its jobs, and start, pause, stop or close that
 * job through a remote service. Every server call has two steps: the first eight characters of the
 * stored company sid are resolved to a host through REMOTE_SERVER_QUERY, then endGetHostTask
 * builds the real request and endGetDataTask reads its reply. Each reply changes which view is
 * visible: the loader, the car list, the job list or the job detail. At launch the intent extras
 * choose the first screen: rifinterno first, then commessa, otherwise the full car list. Fields
 * such as current_job_row, current_status, current_commessa and id_vehicle carry state from one
 * reply to the next, so a job's status must be loaded before its action buttons send anything.
 */
package com.obnolix.carpass;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;

import com.obnolix.carpass.config.ConfigurationManager;
import com.obnolix.carpass.interf.IJsonRequestCallback;
import com.obnolix.carpass.util.JsonGenericRequest;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All four screens live in one layout, and at most one of them, or the loader, is shown at a time.
 * showLoadAndHideAll runs before each request, so the reply can reveal exactly the screen it
 * fills.
 */
public class TimbratureVeicoliActivity extends AppCompatActivity {

    /**
     * These values are read from the launch intent in initGUI. operaio is the worker code sent
     * with list and job requests, and a null or empty operaio blocks every job action. rifinterno
     * and commessa choose the first screen, and sede filters the car list.
     */
    private String operaio, rifinterno, sede, commessa;

    /**
     * second_scroll holds the car list, third_scroll the job list and work_scroll the single job
     * detail. The back key decides what to do from which of these is visible.
     */
    private ScrollView second_scroll;
    private RelativeLayout third_scroll;
    private ScrollView work_scroll;
    private ProgressBar progressBar;
    private TextView loading_text;
    private LinearLayout cars_layout;
    private LinearLayout works_layout;
    /**
     * Each action has an enabled and a disabled image. setStatusUtil shows one image of each pair,
     * so only the actions allowed in the current status can be tapped.
     */
    private ImageView play_button;
    private ImageView play_button_disabled;
    private ImageView pause_button;
    private ImageView pause_button_disabled;
    private ImageView stop_button;
    private ImageView stop_button_disabled;
    private TextView job_status;
    private SearchView search_car;
    /**
     * The worker profile code from the intent. It is only shown as a label above the lists and is
     * never sent.
     */
    private String worker_code_intermediate;
    private TextView worker_code_intermediate_textview;
    private ImageButton call_image;
    private ImageView editnote_icon;
    private TextView note_text;
    private Button termina_button;
    private TextView job_time;
    private TextView job_commessa;

    // Azioni inviate al servizio delle lavorazioni
    private final String ACTION_START = "I";
    /**
     * These codes go into the "action" field of wstempi2s requests. Pause sends ACTION_STOP, the
     * stop button sends ACTION_END and the close button sends ACTION_END_DEFIN. ACTION_RESTART
     * replaces ACTION_START when the job is suspended, and ACTION_VERIFY is used only for status
     * reads.
     */
    private final String ACTION_STOP = "S";
    private final String ACTION_RESTART = "R";
    private final String ACTION_END = "F";
    private final String ACTION_END_DEFIN = "E";
    private final String ACTION_VERIFY = "V";

    // Stati di una lavorazione
    private final String STATUS_NEW = "0";
    /**
     * These codes arrive as current_status in job replies and as cod_status_job in job lists.
     * setStatusUtil and the job list map each one to an Italian label, and any other code leaves
     * the label and buttons as they were.
     */
    private final String STATUS_OPEN = "A";
    private final String STATUS_SUSPENDED = "S";
    private final String STATUS_CLOSE = "E";
    private final String STATUS_READY = "R";

    /**
     * Built on the first call to getResources and reused for the rest of the activity's life.
     */
    private Res res;

    /**
     * Every getResources call on this activity returns the same Res instance, built lazily around
     * the platform resources the first time it is asked for.
     */
    @Override
    public Resources getResources() {
        if (res == null) {
            res = new Res(super.getResources());
        }
        return res;
    }

    /**
     * Filled from R.raw.config by ConfigurationManager in onCreate. REMOTE_SERVER_QUERY from this
     * table is the prefix of every resolver URL.
     */
    private Hashtable<String, String> localConfig;
    private Hashtable<String, String> styleConfiguration;

    /**
     * Every view field is bound before initGUI runs, because initGUI and the first request it
     * sends use these fields at once. localConfig is loaded first for the same reason: every
     * request method reads REMOTE_SERVER_QUERY from it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_timbratureveicoli);

        second_scroll = findViewById(R.id.second_scroll);
        third_scroll = findViewById(R.id.third_scroll);
        work_scroll = findViewById(R.id.work_scroll);
        progressBar = findViewById(R.id.progressBar);
        // Tints the indeterminate spinner with the accent colour. SRC_IN keeps the drawable's
        // shape and replaces only its colour.
        progressBar.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(this, R.color.colorAccent), PorterDuff.Mode.SRC_IN);
        loading_text = findViewById(R.id.loading_text);
        cars_layout = findViewById(R.id.cars_layout);
        works_layout = findViewById(R.id.works_layout);
        play_button = findViewById(R.id.play_button);
        play_button_disabled = findViewById(R.id.play_button_disabled);
        pause_button = findViewById(R.id.pause_button);
        pause_button_disabled = findViewById(R.id.pause_button_disabled);
        stop_button = findViewById(R.id.stop_button);
        stop_button_disabled = findViewById(R.id.stop_button_disabled);
        job_status = findViewById(R.id.job_status);
        search_car = findViewById(R.id.search_car);
        call_image = findViewById(R.id.call_image);
        editnote_icon = findViewById(R.id.editnote_icon);
        note_text = findViewById(R.id.note_text);
        termina_button = findViewById(R.id.termina_button);
        job_time = findViewById(R.id.job_time);
        job_commessa = findViewById(R.id.job_commessa);
        worker_code_intermediate_textview = findViewById(R.id.worker_code_intermediate);

        ConfigurationManager configurationManager = new ConfigurationManager();

        configurationManager.initConfiguration(this, R.raw.config);
        localConfig = configurationManager.getLocalConfiguration();

        initGUI();
    }

    /**
     * Reads the launch extras, sends the first request and then wires every listener. The branch
     * order gives rifinterno priority over commessa, and with neither extra the full car list for
     * the worker is loaded.
     */
    private void initGUI() {

        operaio = getIntent().getStringExtra("operaio");
        rifinterno = getIntent().getStringExtra("rifinterno");
        sede = getIntent().getStringExtra("sede");
        commessa = getIntent().getStringExtra("commessa");
        worker_code_intermediate = getIntent().getStringExtra("worker_code_intermediate");
        worker_code_intermediate_textview.setText("Profilo operaio: " + worker_code_intermediate);

        // Keeps the search field expanded and editable instead of collapsing it to an icon, so the
        // plate filter is visible as soon as the car list appears.
        search_car.setIconified(false);
        search_car.setIconifiedByDefault(false);
        search_car.setQueryHint("Ricerca per targa...");

        search_car.setBackgroundColor(Color.WHITE);

        // The login_detail preferences hold sidAzienda, the company sid. Its first eight
        // characters name the host to resolve, and its full value is sent as "dealer" in list
        // requests.
        SharedPreferences pref = getSharedPreferences("login_detail", Context.MODE_PRIVATE);

        // Final so the dialog callbacks below can capture it. Each action expects a stored sid at
        // least eight characters long, because substring(0, 8) is applied without a length check.
        final String sidAzienda = pref.getString("sidAzienda", null);
        String username = pref.getString("username", null);

        if (rifinterno != null && !rifinterno.equals("")) {

            searchWorksByRifInterno();

        } else if (commessa != null && !commessa.equals("")) {

            searchWorksByCommessa();

        } else {

            populateCars();
        }

        // Button che gestisce l'avvio delle operazioni di lavorazione
        play_button.setOnClickListener(new View.OnClickListener() {
            // After confirmation, sends WORK_OP_START for current_job_row, the row that doWork set
            // when this job was opened. endGetHostTask turns the start into a restart when
            // current_status is SUSPENDED.
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(TimbratureVeicoliActivity.this);

                AlertDialog alert = builder.setTitle("Conferma operazione")
                        .setMessage("Confermi di volere iniziare la lavorazione?")
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {

                                // All four action dialogs use this guard. Without a worker code,
                                // the action is refused with a toast and no request is sent.
                                if (operaio == null || operaio.equals("")) {

                                    Toast.makeText(TimbratureVeicoliActivity.this, "Non sei abilitato a questa operazione", Toast.LENGTH_SHORT).show();

                                    return;
                                }

                                // Hides every screen before the request. Each action reply handler
                                // shows work_scroll again, whether the action succeeded or failed.
                                showLoadAndHideAll();

                                // The resolver path comes from the sid prefix. For example, a sid
                                // of "ABCDEFGH1234" gives "api/resolve-sid/code/ABCDEFGH",
                                // appended to REMOTE_SERVER_QUERY.
                                String sidCode = sidAzienda.substring(0, 8);
                                String resolverUrl = "api/resolve-sid/code/" + sidCode;
                                String remoteServer = localConfig.get("REMOTE_SERVER_QUERY");

                                JsonGenericRequest jsRequest = new JsonGenericRequest();

                                jsRequest.setCallback(new IJsonRequestCallback() {
                                    @Override
                                    public void onJsonRequestFinished(JSONObject result) {
                                        Hashtable<String, String> h = new Hashtable<>();
                                        // The row and worker code are read when the resolver
                                        // replies, not when the button is tapped. They therefore
                                        // hold the values current_job_row and operaio have at that
                                        // moment.
                                        h.put("row", current_job_row);
                                        h.put("worker_code", operaio);
                                        endGetHostTask(result, "WORK_OP_START", h);
                                    }
                                });

                                jsRequest.execute(remoteServer + resolverUrl);
                            }})
                        .setNegativeButton(android.R.string.no, null).show();
            }
        });


        // Button che gestisce la chiusura definitiva delle operazioni di lavorazione
        termina_button.setOnClickListener(new View.OnClickListener() {
            // The close button is shown only when the status is SUSPENDED (see setStatusUtil). It
            // sends WORK_OP_STOP_DEFIN, which endGetHostTask turns into ACTION_END_DEFIN.
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(TimbratureVeicoliActivity.this);

                AlertDialog alert = builder.setTitle("Conferma operazione")
                        .setMessage("Confermi di terminare definitivamente la lavorazione?")
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {

                                if (operaio == null || operaio.equals("")) {

                                    Toast.makeText(TimbratureVeicoliActivity.this, "Non sei abilitato a questa operazione", Toast.LENGTH_SHORT).show();

                                    return;
                                }

                                showLoadAndHideAll();

                                String sidCode = sidAzienda.substring(0, 8);
                                String resolverUrl = "api/resolve-sid/code/" + sidCode;
                                String remoteServer = localConfig.get("REMOTE_SERVER_QUERY");

                                JsonGenericRequest jsRequest = new JsonGenericRequest();

                                jsRequest.setCallback(new IJsonRequestCallback() {
                                    @Override
                                    public void onJsonRequestFinished(JSONObject result) {
                                        Hashtable<String, String> h = new Hashtable<>();
                                        h.put("row", current_job_row);
                                        h.put("worker_code", operaio);
                                        endGetHostTask(result, "WORK_OP_STOP_DEFIN", h);
                                    }
                                });

                                jsRequest.execute(remoteServer + resolverUrl);
                            }})
                        .setNegativeButton(android.R.string.no, null).show();
            }
        });

        // Button che gestisce la messa in pausa delle operazioni di lavorazione
        pause_button.setOnClickListener(new View.OnClickListener() {
            // The pause button is enabled only while the job is OPEN. It sends WORK_OP_PAUSE,
            // which goes out as ACTION_STOP, and the reply carries the new status that
            // setStatusUtil shows.
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(TimbratureVeicoliActivity.this);

                AlertDialog alert = builder.setTitle("Conferma operazione")
                        .setMessage("Confermi di volere mettere in pausa la lavorazione?")
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {

                                if (operaio == null || operaio.equals("")) {

                                    Toast.makeText(TimbratureVeicoliActivity.this, "Non sei abilitato a questa operazione", Toast.LENGTH_SHORT).show();

                                    return;
                                }

                                showLoadAndHideAll();

                                String sidCode = sidAzienda.substring(0, 8);
                                String resolverUrl = "api/resolve-sid/code/" + sidCode;
                                String remoteServer = localConfig.get("REMOTE_SERVER_QUERY");

                                JsonGenericRequest jsRequest = new JsonGenericRequest();

                                jsRequest.setCallback(new IJsonRequestCallback() {
                                    @Override
                                    public void onJsonRequestFinished(JSONObject result) {
                                        Hashtable<String, String> h = new Hashtable<>();
                                        h.put("row", current_job_row);
                                        h.put("worker_code", operaio);
                                        endGetHostTask(result, "WORK_OP_PAUSE", h);
                                    }
                                });

                                jsRequest.execute(remoteServer + resolverUrl);
                            }})
                        .setNegativeButton(android.R.string.no, null).show();
            }
        });

        // Button che gestisce l'arresto delle operazioni di lavorazione
        stop_button.setOnClickListener(new View.OnClickListener() {
            // The stop button is enabled only while the job is OPEN. It sends WORK_OP_STOP, which
            // goes out as ACTION_END.
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(TimbratureVeicoliActivity.this);

                AlertDialog alert = builder.setTitle("Conferma operazione")
                        .setMessage("Confermi di volere fermare la lavorazione?")
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {

                                if (operaio == null || operaio.equals("")) {

                                    Toast.makeText(TimbratureVeicoliActivity.this, "Non sei abilitato a questa operazione", Toast.LENGTH_SHORT).show();

                                    return;
                                }

                                showLoadAndHideAll();

                                String sidCode = sidAzienda.substring(0, 8);
                                String resolverUrl = "api/resolve-sid/code/" + sidCode;
                                String remoteServer = localConfig.get("REMOTE_SERVER_QUERY");

                                JsonGenericRequest jsRequest = new JsonGenericRequest();

                                jsRequest.setCallback(new IJsonRequestCallback() {
                                    @Override
                                    public void onJsonRequestFinished(JSONObject result) {
                                        Hashtable<String, String> h = new Hashtable<>();
                                        h.put("row", current_job_row);
                                        h.put("worker_code", operaio);
                                        endGetHostTask(result, "WORK_OP_STOP", h);
                                    }
                                });

                                jsRequest.execute(remoteServer + resolverUrl);
                            }})
                        .setNegativeButton(android.R.string.no, null).show();
            }
        });

        // Barra di ricerca per il filtro delle auto da lavorare
        search_car.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            // Submitting reloads the car list with the typed plate. Returning false lets
            // SearchView keep its default submit handling.
            @Override
            public boolean onQueryTextSubmit(String s) {
                populateCars();
                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                // Typing alone sends no request. The list reloads only when the field is cleared,
                // and then shows every car again.
                if (s == null || s.equals("")) {
                    populateCars();
                }

                return false;
            }
        });

        // Closing the search also reloads the list. populateCars reads getQuery itself, so the
        // request uses whatever text is still in the field.
        search_car.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                populateCars();
                return false;
            }
        });

        call_image.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {

                Toast.makeText(TimbratureVeicoliActivity.this, "Funzione in fase di implementazione...", Toast.LENGTH_SHORT).show();

            }
        });

        // Opens a note editor. "-" is the placeholder for no note, so it becomes an empty field
        // before editing, and blank input becomes "-" again when saved. The text is stored only in
        // note_text.
        editnote_icon.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {

                String notes = note_text.getText().toString();

                if (notes.equals("-")) {

                    notes = "";
                }

                final EditText inputText = new EditText(TimbratureVeicoliActivity.this);

                inputText.setText(notes);
                inputText.setHint("Inserisci le note...");
                // Single-line input, so pressing Enter cannot add line breaks to the note.
                inputText.setSingleLine();

                // The EditText is wrapped in a FrameLayout so that the FrameLayout.LayoutParams
                // margins below have a parent of the matching type.
                FrameLayout container = new FrameLayout(TimbratureVeicoliActivity.this);
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);

                // Margins are 30 raw pixels, not dp, so their size on screen changes with density.
                params.leftMargin = 30;
                params.rightMargin = 30;
                params.topMargin = 30;
                params.bottomMargin = 30;

                inputText.setLayoutParams(params);
                container.addView(inputText);

                new AlertDialog.Builder(TimbratureVeicoliActivity.this)
                        .setTitle("Note")
                        .setView(container)
                        .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                String new_note = inputText.getText().toString();

                                // trim is used only to test for emptiness. Text that is not blank
                                // is stored exactly as typed, including leading and trailing
                                // spaces.
                                if (new_note.trim().equals("")) {

                                    new_note = "-";
                                }

                                note_text.setText(new_note);
                            }
                        })
                        .setNegativeButton("Annulla", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                        .show();
            }
        });
    }

    /**
     * Loads the car list for the company, filtered by plate, site and worker. The query is
     * upper-cased first, so "ab123cd" is sent as "AB123CD".
     */
    private void populateCars() {

        final String registration_number = search_car.getQuery().toString().toUpperCase();
        // Only the part of sede before the first dash is sent. For example, "12 - Centro" gives
        // "12", and a lone dash gives "" (the -1 keeps the empty parts). sede must not be null here.
        final String search_sede_value = sede.split("-", -1)[0].trim();
        SharedPreferences pref = getSharedPreferences("login_detail", Context.MODE_PRIVATE);
        final String sidAzienda = pref.getString("sidAzienda", null);

        // If no sid is stored, the activity closes with a toast before substring can run. This
        // covers only a null or empty sid, not one shorter than eight characters.
        if (sidAzienda == null || sidAzienda.equals("")) {

            Toast.makeText(TimbratureVeicoliActivity.this, "Nessun elemento trovato per questa ricerca", Toast.LENGTH_SHORT).show();

            finish();

            return;
        }

        showLoadAndHideAll();

        String sidCode = sidAzienda.substring(0, 8);
        String resolverUrl = "api/resolve-sid/code/" + sidCode;
        String remoteServer = localConfig.get("REMOTE_SERVER_QUERY");

        JsonGenericRequest jsRequest = new JsonGenericRequest();

        jsRequest.setCallback(new IJsonRequestCallback() {
            @Override
            public void onJsonRequestFinished(JSONObject result) {
                Hashtable<String, String> h = new Hashtable<>();
                h.put("sidAzienda", sidAzienda);

                // The plate is added whenever it is not null, so an empty search field sends an
                // empty plate rather than leaving the field out.
                if (registration_number != null) {

                    h.put("registration_number", registration_number);
                }

                // dealer_site is added only for a non-empty site code. A sede with nothing before
                // its first dash adds no site filter.
                if (search_sede_value != null && !search_sede_value.equals("") && !search_sede_value.equals("-")) {

                    h.put("dealer_site", search_sede_value);
                }

                endGetHostTask(result, "CAR_LIST", h);
            }
        });

        jsRequest.execute(remoteServer + resolverUrl);
    }

    /**
     * Second step of every request. The first call asks the resolver for the host of the company.
     * This method reads urlbase, portawsedms and urlwsedms from the first entry of data, then
     * builds and sends the real request for type_request. Each request URL has the form
     * urlbase:port + urlwsedms + /wstempiNs.cgi?{json}, with the JSON written by hand. A null
     * result and a parse error are handed to endGetDataTask as a null reply, which closes the
     * activity. A status other than SUCCESS closes the activity.
     */
    void endGetHostTask(JSONObject result, String type_request, Hashtable<String, String> h) {

        // Only a non-null resolver answer is processed. Otherwise no further request is made and
        // the activity closes as for a null reply.
        if (result != null) {

            try {

                // optString returns "" when status is missing. A missing status therefore fails
                // the SUCCESS test like any other value and closes the activity.
                String status = result.optString("status");

                if (status == null || !status.equals("SUCCESS")) {

                    Toast.makeText(TimbratureVeicoliActivity.this, "Errore durante l'operazione (" + type_request + ")", Toast.LENGTH_SHORT).show();

                    finish();

                    return;
                }

                System.out.println("DEBUG - Status: " + status);

                // Only the first entry of data is used. An empty array or a missing key throws
                // JSONException, which the catch below turns into a null reply.
                JSONArray response = result.getJSONArray("data");
                JSONObject object = response.getJSONObject(0);

                String urlbase = object.getString("urlbase");
                String portawsedms = object.getString("portawsedms");
                String urlwsedms = object.getString("urlwsedms");
                // Each optional fragment starts with a comma so it can follow the required first
                // field, and an empty fragment adds nothing. For example, plate "AB1" and worker
                // "W1" give {"dealer":"S","registration_number":"AB1","worker_code":"W1"}.
                String search_sede_param = "";
                String worker_code_param = "";
                String reqUrl = "";

                // CAR_LIST calls wstempi0s.cgi with the full sid as "dealer", plus the optional
                // plate, site and worker filters gathered above.
                if (type_request != null && type_request.equals("CAR_LIST")) {

                    String registration_number_param = "";

                    if (h.get("registration_number") != null) {

                        registration_number_param = ",\"registration_number\":\"" + jsonValue(h.get("registration_number")) + "\"";
                    }

                    if (h.get("dealer_site") != null) {

                        search_sede_param = ",\"dealer_site\":\"" + jsonValue(h.get("dealer_site")) + "\"";
                    }

                    if (operaio != null && !operaio.equals("")) {

                        worker_code_param = ",\"worker_code\":\"" + jsonValue(operaio) + "\"";
                    }

                    JsonGenericRequest jsRequest = new JsonGenericRequest();

                    jsRequest.setCallback(new IJsonRequestCallback() {
                        @Override
                        public void onJsonRequestFinished(JSONObject result) {
                            System.out.println("DEBUG - Ritorno del ws: " + result);
                            endGetDataTask(result, type_request);
                        }
                    });

                    // For example, urlbase "h", port "8080" and urlwsedms "/ws" give
                    // "h:8080/ws/wstempi0s.cgi?{...}". The braces, quotes and commas stay raw, and
                    // only values pass through jsonValue.
                    reqUrl = urlbase + ":" + portawsedms + urlwsedms + "/wstempi0s.cgi?{\"dealer\":\"" + jsonValue(h.get("sidAzienda")) + "\"" + registration_number_param + search_sede_param + worker_code_param + "}";

                    System.out.println("DEBUG - reqUrl: " + reqUrl);

                    jsRequest.execute(reqUrl);
                } else if (type_request != null && type_request.equals("WORK_LIST")) {

                    // WORK_LIST calls wstempi1s.cgi with the session of the chosen order, plus the
                    // worker code when there is one.
                    if (operaio != null && !operaio.equals("")) {

                        worker_code_param = ",\"worker_code\":\"" + jsonValue(operaio) + "\"";
                    }

                    JsonGenericRequest jsRequest = new JsonGenericRequest();

                    jsRequest.setCallback(new IJsonRequestCallback() {
                        @Override
                        public void onJsonRequestFinished(JSONObject result) {
                            System.out.println("DEBUG - Ritorno del ws: " + result);
                            endGetDataTask(result, type_request);
                        }
                    });

                    reqUrl = urlbase + ":" + portawsedms + urlwsedms + "/wstempi1s.cgi?{\"session\":\"" + jsonValue(h.get("session")) + "\"" + worker_code_param + "}";

                    System.out.println("DEBUG - reqUrl: " + reqUrl);

                    jsRequest.execute(reqUrl);
                } else if (type_request != null && type_request.equals("WORK_LIST_BY_RIFINTERNO")) {

                    // Uses the same endpoint as the car list, keyed by "id". rifinterno is read
                    // from the field, not from h, which carries only the sid here.
                    JsonGenericRequest jsRequest = new JsonGenericRequest();

                    jsRequest.setCallback(new IJsonRequestCallback() {
                        @Override
                        public void onJsonRequestFinished(JSONObject result) {
                            System.out.println("DEBUG - Ritorno del ws: " + result);
                            endGetDataTask(result, type_request);
                        }
                    });

                    reqUrl = urlbase + ":" + portawsedms + urlwsedms + "/wstempi0s.cgi?{\"dealer\":\"" + jsonValue(h.get("sidAzienda")) + "\",\"id\":\"" + jsonValue(rifinterno) + "\"}";

                    System.out.println("DEBUG - reqUrl: " + reqUrl);

                    jsRequest.execute(reqUrl);
                } else if (type_request != null && type_request.equals("WORK_LIST_BY_COMMESSA")) {

                    // Uses the same endpoint again, keyed by "order_code" with the commessa extra.
                    // The first order in the reply is opened directly.
                    JsonGenericRequest jsRequest = new JsonGenericRequest();

                    jsRequest.setCallback(new IJsonRequestCallback() {
                        @Override
                        public void onJsonRequestFinished(JSONObject result) {
                            System.out.println("DEBUG - Ritorno del ws: " + result);
                            endGetDataTask(result, type_request);
                        }
                    });

                    reqUrl = urlbase + ":" + portawsedms + urlwsedms + "/wstempi0s.cgi?{\"dealer\":\"" + jsonValue(h.get("sidAzienda")) + "\",\"order_code\":\"" + jsonValue(commessa) + "\"}";

                    System.out.println("DEBUG - reqUrl: " + reqUrl);

                    jsRequest.execute(reqUrl);
                } else if (type_request != null && type_request.equals("WORK_STATUS")) {

                    // Reads the job row from h's job_row. If doWork put no row in h,
                    // jsonValue(null) sends the text "null".
                    if (operaio != null && !operaio.equals("")) {

                        worker_code_param = ",\"worker_code\":\"" + jsonValue(operaio) + "\"";
                    }

                    JsonGenericRequest jsRequest = new JsonGenericRequest();

                    jsRequest.setCallback(new IJsonRequestCallback() {
                        @Override
                        public void onJsonRequestFinished(JSONObject result) {
                            System.out.println("DEBUG - Ritorno del ws: " + result);
                            endGetDataTask(result, type_request);
                        }
                    });

                    // Status requests always send ACTION_VERIFY. worker_code is left out when
                    // operaio is empty.
                    reqUrl = urlbase + ":" + portawsedms + urlwsedms + "/wstempi2s.cgi?{\"row\":\"" + jsonValue(h.get("job_row")) + "\"" + worker_code_param + ",\"action\":\"" + ACTION_VERIFY + "\"}";

                    System.out.println("DEBUG - reqUrl: " + reqUrl);

                    jsRequest.execute(reqUrl);
                } else if (type_request != null && type_request.equals("WORK_OP_START")) {

                    // Start and restart share this branch. The action code depends on
                    // current_status at the moment the resolver replies.
                    JsonGenericRequest jsRequest = new JsonGenericRequest();

                    jsRequest.setCallback(new IJsonRequestCallback() {
                        @Override
                        public void onJsonRequestFinished(JSONObject result) {
                            System.out.println("DEBUG - Ritorno del ws: " + result);
                            endGetDataTask(result, type_request);
                        }
                    });

                    // current_status comes from the last status reply or action reply. If it is
                    // null, the exception is caught below and the activity closes through the
                    // null-reply path.
                    String action = ACTION_START;

                    // Una lavorazione sospesa viene ripresa invece che avviata
                    if (current_status.equals(STATUS_SUSPENDED)) {

                        action = ACTION_RESTART;
                    }

                    reqUrl = urlbase + ":" + portawsedms + urlwsedms + "/wstempi2s.cgi?{\"row\":\"" + jsonValue(h.get("row")) + "\",\"worker_code\":\"" + jsonValue(h.get("worker_code")) + "\",\"action\":\"" + action + "\"}";

                    System.out.println("DEBUG - reqUrl: " + reqUrl);

                    jsRequest.execute(reqUrl);
                } else if (type_request != null && type_request.equals("WORK_OP_PAUSE")) {

                    // Pause sends ACTION_STOP ("S") for the row and worker code captured when the
                    // resolver replied.
                    JsonGenericRequest jsRequest = new JsonGenericRequest();

                    jsRequest.setCallback(new IJsonRequestCallback() {
                        @Override
                        public void onJsonRequestFinished(JSONObject result) {
                            System.out.println("DEBUG - Ritorno del ws: " + result);
                            endGetDataTask(result, type_request);
                        }
                    });

                    reqUrl = urlbase + ":" + portawsedms + urlwsedms + "/wstempi2s.cgi?{\"row\":\"" + jsonValue(h.get("row")) + "\",\"worker_code\":\"" + jsonValue(h.get("worker_code")) + "\",\"action\":\"" + ACTION_STOP + "\"}";

                    System.out.println("DEBUG - reqUrl: " + reqUrl);

                    jsRequest.execute(reqUrl);
                } else if (type_request != null && type_request.equals("WORK_OP_STOP")) {

                    // The stop button sends ACTION_END ("F"). This is not the same as ACTION_STOP,
                    // which the pause button uses.
                    JsonGenericRequest jsRequest = new JsonGenericRequest();

                    jsRequest.setCallback(new IJsonRequestCallback() {
                        @Override
                        public void onJsonRequestFinished(JSONObject result) {
                            System.out.println("DEBUG - Ritorno del ws: " + result);
                            endGetDataTask(result, type_request);
                        }
                    });

                    reqUrl = urlbase + ":" + portawsedms + urlwsedms + "/wstempi2s.cgi?{\"row\":\"" + jsonValue(h.get("row")) + "\",\"worker_code\":\"" + jsonValue(h.get("worker_code")) + "\",\"action\":\"" + ACTION_END + "\"}";

                    System.out.println("DEBUG - reqUrl: " + reqUrl);

                    jsRequest.execute(reqUrl);
                } else if (type_request != null && type_request.equals("WORK_OP_STOP_DEFIN")) {

                    // Final close sends ACTION_END_DEFIN ("E") and is reachable only from a
                    // suspended job.
                    JsonGenericRequest jsRequest = new JsonGenericRequest();

                    jsRequest.setCallback(new IJsonRequestCallback() {
                        @Override
                        public void onJsonRequestFinished(JSONObject result) {
                            System.out.println("DEBUG - Ritorno del ws: " + result);
                            endGetDataTask(result, type_request);
                        }
                    });

                    reqUrl = urlbase + ":" + portawsedms + urlwsedms + "/wstempi2s.cgi?{\"row\":\"" + jsonValue(h.get("row")) + "\",\"worker_code\":\"" + jsonValue(h.get("worker_code")) + "\",\"action\":\"" + ACTION_END_DEFIN + "\"}";

                    System.out.println("DEBUG - reqUrl: " + reqUrl);

                    jsRequest.execute(reqUrl);
                }

            } catch (Exception e) {

                // Any failure here, from JSON parsing or from building the URL, is reported as a
                // null reply, so the activity shows a toast and closes.
                e.printStackTrace();
                endGetDataTask(null, type_request);
            }
        } else {
            // No resolver answer: no data request is made.
            endGetDataTask(null, type_request);
        }
    }

    /**
     * Escapes a value for use inside a JSON string, then percent-encodes it for the query. For
     * example, a"b c becomes a\"b c, then a%5C%22b%20c. A null value turns into the text "null"
     * through String.valueOf.
     */
    private static String jsonValue(String value) throws UnsupportedEncodingException {

        StringBuilder sb = new StringBuilder();

        for (char c : String.valueOf(value).toCharArray()) {

            // Backslash and double quote are the two characters that would end or break a JSON
            // string. All other printable characters pass through unchanged.
            if (c == '"' || c == '\\') {
                sb.append('\\').append(c);
            } else if (c < 0x20) {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }

        // URLEncoder uses form encoding, which turns a space into "+". A literal "+" in the input
        // is already encoded as %2B, so this replace changes only spaces, into %20.
        return URLEncoder.encode(sb.toString(), "UTF-8").replace("+", "%20");
    }

    /**
     * Handles the second reply for each request type. A null reply always closes the activity with
     * a toast. Exceptions raised directly in this method are only printed.
     */
    void endGetDataTask(JSONObject result, String type_request) {

        try {

            if (result == null) {

                Toast.makeText(TimbratureVeicoliActivity.this, "Nessun elemento trovato per questa ricerca", Toast.LENGTH_SHORT).show();

                finish();

                return;
            }

            // Car list reply. A failed status closes the activity. A successful reply with no
            // orders keeps the car screen open with a toast.
            if (type_request != null && type_request.equals("CAR_LIST")) {

                String status = result.optString("status");
                final String message = result.optString("message");

                if (!status.equals("SUCCESS")) {

                    Toast.makeText(TimbratureVeicoliActivity.this, "Nessun elemento trovato per questa ricerca", Toast.LENGTH_SHORT).show();

                    finish();

                    return;
                }

                // The old rows are removed first, so each search replaces the list instead of
                // adding to it.
                cars_layout.removeAllViews();

                final JSONArray orders = result.optJSONArray("orders");

                if (orders != null && orders.length() != 0) {

                    // Rows and their click handlers are built inside runOnUiThread, so the views
                    // are changed on the UI thread whichever thread delivered the reply.
                    TimbratureVeicoliActivity.this.runOnUiThread(new Runnable() {
                        public void run() {

                            for (int i = 0; i < orders.length(); i++) {

                                JSONObject order = null;

                                try {
                                    order = orders.getJSONObject(i);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                int id = order.optInt("id");
                                final String order_session = order.optString("session");
                                String registration_number = order.optString("registration_number");
                                String vin = order.optString("vin");
                                String vehicle = order.optString("vehicle");
                                String brand_code = order.optString("brand_code");
                                String vehicle_code = order.optString("vehicle_code");
                                String vehicle_url_image = order.optString("vehicle_url_image");
                                int km = order.optInt("km");
                                String order_order_code = order.optString("order_code");
                                String owner_code = order.optString("owner_code");
                                String owner_name = order.optString("owner_name");
                                String owner_adr = order.optString("owner_adr");
                                String owner_local = order.optString("owner_local");
                                String owner_email = order.optString("owner_email");
                                String owner_tel1 = order.optString("owner_tel1");
                                String owner_tel2 = order.optString("owner_tel2");

                                LinearLayout car_row = (LinearLayout) LayoutInflater.from(TimbratureVeicoliActivity.this)
                                        .inflate(R.layout.cars_row, null, false);

                                // Each image loads on the thread-pool executor, so the downloads
                                // for many rows run side by side instead of queuing on AsyncTask's
                                // serial executor.
                                if (vehicle_url_image != null && !vehicle_url_image.trim().equals("")) {

                                    ImageView car_img = car_row.findViewById(R.id.carImage);

                                    new SetPreviewTask(car_img).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, vehicle_url_image);
                                }

                                // An empty plate is shown as "-" so the row keeps its plate label.
                                if (registration_number.equals("")) {

                                    registration_number = "-";
                                }

                                TextView targa_text = car_row.findViewById(R.id.textView);
                                targa_text.setText(registration_number);

                                TextView rif_text = car_row.findViewById(R.id.textView3);
                                rif_text.setText("Riferimento interno: " + id + "\nCommessa: " + order_order_code);

                                TextView vehicle_text = car_row.findViewById(R.id.textView2);
                                vehicle_text.setText(owner_name + "\n" + vehicle + "\nTelaio: " + vin);

                                CardView cardV = car_row.findViewById(R.id.card_view);
                                // Tapping a car loads its job list by session and records its
                                // order code in current_commessa, which the job screen later shows
                                // in its header.
                                cardV.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        searchWorks(order_session);
                                        current_commessa = order_order_code;
                                    }
                                });

                                cars_layout.addView(car_row);
                            }

                            // The car screen appears only after every row is added, so the user
                            // never sees a half-built list.
                            progressBar.setVisibility(View.GONE);
                            loading_text.setVisibility(View.GONE);
                            second_scroll.setVisibility(View.VISIBLE);
                            search_car.setVisibility(View.VISIBLE);
                            worker_code_intermediate_textview.setVisibility(View.VISIBLE);

                            // Any message in the reply is shown as a long toast after the list
                            // appears.
                            if (message != null && !message.equals("")) {

                                Toast.makeText(TimbratureVeicoliActivity.this, message, Toast.LENGTH_LONG).show();
                            }
                        }
                    });

                } else {

                    // No orders, but a successful status: the car screen stays usable so the user
                    // can change the search.
                    progressBar.setVisibility(View.GONE);
                    loading_text.setVisibility(View.GONE);
                    second_scroll.setVisibility(View.VISIBLE);
                    search_car.setVisibility(View.VISIBLE);
                    worker_code_intermediate_textview.setVisibility(View.VISIBLE);

                    Toast.makeText(TimbratureVeicoliActivity.this, "Nessun elemento trovato per questa ricerca", Toast.LENGTH_SHORT).show();
                }
            } else if (type_request != null && (type_request.equals("WORK_LIST_BY_COMMESSA") || type_request.equals("WORK_LIST_BY_RIFINTERNO"))) {

                // Lookup by rifinterno or commessa. A failed status or an empty order list closes
                // the activity, because no car list was shown to fall back to.
                String status = result.optString("status");
                String message = result.optString("message");

                if (!status.equals("SUCCESS")) {

                    Toast.makeText(TimbratureVeicoliActivity.this, "Nessun elemento trovato per questa ricerca", Toast.LENGTH_SHORT).show();

                    finish();

                    return;
                }

                final JSONArray orders = result.optJSONArray("orders");

                if (orders == null || orders.length() == 0) {

                    Toast.makeText(TimbratureVeicoliActivity.this, "Nessun elemento trovato per questa ricerca", Toast.LENGTH_SHORT).show();

                    finish();

                    return;
                }

                // Only the first order in the reply is used. Its session opens the job list
                // directly, skipping the car screen.
                TimbratureVeicoliActivity.this.runOnUiThread(new Runnable() {
                    public void run() {

                        final String session;

                        if (orders.length() > 0) {

                            JSONObject order = null;

                            try {
                                order = orders.getJSONObject(0);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            session = order.optString("session");
                            // Recorded here because this path never goes through a car row, which
                            // would otherwise set current_commessa.
                            current_commessa = order.optString("order_code");

                            searchWorks(session);
                        }
                    }
                });

            } else if (type_request != null && type_request.equals("WORK_STATUS")) {

                // Status reply for one job. On failure, the job list is shown again instead of
                // closing, so another job can be chosen.
                String status = result.optString("status");

                if (!status.equals("SUCCESS")) {

                    Toast.makeText(TimbratureVeicoliActivity.this, "Errore durante la ricerca delle informazioni del lavoro attuale", Toast.LENGTH_SHORT).show();

                    progressBar.setVisibility(View.GONE);
                    loading_text.setVisibility(View.GONE);
                    third_scroll.setVisibility(View.VISIBLE);
                    worker_code_intermediate_textview.setVisibility(View.VISIBLE);

                    return;
                }

                final String cur_status = result.optString("current_status");
                final double spent_time = result.optDouble("spent_time");

                // spent_time è espresso in ore decimali
                int ora = (int) spent_time;
                int minuti = (int) ((spent_time - ora) * 60);
                int secondi = (int) ((((spent_time - ora) * 60) - minuti) * 60);

                String ore_string = ora + "";
                String minuti_string = minuti + "";
                String secondi_string = secondi + "";

                // Each part is padded to at least two digits. An hour count of 100 or more keeps
                // all its digits.
                while (ore_string.length() < 2) {
                    ore_string = "0" + ore_string;
                }

                while (minuti_string.length() < 2) {
                    minuti_string = "0" + minuti_string;
                }

                while (secondi_string.length() < 2) {
                    secondi_string = "0" + secondi_string;
                }

                job_time.setText("Tempo trascorso: " + ore_string + ":" + minuti_string + ":" + secondi_string);
                // current_commessa was set either by the car-row tap or by the rifinterno or
                // commessa reply.
                job_commessa.setText("Commessa: " + current_commessa);

                // The field is stored before setStatusUtil, which reads it. The play button's
                // request later uses the same value to choose between start and restart.
                current_status = cur_status;
                setStatusUtil();

                progressBar.setVisibility(View.GONE);
                loading_text.setVisibility(View.GONE);
                work_scroll.setVisibility(View.VISIBLE);
                worker_code_intermediate_textview.setVisibility(View.VISIBLE);

            } else if (type_request != null && type_request.equals("WORK_LIST")) {

                // Job list reply for one order. A failed status closes the activity, while an
                // empty list returns to the car screen.
                String status = result.optString("status");

                if (!status.equals("SUCCESS")) {

                    Toast.makeText(TimbratureVeicoliActivity.this, "Nessun elemento trovato per questa ricerca", Toast.LENGTH_SHORT).show();

                    finish();

                    return;
                }

                // The old rows are removed first, so returning to an order's job list rebuilds it
                // instead of appending to it.
                works_layout.removeAllViews();

                final JSONArray jobs = result.optJSONArray("jobs");

                if (jobs != null && jobs.length() != 0) {

                    TimbratureVeicoliActivity.this.runOnUiThread(new Runnable() {
                        public void run() {

                            for (int i = 0; i < jobs.length(); i++) {

                                JSONObject job = null;

                                try {
                                    job = jobs.getJSONObject(i);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                String operation = job.optString("operation");
                                int operation_id = job.optInt("operation_id");
                                String worker_code = job.optString("worker_code");
                                String worker_name = job.optString("worker_name");
                                int job_id = job.optInt("job_id");
                                // Final so the card's click handler can pass this row and
                                // description to doWork when the job is opened.
                                final String job_row = job.optString("row");
                                final String job_descr = job.optString("job_descr");
                                int job_time = job.optInt("job_time");
                                String cod_status_job = job.optString("cod_status_job");
                                String msg_status_job = job.optString("msg_status_job");

                                LinearLayout work_row = (LinearLayout) LayoutInflater.from(TimbratureVeicoliActivity.this)
                                        .inflate(R.layout.generic_row, null, false);

                                TextView job_name = work_row.findViewById(R.id.textView);
                                // This local job_status is the row's own label and hides the field
                                // of the same name, which belongs to the job detail screen.
                                TextView job_status = work_row.findViewById(R.id.textView2);

                                job_name.setText(job_descr);

                                // Same code-to-label mapping as setStatusUtil. An unknown code
                                // leaves the label with the layout's default text.
                                if (cod_status_job.equals(STATUS_NEW)) {

                                    job_status.setText("NON INIZIATO");
                                } else if (cod_status_job.equals(STATUS_OPEN)) {

                                    job_status.setText("APERTO");
                                } else if (cod_status_job.equals(STATUS_SUSPENDED)) {

                                    job_status.setText("SOSPESO");
                                } else if (cod_status_job.equals(STATUS_CLOSE)) {

                                    job_status.setText("LAVORO CHIUSO");
                                } else if (cod_status_job.equals(STATUS_READY)) {

                                    job_status.setText("PRONTO PER LA CONSEGNA");
                                }

                                CardView cardV = work_row.findViewById(R.id.card_view);
                                cardV.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // Opening a job makes a status request first. Its reply
                                        // fills the job screen and enables the right buttons.
                                        doWork(job_row, job_descr);
                                    }
                                });

                                works_layout.addView(work_row);
                            }

                            progressBar.setVisibility(View.GONE);
                            loading_text.setVisibility(View.GONE);
                            third_scroll.setVisibility(View.VISIBLE);
                            worker_code_intermediate_textview.setVisibility(View.VISIBLE);
                        }
                    });

                } else {

                    // With no jobs, the car screen is shown again so another vehicle can be
                    // chosen.
                    TimbratureVeicoliActivity.this.runOnUiThread(new Runnable() {
                        public void run() {

                            progressBar.setVisibility(View.GONE);
                            loading_text.setVisibility(View.GONE);
                            second_scroll.setVisibility(View.VISIBLE);
                            search_car.setVisibility(View.VISIBLE);
                            worker_code_intermediate_textview.setVisibility(View.VISIBLE);

                            Toast.makeText(TimbratureVeicoliActivity.this, "Nessun elemento trovato per questa ricerca", Toast.LENGTH_SHORT).show();

                            return;
                        }
                    });
                }
            } else if (type_request != null && type_request.equals("WORK_OP_START")) {

                // The four action replies share one pattern. The job screen is shown again; on
                // SUCCESS the status from the reply is adopted and the buttons are updated, and on
                // failure the previous status stays and an error dialog shows the message.
                TimbratureVeicoliActivity.this.runOnUiThread(new Runnable() {
                    public void run() {

                        progressBar.setVisibility(View.GONE);
                        loading_text.setVisibility(View.GONE);
                        work_scroll.setVisibility(View.VISIBLE);
                        worker_code_intermediate_textview.setVisibility(View.VISIBLE);

                        String status = result.optString("status");
                        String message = result.optString("message");

                        if (status.equals("SUCCESS")) {

                            String cur_status = result.optString("current_status");

                            // The server's status replaces the local one. For example, starting a
                            // job that was NEW normally returns OPEN, which enables pause and
                            // stop.
                            current_status = cur_status;
                            setStatusUtil();

                            AlertDialog.Builder builder = new AlertDialog.Builder(TimbratureVeicoliActivity.this);

                            builder.setTitle("Esito operazione")
                                    .setMessage(message)
                                    .setIcon(android.R.drawable.ic_dialog_info)
                                    .setNegativeButton(android.R.string.ok, null).show();
                        } else {

                            AlertDialog.Builder builder = new AlertDialog.Builder(TimbratureVeicoliActivity.this);

                            builder.setTitle("Esito operazione")
                                    .setMessage("Errore durante l'operazione, riprovare in seguito (" + message + ")")
                                    .setIcon(android.R.drawable.ic_dialog_alert)
                                    .setNegativeButton(android.R.string.ok, null).show();
                        }
                    }
                });

            } else if (type_request != null && type_request.equals("WORK_OP_STOP")) {

                // Stop reply. It is handled exactly like the start reply.
                TimbratureVeicoliActivity.this.runOnUiThread(new Runnable() {
                    public void run() {

                        progressBar.setVisibility(View.GONE);
                        loading_text.setVisibility(View.GONE);
                        work_scroll.setVisibility(View.VISIBLE);
                        worker_code_intermediate_textview.setVisibility(View.VISIBLE);

                        String status = result.optString("status");
                        String message = result.optString("message");

                        if (status.equals("SUCCESS")) {

                            String cur_status = result.optString("current_status");

                            current_status = cur_status;
                            setStatusUtil();

                            AlertDialog.Builder builder = new AlertDialog.Builder(TimbratureVeicoliActivity.this);

                            builder.setTitle("Esito operazione")
                                    .setMessage(message)
                                    .setIcon(android.R.drawable.ic_dialog_info)
                                    .setNegativeButton(android.R.string.ok, null).show();
                        } else {

                            AlertDialog.Builder builder = new AlertDialog.Builder(TimbratureVeicoliActivity.this);

                            builder.setTitle("Esito operazione")
                                    .setMessage("Errore durante l'operazione, riprovare in seguito (" + message + ")")
                                    .setIcon(android.R.drawable.ic_dialog_alert)
                                    .setNegativeButton(android.R.string.ok, null).show();
                        }
                    }
                });

            } else if (type_request != null && type_request.equals("WORK_OP_STOP_DEFIN")) {

                // Final-close reply. It is handled exactly like the start reply.
                TimbratureVeicoliActivity.this.runOnUiThread(new Runnable() {
                    public void run() {

                        progressBar.setVisibility(View.GONE);
                        loading_text.setVisibility(View.GONE);
                        work_scroll.setVisibility(View.VISIBLE);
                        worker_code_intermediate_textview.setVisibility(View.VISIBLE);

                        String status = result.optString("status");
                        String message = result.optString("message");

                        if (status.equals("SUCCESS")) {

                            String cur_status = result.optString("current_status");

                            current_status = cur_status;
                            setStatusUtil();

                            AlertDialog.Builder builder = new AlertDialog.Builder(TimbratureVeicoliActivity.this);

                            builder.setTitle("Esito operazione")
                                    .setMessage(message)
                                    .setIcon(android.R.drawable.ic_dialog_info)
                                    .setNegativeButton(android.R.string.ok, null).show();
                        } else {

                            AlertDialog.Builder builder = new AlertDialog.Builder(TimbratureVeicoliActivity.this);

                            builder.setTitle("Esito operazione")
                                    .setMessage("Errore durante l'operazione, riprovare in seguito (" + message + ")")
                                    .setIcon(android.R.drawable.ic_dialog_alert)
                                    .setNegativeButton(android.R.string.ok, null).show();
                        }
                    }
                });

            } else if (type_request != null && type_request.equals("WORK_OP_PAUSE")) {

                // Pause reply. It is handled exactly like the start reply, and a successful pause
                // is expected to return SUSPENDED, which shows the close button.
                TimbratureVeicoliActivity.this.runOnUiThread(new Runnable() {
                    public void run() {

                        progressBar.setVisibility(View.GONE);
                        loading_text.setVisibility(View.GONE);
                        work_scroll.setVisibility(View.VISIBLE);
                        worker_code_intermediate_textview.setVisibility(View.VISIBLE);

                        String status = result.optString("status");
                        String message = result.optString("message");

                        if (status.equals("SUCCESS")) {

                            String cur_status = result.optString("current_status");

                            current_status = cur_status;
                            setStatusUtil();

                            AlertDialog.Builder builder = new AlertDialog.Builder(TimbratureVeicoliActivity.this);

                            builder.setTitle("Esito operazione")
                                    .setMessage(message)
                                    .setIcon(android.R.drawable.ic_dialog_info)
                                    .setNegativeButton(android.R.string.ok, null).show();
                        } else {

                            AlertDialog.Builder builder = new AlertDialog.Builder(TimbratureVeicoliActivity.this);

                            builder.setTitle("Esito operazione")
                                    .setMessage("Errore durante l'operazione, riprovare in seguito (" + message + ")")
                                    .setIcon(android.R.drawable.ic_dialog_alert)
                                    .setNegativeButton(android.R.string.ok, null).show();
                        }
                    }
                });
            }

        } catch (Exception e) {

            e.printStackTrace();
        }
    }

    /**
     * Downloads one vehicle image and puts it into the row's ImageView. Decoding runs on the
     * background thread, and the view is updated through runOnUiThread. Any failure is printed to
     * standard error, and the image keeps its layout default.
     */
    class SetPreviewTask extends AsyncTask<String, Void, JSONObject> {

        ImageView car_img;

        /**
         * Each task is bound to one row's ImageView, taken when the car list is built.
         */
        public SetPreviewTask(ImageView car_img) {

            this.car_img = car_img;
        }

        @Override
        protected JSONObject doInBackground(String... strings) {

            try {

                URL url_final = new URL(strings[0]);

                HttpURLConnection cn = (HttpURLConnection) url_final.openConnection();

                cn.connect();

                InputStream stream = cn.getInputStream();

                // decodeStream returns null when the data is not a decodable image. The stream and
                // connection are closed only when this line completes without an exception.
                final Bitmap bitmap = BitmapFactory.decodeStream(stream);
                stream.close();
                cn.disconnect();

                TimbratureVeicoliActivity.this.runOnUiThread(new Runnable() {
                    public void run() {

                        car_img.setImageDrawable(new BitmapDrawable(bitmap));
                    }
                });

            } catch (Exception e) {

                System.err.println(e.getMessage());
            }

            // The image is already set from inside doInBackground, so nothing is returned and
            // onPostExecute has nothing to do.
            return null;
        }

        @Override
        protected void onPostExecute(JSONObject result) {


        }
    }

    /**
     * Starts the lookup by commessa. Only the sid goes into h, and endGetHostTask reads commessa
     * from the field. There is no sid check, so a stored sid of at least eight characters is
     * required.
     */
    private void searchWorksByCommessa() {

        SharedPreferences pref = getSharedPreferences("login_detail", Context.MODE_PRIVATE);
        final String sidAzienda = pref.getString("sidAzienda", null);

        showLoadAndHideAll();

        String sidCode = sidAzienda.substring(0, 8);
        String resolverUrl = "api/resolve-sid/code/" + sidCode;
        String remoteServer = localConfig.get("REMOTE_SERVER_QUERY");

        JsonGenericRequest jsRequest = new JsonGenericRequest();

        jsRequest.setCallback(new IJsonRequestCallback() {
            @Override
            public void onJsonRequestFinished(JSONObject result) {
                Hashtable<String, String> h = new Hashtable<>();
                h.put("sidAzienda", sidAzienda);
                endGetHostTask(result, "WORK_LIST_BY_COMMESSA", h);
            }
        });

        jsRequest.execute(remoteServer + resolverUrl);
    }

    /**
     * Starts the lookup by rifinterno, following the same steps and the same sid requirement as
     * the commessa lookup.
     */
    private void searchWorksByRifInterno() {

        SharedPreferences pref = getSharedPreferences("login_detail", Context.MODE_PRIVATE);
        final String sidAzienda = pref.getString("sidAzienda", null);

        showLoadAndHideAll();

        String sidCode = sidAzienda.substring(0, 8);
        String resolverUrl = "api/resolve-sid/code/" + sidCode;
        String remoteServer = localConfig.get("REMOTE_SERVER_QUERY");

        JsonGenericRequest jsRequest = new JsonGenericRequest();

        jsRequest.setCallback(new IJsonRequestCallback() {
            @Override
            public void onJsonRequestFinished(JSONObject result) {
                Hashtable<String, String> h = new Hashtable<>();
                h.put("sidAzienda", sidAzienda);
                endGetHostTask(result, "WORK_LIST_BY_RIFINTERNO", h);
            }
        });

        jsRequest.execute(remoteServer + resolverUrl);
    }

    /**
     * Session of the last opened order. The back key uses it to reload the job list when leaving
     * the job screen.
     */
    private String id_vehicle;

    /**
     * Loads the job list for an order session and records the session first, so the back key can
     * return to this list later.
     */
    private void searchWorks(final String session) {

        id_vehicle = session;

        SharedPreferences pref = getSharedPreferences("login_detail", Context.MODE_PRIVATE);
        final String sidAzienda = pref.getString("sidAzienda", null);

        showLoadAndHideAll();

        String sidCode = sidAzienda.substring(0, 8);
        String resolverUrl = "api/resolve-sid/code/" + sidCode;
        String remoteServer = localConfig.get("REMOTE_SERVER_QUERY");

        JsonGenericRequest jsRequest = new JsonGenericRequest();

        jsRequest.setCallback(new IJsonRequestCallback() {
            @Override
            public void onJsonRequestFinished(JSONObject result) {
                Hashtable<String, String> h = new Hashtable<>();
                h.put("session", session);
                endGetHostTask(result, "WORK_LIST", h);
            }
        });

        jsRequest.execute(remoteServer + resolverUrl);
    }

    /**
     * current_job_row is the row that the action buttons send. current_status decides which
     * buttons are enabled and whether play restarts. current_commessa is shown in the job header.
     */
    private String current_job_row;
    private String current_status;
    private String current_commessa;

    /**
     * Opens one job. The title is set at once, then a status request runs, and its reply fills the
     * time, order code and buttons. A missing sid closes the activity.
     */
    private void doWork(final String job_row, String job_descr) {

        SharedPreferences pref = getSharedPreferences("login_detail", Context.MODE_PRIVATE);
        final String sidAzienda = pref.getString("sidAzienda", null);

        if (sidAzienda == null || sidAzienda.equals("")) {

            Toast.makeText(TimbratureVeicoliActivity.this, "Nessun elemento trovato per questa ricerca", Toast.LENGTH_SHORT).show();

            finish();

            return;
        }

        TextView job_name = findViewById(R.id.job_name);
        job_name.setText(job_descr);

        showLoadAndHideAll();

        String sidCode = sidAzienda.substring(0, 8);
        String resolverUrl = "api/resolve-sid/code/" + sidCode;
        String remoteServer = localConfig.get("REMOTE_SERVER_QUERY");

        JsonGenericRequest jsRequest = new JsonGenericRequest();

        jsRequest.setCallback(new IJsonRequestCallback() {
            @Override
            public void onJsonRequestFinished(JSONObject result) {
                Hashtable<String, String> h = new Hashtable<>();
                h.put("sidAzienda", sidAzienda);

                if (job_row != null) {

                    // Set in the resolver callback, just before the status request, so it names
                    // the row whose status is being loaded.
                    current_job_row = job_row;
                    h.put("job_row", job_row);
                }

                endGetHostTask(result, "WORK_STATUS", h);
            }
        });

        jsRequest.execute(remoteServer + resolverUrl);
    }

    /**
     * The back key moves up one screen: from a job to its job list, and from the job list to the
     * car list when the car list was the entry screen. In every other case the activity finishes
     * with RESULT_OK.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if ((keyCode == KeyEvent.KEYCODE_BACK)) {

            if (work_scroll.getVisibility() == View.VISIBLE) {

                searchWorks(id_vehicle);
            } else if (third_scroll.getVisibility() == View.VISIBLE) {

                // Only when neither rifinterno nor commessa was given is there a car list to
                // return to. Otherwise the job list was the entry screen, and back closes the
                // activity.
                if (rifinterno == null || rifinterno.equals("")) {

                    if (commessa == null || commessa.equals("")) {

                        populateCars();

                        return true;
                    }
                }

                setResult(RESULT_OK);
                finish();
            } else {

                setResult(RESULT_OK);
                finish();
            }

            // Consuming the key stops the default back handling from also closing the activity.
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Hides every screen, the search field and the profile label, and shows the spinner with its
     * text. Each reply handler then shows the one screen it fills.
     */
    private void showLoadAndHideAll() {

        second_scroll.setVisibility(View.GONE);
        search_car.setVisibility(View.GONE);
        third_scroll.setVisibility(View.GONE);
        work_scroll.setVisibility(View.GONE);
        worker_code_intermediate_textview.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        loading_text.setVisibility(View.VISIBLE);
    }

    /**
     * Maps current_status to a label and to the enabled and disabled images for each action.
     * current_status must not be null. An unknown code changes nothing.
     */
    private void setStatusUtil() {

        if (current_status.equals(STATUS_NEW)) {

            job_status.setText("NON INIZIATO");
            // A new job can only be started; pause and stop stay disabled.
            play_button.setVisibility(View.VISIBLE);
            play_button_disabled.setVisibility(View.GONE);
            pause_button.setVisibility(View.GONE);
            pause_button_disabled.setVisibility(View.VISIBLE);
            stop_button.setVisibility(View.GONE);
            stop_button_disabled.setVisibility(View.VISIBLE);
            termina_button.setVisibility(View.GONE);
        } else if (current_status.equals(STATUS_OPEN)) {

            job_status.setText("APERTO");
            play_button.setVisibility(View.GONE);
            play_button_disabled.setVisibility(View.VISIBLE);
            // An open job can be paused or stopped, but not started again.
            pause_button.setVisibility(View.VISIBLE);
            pause_button_disabled.setVisibility(View.GONE);
            stop_button.setVisibility(View.VISIBLE);
            stop_button_disabled.setVisibility(View.GONE);
            termina_button.setVisibility(View.GONE);
        } else if (current_status.equals(STATUS_SUSPENDED)) {

            job_status.setText("SOSPESO");
            // A suspended job can be restarted with play or closed for good with the close button,
            // which is visible only in this status.
            play_button.setVisibility(View.VISIBLE);
            play_button_disabled.setVisibility(View.GONE);
            pause_button.setVisibility(View.GONE);
            pause_button_disabled.setVisibility(View.VISIBLE);
            stop_button.setVisibility(View.GONE);
            stop_button_disabled.setVisibility(View.VISIBLE);
            termina_button.setVisibility(View.VISIBLE);
        } else if (current_status.equals(STATUS_CLOSE)) {

            job_status.setText("LAVORO CHIUSO");
            // Closed and ready-for-delivery jobs disable every action.
            play_button.setVisibility(View.GONE);
            play_button_disabled.setVisibility(View.VISIBLE);
            pause_button.setVisibility(View.GONE);
            pause_button_disabled.setVisibility(View.VISIBLE);
            stop_button.setVisibility(View.GONE);
            stop_button_disabled.setVisibility(View.VISIBLE);
            termina_button.setVisibility(View.GONE);
        } else if (current_status.equals(STATUS_READY)) {

            job_status.setText("PRONTO PER LA CONSEGNA");
            play_button.setVisibility(View.GONE);
            play_button_disabled.setVisibility(View.VISIBLE);
            pause_button.setVisibility(View.GONE);
            pause_button_disabled.setVisibility(View.VISIBLE);
            stop_button.setVisibility(View.GONE);
            stop_button_disabled.setVisibility(View.VISIBLE);
            termina_button.setVisibility(View.GONE);
        }
    }
}
