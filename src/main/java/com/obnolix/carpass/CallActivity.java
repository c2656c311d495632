/*
 * Runs a video call screen: it builds a MySession from the session id, token and API key passed in
 * the intent, connects it and attaches the preview views. Two self-rescheduling handler loops
 * watch the call. One runs every 5 s, first after 10 s, and finishes with result 1 when the
 * session is not connected. The other runs every second and finishes with result 2 once the call
 * session id or token stored in "room_details" is empty. In parallel, a chain of two HTTP lookups
 * resolves the host for the session and reads the running total, re-arming itself through the
 * shared Timer 2 s after each successful reply until the activity is destroyed. The back key and
 * the end-call button only show a confirmation panel, and confirming finishes with result 3.
 */
package com.obnolix.carpass;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.obnolix.carpass.config.ConfigurationManager;
import com.obnolix.carpass.config.OpenTokConfiguration;
import com.obnolix.carpass.interf.IJsonRequestCallback;
import com.obnolix.carpass.multiparty.MySession;
import com.obnolix.carpass.util.FileSystemUtil;
import com.obnolix.carpass.util.ObjectSerializerHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class CallActivity extends AppCompatActivity {

    private RelativeLayout preview_layout, message_choice;
    private LinearLayout yes_choice_detail, no_choice_detail;

    private WebView preview_webview;
    private Button close_go_to_prev, preview_prev;
    private TextView loading, totale_text, totale_textview, confirm_close_call, yes_choice, no_choice, preview_text;

    /**
     * Each runnable replaces its handler with a new Handler before re-posting, so these fields
     * always hold the handler of the latest post, which is the one onDestroy must remove callbacks
     * from.
     */
    private Handler handler, handler_config;
    // One timer for the whole call schedules every total update; it is cancelled in onDestroy.
    private final Timer timer = new Timer();
    private MySession mSession;

    /**
     * Values loaded from R.raw.config; only WEB_SERVER and REMOTE_SERVER_QUERY are read here.
     */
    private Hashtable<String, String> localConfig;

    /**
     * Overwritten in onCreate with the "session_id" stored in "room_details", which can be null;
     * it gates the preview buttons and the total polling.
     */
    private String session_id = "";
    private PowerManager.WakeLock mWakeLock;

    /**
     * Skips mSession.onResume on the first onResume, since onCreate has just connected the
     * session.
     */
    private boolean resumeHasRun = false;
    /**
     * Set in onDestroy so endGetSessionTask stops scheduling; the timer is cancelled there, and
     * scheduling on a cancelled Timer throws IllegalStateException.
     */
    private boolean isDestroyed;

    private String auth_token;
    private String username;
    private String idClientiFornitori;

    /**
     * Filled by setLanguageMessage and shown in the toast when the call data disappears.
     */
    private String call_ended_text;

    private Hashtable<String, String> languageMessage;

    /**
     * Registered for the "close" action in onCreate, so any broadcast with that action ends the
     * task; it is unregistered in onDestroy.
     */
    private final BroadcastReceiver closePrecall = new BroadcastReceiver() {

        @Override public void onReceive(Context context, Intent intent) {
            finishAndRemoveTask();
        }
    };

    @SuppressLint("AppCompatCustomView")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // These flags let the call screen wake the device and appear over the lock screen.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

        // Translations
        languageMessage = new Hashtable<>();
        SharedPreferences prefs_language = getSharedPreferences("language", MODE_PRIVATE);
        String currentLanguagesString = prefs_language.getString("currentLanguages", null);

        // Only a non-blank string is deserialized; otherwise the table stays empty, every lookup
        // in setLanguageMessage returns null and the layout texts remain.
        if(currentLanguagesString != null && !currentLanguagesString.trim().equals("")){
            languageMessage = (Hashtable<String, String>) ObjectSerializerHelper.stringToObject(currentLanguagesString);
        }
        isDestroyed = false;

        setScreenLock(true);

        setContentView(R.layout.call_activity);

        message_choice = (RelativeLayout) findViewById(R.id.message_choice);
        yes_choice_detail = (LinearLayout) findViewById(R.id.yes_choice_detail);
        no_choice_detail = (LinearLayout) findViewById(R.id.no_choice_detail);
        preview_webview = (WebView) findViewById(R.id.preview_webview);
        loading = (TextView) findViewById(R.id.loading);
        preview_layout = (RelativeLayout) findViewById(R.id.preview_layout);
        totale_text = (TextView) findViewById(R.id.totale_text);
        totale_textview = (TextView) findViewById(R.id.totale_textview);
        confirm_close_call = (TextView) findViewById(R.id.confirm_close_call);
        yes_choice = (TextView) findViewById(R.id.yes_choice);
        no_choice = (TextView) findViewById(R.id.no_choice);
        preview_text = (TextView) findViewById(R.id.preview_text);

        ConfigurationManager configurationManager = new ConfigurationManager();
        configurationManager.initConfiguration(this, R.raw.config);
        localConfig = configurationManager.getLocalConfiguration();

        Intent intent = getIntent();
        String sessionId = intent.getStringExtra("SESSION_ID");
        String token = intent.getStringExtra("TOKEN");
        String apiKey = intent.getStringExtra("API_KEY");

        OpenTokConfiguration openTokConfiguration = new OpenTokConfiguration();
        openTokConfiguration.setSESSION_ID(sessionId);
        openTokConfiguration.setTOKEN(token);
        openTokConfiguration.setAPI_KEY(apiKey);

        // Any of the three extras is null if the intent does not carry it.
        mSession = new MySession(this, openTokConfiguration);

        ViewGroup view = findViewById(R.id.preview);
        mSession.setPreviewView(view);
        mSession.setPreviewText(preview_text);

        ImageView previewImage = findViewById(R.id.preview_image);
        mSession.setPreviewImage(previewImage);

        ImageView previewImageDuringCall = findViewById(R.id.preview_image_during_call);
        mSession.setPreviewImageDuringCall(previewImageDuringCall);

        // Connecting here, with the first connection check posted 10 s later, gives the session
        // that long to come up before it can be judged disconnected.
        mSession.connect();

        handler = new Handler();
        handler.postDelayed(checkConnection, 10*1000);

        handler_config = new Handler();
        handler_config.postDelayed(runnable_read_config, 1*1000);

        close_go_to_prev = (Button) findViewById(R.id.close_go_to_prev);
        // Ending the call is two-step: this only shows the confirmation panel, and
        // yes_choice_detail does the finishing.
        close_go_to_prev.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                message_choice.setVisibility(View.VISIBLE);
            }
        });

        final String web_server = localConfig.get("WEB_SERVER");
        FileSystemUtil fs = new FileSystemUtil();
        // Reads the login data from internal storage; if reading or parsing fails, the catch below
        // leaves username, auth_token and idClientiFornitori null.
        InputStream is = fs.readJsonObjectFromFileSystem(new File(this.getFilesDir().getPath()+ File.separator +"login.json"));
        try {
            BufferedReader reader = new BufferedReader(new    InputStreamReader(is, "UTF-8"));

            String line = null;
            StringBuilder builder = new StringBuilder();
            while ((line = reader.readLine()) != null) {
                builder.append(line);
            }
            reader.close();
            JSONObject jObjLogin = new JSONObject(builder.toString());
            this.username = jObjLogin.getString("username");
            this.auth_token = jObjLogin.getString("auth_token");
            this.idClientiFornitori = jObjLogin.getString("idClientiFornitori");
        } catch (Exception ignore) {}

        SharedPreferences prefs = getSharedPreferences("room_details", MODE_PRIVATE);
        // Null when no session was stored; then the preview buttons keep their layout visibility
        // and aggiornaTotale returns at once.
        session_id = prefs.getString("session_id", null);

        yes_choice_detail.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Result 3 marks a call ended by the user, apart from 1 (connection lost) and 2
                // (call data cleared).
                setResult(3);
                finishAndRemoveTask();
            }
        });

        no_choice_detail.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                message_choice.setVisibility(View.INVISIBLE);
            }
        });

        preview_prev = (Button) findViewById(R.id.preview_prev);
        preview_prev.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Toggles the preview: a visible panel is hidden; otherwise the loading text
                // shows, the page is reloaded and the panel appears 500 ms later.
                if(preview_layout.getVisibility() == View.VISIBLE) {
                    preview_layout.setVisibility(View.GONE);
                    loading.setVisibility(View.GONE);
                } else {
                    loading.setVisibility(View.VISIBLE);

                    if (session_id != null) {
                        // This URL adds showBack=N and showVideo=N, which the URL loaded at start
                        // does not carry.
                        final String preview_url = web_server + "echeck/dettagliopreventivo?isPreview=S&showBack=N&showVideo=N&idsession=" + session_id + "&id_clifor=" + idClientiFornitori + "&token=" + auth_token + "&username=" + username;
                        preview_webview.getSettings().setJavaScriptEnabled(true);
                        preview_webview.getSettings().setDomStorageEnabled(true);
                        preview_webview.loadUrl(preview_url);

                        // Returning true after loading the URL keeps link navigation inside this
                        // WebView.
                        preview_webview.setWebViewClient(new WebViewClient() {

                            @Override
                            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                            view.loadUrl(url);
                            return true;
                            }
                        });
                        // The panel is revealed after a fixed 500 ms, whether or not the page has
                        // finished loading.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                loading.setVisibility(View.GONE);
                                preview_layout.setVisibility(View.VISIBLE);
                            }
                        }, 500);
                    }
                }
            }
        });

        // Built once at creation from the values just read, so session_id may still be null here;
        // it is loaded 100 ms later so the hidden panel already has content.
        final String preview_url = web_server+"echeck/dettagliopreventivo?isPreview=S&idsession="+session_id+"&id_clifor="+idClientiFornitori+"&token="+auth_token+"&username="+username;
        System.out.println("DEBUG - SESSION_ID: "+session_id);
        if(session_id != null) {
            close_go_to_prev.setVisibility(View.VISIBLE);
            preview_prev.setVisibility(View.VISIBLE);
        }
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                preview_webview.getSettings().setJavaScriptEnabled(true);
                preview_webview.getSettings().setDomStorageEnabled(true);
                preview_webview.loadUrl(preview_url);
                preview_webview.setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        view.loadUrl(url);
                        return true;
                    }
                });
            }
        }, 100);

        // Registered after the views are set up; onDestroy unregisters it inside a try because
        // unregistering a receiver that is not registered throws.
        registerReceiver(closePrecall, new IntentFilter("close"));

        setLanguageMessage();

        // Starts the total update chain: aggiornaTotale, then endGetHostTask, then
        // endGetSessionTask, which re-arms aggiornaTotale.
        aggiornaTotale();
    }

    /**
     * Each translated key replaces a text only when present; call_ended_text falls back to
     * R.string.call_ended.
     */
    private void setLanguageMessage() {
        if(languageMessage.get("confirm_close_call") != null) {
            confirm_close_call.setText(languageMessage.get("confirm_close_call"));
        }

        if(languageMessage.get("caricamento_in_corso") != null) {
            loading.setText(languageMessage.get("caricamento_in_corso"));
        }

        if(languageMessage.get("totale") != null) {
            totale_textview.setText(languageMessage.get("totale"));
        }

        if(languageMessage.get("si") != null) {
            yes_choice.setText(languageMessage.get("si"));
        }

        if(languageMessage.get("no") != null) {
            no_choice.setText(languageMessage.get("no"));
        }

        if(languageMessage.get("in_attesa_collegamento") != null) {
            preview_text.setText(languageMessage.get("in_attesa_collegamento"));
        }

        if(languageMessage.get("termina_chiamata") != null) {
            close_go_to_prev.setText(languageMessage.get("termina_chiamata"));
        }

        if(languageMessage.get("interventi") != null) {
            preview_prev.setText(languageMessage.get("interventi"));
        }

        call_ended_text = getString(R.string.call_ended);
        if(languageMessage.get("chiamata_terminata") != null) {
            call_ended_text = languageMessage.get("chiamata_terminata");
        }
    }

    /**
     * First step of the total chain; the first call comes from onCreate, and later calls come from
     * the Timer's background thread through the TimerTask.
     */
    private void aggiornaTotale() {
        // The session code is the first 8 characters of the session id
        if (session_id == null || session_id.length() < 8) {
            // No request is sent, so nothing re-arms the chain and the total keeps its layout
            // text.
            return;
        }
        String session_code = session_id.substring(0, 8);

        System.out.println("DEBUG - AGGIORNA TOTALE 0!");
        final String remote_server_query = localConfig.get("REMOTE_SERVER_QUERY");
        JsonRequestTask jsonRequestTask = new JsonRequestTask();
        jsonRequestTask.setCallback(new IJsonRequestCallback() {
                                        @Override
                                        public void onJsonRequestFinished(JSONObject json) {
                                            System.out.println("DEBUG - AGGIORNA TOTALE 1!");
                                            endGetHostTask(json);
                                        }
                                    }
        );
        // For a session id starting "abcdefgh", the request goes to REMOTE_SERVER_QUERY +
        // "api/resolve-sid/code/abcdefgh".
        jsonRequestTask.execute(remote_server_query+"api/resolve-sid/code/"+session_code);
    }

    /**
     * Expects status "SUCCESS" and a "data" array whose first item gives urlbase, portawsedms and
     * urlwsedms. A null reply, another status, or a missing field (caught below) ends the chain
     * with no further update scheduled.
     */
    void endGetHostTask(JSONObject json){
        if(json != null) {
            try {
                String status = json.optString("status");
                if(status != null && status.equals("SUCCESS")) {
                    System.out.println("DEBUG - Status: " + status);
                    JSONArray data = json.getJSONArray("data");
                    JSONObject item = data.getJSONObject(0);
                    String urlbase = item.getString("urlbase");
                    String portawsedms = item.getString("portawsedms");
                    String urlwsedms = item.getString("urlwsedms");

                    JsonRequestTask jsonRequestTask = new JsonRequestTask();
                    jsonRequestTask.setCallback(new IJsonRequestCallback() {
                                                    @Override
                                                    public void onJsonRequestFinished(JSONObject json) {
                                                        System.out.println("DEBUG - Ritorno del ws: " + json);
                                                        endGetSessionTask(json);
                                                    }
                                                }
                    );
                    // With urlbase U, portawsedms 8080 and urlwsedms "/ws", this gives
                    // U:8080/ws/wsechec0s.cgi?{"session":"<session_id>"}, the JSON placed in the
                    // query unencoded.
                    String reqURL = urlbase + ":" + portawsedms + urlwsedms + "/wsechec0s.cgi?{\"session\":\""+session_id+"\"}";
                    System.out.println("DEBUG - reqUrl: "+reqURL);
                    jsonRequestTask.execute(reqURL);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Only a reply with status "SUCCESS" updates the total and schedules the next round; any other
     * reply stops the chain for good.
     */
    void endGetSessionTask(JSONObject json){
        if(json != null) {
            String status = json.optString("status");
            if(status.equals("SUCCESS")) {
                System.out.println("DEBUG - AGGIORNO TOTALE!!!");
                double total_inc_tax = json.optDouble("total_inc_tax");
                // Two decimals with at least one integer digit: 0.5 becomes "0.50" and 12.5 becomes
                // "12.50".
                if(total_inc_tax == 0) {
                    totale_text.setText("0.00 €");
                } else {
                    DecimalFormat df = new DecimalFormat("0.00");
                    totale_text.setText(df.format(total_inc_tax) + " €");
                }
                if (!isDestroyed) {
                    TimerTask aggiornaTotaleTask = new TimerTask() {
                        @Override
                        public void run() {
                            aggiornaTotale();
                        }
                    };
                    // A one-shot task 2 s later; each successful reply schedules the next, so at
                    // most one round is pending at a time.
                    timer.schedule(aggiornaTotaleTask, 2 * 1000);
                }
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Releasing also drops the wake lock object, so onResume creates a new one.
        setScreenLock(false);
        if (mSession != null) {
            mSession.onPause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        setScreenLock(true);

        if (!resumeHasRun) {
            resumeHasRun = true;
            return;
        } else {
            if (mSession != null) {
                mSession.onResume();
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // Disconnects only when the activity is finishing, not on a plain stop; onDestroy
        // disconnects again.
        if (isFinishing()) {
            if (mSession != null) {
                mSession.disconnect();
            }
        }
    }

    @Override
    public void onDestroy() {
        // Set before cancelling so a reply arriving after this point does not try to schedule on
        // the cancelled timer.
        isDestroyed = true;
        timer.cancel();
        if(handler_config != null) {
            handler_config.removeCallbacks(runnable_read_config);
        }
        if(handler != null) {
            handler.removeCallbacks(checkConnection);
        }

        if (mSession != null) {
            mSession.disconnect();
        }

        try {
            unregisterReceiver(closePrecall);
        } catch (Exception ignored) {}

        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back never leaves the call directly; it shows the same confirmation as the end-call
        // button.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            message_choice.setVisibility(View.VISIBLE);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @SuppressLint("InvalidWakeLockTag")
    protected void setScreenLock(boolean lock) {
        if (mWakeLock == null) {
            PowerManager powerManager = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
            mWakeLock = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, "CallActivity");
        }
        if (lock) {
            // The wake lock is reference counted: acquire it only once so a single release frees it
            if (!mWakeLock.isHeld()) {
                mWakeLock.acquire();
            }
        } else {
            if (mWakeLock.isHeld()) {
                mWakeLock.release();
            }
            mWakeLock = null;
        }
    }

    /**
     * Polls the call data every second. When the stored session id or token is missing or empty,
     * or reading throws, it shows the call-ended toast, sets result 2 and finishes.
     */
    Runnable runnable_read_config = new Runnable() {
        @Override
        public void run() {
            try {
                SharedPreferences prefs_check_call = getSharedPreferences("room_details", MODE_PRIVATE);
                String call_session_id = prefs_check_call.getString("call_session_id", null);
                String call_token = prefs_check_call.getString("call_token", null);
                boolean session_set = false;
                boolean token_set = false;

                if(call_session_id != null && !call_session_id.equals("")) {
                    session_set = true;
                }
                if(call_token != null && !call_token.equals("")) {
                    token_set = true;
                }
                if(!session_set || !token_set) {
                    Toast.makeText(getApplicationContext(), call_ended_text, Toast.LENGTH_SHORT).show();
                    setResult(2);
                    finishAndRemoveTask();
                    return;
                }
            } catch(Exception e) {
                Toast.makeText(getApplicationContext(), call_ended_text, Toast.LENGTH_SHORT).show();
                setResult(2);
                finishAndRemoveTask();
                return;
            } finally {
                // The finally block also runs after the returns above, so the check keeps
                // re-posting after finishing until onDestroy removes it from this latest handler.
                handler_config = new Handler();
                handler_config.postDelayed(runnable_read_config, 1 * 1000);
            }
        }
    };

    /**
     * Every 5 s, finishes with result 1 when the session reports not connected; it re-posts itself
     * regardless, until onDestroy removes the callback.
     */
    Runnable checkConnection = new Runnable() {
        @Override
        public void run() {
            if(!mSession.getConnected()) {
                setResult(1);
                finishAndRemoveTask();
            }

            handler = new Handler();
            handler.postDelayed(checkConnection, 5*1000);
        }
    };

    // Classe di utilita per l'accesso ai servizi REST
    private class JsonRequestTask extends AsyncTask<String, Void, JSONObject> {
        private IJsonRequestCallback callback;

        public IJsonRequestCallback getCallback() {
            return callback;
        }

        public void setCallback(IJsonRequestCallback callback) {
            this.callback = callback;
        }

        protected JSONObject doInBackground(String... urls) {
            JSONObject jObj = null;
            HttpURLConnection conn = null;
            try {
                String json = "";
                // Only the first URL argument is used.
                URL url = new URL (urls[0]);
                System.out.println("DEBUG - JsonRequestTask url: "+urls[0]);
                conn = (HttpURLConnection) url.openConnection();
                // Waits up to 15 s to connect and 10 s for each read before throwing, which yields
                // a null result.
                conn.setReadTimeout(10000);
                conn.setConnectTimeout(15000);
                conn.setRequestMethod("GET");

                // For HTTP error statuses this throws, so the callback receives null.
                InputStream in = conn.getInputStream();

                BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));

                String line = null;
                // Lines are joined without separators, which does not change how the JSON parses.
                while ((line = reader.readLine()) != null)
                    json += line;
                reader.close();
                in.close();
                conn.disconnect();
                System.out.println("DEBUG - JsonRequestTask response: "+json);

                jObj = new JSONObject(json);

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Repeats the disconnect so the connection is also closed when an exception
                // skipped the one above.
                if (conn != null) conn.disconnect();
            }
            return jObj;
        }

        protected void onPostExecute(JSONObject result) {
            this.callback.onJsonRequestFinished(result);
        }
    }

}
