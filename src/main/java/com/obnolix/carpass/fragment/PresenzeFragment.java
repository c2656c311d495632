/*
 * Runs an attendance screen: the user picks a worker code, from a server list or by scanning a QR
 * code, then the fragment loads that worker's current state and its enter, pause and exit buttons
 * send clock events. Every server call has two stages: a resolve-sid request keyed on the first
 * eight characters of sidAzienda returns host details, endGetHostTask builds the matching web
 * service URL from them, and endGetDataTask applies the reply under the same typeRequest tag.
 * sidAzienda and localConfig must be loaded before any request starts. operaio_legato_utente names
 * the worker that every clock call acts on, and isPause picks which enter action is sent. Three
 * scroll panes plus a progress overlay serve as the screens and are switched only by changing
 * their visibility.
 */
package com.obnolix.carpass.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.obnolix.carpass.QrCodeActivity;
import com.obnolix.carpass.R;
import com.obnolix.carpass.config.ConfigurationManager;
import com.obnolix.carpass.interf.IJsonRequestCallback;
import com.obnolix.carpass.util.DateHelper;
import com.obnolix.carpass.util.JsonGenericRequest;
import com.obnolix.carpass.util.NetworkUtil;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every request callback writes to views and calls getActivity(), so each reply is handled on the
 * assumption that the fragment still has its view and activity when it arrives.
 */
public class PresenzeFragment extends Fragment {

    /**
     * The enter, exit and pause buttons get their enabled state and colour from decodeResponse and
     * from the failure branch of PRESENZE_STATUS_INITIAL. Their visibility is set by enterPresenze
     * and by the RESOLVE_WORKER branch.
     */
    private Button entrata_button;
    private Button uscita_button;
    private Button pausa_button;
    /**
     * show_times loads the worker's event list into second_scroll, and back_button returns from
     * that list to main_scroll without reloading anything.
     */
    private Button show_times;
    private Button back_button;
    /**
     * search_work_0 confirms the worker code currently shown, and change_operaio_button goes back
     * to the selection pane.
     */
    private Button search_work_0;
    private Button change_operaio_button;

    /**
     * text1 and text2 both receive the same "date - time" line followed by the worker code and
     * description. text11 receives the state label built by decodeResponse, or "-" when no label
     * applies.
     */
    private TextView text1;
    private TextView text11;
    private TextView text2;
    /**
     * no_worker_text is hidden once a worker is bound and shown again only when RESOLVE_WORKER
     * fails.
     */
    private TextView no_worker_text;
    private TextView loading_text;
    /**
     * textoperaio holds the chosen worker code, and its text is what enterPresenze validates. The
     * CEM check makes it visible unless the service replies ONLY_QRCODE. Clicking it loads the
     * operator list.
     */
    private TextView textoperaio;
    private TextView operatore_select_close;

    /**
     * qrcode starts the scanner with request code 121, and the result comes back through
     * onActivityResult.
     */
    private ImageView qrcode;

    /**
     * operatore_listview sits inside the operatore_select overlay, and each row reads "code -
     * desc".
     */
    private ListView operatore_listview;

    /**
     * select_operaio_scroll is the worker selection, main_scroll holds the action buttons, and
     * second_scroll holds the event table. Most paths show one pane and hide the other two, but a
     * few leave the selection pane untouched.
     */
    private ScrollView main_scroll;
    private ScrollView second_scroll;
    private ScrollView select_operaio_scroll;

    /**
     * presenze_table is rebuilt on each PRESENZE_STATUS success: a bold header row, then one row
     * per recorded event.
     */
    private TableLayout presenze_table;

    /**
     * progressBar and loading_text are shown together while a worker's initial status loads, and
     * hidden when that load ends or fails.
     */
    private ProgressBar progressBar;

    private RelativeLayout operatore_select;

    /**
     * isPause becomes true only when decodeResponse sees status "P". While it is true, the enter
     * button sends ENTER_PAUSE_CALL (action R) instead of ENTER_CALL (action E). The statuses E, U
     * and N reset it to false.
     */
    private boolean isPause;

    /**
     * The keys read here are REMOTE_SERVER_QUERY, the base for resolve-sid, and
     * REMOTE_SERVER_CEM_BASE, the base for the presence-type check. Both are filled in
     * onCreateView before initGUI runs.
     */
    private Hashtable<String, String> localConfig;
    /**
     * Maps worker code to description and is filled by OPERATOR_LIST_FOR_MEMORY. If the same code
     * appears twice, the later item overwrites the earlier one. enterPresenze looks up the chosen
     * code here, and a code that is absent shows without a description.
     */
    private Hashtable<String, String> operaiAnagrafica;

    /**
     * Read from the "login_detail" preferences. Every request builder calls substring(0, 8) on it,
     * so by the time any request starts it must be non-null and at least eight characters long.
     */
    private String sidAzienda;
    /**
     * Set by enterPresenze or by a RESOLVE_WORKER success, then JSON-quoted into the worker_code
     * field of every wsprese0s call. It must therefore be set before any status or clock request
     * is built.
     */
    private String operaio_legato_utente;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 121 is the same request code the qrcode listener passes to startActivityForResult, so
        // results for any other request are ignored.
        if(requestCode == 121) {
            // Only a confirmed scan is handled; a cancelled scan leaves textoperaio as it was.
            if(resultCode == Activity.RESULT_OK){
                // Get new result from data
                String new_result = data.getData().toString();
                // Set default result if nothing was found
                if(new_result == null) new_result = "-";
                if(new_result.equals("")) new_result = "-";
                String result_processed = "-";

                // Only a 33-character result yields a code: the characters at indexes 10, 21 and
                // 32 are joined. For example, 'A' at 10, 'B' at 21 and 'C' at 32 give "ABC". Any
                // other length keeps "-".
                if(new_result.length() == 33) {
                    result_processed = new_result.substring(10, 11);
                    result_processed += new_result.substring(21, 22);
                    result_processed += new_result.substring(32, 33);
                }

                if(requestCode == 121) {
                    // A successful scan goes straight on to the status lookup. A "-" result makes
                    // enterPresenze show the missing-code toast instead.
                    textoperaio.setText(result_processed); // Show results
                    enterPresenze(); // Auto trigger enter presenze (virtually click on it)
                }
            }
        }
    }

    /**
     * Inflates the layout, shows the app version, binds every view, tints the spinner and loads
     * the configuration, then calls initGUI. initGUI reads localConfig and starts a request right
     * away, so the configuration must be in place before it runs.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_presenze, container, false);

        // If the version lookup throws, the label keeps the text it has in the layout.
        try {
            PackageManager manager = rootView.getContext().getPackageManager();
            PackageInfo info = manager.getPackageInfo(rootView.getContext().getPackageName(), 0);
            String version = info.versionName;

            TextView versione_app = (TextView) rootView.findViewById(R.id.versione_app);
            versione_app.setText(getString(R.string.version) + " " + version);
        } catch(Exception ex) {
            // SILENT FAIL: Lasciamo vuoto se fallisce
        }

        this.text1 = (TextView) rootView.findViewById(R.id.text1);
        this.text11 = (TextView) rootView.findViewById(R.id.text11);
        this.text2 = (TextView) rootView.findViewById(R.id.text2);
        this.show_times = (Button) rootView.findViewById(R.id.show_times);
        this.back_button = (Button) rootView.findViewById(R.id.back_button);
        this.entrata_button = (Button) rootView.findViewById(R.id.entrata_button);
        this.uscita_button = (Button) rootView.findViewById(R.id.uscita_button);
        this.pausa_button = (Button) rootView.findViewById(R.id.pausa_button);
        this.no_worker_text = (TextView) rootView.findViewById(R.id.no_worker_text);
        this.main_scroll = (ScrollView) rootView.findViewById(R.id.main_scroll);
        this.second_scroll = (ScrollView) rootView.findViewById(R.id.second_scroll);
        this.presenze_table = (TableLayout) rootView.findViewById(R.id.presenze_table);
        this.progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
        this.loading_text = (TextView) rootView.findViewById(R.id.loading_text);

        this.select_operaio_scroll = (ScrollView) rootView.findViewById(R.id.select_operaio_scroll);

        this.textoperaio = (TextView) rootView.findViewById(R.id.textoperaio);
        this.search_work_0 = (Button) rootView.findViewById(R.id.search_work_0);
        this.change_operaio_button = (Button) rootView.findViewById(R.id.change_operaio_button);
        this.qrcode = (ImageView) rootView.findViewById(R.id.qrcode);

        this.operatore_select = (RelativeLayout) rootView.findViewById(R.id.operatore_select);
        this.operatore_select_close = (TextView) rootView.findViewById(R.id.operatore_select_close);
        this.operatore_listview = (ListView) rootView.findViewById(R.id.operatore_listview);

        // SRC_IN replaces the drawable's own colour with the accent colour while keeping its
        // shape.
        progressBar.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(getActivity(), R.color.colorAccent), PorterDuff.Mode.SRC_IN);

        // The configuration comes from the raw resource, and the keys used later are read from its
        // local table.
        ConfigurationManager configurationManager = new ConfigurationManager();
        configurationManager.initConfiguration(getActivity(), R.raw.config);
        this.localConfig = configurationManager.getLocalConfiguration();

        // Runs last because it needs every bound view and localConfig.
        this.initGUI();

        return rootView;

    }

    /**
     * Reads sidAzienda and checks connectivity. When offline, it only shows a toast: no listener
     * is attached and no startup request is made, so the controls stay inert until this view is
     * created again. When online, it shows the selection pane, attaches every listener and starts
     * the CEM check, which in turn triggers the operator preload.
     */
    private void initGUI() {

        // A new map on each call drops any descriptions from an earlier load. The map is filled
        // asynchronously, so if enterPresenze runs before the preload finishes, it shows the code
        // without a description.
        this.operaiAnagrafica = new Hashtable<String, String>();

        SharedPreferences prefs_login_detail = getActivity().getSharedPreferences("login_detail", Context.MODE_PRIVATE);

        // Returns null when no login detail is stored.
        this.sidAzienda = prefs_login_detail.getString("sidAzienda", null); // Carichiamo l'identificativo aziendale

        prefs_login_detail.getString("username", null);

        // Controllo connessione Internet
        NetworkUtil networkUtil = new NetworkUtil();
        if(!networkUtil.isOnline(getActivity())) {
            Toast.makeText(getActivity(), "Controlla la tua connessione ad internet per accedere a questa sezione", Toast.LENGTH_SHORT).show();
        } else {

        // Inizializzo interfaccia
        select_operaio_scroll.setVisibility(View.VISIBLE);
        main_scroll.setVisibility(View.GONE);
        second_scroll.setVisibility(View.GONE);

        // Listeners
        entrata_button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                NetworkUtil networkUtil = new NetworkUtil();
                if(!networkUtil.isOnline(getActivity())) {
                    Toast.makeText(getActivity(), "Hai bisogno di una connessione ad internet per accedere a questa funzione", Toast.LENGTH_SHORT).show();
                    return;
                }

                new AlertDialog.Builder(getActivity())
                        .setTitle("Conferma operazione")
                        .setMessage("Vuoi confermare l'operazione?")
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {

                                // The host lookup uses the first eight characters; for example,
                                // "ABCDEFGH12" gives "ABCDEFGH". The full sidAzienda is still
                                // passed on as the dealer.
                                String codice = sidAzienda.substring(0, 8);
                                String urlRemoteServerQuery = localConfig.get("REMOTE_SERVER_QUERY");

                                JsonGenericRequest jsonGenericRequest = new JsonGenericRequest();
                                jsonGenericRequest.setCallback(new IJsonRequestCallback() {
                                    @Override
                                    public void onJsonRequestFinished(JSONObject response) {
                                        Hashtable<String, String> data = new Hashtable<String, String>();
                                        // The map carries the full sidAzienda to endGetHostTask,
                                        // which sends it as the "dealer" field.
                                        data.put("sidAzienda", sidAzienda);

                                        if (isPause) {
                                            endGetHostTask(response, "ENTER_PAUSE_CALL", data);
                                        } else {
                                            endGetHostTask(response, "ENTER_CALL", data);
                                        }
                                    }
                                });

                                jsonGenericRequest.execute(urlRemoteServerQuery + "api/resolve-sid/code/" + codice);

                            }})
                        .setNegativeButton(android.R.string.no, null).show();
            }
        });

        // Same confirm-and-resolve sequence as the enter button, tagged EXIT_CALL, which sends
        // action U.
        uscita_button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                NetworkUtil networkUtil = new NetworkUtil();
                if(!networkUtil.isOnline(getActivity())) {
                    Toast.makeText(getActivity(), "Hai bisogno di una connessione ad internet per accedere a questa funzione", Toast.LENGTH_SHORT).show();
                    return;
                }

                new AlertDialog.Builder(getActivity())
                        .setTitle("Conferma operazione")
                        .setMessage("Vuoi confermare l'operazione?")
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {

                                String codice = sidAzienda.substring(0, 8);
                                String urlRemoteServerQuery = localConfig.get("REMOTE_SERVER_QUERY");

                                JsonGenericRequest jsonGenericRequest = new JsonGenericRequest();
                                jsonGenericRequest.setCallback(new IJsonRequestCallback() {
                                    @Override
                                    public void onJsonRequestFinished(JSONObject response) {
                                        Hashtable<String, String> data = new Hashtable<String, String>();
                                        data.put("sidAzienda", sidAzienda);

                                        endGetHostTask(response, "EXIT_CALL", data);
                                    }
                                });

                                jsonGenericRequest.execute(urlRemoteServerQuery + "api/resolve-sid/code/" + codice);

                            }})
                        .setNegativeButton(android.R.string.no, null).show();
            }
        });

        // Same sequence again, tagged PAUSA_CALL, which sends action P.
        pausa_button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                NetworkUtil networkUtil = new NetworkUtil();
                if(!networkUtil.isOnline(getActivity())) {
                    Toast.makeText(getActivity(), "Hai bisogno di una connessione ad internet per accedere a questa funzione", Toast.LENGTH_SHORT).show();
                    return;
                }

                new AlertDialog.Builder(getActivity())
                        .setTitle("Conferma operazione")
                        .setMessage("Vuoi confermare l'operazione?")
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {

                                String codice = sidAzienda.substring(0, 8);
                                String urlRemoteServerQuery = localConfig.get("REMOTE_SERVER_QUERY");

                                JsonGenericRequest jsonGenericRequest = new JsonGenericRequest();
                                jsonGenericRequest.setCallback(new IJsonRequestCallback() {
                                    @Override
                                    public void onJsonRequestFinished(JSONObject response) {
                                        Hashtable<String, String> data = new Hashtable<String, String>();
                                        data.put("sidAzienda", sidAzienda);

                                        endGetHostTask(response, "PAUSA_CALL", data);
                                    }
                                });

                                jsonGenericRequest.execute(urlRemoteServerQuery + "api/resolve-sid/code/" + codice);

                            }})
                        .setNegativeButton(android.R.string.no, null).show();
            }
        });

        // Read-only, so there is no confirmation. The PRESENZE_STATUS tag sends action V, and a
        // reply carrying a current status fills presenze_table and switches to second_scroll.
        show_times.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                NetworkUtil networkUtil = new NetworkUtil();
                if(!networkUtil.isOnline(getActivity())) {
                    Toast.makeText(getActivity(), "Hai bisogno di una connessione ad internet per accedere a questa funzione", Toast.LENGTH_SHORT).show();
                    return;
                }

                String codice = sidAzienda.substring(0, 8);
                String urlRemoteServerQuery = localConfig.get("REMOTE_SERVER_QUERY");

                JsonGenericRequest jsonGenericRequest = new JsonGenericRequest();
                jsonGenericRequest.setCallback(new IJsonRequestCallback() {
                    @Override
                    public void onJsonRequestFinished(JSONObject response) {
                        Hashtable<String, String> data = new Hashtable<String, String>();
                        data.put("sidAzienda", sidAzienda);

                        endGetHostTask(response, "PRESENZE_STATUS", data);
                    }
                });

                jsonGenericRequest.execute(urlRemoteServerQuery + "api/resolve-sid/code/" + codice);

            }
        });

        // Returns to the action buttons without refreshing the worker's state.
        back_button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                second_scroll.setVisibility(View.GONE);
                main_scroll.setVisibility(View.VISIBLE);
            }
        });

        // Unlike the action buttons, this does not check connectivity; an unreachable service ends
        // in the generic error reset. A successful OPERATOR_LIST reply opens the selection
        // overlay.
        textoperaio.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                String codice = sidAzienda.substring(0, 8);
                String urlRemoteServerQuery = localConfig.get("REMOTE_SERVER_QUERY");

                JsonGenericRequest jsonGenericRequest = new JsonGenericRequest();
                jsonGenericRequest.setCallback(new IJsonRequestCallback() {
                    @Override
                    public void onJsonRequestFinished(JSONObject response) {
                        Hashtable<String, String> data = new Hashtable<String, String>();
                        data.put("sidAzienda", sidAzienda);

                        endGetHostTask(response, "OPERATOR_LIST", data);
                    }
                });

                jsonGenericRequest.execute(urlRemoteServerQuery + "api/resolve-sid/code/" + codice);

            }
        });

        // Closes the overlay and leaves the current code unchanged.
        operatore_select_close.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                operatore_select.setVisibility(View.GONE);
            }
        });

        operatore_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String selectedItem = (String) parent.getItemAtPosition(position);
                // Keeps the text before the first hyphen: "A01 - Name" gives "A01". A code that
                // itself contains a hyphen would be cut at that hyphen.
                String selectedItemSplit = selectedItem.split("-")[0].trim();
                textoperaio.setText(selectedItemSplit);
                operatore_select.setVisibility(View.GONE);
            }
        });

        // Confirms the code currently shown in textoperaio and starts its status load.
        search_work_0.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                enterPresenze();
            }
        });

        // Also hides the progress overlay, so the user can return to selection while a load is
        // pending. A reply that arrives later can still switch the panes.
        change_operaio_button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                progressBar.setVisibility(View.GONE);
                loading_text.setVisibility(View.GONE);
                select_operaio_scroll.setVisibility(View.VISIBLE);
                main_scroll.setVisibility(View.GONE);
                second_scroll.setVisibility(View.GONE);

            }
        });

        qrcode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The scanner's reply comes back to onActivityResult with request code 121.
                Intent intent = new Intent(getActivity(), QrCodeActivity.class);
                startActivityForResult(intent, 121);

            }
        });

        // Controllo con server CEM per determinare se è possibile eseguire la lista degli operatori
        String urlRemoteServerCEMBase = localConfig.get("REMOTE_SERVER_CEM_BASE");

        // The CEM check runs first; its callback then resolves the host for the operator preload.
        JsonGenericRequest jsonGenericRequest = new JsonGenericRequest();
        jsonGenericRequest.setCallback(new IJsonRequestCallback() {
            @Override
            public void onJsonRequestFinished(JSONObject response) {
                // optString returns "" when the key is absent, and an unreachable service gives no
                // reply at all, so any reply other than ONLY_QRCODE enables manual worker entry.
                String type = response != null ? response.optString("response") : null;
                if(type == null || !type.equals("ONLY_QRCODE")) {
                    textoperaio.setVisibility(View.VISIBLE);
                }

                // This runs after the visibility check whatever the CEM reply was, so the preload
                // is attempted even when the reply is missing or is ONLY_QRCODE.
                String codice = sidAzienda.substring(0, 8);
                String urlRemoteServerQuery = localConfig.get("REMOTE_SERVER_QUERY");

                JsonGenericRequest jsonGenericRequest = new JsonGenericRequest();
                jsonGenericRequest.setCallback(new IJsonRequestCallback() {
                    @Override
                    public void onJsonRequestFinished(JSONObject response) {
                        Hashtable<String, String> data = new Hashtable<String, String>();
                        data.put("sidAzienda", sidAzienda);

                        endGetHostTask(response, "OPERATOR_LIST_FOR_MEMORY", data);
                    }
                });

                jsonGenericRequest.execute(urlRemoteServerQuery + "api/resolve-sid/code/" + codice);

            }
        });

        // This check sends the full sidAzienda, not the eight-character code.
        jsonGenericRequest.execute(urlRemoteServerCEMBase + "mobile/checkpresenzetype?sidAzienda=" + sidAzienda);

            }

    }

    /**
     * Rejects an empty code or "-", the placeholder that onActivityResult sets for an unreadable
     * scan. Otherwise it shows the loading overlay, fills both labels, binds the worker and
     * requests PRESENZE_STATUS_INITIAL. On success that request opens main_scroll; on failure it
     * returns to selection.
     */
    private void enterPresenze() {

        String text = textoperaio.getText().toString();

        if(text.equals("") || text.equals("-")) {
            Toast.makeText(getActivity(), "Valorizza la matricola operaio", Toast.LENGTH_SHORT).show();
        } else {
            DateHelper dateHelper = new DateHelper();
            // All three panes stay hidden until the initial status reply decides which one to
            // show.
            progressBar.setVisibility(View.VISIBLE);
            loading_text.setVisibility(View.VISIBLE);
            select_operaio_scroll.setVisibility(View.GONE);
            main_scroll.setVisibility(View.GONE);
            second_scroll.setVisibility(View.GONE);

            // For code "A01" with description "X", the suffix becomes " - X", so the label's
            // second line reads "A01 - X". A code without a description shows "A01" alone.
            String operaioDesc = operaiAnagrafica.get(text);
            if (operaioDesc != null && !operaioDesc.equals("")) {
                operaioDesc = " - " + operaioDesc;
            } else {
                operaioDesc = "";
            }

            // Must be bound before the request, because endGetHostTask reads this field when it
            // builds the URL.
            this.operaio_legato_utente = text;

            text1.setText(dateHelper.dateNowToUsr() + " - " + dateHelper.timeNowToUsr() + "\n" + text + operaioDesc);
            text2.setText(dateHelper.dateNowToUsr() + " - " + dateHelper.timeNowToUsr() + "\n" + text + operaioDesc);
            no_worker_text.setVisibility(View.GONE);
            // The buttons become visible here, but decodeResponse sets whether they are enabled
            // once the status arrives.
            show_times.setVisibility(View.VISIBLE);
            entrata_button.setVisibility(View.VISIBLE);
            uscita_button.setVisibility(View.VISIBLE);
            pausa_button.setVisibility(View.VISIBLE);

            String codice = sidAzienda.substring(0, 8);
            String urlRemoteServerQuery = localConfig.get("REMOTE_SERVER_QUERY");

            JsonGenericRequest jsonGenericRequest = new JsonGenericRequest();
            jsonGenericRequest.setCallback(new IJsonRequestCallback() {
                @Override
                public void onJsonRequestFinished(JSONObject response) {
                    Hashtable<String, String> data = new Hashtable<String, String>();
                    data.put("sidAzienda", sidAzienda);

                    endGetHostTask(response, "PRESENZE_STATUS_INITIAL", data);
                }
            });

            jsonGenericRequest.execute(urlRemoteServerQuery + "api/resolve-sid/code/" + codice);

        }

    }

    /**
     * Second stage of every action. It takes the resolve-sid response, builds the web service URL
     * from the first element of "data", and sends the request that matches typeRequest. Its reply
     * is handed to endGetDataTask under the same typeRequest. A null response, a status other than
     * SUCCESS and a parse error (such as an empty "data") reach endGetDataTask as a null reply,
     * which hides the progress bar, shows a generic error and goes back to worker selection.
     */
    void endGetHostTask(JSONObject jObject, String typeRequest, Hashtable<String, String> data) {
        // A null reply, such as one from an unreachable host, goes straight to the generic reset
        // in endGetDataTask.
        if(jObject != null) {
            try {
                // Creo l'oggetto json
                JSONObject jsonObject        = jObject;

                // optString returns "" for a missing key, so a reply without a status fails the
                // comparison.
                String status = jsonObject.optString("status");
                if(status != null && status.equals("SUCCESS")) {
                    System.out.println("DEBUG - Status: " + status);

                    // The typeRequest and sidAzienda values are copied into final locals so that
                    // the inner callbacks can use them.
                    final String typeRequestFinal = typeRequest;
                    final String sidAziendaFinal = data.get("sidAzienda");

                    // getJSONArray, getJSONObject(0) and getString throw JSONException when an
                    // element is missing. The catch below turns that into a null reply.
                    JSONArray jsonCompaniesArray = jsonObject.getJSONArray("data");

                    JSONObject jsonCompaniesObj  = jsonCompaniesArray.getJSONObject(0);

                    final String urlbase = jsonCompaniesObj.getString("urlbase");
                    final String portawsedms = jsonCompaniesObj.getString("portawsedms");
                    final String urlwsedms = jsonCompaniesObj.getString("urlwsedms");

                    // Both operator tags send the same request; endGetDataTask decides whether the
                    // items fill the overlay list or the description map.
                    if(typeRequest != null && (typeRequest.equals("OPERATOR_LIST") || typeRequest.equals("OPERATOR_LIST_FOR_MEMORY"))) {
                        JsonGenericRequest jsonGenericRequest = new JsonGenericRequest();
                        jsonGenericRequest.setCallback(new IJsonRequestCallback() {
                            @Override
                            public void onJsonRequestFinished(JSONObject response) {
                                System.out.println("DEBUG - Ritorno del ws: " + response);
                                endGetDataTask(response, typeRequestFinal);
                            }
                        });

                        // With urlbase U, portawsedms 8080 and urlwsedms /p, the URL is
                        // U:8080/p/wstbges0s.cgi? followed by the raw JSON
                        // {"dealer":...,"typeKey":"OMATO"}.
                        String reqUrl = urlbase + ":" + portawsedms + urlwsedms + "/wstbges0s.cgi?{\"dealer\":\"" + sidAziendaFinal + "\",\"typeKey\":\"OMATO\"}";
                        System.out.println("DEBUG - reqUrl: " + reqUrl);
                        jsonGenericRequest.execute(reqUrl);
                    }

                    if(typeRequest != null && (typeRequest.equals("PRESENZE_STATUS") || typeRequest.equals("PRESENZE_STATUS_INITIAL"))) {
                        JsonGenericRequest jsonGenericRequest = new JsonGenericRequest();
                        jsonGenericRequest.setCallback(new IJsonRequestCallback() {
                            @Override
                            public void onJsonRequestFinished(JSONObject response) {
                                System.out.println("DEBUG - Ritorno del ws: " + response);
                                endGetDataTask(response, typeRequestFinal);
                            }
                        });

                        // Every wsprese0s call differs only in its action letter: V reads the
                        // status, E enters, R returns from pause, U exits and P pauses.
                        // JSONObject.quote escapes quotes and backslashes in the worker code, so a
                        // code such as A"1 is sent as "A\"1".
                        String reqUrl = urlbase + ":" + portawsedms + urlwsedms + "/wsprese0s.cgi?{\"dealer\":\"" + sidAziendaFinal + "\",\"worker_code\":" + JSONObject.quote(operaio_legato_utente) + ",\"action\":\"V\"}";
                        System.out.println("DEBUG - reqUrl: " + reqUrl);
                        jsonGenericRequest.execute(reqUrl);
                    }

                    if(typeRequest != null && typeRequest.equals("ENTER_CALL")) {
                        JsonGenericRequest jsonGenericRequest = new JsonGenericRequest();
                        jsonGenericRequest.setCallback(new IJsonRequestCallback() {
                            @Override
                            public void onJsonRequestFinished(JSONObject response) {
                                System.out.println("DEBUG - Ritorno del ws: " + response);
                                endGetDataTask(response, typeRequestFinal);
                            }
                        });

                        // Action E records an entry. It is sent only when isPause was false at
                        // resolve time.
                        String reqUrl = urlbase + ":" + portawsedms + urlwsedms + "/wsprese0s.cgi?{\"dealer\":\"" + sidAziendaFinal + "\",\"worker_code\":" + JSONObject.quote(operaio_legato_utente) + ",\"action\":\"E\"}";
                        System.out.println("DEBUG - reqUrl: " + reqUrl);
                        jsonGenericRequest.execute(reqUrl);
                    }

                    if(typeRequest != null && typeRequest.equals("ENTER_PAUSE_CALL")) {
                        JsonGenericRequest jsonGenericRequest = new JsonGenericRequest();
                        jsonGenericRequest.setCallback(new IJsonRequestCallback() {
                            @Override
                            public void onJsonRequestFinished(JSONObject response) {
                                System.out.println("DEBUG - Ritorno del ws: " + response);
                                endGetDataTask(response, typeRequestFinal);
                            }
                        });

                        // Action R records a return from pause. It is sent only when isPause was
                        // true.
                        String reqUrl = urlbase + ":" + portawsedms + urlwsedms + "/wsprese0s.cgi?{\"dealer\":\"" + sidAziendaFinal + "\",\"worker_code\":" + JSONObject.quote(operaio_legato_utente) + ",\"action\":\"R\"}";
                        System.out.println("DEBUG - reqUrl: " + reqUrl);
                        jsonGenericRequest.execute(reqUrl);
                    }

                    if(typeRequest != null && typeRequest.equals("EXIT_CALL")) {
                        JsonGenericRequest jsonGenericRequest = new JsonGenericRequest();
                        jsonGenericRequest.setCallback(new IJsonRequestCallback() {
                            @Override
                            public void onJsonRequestFinished(JSONObject response) {
                                System.out.println("DEBUG - Ritorno del ws: " + response);
                                endGetDataTask(response, typeRequestFinal);
                            }
                        });

                        // Action U records an exit.
                        String reqUrl = urlbase + ":" + portawsedms + urlwsedms + "/wsprese0s.cgi?{\"dealer\":\"" + sidAziendaFinal + "\",\"worker_code\":" + JSONObject.quote(operaio_legato_utente) + ",\"action\":\"U\"}";
                        System.out.println("DEBUG - reqUrl: " + reqUrl);
                        jsonGenericRequest.execute(reqUrl);
                    }

                    if(typeRequest != null && typeRequest.equals("PAUSA_CALL")) {
                        JsonGenericRequest jsonGenericRequest = new JsonGenericRequest();
                        jsonGenericRequest.setCallback(new IJsonRequestCallback() {
                            @Override
                            public void onJsonRequestFinished(JSONObject response) {
                                System.out.println("DEBUG - Ritorno del ws: " + response);
                                endGetDataTask(response, typeRequestFinal);
                            }
                        });

                        // Action P records the start of a pause.
                        String reqUrl = urlbase + ":" + portawsedms + urlwsedms + "/wsprese0s.cgi?{\"dealer\":\"" + sidAziendaFinal + "\",\"worker_code\":" + JSONObject.quote(operaio_legato_utente) + ",\"action\":\"P\"}";
                        System.out.println("DEBUG - reqUrl: " + reqUrl);
                        jsonGenericRequest.execute(reqUrl);
                    }

                } else {
                    // A status other than SUCCESS is handled the same way as no reply.
                    endGetDataTask(null, typeRequest);
                }

            } catch (Exception e) {
                // Gestione eccezioni con il parsing del JSON
                e.printStackTrace();
                // Any missing host field ends here and shows the generic error.
                endGetDataTask(null, typeRequest);
            }
        } else {
            endGetDataTask(null, typeRequest);
        }
    }

    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    public void onDetach() {
        super.onDetach();
    }

    /**
     * Applies a web service reply according to typeRequest. Each tag has its own if-block, and
     * since the tags are distinct strings, at most one block runs. A null reply resets to worker
     * selection with a generic toast. Any exception inside a block, such as a missing "code" or
     * "desc", is caught and causes the same reset.
     */
    void endGetDataTask(JSONObject jObject, String typeRequest) {
        DateHelper dateHelper = new DateHelper();

        if(jObject != null) {
            try {
                JSONObject jsonObject;

                // On success, this branch takes the first entry of "data", binds its worker_code,
                // shows code and name in both labels and requests PRESENZE_STATUS_INITIAL. On
                // failure, it shows main_scroll with no worker, hides the action buttons and
                // toasts the server message or a generic one.
                if(typeRequest != null && typeRequest.equals("RESOLVE_WORKER")) {
                    String status = jObject.optString("status");
                    if(status.equals("SUCCESS")) {
                        JSONArray dataArray = jObject.optJSONArray("data");
                        jsonObject = null;
                        try {
                            jsonObject = dataArray.getJSONObject(0);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        String worker_code = jsonObject.optString("worker_code");
                        String worker_name = jsonObject.optString("worker_name");

                        // Bound before the follow-up request, because endGetHostTask quotes this
                        // field into the status URL.
                        this.operaio_legato_utente = worker_code;

                        System.out.println("DEBUG - TROVATO OPERAIO: " + worker_code);

                        text1.setText(dateHelper.dateNowToUsr() + " - " + dateHelper.timeNowToUsr() + "\n" + worker_code + " - " + worker_name);
                        text2.setText(dateHelper.dateNowToUsr() + " - " + dateHelper.timeNowToUsr() + "\n" + worker_code + " - " + worker_name);
                        no_worker_text.setVisibility(View.GONE);
                        show_times.setVisibility(View.VISIBLE);
                        entrata_button.setVisibility(View.VISIBLE);
                        uscita_button.setVisibility(View.VISIBLE);
                        pausa_button.setVisibility(View.VISIBLE);

                        String codice = sidAzienda.substring(0, 8);
                        String urlRemoteServerQuery = localConfig.get("REMOTE_SERVER_QUERY");

                        JsonGenericRequest jsonGenericRequest = new JsonGenericRequest();
                        jsonGenericRequest.setCallback(new IJsonRequestCallback() {
                            @Override
                            public void onJsonRequestFinished(JSONObject response) {
                                Hashtable<String, String> data = new Hashtable<String, String>();
                                data.put("sidAzienda", sidAzienda);

                                endGetHostTask(response, "PRESENZE_STATUS_INITIAL", data);
                            }
                        });

                        jsonGenericRequest.execute(urlRemoteServerQuery + "api/resolve-sid/code/" + codice);

                    } else {
                        // The main pane is shown here with only the no-worker text, so the user
                        // has to pick another code.
                        progressBar.setVisibility(View.GONE);
                        loading_text.setVisibility(View.GONE);
                        main_scroll.setVisibility(View.VISIBLE);
                        second_scroll.setVisibility(View.GONE);

                        text1.setText("-");
                        text2.setText("-");
                        no_worker_text.setVisibility(View.VISIBLE);
                        show_times.setVisibility(View.GONE);
                        entrata_button.setVisibility(View.GONE);
                        uscita_button.setVisibility(View.GONE);
                        pausa_button.setVisibility(View.GONE);

                        String messaggioTemp = jObject.optString("message");

                        if(messaggioTemp == null || messaggioTemp.trim().equals(""))
                            Toast.makeText(getActivity(), "Errore generico durante il recupero dello stato attuale. Contatta l'amministratore di sistema.", Toast.LENGTH_SHORT).show();
                        else
                            Toast.makeText(getActivity(), messaggioTemp, Toast.LENGTH_SHORT).show();

                    }

                }

                // Builds one "code - desc" row per item and opens the overlay. An item without
                // either key throws, which leads to the outer catch.
                if(typeRequest != null && typeRequest.equals("OPERATOR_LIST")) {
                    String status = jObject.optString("status");
                    if(status.equals("SUCCESS")) {
                        JSONArray itemsArray = jObject.optJSONArray("items");

                        List<String> operatori = new ArrayList<String>();

                        for (int i = 0; i < itemsArray.length(); i++) {
                            JSONObject arrObj = itemsArray.getJSONObject(i);

                            String code = arrObj.getString("code");
                            String desc = arrObj.getString("desc");

                            operatori.add(code + " - " + desc);
                        }

                        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, operatori);

                        operatore_listview.setAdapter(arrayAdapter);
                        operatore_select.setVisibility(View.VISIBLE);

                    } else {
                        Toast.makeText(getActivity(), "Errore durante il recupero della lista operatori", Toast.LENGTH_SHORT).show();
                    }
                }

                // A failed preload is silent: the map keeps what it already holds, and later codes
                // simply show without a description.
                if(typeRequest != null && typeRequest.equals("OPERATOR_LIST_FOR_MEMORY")) {
                    String status = jObject.optString("status");
                    if(status.equals("SUCCESS")) {
                        JSONArray itemsArray = jObject.optJSONArray("items");

                        for (int i = 0; i < itemsArray.length(); i++) {
                            JSONObject arrObj = itemsArray.getJSONObject(i);

                            String code = arrObj.getString("code");
                            String desc = arrObj.getString("desc");

                            operaiAnagrafica.put(code, desc);
                        }
                    }
                }

                // On success, decodeResponse sets the buttons and state label, then main_scroll is
                // shown. On failure, all three buttons are disabled and greyed and the view
                // returns to selection, so a failed lookup cannot leave usable buttons behind.
                if(typeRequest != null && typeRequest.equals("PRESENZE_STATUS_INITIAL")) {
                    String status = jObject.optString("status");
                    if(status.equals("SUCCESS")) {

                        String current_status = jObject.optString("current_status");
                        String messaggioTemp = jObject.optString("message");

                        this.decodeResponse(current_status, messaggioTemp);

                        progressBar.setVisibility(View.GONE);
                        loading_text.setVisibility(View.GONE);
                        select_operaio_scroll.setVisibility(View.GONE);
                        main_scroll.setVisibility(View.VISIBLE);
                        second_scroll.setVisibility(View.GONE);
                    } else {
                        entrata_button.setEnabled(false);
                        pausa_button.setEnabled(false);
                        uscita_button.setEnabled(false);

                        entrata_button.setBackgroundColor(Color.parseColor("#dedede"));
                        pausa_button.setBackgroundColor(Color.parseColor("#dedede"));
                        uscita_button.setBackgroundColor(Color.parseColor("#dedede"));

                        progressBar.setVisibility(View.GONE);
                        loading_text.setVisibility(View.GONE);
                        select_operaio_scroll.setVisibility(View.VISIBLE);
                        main_scroll.setVisibility(View.GONE);
                        second_scroll.setVisibility(View.GONE);

                        // optString returns "" rather than null, so the blank check is what
                        // selects the generic text.
                        String messaggioTemp = jObject.optString("message");

                        if(messaggioTemp == null || messaggioTemp.trim().equals(""))
                            Toast.makeText(getActivity(), "Errore generico durante il recupero dello stato attuale. Contatta l'amministratore di sistema.", Toast.LENGTH_SHORT).show();
                        else
                            Toast.makeText(getActivity(), messaggioTemp, Toast.LENGTH_SHORT).show();

                    }

                }

                // Shows the day's events. getString throws when current_status is absent, leading
                // to the outer catch. A present but blank status only toasts, with no table.
                if(typeRequest != null && typeRequest.equals("PRESENZE_STATUS")) {
                    String status = jObject.optString("status");
                    if(status.equals("SUCCESS")) {

                        String current_status = jObject.getString("current_status");

                        if(current_status != null && !current_status.trim().equals("")) {
                            // Clears the table so that repeated requests do not stack rows.
                            presenze_table.removeAllViews();

                            LayoutInflater inflater = getActivity().getLayoutInflater();
                            View view = inflater.inflate(R.layout.table_row, null);
                            TextView colonna_1 = (TextView) view.findViewById(R.id.colonna_1);
                            TextView colonna_2 = (TextView) view.findViewById(R.id.colonna_2);

                            colonna_1.setText("OPERAZIONE");
                            colonna_2.setText("ORA");

                            colonna_1.setTypeface(null, Typeface.BOLD);
                            colonna_2.setTypeface(null, Typeface.BOLD);

                            presenze_table.addView(view);

                            // Reads suffixes 9 down to 1, from "presenceCode_day-9" to
                            // "presenceCode_day-1", adding a row only where the code is non-blank.
                            // The rows therefore appear in that key order.
                            for (int i = 9; i > 0; i--) {
                                String presenceCode = jObject.optString("presenceCode_day-" + i);
                                // optInt returns 0 when the key is missing, which pads to
                                // "000000".
                                int ora = jObject.optInt("presence_day-" + i);

                                if (presenceCode != null && !presenceCode.trim().equals("")) {

                                    LayoutInflater inflaterTemp = getActivity().getLayoutInflater();
                                    View viewTemp = inflaterTemp.inflate(R.layout.table_row, null);
                                    TextView colonna_1_temp = (TextView) viewTemp.findViewById(R.id.colonna_1);
                                    TextView colonna_2_temp = (TextView) viewTemp.findViewById(R.id.colonna_2);

                                    String operazione = "";

                                    // A code other than E, P, R or U leaves the operation cell
                                    // empty but still adds the row.
                                    if (presenceCode.equals("E"))
                                        operazione = "Entrata";
                                    else if (presenceCode.equals("P"))
                                        operazione = "Pausa";
                                    else if (presenceCode.equals("R"))
                                        operazione = "Rientro da pausa";
                                    else if (presenceCode.equals("U"))
                                        operazione = "Uscita";

                                    colonna_1_temp.setText(operazione);

                                    // The time is padded to six digits, so 83015 becomes "083015"
                                    // before timeToUsr formats it.
                                    String oraTemp = "" + ora;
                                    while (oraTemp.length() < 6)
                                        oraTemp = "0" + oraTemp;

                                    colonna_2_temp.setText(dateHelper.timeToUsr(oraTemp));
                                    presenze_table.addView(viewTemp);
                                }
                            }

                            // The table replaces the action buttons; back_button reverses this.
                            main_scroll.setVisibility(View.GONE);
                            second_scroll.setVisibility(View.VISIBLE);

                            String messaggioTemp = jObject.optString("message");

                            // On success, a server message is toasted only when it is non-blank.
                            if(messaggioTemp != null && !messaggioTemp.trim().equals(""))
                                Toast.makeText(getActivity(), messaggioTemp, Toast.LENGTH_SHORT).show();
                        } else {
                            String messaggioTemp = jObject.optString("message");

                            if(messaggioTemp == null || messaggioTemp.trim().equals(""))
                                Toast.makeText(getActivity(), "Errore generico durante il cambiamento dello stato attuale. Contatta l'amministratore di sistema.", Toast.LENGTH_SHORT).show();
                            else
                                Toast.makeText(getActivity(), messaggioTemp, Toast.LENGTH_SHORT).show();
                        }

                    } else {
                        String messaggioTemp = jObject.optString("message");

                        if(messaggioTemp == null || messaggioTemp.trim().equals(""))
                            Toast.makeText(getActivity(), "Errore generico durante il cambiamento dello stato attuale. Contatta l'amministratore di sistema.", Toast.LENGTH_SHORT).show();
                        else
                            Toast.makeText(getActivity(), messaggioTemp, Toast.LENGTH_SHORT).show();

                    }

                }

                // On success, decodeResponse refreshes the buttons and label to the new state. On
                // failure, the message is toasted and the view returns to main_scroll, leaving the
                // buttons as they were.
                if(typeRequest != null && typeRequest.equals("ENTER_CALL")) {
                    String status = jObject.optString("status");
                    if(status.equals("SUCCESS")) {
                        String current_status = jObject.optString("current_status");
                        String messaggioTemp = jObject.optString("message");

                        this.decodeResponse(current_status, messaggioTemp);

                    } else {
                        String messaggioTemp = jObject.optString("message");

                        if(messaggioTemp == null || messaggioTemp.trim().equals(""))
                            Toast.makeText(getActivity(), "Errore generico durante il cambiamento dello stato attuale. Contatta l'amministratore di sistema.", Toast.LENGTH_SHORT).show();
                        else
                            Toast.makeText(getActivity(), messaggioTemp, Toast.LENGTH_SHORT).show();

                        progressBar.setVisibility(View.GONE);
                        loading_text.setVisibility(View.GONE);
                        main_scroll.setVisibility(View.VISIBLE);
                        second_scroll.setVisibility(View.GONE);
                    }

                }

                // Same handling as ENTER_CALL for the pause action.
                if(typeRequest != null && typeRequest.equals("PAUSA_CALL")) {
                    String status = jObject.optString("status");
                    if(status.equals("SUCCESS")) {
                        String current_status = jObject.optString("current_status");
                        String messaggioTemp = jObject.optString("message");

                        this.decodeResponse(current_status, messaggioTemp);

                    } else {
                        String messaggioTemp = jObject.optString("message");

                        if(messaggioTemp == null || messaggioTemp.trim().equals(""))
                            Toast.makeText(getActivity(), "Errore generico durante il cambiamento dello stato attuale. Contatta l'amministratore di sistema.", Toast.LENGTH_SHORT).show();
                        else
                            Toast.makeText(getActivity(), messaggioTemp, Toast.LENGTH_SHORT).show();

                        progressBar.setVisibility(View.GONE);
                        loading_text.setVisibility(View.GONE);
                        main_scroll.setVisibility(View.VISIBLE);
                        second_scroll.setVisibility(View.GONE);
                    }

                }

                // Same handling for a return from pause; after success, decodeResponse sets
                // isPause to false unless the server still reports "P".
                if(typeRequest != null && typeRequest.equals("ENTER_PAUSE_CALL")) {
                    String status = jObject.optString("status");
                    if(status.equals("SUCCESS")) {
                        String current_status = jObject.optString("current_status");
                        String messaggioTemp = jObject.optString("message");

                        this.decodeResponse(current_status, messaggioTemp);

                    } else {
                        String messaggioTemp = jObject.optString("message");

                        if(messaggioTemp == null || messaggioTemp.trim().equals(""))
                            Toast.makeText(getActivity(), "Errore generico durante il cambiamento dello stato attuale. Contatta l'amministratore di sistema.", Toast.LENGTH_SHORT).show();
                        else
                            Toast.makeText(getActivity(), messaggioTemp, Toast.LENGTH_SHORT).show();

                        progressBar.setVisibility(View.GONE);
                        loading_text.setVisibility(View.GONE);
                        main_scroll.setVisibility(View.VISIBLE);
                        second_scroll.setVisibility(View.GONE);
                    }

                }

                // Same handling for an exit, except that failure also hides the selection pane
                // explicitly.
                if(typeRequest != null && typeRequest.equals("EXIT_CALL")) {
                    String status = jObject.optString("status");
                    if(status.equals("SUCCESS")) {
                        String current_status = jObject.optString("current_status");
                        String messaggioTemp = jObject.optString("message");

                        this.decodeResponse(current_status, messaggioTemp);

                    } else {
                        String messaggioTemp = jObject.optString("message");

                        if(messaggioTemp == null || messaggioTemp.trim().equals(""))
                            Toast.makeText(getActivity(), "Errore generico durante il cambiamento dello stato attuale. Contatta l'amministratore di sistema.", Toast.LENGTH_SHORT).show();
                        else
                            Toast.makeText(getActivity(), messaggioTemp, Toast.LENGTH_SHORT).show();

                        progressBar.setVisibility(View.GONE);
                        loading_text.setVisibility(View.GONE);
                        select_operaio_scroll.setVisibility(View.GONE);
                        main_scroll.setVisibility(View.VISIBLE);
                        second_scroll.setVisibility(View.GONE);
                    }

                }

            } catch(Exception ex) {
                // Every parsing or missing-key error from the branches above ends here, back at
                // worker selection.
                ex.printStackTrace();

                /* NB: errore generico di parsing */
                progressBar.setVisibility(View.GONE);
                loading_text.setVisibility(View.GONE);
                select_operaio_scroll.setVisibility(View.VISIBLE);
                main_scroll.setVisibility(View.GONE);
                second_scroll.setVisibility(View.GONE);

                Toast.makeText(getActivity(), "Attenzione! Errore generico. Riprova più tardi. Se il problema persiste contatta l'amministratore di sistema", Toast.LENGTH_SHORT).show();
            }
        } else {

            // A null reply comes from a failed host or data request or from a non-SUCCESS host
            // lookup. Each case shows the same reset.
            try {
                /* NB: errore generico */
                progressBar.setVisibility(View.GONE);
                loading_text.setVisibility(View.GONE);
                select_operaio_scroll.setVisibility(View.VISIBLE);
                main_scroll.setVisibility(View.GONE);
                second_scroll.setVisibility(View.GONE);

                Toast.makeText(getActivity(), "Attenzione! Errore generico. Riprova più tardi. Se il problema persiste contatta l'amministratore di sistema", Toast.LENGTH_SHORT).show();
            } catch(Exception ex) {
                // If the reset itself throws, it is logged and the same reset is attempted once
                // more.
                ex.printStackTrace();

                /* NB: errore generico */
                progressBar.setVisibility(View.GONE);
                loading_text.setVisibility(View.GONE);
                select_operaio_scroll.setVisibility(View.VISIBLE);
                main_scroll.setVisibility(View.GONE);
                second_scroll.setVisibility(View.GONE);

                Toast.makeText(getActivity(), "Attenzione! Errore generico. Riprova più tardi. Se il problema persiste contatta l'amministratore di sistema", Toast.LENGTH_SHORT).show();
            }

        }
    }

    /**
     * Turns a status letter into button states and a label. E enables pause and exit. P, U and N
     * enable only enter, and only P sets isPause. A non-blank unknown letter changes no button and
     * leaves the label "-". A blank status disables all three buttons and toasts the message, or a
     * generic one.
     */
    private void decodeResponse(String current_status, String messaggioTemp) {
        String current_status_text = "";

        if (current_status != null && !current_status.trim().equals("")) {
            if (current_status.equals("E")) {
                this.isPause = false;

                current_status_text = "Stato attuale: Presente";
                entrata_button.setEnabled(false);
                pausa_button.setEnabled(true);
                uscita_button.setEnabled(true);

                // Disabled buttons get the grey colour and enabled ones the dark colour, so colour
                // always matches the enabled state.
                entrata_button.setBackgroundColor(Color.parseColor("#dedede"));
                pausa_button.setBackgroundColor(Color.parseColor("#13385c"));
                uscita_button.setBackgroundColor(Color.parseColor("#13385c"));

            } else if (current_status.equals("P")) {
                this.isPause = true;

                current_status_text = "Stato attuale: In pausa";
                entrata_button.setEnabled(true);
                pausa_button.setEnabled(false);
                uscita_button.setEnabled(false);

                entrata_button.setBackgroundColor(Color.parseColor("#13385c"));
                pausa_button.setBackgroundColor(Color.parseColor("#dedede"));
                uscita_button.setBackgroundColor(Color.parseColor("#dedede"));

            } else if (current_status.equals("U")) {
                this.isPause = false;

                current_status_text = "Stato attuale: Uscito";
                entrata_button.setEnabled(true);
                pausa_button.setEnabled(false);
                uscita_button.setEnabled(false);

                entrata_button.setBackgroundColor(Color.parseColor("#13385c"));
                pausa_button.setBackgroundColor(Color.parseColor("#dedede"));
                uscita_button.setBackgroundColor(Color.parseColor("#dedede"));

            } else if (current_status.equals("N")) {
                this.isPause = false;

                current_status_text = "Stato attuale: Non entrato";
                entrata_button.setEnabled(true);
                pausa_button.setEnabled(false);
                uscita_button.setEnabled(false);

                entrata_button.setBackgroundColor(Color.parseColor("#13385c"));
                pausa_button.setBackgroundColor(Color.parseColor("#dedede"));
                uscita_button.setBackgroundColor(Color.parseColor("#dedede"));

            }
        } else {
            // Without a status, no action is allowed until a new lookup succeeds.
            entrata_button.setEnabled(false);
            pausa_button.setEnabled(false);
            uscita_button.setEnabled(false);

            entrata_button.setBackgroundColor(Color.parseColor("#dedede"));
            pausa_button.setBackgroundColor(Color.parseColor("#dedede"));
            uscita_button.setBackgroundColor(Color.parseColor("#dedede"));

            if(messaggioTemp == null || messaggioTemp.trim().equals(""))
                Toast.makeText(getActivity(), "Errore generico durante il recupero dello stato attuale. Contatta l'amministratore di sistema.", Toast.LENGTH_SHORT).show();
            else
                Toast.makeText(getActivity(), messaggioTemp, Toast.LENGTH_SHORT).show();

        }

        // "-" covers both a blank status and an unrecognised letter.
        if(current_status_text.equals("")) current_status_text = "-";
        text11.setText(current_status_text);

        // A non-empty message is toasted here only for a non-empty status, since the empty-status
        // branch above has already toasted it.
        if(current_status != null && !current_status.trim().equals("") && messaggioTemp != null && !messaggioTemp.trim().equals("")) {
            Toast.makeText(getActivity(), messaggioTemp, Toast.LENGTH_SHORT).show();
        }
    }
}
