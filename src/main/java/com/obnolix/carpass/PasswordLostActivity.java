/*
 * A password-reset screen: the user enters a username and the app asks the server to send a reset
 * e-mail. onCreate loads the cached translation table and the server base address, relaxes the
 * StrictMode thread policy, and builds the UI through initGUI. Pressing continue disables the form
 * and calls doPasswordLost, which either reports a local error or runs PasswordLostTask to POST
 * the username. The task hands its reply to onPostExecute. The empty-username, offline, success
 * and failure outcomes all end in requestError, which restores the form after a short delay and
 * shows a toast.
 */
package com.obnolix.carpass;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.obnolix.carpass.config.ConfigurationManager;
import com.obnolix.carpass.util.GeneralUtil;
import com.obnolix.carpass.util.NetworkUtil;
import com.obnolix.carpass.util.ObjectSerializerHelper;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Hashtable;

@SuppressWarnings("deprecation")
public class PasswordLostActivity extends AppCompatActivity {
	
    /**
     * Maps translation keys to text. It stays an empty table when no cached translation string is
     * stored, so lookups return null and the layout's default texts are kept.
     */
    private Hashtable<String, String> languageMessage;
	
	private Button continue_button;
	private Button back_button;
	private EditText username_text;
	private RelativeLayout logo_layout;
	private ImageView logolynx;
	private LinearLayout login_form;
	private RelativeLayout loadingPanel;
	
	/**
	 * Delay in milliseconds before requestError hides the loading panel and re-enables the form.
	 */
	private final int SPLASH_DISPLAY_LENGTH = 500;
	
	/**
	 * Read from the REMOTE_SERVER_CEM_BASE config key. The request path is appended with no
	 * separator, so a slash must end this value for the URL to be well formed.
	 */
	private String hostWS_CEM_BASE;
	
	private Hashtable<String, String> config;
	private ConfigurationManager configurationManager;
	
	private Hashtable<String, String> styleConfiguration;
	
	private NetworkUtil networkUtil;
	
	private Res res;

    @Override
    public Resources getResources() {
        // Built on the first call rather than in onCreate, so every later caller gets the same
        // wrapper around the framework resources.
        if (res == null) {
            res = new Res(super.getResources());
        }
        return res;
    }
	
    @SuppressWarnings("unchecked")
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        languageMessage = new Hashtable<String, String>();
        
		SharedPreferences sharedPreferencesL = getSharedPreferences("language", MODE_PRIVATE);
		String currentLanguagesString = sharedPreferencesL.getString("currentLanguages", null);
		
		// The table is stored as a serialized string. It is only deserialized when it is
		// non-blank; otherwise the empty table created above is kept.
		if(currentLanguagesString != null && !currentLanguagesString.trim().equals("")){
			languageMessage = (Hashtable<String,String>)ObjectSerializerHelper.stringToObject(currentLanguagesString);
		}
        
        configurationManager = new ConfigurationManager();
		configurationManager.initConfiguration(PasswordLostActivity.this, R.raw.config);
		config = configurationManager.getLocalConfiguration();
		
		hostWS_CEM_BASE = config.get("REMOTE_SERVER_CEM_BASE");
		

        // These flags let this screen appear over the lock screen, wake the display and keep it
        // on.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        
        setContentView(R.layout.passwordlost_activity);
        
		// This policy permits network calls on the main thread.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(policy);
        
        GeneralUtil gu = new GeneralUtil();
        styleConfiguration = gu.readStyleConfiguration();
        
        networkUtil = new NetworkUtil();

        initGUI();
        
		
    }
    
    private void initGUI() {
    	ProgressBar mProgress = (ProgressBar) findViewById(R.id.progressBar);
		TextView loading_text = (TextView) findViewById(R.id.loading_text);
		
		continue_button = (Button) findViewById(R.id.continue_button);
		back_button = (Button) findViewById(R.id.back_button);
		
		username_text = (EditText) findViewById(R.id.username_text);
		
		logolynx = (ImageView) findViewById(R.id.logolynx);
		
		login_form = (LinearLayout) findViewById(R.id.main_layout);
		
		loadingPanel = (RelativeLayout) findViewById(R.id.loadingPanel);
		
		logo_layout = (RelativeLayout) findViewById(R.id.logo_layout);
		
		// Overrides the layout text only when a translation exists for the key.
		if(languageMessage.get("caricamento_in_corso") != null){
			loading_text.setText(languageMessage.get("caricamento_in_corso"));
		}
		
		logo_layout.setBackgroundColor(ContextCompat
				.getColor(PasswordLostActivity.this, R.color.colorPrimary));
		mProgress.getIndeterminateDrawable().setColorFilter(ContextCompat.
				getColor(PasswordLostActivity.this, R.color.colorAccent), PorterDuff.Mode.SRC_IN);
		
		continue_button.setBackgroundColor(ContextCompat.getColor(PasswordLostActivity.this, R.color.material_button));
		
		// An optional alternative logo URL from the style configuration. When it is null or empty,
		// the image from the layout stays.
		final String logo_alternative = styleConfiguration.get("logo");
		
		if(logo_alternative != null && !logo_alternative.equals("")) {
			// The logo is fetched on a background thread and shown on the UI thread; any failure
			// leaves the default image.
			AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
			    public void run() {
			    	URL newurl;
			    	 try {
						newurl = new URL(logo_alternative);
						 
						 // getContent is cast to InputStream, and try-with-resources closes the
						 // stream after decoding.
						 try (InputStream logoStream = (InputStream)newurl.getContent()) {
							final Bitmap mIcon_val = BitmapFactory.decodeStream(logoStream);
							
							// Views may only be changed on the UI thread, so the decoded bitmap is
							// posted back to it.
							runOnUiThread(new Runnable() {
								public void run() {
									logolynx.setImageBitmap(mIcon_val);
								}
							});
						 }
					} catch (MalformedURLException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
			    }});
		}
		
		continue_button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				doPasswordLost();
			}
		});
		
		back_button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		
    }
    
    private void doPasswordLost() {
    	// The form is disabled before validation so a second tap cannot start another request.
    	// requestError is the place that re-enables these controls.
    	username_text.setEnabled(false);
		continue_button.setEnabled(false);
		back_button.setEnabled(false);
		logolynx.setAlpha((float) 0.1);
		login_form.setAlpha((float) 0.1);
		loadingPanel.setVisibility(View.VISIBLE);
		
		
		
		// getText().toString() gives a non-null string. The trim check rejects whitespace-only
		// input such as "   ".
		String username = username_text.getText().toString();
		if (username == null || username.trim().equals("")) {
			
			requestError("Insert your username, please");
			
			return;
		}
		
		System.out.println("DEBUG - Username: " + username);
    	
    	if(networkUtil.isOnline(PasswordLostActivity.this)) {
        	PasswordLostTask passwordLostTask = new PasswordLostTask(username);
        	// Only the is_app_new=S flag goes in the query string. The username travels in the
        	// POST body that PasswordLostTask builds.
        	passwordLostTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, hostWS_CEM_BASE+"index/forgottenpassword?is_app_new=S");
		} else {			
			requestError("You nedd internet connection to do this action");
		}
    	
    }
    
    /**
     * Used for success messages as well as errors. new Handler() here is created on the UI thread,
     * so the restore runs there, at least 500 ms after the loading panel appeared.
     */
    private void requestError(final String message) {
    	//Chiudi il loadingPanel
      	// e mostra allert di errore
        
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {

              	loadingPanel.setVisibility(View.GONE);

                username_text.setEnabled(true);
            	continue_button.setEnabled(true);
            	back_button.setEnabled(true);
            	logolynx.setAlpha(1);
            	login_form.setAlpha(1);
                    
                Toast.makeText(PasswordLostActivity.this, message, Toast.LENGTH_LONG).show();
              	
            }
        }, SPLASH_DISPLAY_LENGTH);
    		
    }
    
    //Richiesta di recupero password per lo username indicato
	class PasswordLostTask extends AsyncTask<String, Void, String> {
		
		/**
		 * Captured at construction, so later edits to the text field do not affect a request
		 * already running.
		 */
		private String username;
		
        public PasswordLostTask(String username) {
			this.username = username;
		}

		@Override
        protected String doInBackground(String... params) {

            String response = "";

            HttpURLConnection urlConnection = null;
            try {
            	URL url = new URL(params[0]);
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setReadTimeout(30000);
                urlConnection.setConnectTimeout(30000);
                urlConnection.setRequestMethod("POST");
                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(true);
                
                StringBuilder postData = new StringBuilder();
                postData.append("username");
                postData.append('=');
                // Form-encoded body; for example, the username "a b" is sent as "username=a+b".
                postData.append(URLEncoder.encode(username, "UTF-8"));
                byte[] postDataBytes = postData.toString().getBytes(StandardCharsets.UTF_8);
                
                DataOutputStream out = new DataOutputStream(urlConnection.getOutputStream());
                out.write(postDataBytes);
                out.close();
                
                // For HTTP error statuses getInputStream throws, so the catch below turns them
                // into a null result.
                InputStream in = urlConnection.getInputStream();

                BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
                String line = "";

                while ((line = reader.readLine()) != null) {
                    response += line;
                }
                reader.close();
                in.close();
                urlConnection.disconnect();
                System.out.println("DEBUG - PasswordLostTask json di risposta: " + response);
            } catch(Exception e) {
            	e.printStackTrace();
                response = null;
            } finally {
                // The finally block also disconnects when an exception skips the disconnect above.
                if (urlConnection != null) urlConnection.disconnect();
            }

            return response;
        }


        @Override
        protected void onPostExecute(String result) {
        	
        	try {
        		// Only the exact body "OK" counts as success. Any other text, and null from a
        		// failed request, gives the generic failure message.
        		if (result != null && result.equals("OK")) {
        			requestError("We have sended an e-mail to you. Check your e-mail for reset password");
        			// The field is cleared only after a successful request.
        			username_text.setText("");
        		} else {
        			requestError("Your username is not valid, or you have lost internet connection");
        		}
        	} catch (Exception e) {
        		e.printStackTrace();
        		// If updating the UI throws, the activity closes with RESULT_CANCELED instead of
        		// staying disabled.
        		setResult(RESULT_CANCELED);
        		finish();
        	}
        }
        
    }
    
}
