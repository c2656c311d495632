/*
 * Runs the login screen. onCreate loads the configuration and requests any missing permissions,
 * then readConfig and initApp gather device details, bind the views and prefill credentials saved
 * in login.json, sometimes logging in straight away. doLogin posts the credentials through
 * LoginTask. On success the session data goes into the login_detail preferences and into
 * jsonLogin, then GetLanguageMessageTask fetches and stores language messages before
 * continueWithLogin writes login.json and opens MainActivity. When the remember checkbox is set,
 * continueWithLogin also registers the messaging token with the server through two SendTokenTask
 * posts, while failed attempts go through loginError, which restores the form after a delay.
 */
package com.obnolix.carpass;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.telephony.TelephonyManager;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.obnolix.carpass.config.ConfigurationManager;
import com.obnolix.carpass.util.FileSystemUtil;
import com.obnolix.carpass.util.GeneralUtil;
import com.obnolix.carpass.util.NetworkUtil;
import com.obnolix.carpass.util.ObjectSerializerHelper;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The three inner task classes are non-static, so their callbacks on the UI thread read and change
 * this activity's views, fields and preferences directly.
 */
public class LoginActivity extends AppCompatActivity {

    /**
     * Read from the fromLogout intent extra in onCreate; when true, saved credentials are still
     * prefilled but initApp does not start the automatic login.
     */
    private boolean fromLogout;

    /**
     * Delay in milliseconds that loginError waits before restoring the form and showing the error
     * toast, so a failed attempt keeps the loading panel up for about two seconds.
     */
    private final int SPLASH_DISPLAY_LENGTH = 2000;

    private Button login_button;
    private EditText username_text;
    private EditText password_text;
    private TextView loading_text;
    private Button password_lost_button;
    private RelativeLayout loadingPanel;
    private CheckBox checkBoxRemebmer;
    private ImageView logolynx;
    private RelativeLayout logo_layout;
    private ProgressBar progressBar;
    private LinearLayout login_form;

    private NetworkUtil networkUtil;
    private FileSystemUtil fileSystemUtil;

    private ConfigurationManager configurationManager;
    /**
     * Key/value settings parsed by ConfigurationManager from the raw config resource;
     * REMOTE_SERVER, REMOTE_SERVER_CEM and topic_to_register are read from it.
     */
    private Hashtable<String, String> config;

    /**
     * Base URL for the authentication and notification endpoints; relative paths such as
     * auth/authenticate/ are appended to it by plain string concatenation.
     */
    private String hostWS;
    /**
     * Used unchanged as the full URL of the language message request.
     */
    private String hostWS_CEM;
    /**
     * Built by LoginTask.onPostExecute after a successful login and read later by
     * GetLanguageMessageTask.onPostExecute, which hands it to continueWithLogin; it is the object
     * that ends up in login.json.
     */
    private JSONObject jsonLogin;
    /**
     * Device identifier filled by readConfig, saved in app_details and sent as the uuid field by
     * SendTokenTask.
     */
    private String imei;
    private String version;

    /**
     * Filled from the language reply keyed by keymsg; a repeated key replaces the earlier text,
     * and entries persist for the life of the activity.
     */
    private Hashtable<String, String> languageMessage;

    /**
     * Starts true and is cleared only when onCreate actually issues a permission request; initApp
     * starts the automatic login only while it is still true.
     */
    private boolean permission_ok;
    /**
     * Request code passed to requestPermissions and matched in onRequestPermissionsResult.
     */
    private final int REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS = 123;

    /**
     * Created on the first getResources call and returned on every later one.
     */
    private Res res;

    /**
     * Style settings from GeneralUtil; only the logo entry is used in this class, as the URL of an
     * alternative logo image.
     */
    private Hashtable<String, String> styleConfiguration;

    /**
     * Wraps the framework resources once in a Res and hands that same wrapper to every caller,
     * including the getString call in loginError.
     */
    @Override
    public Resources getResources() {
        if (res == null) {
            res = new Res(super.getResources());
        }
        return res;
    }


    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_activity);

        // Installs a thread policy that permits every operation on this thread, before the
        // configuration and device lookups below run.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        //Recupero la presenza del file sulla configurazione degli stili
        styleConfiguration = new GeneralUtil().readStyleConfiguration();

        //Recupero l'informazione se arrivo da logout
        Intent mIntent = getIntent();
        // Defaults to false when the extra is absent, so an ordinary launch may log in
        // automatically.
        fromLogout = mIntent.getBooleanExtra("fromLogout", false);

        //Setta di default di aver avuto i permessi
        permission_ok = true;

        networkUtil = new NetworkUtil();

        fileSystemUtil = new FileSystemUtil();

        configurationManager = new ConfigurationManager();
        // initConfiguration must run before getLocalConfiguration, which returns the parsed
        // settings the host fields are read from.
        configurationManager.initConfiguration(this, R.raw.config);
        config = configurationManager.getLocalConfiguration();

        languageMessage = new Hashtable<>();

        hostWS = config.get("REMOTE_SERVER");
        hostWS_CEM = config.get("REMOTE_SERVER_CEM");

        //Impongo permessi
        List<String> permissionsNeeded = new ArrayList<>();

        // addPermission puts each permission not yet granted into permissionsList and returns
        // false for one whose rationale is not to be shown, which adds its name to
        // permissionsNeeded.
        final List<String> permissionsList = new ArrayList<>();
        if (!addPermission(permissionsList, Manifest.permission.READ_PHONE_STATE))
            permissionsNeeded.add("READ_PHONE_STATE");

        if (!addPermission(permissionsList, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            permissionsNeeded.add("WRITE_EXTERNAL_STORAGE");

        if (!addPermission(permissionsList, Manifest.permission.CAMERA))
            permissionsNeeded.add("CAMERA");

        if (!addPermission(permissionsList, Manifest.permission.RECORD_AUDIO))
            permissionsNeeded.add("RECORD_AUDIO");

        // All three branches end with readConfig then initApp; only a missing permission with no
        // rationale to show causes the request and clears permission_ok. For example, camera
        // denied with a rationale pending adds CAMERA to permissionsList but not to
        // permissionsNeeded, so nothing is requested and the automatic login stays allowed.
        if (permissionsList.size() > 0) {
            if (permissionsNeeded.size() > 0) {

                permission_ok = false;

                // The request is asynchronous: readConfig and initApp run at once, before the user
                // answers, so getDeviceId may throw a SecurityException that readConfig catches.
                requestPermissions(permissionsList.toArray(new String[permissionsList.size()]), REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS);

                // Read configuration
                readConfig();
                //Init
                initApp();
                return;
            }

            // Read configuration
            readConfig();
            //Init
            initApp();
            return;
        }

        // Read configuration
        readConfig();
        //Init
        initApp();
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                }
            }
            break;
        }
    }

    /**
     * Returns true when the permission is granted or a rationale should be shown, and false only
     * for a missing permission with no rationale; every missing permission is added to
     * permissionsList either way.
     */
    private boolean addPermission(List<String> permissionsList, String permission) {
        if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
            permissionsList.add(permission);
            // Check for Rationale Option
            if (!shouldShowRequestPermissionRationale(permission))
                return false;
        }
        return true;
    }

    private void showMessageOKCancel(String message, DialogInterface.OnClickListener okListener) {
        new AlertDialog.Builder(LoginActivity.this)
                .setMessage(message)
                .setPositiveButton("OK", okListener)
                .setNegativeButton("Cancel", null)
                .create()
                .show();
    }

    /**
     * Fills imei and version; the outer catch covers a failed package lookup or telephony call and
     * leaves whichever field was not yet set unchanged.
     */
    private void readConfig() {

        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        try {
            try {
                // Throws SecurityException when the phone state permission is missing; catching it
                // here lets the null check below still run.
                imei = tm.getDeviceId();
            } catch (SecurityException e) {
                e.printStackTrace();
            }
            // A null identifier is replaced by a fixed placeholder so that later code, such as the
            // uuid field of SendTokenTask, has a value to send.
            if (imei == null) {
                imei = "000000000000000";
            }

            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            version = pInfo.versionName;


        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void initApp() {
        System.out.println("DEBUG - IMEI: " + imei);
        System.out.println("DEBUG - VERSION: " + version);

        //per recuperare le informazioni di registrazione
        SharedPreferences app_details = getSharedPreferences("app_details", MODE_PRIVATE);

        if (app_details != null) {
            SharedPreferences.Editor app_details_editor = app_details.edit();

            if (app_details.contains("version")) {
                app_details_editor.remove("version");
            }

            if (app_details.contains("imei")) {
                app_details_editor.remove("imei");
            }

            if (version != null) {
                app_details_editor.putString("version", version);
            }

            if (imei != null) {
                app_details_editor.putString("imei", imei);
            }

            // commit writes the preferences synchronously, before the views are set up.
            app_details_editor.commit();
        }

        login_button = (Button) findViewById(R.id.login_button);
        username_text = (EditText) findViewById(R.id.username_text);
        password_text = (EditText) findViewById(R.id.password_text);
        login_button = (Button) findViewById(R.id.login_button);
        password_lost_button = (Button) findViewById(R.id.password_lost_button);
        loadingPanel = (RelativeLayout) findViewById(R.id.loadingPanel);
        checkBoxRemebmer = (CheckBox) findViewById(R.id.checkBoxRemebmer);
        logolynx = (ImageView) findViewById(R.id.logolynx);
        login_form = (LinearLayout) findViewById(R.id.main_layout);
        loading_text = (TextView) findViewById(R.id.loading_text);
        logo_layout = (RelativeLayout) findViewById(R.id.logo_layout);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);

        //Imposto i background e testi
        logo_layout.setBackgroundColor(ContextCompat.getColor(LoginActivity.this, R.color.colorPrimary));
        // The spinner of the progress bar is tinted with the accent color using SRC_IN, which
        // keeps its shape and replaces its color.
        progressBar.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(LoginActivity.this, R.color.colorAccent), PorterDuff.Mode.SRC_IN);
        login_button.setBackgroundColor(ContextCompat.getColor(LoginActivity.this, R.color.material_button));

        // A non-empty logo entry is treated as a URL; the image is fetched on the shared thread
        // pool and set on the logo view from the UI thread, while a malformed URL or read error is
        // only logged and leaves the bundled logo in place.
        final String logo_alternative = styleConfiguration.get("logo");
        if (logo_alternative != null && !logo_alternative.equals("")) {

            AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
                public void run() {
                    try {

                        URL logoUrl = new URL(logo_alternative);
                        try (InputStream logoStream = (InputStream) logoUrl.getContent()) {
                            final Bitmap bmp = BitmapFactory.decodeStream(logoStream);
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    logolynx.setImageBitmap(bmp);
                                }
                            });
                        }
                    } catch (MalformedURLException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        password_text.setTransformationMethod(new PasswordTransformationMethod());

        login_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // The fields are read at click time, so edits made after a prefill are the ones
                // sent.
                doLogin();
            }
        });

        password_lost_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                //Vado all'activity del reset della password
                Intent intent = new Intent(LoginActivity.this, PasswordLostActivity.class);
                startActivity(intent);
            }
        });

        //Provo a recuperare le credenziali salvate dal file sistem
        String filenameLogin = "login.json";
        // login.json in the app's private files directory holds the last login data written by
        // continueWithLogin and loginError.
        File fileLogin = new File(getFilesDir().getPath() + File.separator + filenameLogin);
        // A null stream means there is no saved file, in which case the form stays empty and no
        // automatic login runs.
        InputStream inputStreamLogin = fileSystemUtil.readJsonObjectFromFileSystem(fileLogin);

        if (inputStreamLogin != null) {

            try {

                BufferedReader reader = null;
                reader = new BufferedReader(new InputStreamReader(inputStreamLogin, "UTF-8"));
                StringBuilder sb = null;

                sb = new StringBuilder();
                String line = null;
                // Lines are joined without separators, which still parses as JSON because line
                // breaks there are only whitespace between tokens.
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }
                reader.close();

                JSONObject json = new JSONObject(sb.toString());
                // optString gives an empty string for a missing key and remember defaults to
                // false, so a file lacking these keys falls into the second branch with empty
                // fields.
                String lu = json.optString("username");
                String lp = json.optString("password");
                boolean remember = json.optBoolean("remember", false);

                // With remember set, the saved username and password are shown and the checkbox
                // checked; the login then starts at once unless a permission request is pending or
                // the screen was opened from logout.
                if (lu != null && lp != null && remember) {
                    //Setto informazioni di login
                    username_text.setText(lu);

                    password_text.setText(lp);

                    //Visto che la password è salvata imposto anche la checkbox in init per far vedere che è correttamente gestita la situazione
                    checkBoxRemebmer.setChecked(true);

                    // doLogin disables the form while it runs, so this automatic attempt blocks
                    // manual input until it succeeds or loginError restores the form.
                    if (permission_ok && !fromLogout) {
                        //Effettuo comunque il login, verificherà la correttezza dei dati
                        doLogin();
                    }

                } else if (lu != null && lp != null && !remember) {
                    //Setto informazioni di login
                    username_text.setText(lu);

                    password_text.setText(lp);

                    //L'utente non ha voluto restare collegato: la checkbox resta non selezionata
                    checkBoxRemebmer.setChecked(false);
                } else {
                    username_text.setText("");

                    password_text.setText("");

                    checkBoxRemebmer.setChecked(true);
                }

            } catch (Exception e) {
                // A malformed file is only logged; fields already set before the failure keep
                // their values.
                e.printStackTrace();
            }
        }

    }

    /**
     * Esegue tentativo di login leggendo i dati dalle componenti UI della schermata di login
     */
    private void doLogin() {

        // The form is disabled and dimmed and the loading panel shown before the request;
        // loginError undoes all of this, while a successful login leaves it because the activity
        // then finishes.
        username_text.setEnabled(false);
        password_text.setEnabled(false);
        login_button.setEnabled(false);

        logolynx.setAlpha((float) 0.1);
        login_form.setAlpha((float) 0.1);
        loadingPanel.setVisibility(View.VISIBLE);

        String username = username_text.getText().toString();
        String password = password_text.getText().toString();

        System.out.println("DEBUG - Username: " + username);

        // When offline, no request is made and loginError(false) restores the form after the usual
        // delay without touching login.json.
        if (networkUtil.isOnline(LoginActivity.this)) {
            // The endpoint URL is the only execute argument and is read as params[0] in
            // doInBackground.
            new LoginTask(username, password).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, hostWS + "auth/authenticate/");
        } else {
            loginError(false);
        }

    }

    /**
     * Se non riesce in nessun modo a fare il login torna il messaggio di errore di ritorno
     */
    private void loginError(final boolean autologin) {

        // LoginTask passes true when the server returned an object flagged as an error and false
        // when no reply could be parsed; the offline path in doLogin also passes false, and only
        // true rewrites login.json.
        if (autologin) {
            //Salvo nel sistema il fallimento del tentativo

            String filenameLogin = "login.json";
            File fileLogin = new File(getFilesDir().getPath() + File.separator + filenameLogin);
            InputStream inputStreamLogin = fileSystemUtil.readJsonObjectFromFileSystem(fileLogin);

            if (inputStreamLogin != null) {

                try {

                    BufferedReader reader = null;
                    reader = new BufferedReader(new InputStreamReader(inputStreamLogin, "UTF-8"));
                    StringBuilder sb = null;

                    sb = new StringBuilder();
                    String line = null;
                    while ((line = reader.readLine()) != null) {
                        sb.append(line);
                    }
                    reader.close();

                    // The saved object is read back and, only for a user who chose to stay logged
                    // in, the password currently in the field is stored before the whole object is
                    // written back; all other keys are kept.
                    JSONObject json = new JSONObject(sb.toString());
                    //La password resta salvata solo per chi ha scelto di restare collegato
                    if (json.optBoolean("remember", false))
                        json.put("password", password_text.getText());

                    String filename = "login.json";
                    File file = new File(getFilesDir().getPath() + File.separator + filename);
                    fileSystemUtil.writeJsonObjectToFileSystem(json, file, true);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // The Handler binds to the calling thread, which is the UI thread for both callers,
        // doLogin and LoginTask.onPostExecute, so the reset runs there after SPLASH_DISPLAY_LENGTH
        // milliseconds.
        new Handler().postDelayed(new Runnable() {

            //Se non funziona mostro la connessione e riabilito la UI
            public void run() {

                loadingPanel.setVisibility(View.GONE);
                username_text.setEnabled(true);
                password_text.setEnabled(true);
                login_button.setEnabled(true);
                logolynx.setAlpha((float) 1.0);
                login_form.setAlpha((float) 1.0);
                Toast.makeText(LoginActivity.this, getResources().getString(R.string.login_error), Toast.LENGTH_LONG).show();
            }
        }, SPLASH_DISPLAY_LENGTH);

    }

    /**
     * Posts the credentials as a URL-encoded form to the authentication endpoint and returns the
     * parsed reply, or null when connecting, reading or parsing fails.
     */
    class LoginTask extends AsyncTask<String, Void, JSONObject> {

        private String username;
        private String password;

        public LoginTask(String username_text, String password_text) {
            username = username_text;
            password = password_text;
        }

        @Override
        protected JSONObject doInBackground(String... params) {

            HttpURLConnection httpURLConnection = null;
            try {

                URL url = null;
                if (url == null) {
                    url = new URL(params[0]);
                    httpURLConnection = (HttpURLConnection) url.openConnection();
                }

                // Connecting and reading each wait up to 30 seconds, so a server that never
                // answers keeps the loading panel up until the resulting null reaches loginError.
                int READ_TIMEOUT = 30000;
                int CONNECTION_TIMEOUT = 30000;

                httpURLConnection.setReadTimeout(READ_TIMEOUT);
                httpURLConnection.setConnectTimeout(CONNECTION_TIMEOUT);
                httpURLConnection.setRequestMethod("POST");

                // setup send
                httpURLConnection.setDoInput(true);
                httpURLConnection.setDoOutput(true);
                // getOutputStream opens the connection, so setDoOutput and the method above must
                // be set before it.
                DataOutputStream dataOut = new DataOutputStream(httpURLConnection.getOutputStream());
                StringBuilder stringBuilder = new StringBuilder();
                // For example, user a b with password x&y is sent as username=a+b&password=x%26y,
                // since URLEncoder turns spaces into plus signs and escapes the ampersand.
                stringBuilder.append("username=" + URLEncoder.encode(username, "UTF-8"));

                stringBuilder.append("&password=" + URLEncoder.encode(password, "UTF-8"));
                dataOut.write(stringBuilder.toString().getBytes(StandardCharsets.UTF_8));
                dataOut.close();

                // Opens input stream from the HTTP connection
                InputStream inputStream = httpURLConnection.getInputStream();

                BufferedReader reader = null;
                reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
                StringBuilder sb = null;

                sb = new StringBuilder();
                String line = null;
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }

                String json = sb.toString();
                reader.close();
                inputStream.close();
                httpURLConnection.disconnect();

                // A body that is not a JSON object, such as an array or an HTML page, throws here
                // and also yields null.
                return new JSONObject(json);

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (httpURLConnection != null) httpURLConnection.disconnect();
            }

            return null;
        }

        protected void onPostExecute(JSONObject json) {

            try {

                // A null result and a reply whose error field is true both count as failures; only
                // the second passes true to loginError.
                boolean error = json == null || json.optBoolean("error");

                if (error) {
                    loginError(json != null);
                } else {

                    // getString throws when token is missing, which lands in the catch below and
                    // ends the activity; the other fields use opt accessors and default to an
                    // empty string or 0.
                    String token = json.getString("token");
                    String idClientiFornitori = json.optString("idClientiFornitori");
                    String nomeCliente = json.optString("nomeCliente");
                    String sidAzienda = json.optString("sidAzienda");
                    String id_Azienda = json.optString("id_Azienda");
                    String descrAzienda = json.optString("descrizione");
                    int reports = json.optInt("reports");

                    //Inserisco i dati di autenticazione nelle sharedpreferences per poterlo usare nelle crud
                    SharedPreferences savemap = getSharedPreferences("login_detail", MODE_PRIVATE);
                    SharedPreferences.Editor edit_savemap = savemap.edit();
                    edit_savemap.putString("auth_token", token);
                    edit_savemap.putString("username", username);
                    edit_savemap.putString("sidAzienda", sidAzienda);
                    edit_savemap.putString("id_Azienda", id_Azienda);
                    edit_savemap.putString("descAzienda", descrAzienda);
                    edit_savemap.putString("nomeCliente", nomeCliente);
                    edit_savemap.putString("idClientiFornitori", idClientiFornitori);
                    edit_savemap.putInt("reports", reports);
                    edit_savemap.commit(); // attenzione altrimenti non registra

                    // jsonLogin collects the credentials and ids for login.json; the password
                    // stays here and is removed later by continueWithLogin when remember is off.
                    jsonLogin = new JSONObject();
                    jsonLogin.put("username", username);
                    jsonLogin.put("password", password);
                    jsonLogin.put("auth_token", token);
                    jsonLogin.put("idClientiFornitori", idClientiFornitori);
                    jsonLogin.put("sidAzienda", sidAzienda);
                    jsonLogin.put("id_Azienda", id_Azienda);

                    //insert fields for styles
                    String carpass_logo = json.optString("carpass_logo");
                    String carpass_colorPrimary = json.optString("carpass_colorPrimary");
                    String carpass_button_color = json.optString("carpass_button_color");
                    String carpass_colorPrimaryDark = json.optString("carpass_colorPrimaryDark");
                    String carpass_colorAccent = json.optString("carpass_colorAccent");
                    String carpass_material_button = json.optString("carpass_material_button");
                    String carpass_menu_color1 = json.optString("carpass_menu_color1");
                    String carpass_menu_color2 = json.optString("carpass_menu_color2");

                    // Each style field is copied only when non-empty, so a key absent from the
                    // reply is left out of login.json instead of being saved as an empty string.
                    if (carpass_logo != null && !carpass_logo.equals(""))
                        jsonLogin.put("carpass_logo", carpass_logo);
                    if (carpass_colorPrimary != null && !carpass_colorPrimary.equals(""))
                        jsonLogin.put("carpass_colorPrimary", carpass_colorPrimary);
                    if (carpass_button_color != null && !carpass_button_color.equals(""))
                        jsonLogin.put("carpass_button_color", carpass_button_color);
                    if (carpass_colorPrimaryDark != null && !carpass_colorPrimaryDark.equals(""))
                        jsonLogin.put("carpass_colorPrimaryDark", carpass_colorPrimaryDark);
                    if (carpass_colorAccent != null && !carpass_colorAccent.equals(""))
                        jsonLogin.put("carpass_colorAccent", carpass_colorAccent);
                    if (carpass_material_button != null && !carpass_material_button.equals(""))
                        jsonLogin.put("carpass_material_button", carpass_material_button);
                    if (carpass_menu_color1 != null && !carpass_menu_color1.equals(""))
                        jsonLogin.put("carpass_menu_color1", carpass_menu_color1);
                    if (carpass_menu_color2 != null && !carpass_menu_color2.equals(""))
                        jsonLogin.put("carpass_menu_color2", carpass_menu_color2);


                    // Each path starts the same language request; the dialog only decides whether
                    // the checkbox is set first, which continueWithLogin then reads to keep or
                    // drop the password and to register for notifications.
                    if (checkBoxRemebmer.isChecked()) {

                        new GetLanguageMessageTask(username, token).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, hostWS_CEM);

                    } else {
                        new AlertDialog.Builder(LoginActivity.this).setTitle("Resta collegato con noi").setMessage("Vuoi restare collegato con i tuoi dati per ricevere tutte le notifiche e le offerte a te dedicate?").setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                // Checking the box here is what makes continueWithLogin treat this
                                // user as remembered.
                                checkBoxRemebmer.setChecked(true);

                                new GetLanguageMessageTask(username, token).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, hostWS_CEM);

                            }
                        }).setNegativeButton("Non voglio restare collegato", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                new GetLanguageMessageTask(username, token).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, hostWS_CEM);

                            }
                        }).show();
                    }

                }

            } catch (Exception e) {
                // Any exception here, including a missing token, ends this activity with
                // RESULT_CANCELED instead of restoring the form.
                e.printStackTrace();
                setResult(RESULT_CANCELED);
                finish();
            }

        }

    }

    /**
     * Posts a getLangMessagesByApp request with the username and session token to the language
     * server and returns the reply parsed as a JSON array, or null when anything fails.
     */
    class GetLanguageMessageTask extends AsyncTask<String, Void, JSONArray> {

        private String token;
        private String username;

        public GetLanguageMessageTask(String username_text, String token_string) {
            username = username_text;
            token = token_string;
        }

        @Override
        protected JSONArray doInBackground(String... params) {

            HttpURLConnection httpURLConnection = null;
            try {

                URL url = null;
                if (url == null) {
                    url = new URL(params[0]);
                    httpURLConnection = (HttpURLConnection) url.openConnection();
                }

                int READ_TIMEOUT = 30000;
                int CONNECTION_TIMEOUT = 30000;

                httpURLConnection.setReadTimeout(READ_TIMEOUT);
                httpURLConnection.setConnectTimeout(CONNECTION_TIMEOUT);
                httpURLConnection.setRequestMethod("POST");

                // setup send
                httpURLConnection.setDoInput(true);
                httpURLConnection.setDoOutput(true);

                DataOutputStream dataOut = new DataOutputStream(httpURLConnection.getOutputStream());

                // The username is URL-encoded, while the token is appended as received in the
                // login reply.
                String url_get = "op=getLangMessagesByApp&idapplication=CARPASS&username=" + URLEncoder.encode(username, "UTF-8") + "&token=" + token;
                dataOut.write(url_get.getBytes(StandardCharsets.UTF_8));
                dataOut.close();

                // Opens input stream from the HTTP connection
                InputStream inputStream = httpURLConnection.getInputStream();

                BufferedReader reader = null;
                reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
                StringBuilder sb = null;

                sb = new StringBuilder();
                String line = null;
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }

                String json = sb.toString();
                reader.close();
                inputStream.close();
                httpURLConnection.disconnect();

                System.out.println("DEBUG - GetLanguageMessageTask json di risposta: " + json);

                // A reply that is a JSON object rather than an array throws here and gives null.
                return new JSONArray(json);

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (httpURLConnection != null) httpURLConnection.disconnect();
            }

            return null;
        }

        //Registro i messaggi di lingua recuperati nelle SharedPreferences e proseguo con il login
        protected void onPostExecute(JSONArray json) {

            //Setto la lingua nel Local Storage (Azzero la precedente selezione dei messaggi lingua)
            SharedPreferences language = getSharedPreferences("language", MODE_PRIVATE);
            // The stored messages are cleared first, so a failed or empty reply leaves
            // currentLanguages empty instead of keeping an older set.
            SharedPreferences.Editor edit_language = language.edit();
            edit_language.putString("currentLanguages", "");
            edit_language.commit();

            try {

                //UPDATE LOCAL STORAGE (per avere sempre l'ultima versione)
                if (json != null && json.length() > 0) {

                    // Each element must carry keymsg and text; getString throws on a missing one,
                    // which skips the save below and the call to continueWithLogin. For example,
                    // [{keymsg:a,text:x},{keymsg:a,text:y}] leaves a mapped to y.
                    for (int i = 0; i < json.length(); i++) {

                        //Recupero il singolo oggetto
                        JSONObject obj = json.getJSONObject(i);
                        String key = obj.getString("keymsg");
                        String text = obj.getString("text");

                        languageMessage.put(key, text);
                    }

                    // The whole map, including entries from any earlier run in this activity, is
                    // turned into one string by ObjectSerializerHelper and stored under
                    // currentLanguages.
                    String serializedMessages = ObjectSerializerHelper.objectToString(languageMessage);

                    SharedPreferences languageactual = getSharedPreferences("language", MODE_PRIVATE);
                    SharedPreferences.Editor edit_languageactual = languageactual.edit();
                    //Languages
                    edit_languageactual.putString("currentLanguages", serializedMessages);
                    edit_languageactual.commit();
                }

                // Also reached with a null or empty reply, so a failed language request does not
                // stop the login; token is this task's own copy from the login reply.
                continueWithLogin(jsonLogin, token);

            } catch (Exception e) {
                e.printStackTrace();
            }

        }

    }

    /**
     * Marks the object from LoginTask as remembered or not from the checkbox, and its finally
     * block writes it to login.json and replaces this screen with MainActivity, even when an
     * earlier step threw.
     */
    private void continueWithLogin(JSONObject json, String token) {

        try {

            if (checkBoxRemebmer.isChecked()) {

                //save anche per il servizio della notifica
                json.put("remember", true);

                //notifica
                FirebaseMessaging.getInstance().subscribeToTopic(config.get("topic_to_register"));

                // getToken completes asynchronously, possibly after this activity has finished; on
                // success the same registration token is posted twice to the same endpoint, once
                // typed NOTIFICATION and once VOIP, both with the session token.
                FirebaseMessaging.getInstance().getToken()
                        .addOnCompleteListener(new OnCompleteListener<String>() {
                            @Override
                            public void onComplete(@NonNull Task<String> task) {
                                if (!task.isSuccessful()) {
                                    System.out.println("Fetching FCM registration token failed: " + task.getException());
                                    return;
                                }

                                // Get new FCM registration token
                                String registro_token = task.getResult();

                                System.out.println("FCM token: " + registro_token);

                                //Eseguo il task per mandare al server il registration id
                                new SendTokenTask(registro_token, token, "NOTIFICATION").executeOnExecutor(
                                        AsyncTask.THREAD_POOL_EXECUTOR,
                                        (hostWS + "notification/register/"));

                                //Eseguo il task per mandare al server il registration id
                                new SendTokenTask(registro_token, token, "VOIP").executeOnExecutor(
                                        AsyncTask.THREAD_POOL_EXECUTOR,
                                        (hostWS + "notification/register/"));
                            }
                        });

            } else {
                json.put("remember", false);
                //Senza "resta collegato" la password non viene salvata
                json.remove("password");
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {

            //Salvo le info di login
            String filename = "login.json";
            File file = new File(getFilesDir().getPath() + File.separator + filename);
            // Sits in finally, so the file is written whether or not the remember step above
            // succeeded.
            fileSystemUtil.writeJsonObjectToFileSystem(json, file, true);

            Intent main = new Intent(this, MainActivity.class);
            startActivity(main);
            // finish removes the login screen from the back stack, so going back from MainActivity
            // does not return here.
            finish();
        }

    }

    /**
     * Registers one messaging token of a given type with the notification endpoint; the reply is
     * only logged and returned.
     */
    class SendTokenTask extends AsyncTask<String, Void, String> {

        private String registration_id;
        private String type;
        private String token;

        public SendTokenTask(String registro_token, String token_string, String type_string) {
            registration_id = registro_token;
            token = token_string;
            type = type_string;
        }

        @Override
        protected String doInBackground(String... params) {

            HttpURLConnection httpURLConnection = null;
            try {

                URL url = null;
                if (url == null) {
                    url = new URL(params[0]);
                    httpURLConnection = (HttpURLConnection) url.openConnection();
                }

                int READ_TIMEOUT = 30000;
                int CONNECTION_TIMEOUT = 30000;

                httpURLConnection.setReadTimeout(READ_TIMEOUT);
                httpURLConnection.setConnectTimeout(CONNECTION_TIMEOUT);
                httpURLConnection.setRequestMethod("POST");

                // setup send
                httpURLConnection.setDoInput(true);
                httpURLConnection.setDoOutput(true);
                DataOutputStream dataOut = new DataOutputStream(httpURLConnection.getOutputStream());
                StringBuilder stringBuilder = new StringBuilder();

                // The fields are concatenated without URL encoding; uuid carries the imei value
                // read in readConfig.
                stringBuilder.append("type=" + type);
                stringBuilder.append("&registration_id=" + registration_id);
                stringBuilder.append("&callback=register");
                stringBuilder.append("&os=" + "android");
                stringBuilder.append("&application_code=" + "APP001");
                stringBuilder.append("&token=" + token);
                stringBuilder.append("&model=" + "NO");
                stringBuilder.append("&cordova=" + "NO");
                stringBuilder.append("&platform=" + "Android");
                stringBuilder.append("&uuid=" + imei);
                stringBuilder.append("&version=" + "NO");

                dataOut.write(stringBuilder.toString().getBytes(StandardCharsets.UTF_8));
                dataOut.close();

                // Opens input stream from the HTTP connection
                InputStream inputStream = httpURLConnection.getInputStream();

                BufferedReader reader = null;
                reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
                StringBuilder sb = null;

                sb = new StringBuilder();
                String line = null;
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }

                String json = sb.toString();
                reader.close();
                inputStream.close();
                httpURLConnection.disconnect();

                System.out.println("DEBUG - SendTokenTask json di risposta: " + json);

                return json;

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (httpURLConnection != null) httpURLConnection.disconnect();
            }

            return null;
        }

        /**
         * Nothing is done with the result, so a failed registration shows only as the printed
         * stack trace from doInBackground.
         */
        protected void onPostExecute(String json) {
        }

    }

}
