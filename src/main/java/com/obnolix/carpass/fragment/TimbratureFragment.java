/*
 * Builds a search screen that collects a worker code and at most one extra filter, then starts
 * TimbratureVeicoliActivity with them as intent extras. The worker code comes from a QR scan, a
 * pick from a server list, or the RESOLVE_WORKER reply. Every server list is fetched in two steps:
 * a resolve-sid call on the configured query server returns host, port and path, endGetHostTask
 * builds the data request from them, and endGetDataTask fills a list, shows an overlay or updates
 * the lookup table. onCreateView must load the configuration before initGUI, which reads it and
 * starts the background load of worker descriptions that enterOperaio later uses.
 */
package com.obnolix.carpass.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.obnolix.carpass.QrCodeActivity;
import com.obnolix.carpass.R;
import com.obnolix.carpass.TimbratureVeicoliActivity;
import com.obnolix.carpass.config.ConfigurationManager;
import com.obnolix.carpass.interf.IJsonRequestCallback;
import com.obnolix.carpass.util.JsonGenericRequest;

import java.util.ArrayList;
import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Switches between two panels: main_scroll holds the filter fields, and second_scroll is shown
 * once a worker is entered, with worker_code_intermediate showing that worker and back_work
 * leading back.
 */
public class TimbratureFragment extends Fragment {

    /**
     * qrcode1 and qrcode2 start QrCodeActivity with request codes 121 and 122, and
     * onActivityResult writes the scanned text into text1 and text2.
     */
    private ImageView qrcode1;
    private ImageView qrcode2;
    /**
     * text1 to text5 hold the worker code, internal reference, branch, order year and order
     * number. The search click reads "-" as empty for all of them except text3, where "Tutte le
     * sedi" means no branch filter.
     */
    private TextView text1;
    private TextView text2;
    private TextView text3;
    private TextView text4;
    private TextView text5;
    private Button search_work;
    private Button search_work_0;
    private ScrollView main_scroll;
    private ScrollView second_scroll;
    /**
     * Shows the worker entered for the second panel and is sent as the worker_code_intermediate
     * extra on search; back_work clears it.
     */
    private TextView worker_code_intermediate;
    private Button back_work;
    /**
     * operatore_select and sede_select are overlays holding the lists that endGetDataTask fills.
     * They become visible when a list arrives and are hidden by their close views or by picking an
     * item.
     */
    private RelativeLayout operatore_select;
    private TextView operatore_select_close;
    private ListView operatore_listview;
    private RelativeLayout sede_select;
    private TextView sede_select_close;
    private ListView sede_listview;

    /**
     * Read from the login_detail preferences in initGUI. Its first eight characters form the
     * resolve-sid path, so every server call here assumes it is present and at least eight
     * characters long; otherwise substring throws.
     */
    private String sidAzienda;
    /**
     * Set from the worker_code of the RESOLVE_WORKER reply in endGetDataTask.
     */
    private String operaio_legato_utente;
    /**
     * Maps a worker code to its description. It is created empty in initGUI and filled when the
     * OPERATOR_LIST_FOR_MEMORY reply arrives, so enterOperaio shows no description if it runs
     * before that reply.
     */
    private Hashtable<String,String> operaiAnagrafica;


    /**
     * Key/value settings loaded from the raw config resource; REMOTE_SERVER_QUERY is the base URL
     * that api/resolve-sid/code/ is appended to.
     */
    private Hashtable<String,String> localConfig;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_timbrature, container, false);


        // Shows the installed version after the R.string.version label; any exception is swallowed
        // and leaves the label as inflated.
        try {
            PackageManager manager = v.getContext().getPackageManager();
            PackageInfo info = manager.getPackageInfo(
                    v.getContext().getPackageName(), 0);
            String version = info.versionName;
            TextView versionAppTV = (TextView) v.findViewById(R.id.versione_app);
            versionAppTV.setText(getString(R.string.version) + " " + version);
        } catch (Exception e) {

        }

        this.qrcode1 = (ImageView) v.findViewById(R.id.qrcode1);
        this.qrcode2 = (ImageView) v.findViewById(R.id.qrcode2);
        this.text1 = (TextView) v.findViewById(R.id.text1);
        this.text2 = (TextView) v.findViewById(R.id.text2);
        this.text3 = (TextView) v.findViewById(R.id.text3);
        this.text4 = (TextView) v.findViewById(R.id.text4);
        this.text5 = (TextView) v.findViewById(R.id.text5);
        this.search_work = (Button) v.findViewById(R.id.search_work);
        this.search_work_0 = (Button) v.findViewById(R.id.search_work_0);
        this.main_scroll = (ScrollView) v.findViewById(R.id.main_scroll);
        this.second_scroll = (ScrollView) v.findViewById(R.id.second_scroll);
        this.worker_code_intermediate = (TextView) v.findViewById(R.id.worker_code_intermediate);
        this.back_work = (Button) v.findViewById(R.id.back_work);

        this.operatore_select = (RelativeLayout) v.findViewById(R.id.operatore_select);
        this.operatore_select_close = (TextView) v.findViewById(R.id.operatore_select_close);
        this.operatore_listview = (ListView) v.findViewById(R.id.operatore_listview);
        this.sede_select = (RelativeLayout) v.findViewById(R.id.sede_select);
        this.sede_select_close = (TextView) v.findViewById(R.id.sede_select_close);
        this.sede_listview = (ListView) v.findViewById(R.id.sede_listview);

        //importo la configurazione
        ConfigurationManager configManager = new ConfigurationManager();
        // The configuration must be loaded before initGUI, because its click handlers and its
        // startup request read REMOTE_SERVER_QUERY from localConfig.
        configManager.initConfiguration(this.getActivity(), R.raw.config);
        this.localConfig = configManager.getLocalConfiguration();
        
        // Runs after every view field above is bound, since it attaches listeners to them and
        // immediately starts the worker-description request.
        this.initGUI();
        
        return v;
    }

    /**
     * Acts on three kinds of return: scans for request codes 121 and 122 with RESULT_OK, and
     * result code 19999 on request 131 from the search activity, which only shows a toast. Any
     * other combination is ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        if ((requestCode == 121) || (requestCode == 122)) {
            if (resultCode == Activity.RESULT_OK) {
                String returnedResult = intent.getData().toString();
                // If we have no result, we set a dash
                if ((returnedResult == null) || (returnedResult.equals(""))) {
                    returnedResult = "-";
                }

                System.out.println("requestCode: "+requestCode+", returnedResult: "+returnedResult);

                // A worker scan must be exactly 33 characters long. The characters at indexes 10,
                // 21 and 32 are joined, so a 33-character scan yields a three-character code, and
                // any other length becomes "-". enterOperaio then runs, and for "-" it only shows
                // its toast.
                if (requestCode == 121) {
                    if (returnedResult.length() == 33) {
                        returnedResult = returnedResult.substring(10, 11) + returnedResult.substring(21, 22) + returnedResult.substring(32, 33);
                    }
                    else {
                        returnedResult = "-";
                    }

                    this.text1.setText(returnedResult);
                    this.enterOperaio();
                }

                // The internal reference scan is stored unchanged; shortening to 11 characters
                // happens later, in the search click.
                if (requestCode == 122) {
                    this.text2.setText(returnedResult);
                }
            }

            return;
        }

        if ((requestCode == 131) && (resultCode == 19999)) {
            Toast.makeText(this.getActivity(), "Nessun veicolo trovato per questa ricerca", Toast.LENGTH_SHORT).show();
            return;
        }

    }

    /**
     * Attaches all listeners, reads sidAzienda and ends by requesting the worker list. The reply
     * comes back later through endGetHostTask and then endGetDataTask with type
     * OPERATOR_LIST_FOR_MEMORY.
     */
    private void initGUI() {

        this.operaiAnagrafica = new Hashtable<String,String>();

        this.qrcode1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), QrCodeActivity.class);
                startActivityForResult(intent, 121);
            }
        });

        this.qrcode2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), QrCodeActivity.class);
                startActivityForResult(intent, 122);
            }
        });

        // sidAzienda has to be read here, before the listeners and the startup request at the end
        // of this method use it.
        SharedPreferences appSharedPrefs = getActivity().getSharedPreferences("login_detail", Context.MODE_PRIVATE);
        this.sidAzienda = appSharedPrefs.getString("sidAzienda", null);
        appSharedPrefs.getString("username", null);

        // Checks and normalises the fields, then starts TimbratureVeicoliActivity for request 131.
        // Every filter left unset is sent as an empty string, and a failed check shows a toast and
        // starts nothing.
        this.search_work.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String code1 = text1.getText().toString();
                String code2 = text2.getText().toString();
                String code3 = text3.getText().toString();
                String code4 = text4.getText().toString();
                String code5 = text5.getText().toString();

                // The worker code is not counted as a filter, so it can be combined with any one
                // of the other three.
                if (code1.equals("-")) {
                    code1 = "";
                }

                //conto i filtri valorizzati, ne è ammesso al massimo uno
                int filterCount = 0;
                if (code2.equals("-")) {
                    code2 = "";
                } else {
                    // A reference of 12 or more characters is cut to its first 11: "123456789012"
                    // becomes "12345678901". Values of 11 characters or fewer pass unchanged.
                    if (code2.length() >= 12)
                        code2 = code2.substring(0, 11);
                    ++filterCount;
                }

                // The order filter applies only when both year and number are set. If either is
                // still "-", both parts are dropped without a message and no filter is counted.
                if (!code4.equals("-") && !code5.equals("-")) {
                    // The year must be exactly two characters, the AA format named in the toast.
                    if (code4.length() != 2) {
                        Toast.makeText(getActivity(), "Formato della prima parte della commessa deve essere AA", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    if ((code5.length() == 0) || (code5.length() > 6)) {
                        Toast.makeText(getActivity(), "La seconda parte della commessa deve essere valorizzata (max 6 caratteri)", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    // This chain of tests turns leading zeros into spaces, trying the longest run
                    // first. For example, "000123" fails the first three tests, matches "000" and
                    // becomes "   123". After that it starts with a space, so the shorter tests no
                    // longer match.
                    if (code5.startsWith("000000")) {
                        code5 = code5.replaceFirst("000000", "      ");
                    }
                    if (code5.startsWith("00000")) {
                        code5 = code5.replaceFirst("00000", "     ");
                    }
                    if (code5.startsWith("0000")) {
                        code5 = code5.replaceFirst("0000", "    ");
                    }
                    if (code5.startsWith("000")) {
                        code5 = code5.replaceFirst("000", "   ");
                    }
                    if (code5.startsWith("00")) {
                        code5 = code5.replaceFirst("00", "  ");
                    }
                    if (code5.startsWith("0")) {
                        code5 = code5.replaceFirst("0", " ");
                    }
                    // Left padding then makes the number six characters wide. For example, "45"
                    // becomes "    45", and with year "24" the order value becomes "24     45":
                    // year, one space, then the six-character number.
                    while (code5.length() < 6) {
                        code5 = " " + code5;
                    }

                    code4 = code4 + " " + code5;

                    ++filterCount;
                } else {
                    code4 = "";
                }

                // "Tutte le sedi" is the first entry that the SEDI_LIST reply puts in the branch
                // list, and it means no branch filter. Any other text, such as a picked "code -
                // desc" line, is sent whole and counts as a filter.
                if (code3.equals("Tutte le sedi")) {
                    code3 = "";
                } else {
                    ++filterCount;
                }

                // A reference plus a branch gives filterCount 2, and the search is refused. A
                // worker code alone gives 0 and is allowed.
                if (filterCount > 1) {
                    Toast.makeText(getActivity(), "Soltanto un filtro alla volta può essere valorizzato", Toast.LENGTH_SHORT).show();
                    return;
                }

                Intent intent = new Intent(getActivity(), TimbratureVeicoliActivity.class);
                intent.putExtra("worker_code_intermediate", worker_code_intermediate.getText().toString());
                intent.putExtra("operaio", code1);
                intent.putExtra("rifinterno", code2);
                intent.putExtra("sede", code3);
                intent.putExtra("commessa", code4);
                startActivityForResult(intent,131);
            }
        });

        // Moves to the second panel through the same check used after a worker scan.
        this.search_work_0.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                enterOperaio();
            }
        });

        // Going back also clears the shown worker, so a later search sends an empty
        // worker_code_intermediate unless a worker is entered again.
        this.back_work.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                second_scroll.setVisibility(View.INVISIBLE);
                main_scroll.setVisibility(View.VISIBLE);
                worker_code_intermediate.setText("");
            }
        });

        this.operatore_select_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                operatore_select.setVisibility(View.GONE);
            }
        });

        // Tapping the worker field starts the two-step request. endGetDataTask with OPERATOR_LIST
        // then fills operatore_listview and shows operatore_select.
        this.text1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String sidDealerForEDMS = sidAzienda.substring(0, 8);
                String destinazioneRest = localConfig.get("REMOTE_SERVER_QUERY");
                String url = destinazioneRest + "api/resolve-sid/code/"+ sidDealerForEDMS;
                JsonGenericRequest req = new JsonGenericRequest();
                req.setCallback(new IJsonRequestCallback() {
                    @Override
                    public void onJsonRequestFinished(JSONObject json) {
                        Hashtable<String,String> endParams = new Hashtable<>();
                        endParams.put("sidAzienda",sidAzienda);
                        endGetHostTask(json, "OPERATOR_LIST", endParams);
                    }
                });
                req.execute(url);
            }
        });

        this.sede_select_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sede_select.setVisibility(View.GONE);
            }
        });

        // The whole picked line, either "code - desc" or "Tutte le sedi", becomes the branch value
        // that the search click sends.
        this.sede_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String val = (String) parent.getItemAtPosition(position);
                text3.setText(val);
                sede_select.setVisibility(View.GONE);
            }
        });

        // Same two-step request as the worker field, but with SEDI_LIST, which queries typeKey
        // NTPSD.
        this.text3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String sidDealerForEDMS = sidAzienda.substring(0, 8);
                String destinazioneRest = localConfig.get("REMOTE_SERVER_QUERY");
                String url = destinazioneRest + "api/resolve-sid/code/"+ sidDealerForEDMS;
                JsonGenericRequest req = new JsonGenericRequest();
                req.setCallback(new IJsonRequestCallback() {
                    @Override
                    public void onJsonRequestFinished(JSONObject json) {
                        Hashtable<String,String> endParams = new Hashtable<>();
                        endParams.put("sidAzienda",sidAzienda);
                        endGetHostTask(json, "SEDI_LIST", endParams);
                    }
                });
                req.execute(url);
            }
        });

        // Only the text before the first "-" is kept, trimmed, so the line "123 - DESC" sets text1
        // to "123".
        this.operatore_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String val = (String) parent.getItemAtPosition(position);
                String[] separated = val.split("-");
                val = separated[0].trim();
                text1.setText(val);
                operatore_select.setVisibility(View.GONE);
            }
        });

        // Opens a numeric single-line dialog prefilled with the field's text. Ok with blank input
        // stores "-", the empty marker; Annulla leaves the field unchanged.
        this.text2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final EditText inputText = new EditText(getActivity());

                String textVal = text2.getText().toString();
                if (text2.getText().equals("-"))
                    textVal = "";

                inputText.setText(textVal);
                inputText.setHint("Inserisci il numero di riferimento interno...");
                inputText.setSingleLine();
                inputText.setInputType(InputType.TYPE_CLASS_NUMBER);

                FrameLayout container = new FrameLayout(getActivity());
                FrameLayout.LayoutParams params = new  FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                // LayoutParams margins take raw pixels, so these 30s are not scaled to screen
                // density.
                params.leftMargin = 30;
                params.rightMargin = 30;
                params.topMargin = 30;
                params.bottomMargin = 30;
                inputText.setLayoutParams(params);

                container.addView(inputText);

                AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());

                alert.setTitle("Numero di riferimento interno")
                        .setView(container)
                        .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                String enterVal = inputText.getText().toString();
                                if (enterVal.trim().equals(""))
                                    enterVal = "-";
                                text2.setText(enterVal);
                            }
                        })
                        .setNegativeButton("Annulla", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                        .show();
            }
        });

        // Same dialog pattern for the order year. The two-character rule is checked only when
        // searching.
        this.text4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final EditText inputText = new EditText(getActivity());

                String textVal = text4.getText().toString();
                if (text4.getText().equals("-"))
                    textVal = "";

                inputText.setText(textVal);
                inputText.setHint("Inserisci l'anno della commessa...");
                inputText.setSingleLine();
                inputText.setInputType(InputType.TYPE_CLASS_NUMBER);

                FrameLayout container = new FrameLayout(getActivity());
                FrameLayout.LayoutParams params = new  FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                params.leftMargin = 30;
                params.rightMargin = 30;
                params.topMargin = 30;
                params.bottomMargin = 30;
                inputText.setLayoutParams(params);

                container.addView(inputText);

                AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());

                alert.setTitle("Anno della commessa")
                        .setView(container)
                        .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                String enterVal = inputText.getText().toString();
                                if (enterVal.trim().equals(""))
                                    enterVal = "-";
                                text4.setText(enterVal);
                            }
                        })
                        .setNegativeButton("Annulla", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                        .show();
            }
        });

        // Same dialog pattern for the order number. The search click later rejects more than six
        // characters and pads the value to six.
        this.text5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final EditText inputText = new EditText(getActivity());

                String textVal = text5.getText().toString();
                if (text5.getText().equals("-"))
                    textVal = "";

                inputText.setText(textVal);
                inputText.setHint("Inserisci il numero della commessa...");
                inputText.setSingleLine();
                inputText.setInputType(InputType.TYPE_CLASS_NUMBER);

                FrameLayout container = new FrameLayout(getActivity());
                FrameLayout.LayoutParams params = new  FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                params.leftMargin = 30;
                params.rightMargin = 30;
                params.topMargin = 30;
                params.bottomMargin = 30;
                inputText.setLayoutParams(params);

                container.addView(inputText);

                AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());

                alert.setTitle("Numero della commessa")
                        .setView(container)
                        .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                String enterVal = inputText.getText().toString();
                                if (enterVal.trim().equals(""))
                                    enterVal = "-";
                                text5.setText(enterVal);
                            }
                        })
                        .setNegativeButton("Annulla", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                        .show();
            }
        });

        //carico in memoria l'anagrafica degli operai
        String sidDealerForEDMS = sidAzienda.substring(0, 8);
        // The worker list is fetched once at startup to fill operaiAnagrafica. Its reply also
        // resets the screen to the main panel with text1 set to "-".
        String destinazioneRest = localConfig.get("REMOTE_SERVER_QUERY");
        String url = destinazioneRest + "api/resolve-sid/code/"+ sidDealerForEDMS;
        JsonGenericRequest req = new JsonGenericRequest();
        req.setCallback(new IJsonRequestCallback() {
            @Override
            public void onJsonRequestFinished(JSONObject json) {
                Hashtable<String,String> endParams = new Hashtable<>();
                endParams.put("sidAzienda",sidAzienda);
                endGetHostTask(json, "OPERATOR_LIST_FOR_MEMORY", endParams);
            }
        });
        req.execute(url);
    }

    /**
     * Needs text1 to hold a code other than "" or "-". It shows the second panel with the code,
     * plus " - " and the description when operaiAnagrafica has a non-empty one: code "123" with
     * description "DESC" shows "123 - DESC", and an unknown code shows "123".
     */
    private void enterOperaio() {

        String op = text1.getText().toString();
        if (op.equals("") || op.equals("-")) {
            Toast.makeText(getActivity(), "Valorizza la matricola operaio", Toast.LENGTH_SHORT).show();
            return;
        }

        main_scroll.setVisibility(View.INVISIBLE);
        second_scroll.setVisibility(View.VISIBLE);
        String desc = this.operaiAnagrafica.get(op);
        if ((desc != null) && (!desc.equals("")))
            desc = " - " + desc;
        else
            desc = "";
        worker_code_intermediate.setText(op + desc);

        // back_work is shown here so the user can return; the RESOLVE_WORKER path in
        // endGetDataTask hides it instead.
        back_work.setVisibility(View.VISIBLE);

    }


    //-----------------------------------------------------
    //ASYNC TASK STUFF
    //---------------------------------------------------

    void endGetHostTask(JSONObject ret, final String type_request, Hashtable<String,String> endParams) {
        // Handles the resolve-sid reply. A null reply or any status other than SUCCESS ends
        // quietly, without a toast. Otherwise host, port and path from the first data element are
        // used for the data request, whose reply goes to endGetDataTask with the same type.
        if (ret == null) {
            return;
        }

        try {
            String status = ret.optString("status");
            if ((status == null) || !status.equals("SUCCESS"))
                return;

            System.out.println("DEBUG - Status: " + status);

            JSONArray datiAzienda = ret.getJSONArray("data");

            //mi prendo il primo elemento
            JSONObject dati = datiAzienda.getJSONObject(0);
            // Only the first element of data is used. An empty array or a missing key throws into
            // the catch below, so no data request is made.
            String host = dati.getString("urlbase");
            String porta = dati.getString("portawsedms");
            String rest = dati.getString("urlwsedms");

            // OPERATOR_LIST and OPERATOR_LIST_FOR_MEMORY send the same query, typeKey OMATO with
            // time_records_enabled Y; they differ only in how endGetDataTask uses the reply.
            if ((type_request != null) && ((type_request.equals("OPERATOR_LIST") || (type_request.equals("OPERATOR_LIST_FOR_MEMORY"))))) {
                JsonGenericRequest req = new JsonGenericRequest();
                req.setCallback(new IJsonRequestCallback() {
                    @Override
                    public void onJsonRequestFinished(JSONObject json) {
                        System.out.println("DEBUG - Ritorno del ws: " + json);

                        endGetDataTask(json, type_request);
                    }
                });

                String reqUrl = host + ":" + porta + rest + "/wstbges0s.cgi?" + "{\"dealer\":\"" + endParams.get("sidAzienda") + "\","
                        +"\"typeKey\":\"OMATO\"," +"\"time_records_enabled\":\"Y\"}";

                System.out.println("DEBUG - reqUrl: " + reqUrl);

                req.execute(reqUrl);

                return;
            }

            if ((type_request != null) && (type_request.equals("SEDI_LIST"))) {
                JsonGenericRequest req = new JsonGenericRequest();
                req.setCallback(new IJsonRequestCallback() {
                    @Override
                    public void onJsonRequestFinished(JSONObject json) {
                        System.out.println("DEBUG - Ritorno del ws: " + json);

                        endGetDataTask(json, type_request);
                    }
                });

                // The branch query uses typeKey NTPSD and sends no time_records_enabled flag.
                String reqUrl = host + ":" + porta + rest + "/wstbges0s.cgi?" + "{\"dealer\":\"" + endParams.get("sidAzienda") + "\","
                        +"\"typeKey\":\"NTPSD\"}";

                System.out.println("DEBUG - reqUrl: " + reqUrl);

                req.execute(reqUrl);

                return;
            }
        }
        catch (Exception e) {
            // Parse errors are only printed: the user sees no message and no overlay opens.
            e.printStackTrace();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    void endGetDataTask(JSONObject ret, String type_request) {

        // Sends each data reply to the branch for its type. A null reply shows the same error
        // toast for every type, and parse errors in any branch end in the catch at the bottom.
        try {
            if (ret == null) {
                Toast.makeText(getActivity(), "Errore durante la chiamata, contatta l'amministratore di sistema.", Toast.LENGTH_SHORT).show();
                return;
            }

            // Takes worker_code from the first data element. A non-empty code opens the second
            // panel with back_work hidden and the code in text1. An empty code or a status other
            // than SUCCESS returns to the main panel with text1 set to "-".
            if ((type_request != null) && type_request.equals("RESOLVE_WORKER")) {
                String status = ret.optString("status");
                if (status.equals("SUCCESS")) {

                    JSONArray data = ret.optJSONArray("data");
                    JSONObject el = null;
                    try {
                        el = data.getJSONObject(0);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    String cod_operaio = el.optString("worker_code");

                    this.operaio_legato_utente = cod_operaio;

                    System.out.println("DEBUG - TROVATO OPERAIO: " + cod_operaio);

                    if ((cod_operaio != null) && (!cod_operaio.equals(""))) {
                        main_scroll.setVisibility(View.INVISIBLE);
                        second_scroll.setVisibility(View.VISIBLE);
                        this.worker_code_intermediate.setText(cod_operaio);

                        back_work.setVisibility(View.GONE);
                        this.text1.setText(cod_operaio);
                    } else {
                        second_scroll.setVisibility(View.INVISIBLE);
                        main_scroll.setVisibility(View.VISIBLE);
                        this.text1.setText("-");
                    }
                } else {
                    second_scroll.setVisibility(View.INVISIBLE);
                    main_scroll.setVisibility(View.VISIBLE);
                    this.text1.setText("-");
                }

                return;
            }

            if ((type_request != null) && (type_request.equals("OPERATOR_LIST"))) {
                String status = ret.optString("status");
                if (status.equals("SUCCESS")) {

                    // A SUCCESS reply without items gives a null array here; the loop then ends in
                    // the outer catch and the overlay stays hidden.
                    JSONArray items = ret.optJSONArray("items");

                    //List of data for view
                    ArrayList<String> operaiList = new ArrayList<>();

                    // Each row is shown as "code - desc"; the item click later keeps only the text
                    // before the first dash.
                    for(int i=0;i<items.length();i++){
                        JSONObject el = items.getJSONObject(i);
                        String code = el.getString("code");
                        String desc = el.getString("desc");
                        operaiList.add(code + " - " + desc);
                    }

                    //Load data in view
                    ArrayAdapter arrayAdapter = new ArrayAdapter<String>(this.getActivity(),android.R.layout.simple_list_item_1, operaiList);
                    operatore_listview.setAdapter(arrayAdapter);

                    operatore_select.setVisibility(View.VISIBLE);
                } else {
                    Toast.makeText(getActivity(), "Errore durante il recupero della lista operatori", Toast.LENGTH_SHORT).show();
                }

                return;
            }

            // Builds no view and only fills operaiAnagrafica with code to desc; a repeated code
            // keeps the last description.
            if ((type_request != null) && (type_request.equals("OPERATOR_LIST_FOR_MEMORY"))) {
                String status = ret.optString("status");
                if (status.equals("SUCCESS")) {

                    JSONArray items = ret.optJSONArray("items");

                    for(int i=0;i<items.length();i++){
                        JSONObject el = items.getJSONObject(i);
                        String code = el.getString("code");
                        String desc = el.getString("desc");
                        this.operaiAnagrafica.put(code, desc);
                    }
                }

                // This reset runs whatever the status, so even a failed load leaves the main panel
                // showing with the worker field at "-".
                second_scroll.setVisibility(View.INVISIBLE);
                main_scroll.setVisibility(View.VISIBLE);
                this.text1.setText("-");

                return;
            }

            if ((type_request != null) && (type_request.equals("SEDI_LIST"))) {
                String status = ret.optString("status");
                if (status.equals("SUCCESS")) {

                    JSONArray items = ret.optJSONArray("items");

                    //List of data for view
                    ArrayList<String> sediList = new ArrayList<>();
                    // "Tutte le sedi" always comes first; the search click treats it as no branch
                    // filter.
                    sediList.add("Tutte le sedi");

                    for(int i=0;i<items.length();i++){
                        JSONObject el = items.getJSONObject(i);
                        String code = el.getString("code");
                        String desc = el.getString("desc");
                        sediList.add(code + " - " + desc);
                    }

                    //Load data in view
                    ArrayAdapter arrayAdapter = new ArrayAdapter<String>(this.getActivity(),android.R.layout.simple_list_item_1, sediList);
                    sede_listview.setAdapter(arrayAdapter);

                    sede_select.setVisibility(View.VISIBLE);
                } else {
                    Toast.makeText(getActivity(), "Errore durante il recupero della lista sedi", Toast.LENGTH_SHORT).show();
                }

                return;
            }

        }
        catch (Exception e) {
            // A malformed item, for example one without a code or desc, stops its branch midway,
            // and the list built so far is not shown.
            e.printStackTrace();
        }
    }
}
