/*
 * Shows a web page in a full-screen WebView that wakes the screen, keeps it on and shows over the
 * lock screen. onCreate loads the saved language strings and the local configuration, then takes
 * the target URL from the launching intent. For a CHAT message it instead builds the URL from the
 * configured web server and the stored login details. initGUI then either shows a no-connection
 * notice or shows a spinner, starts loading the page after 100 ms, and swaps the spinner for the
 * WebView after 2 s.
 */
package com.obnolix.carpass;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.obnolix.carpass.config.ConfigurationManager;
import com.obnolix.carpass.util.NetworkUtil;
import com.obnolix.carpass.util.ObjectSerializerHelper;

import java.util.Hashtable;

public class BrowserActivity extends AppCompatActivity
{

    private ConfigurationManager configurationManager;
    private Hashtable<String, String> config;
    private NetworkUtil networkUtil;
    private WebView wv;
    private String url;
    private Res res;
    private Hashtable<String, String> languageMessage;
    private Hashtable<String, String> styleConfiguration;

    /**
     * Creates the Res wrapper around the base resources on the first call only and returns that
     * same instance on every later call.
     */
    public Resources getResources()
    {
        if(res == null)
            res = new Res(super.getResources());
        return res;
    }

    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        languageMessage = new Hashtable<>();
        SharedPreferences sharedLogin = this.getSharedPreferences("language", MODE_PRIVATE);
        String objStr = sharedLogin.getString("currentLanguages", null);
        // A missing or blank stored string leaves languageMessage as an empty table, so the
        // lookups in initGUI return null and the layout's own loading text stays in place.
        if(objStr != null && !objStr.trim().equals(""))
            languageMessage = (Hashtable)ObjectSerializerHelper.stringToObject(objStr);
        configurationManager = new ConfigurationManager();
        configurationManager.initConfiguration(this, R.raw.config);
        // The configuration must be loaded here, before the CHAT branch reads WEB_SERVER from it.
        config = configurationManager.getLocalConfiguration();
        // Keep the screen on, show over the lock screen and turn the screen on
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        setContentView(R.layout.browser_activity);
        networkUtil = new NetworkUtil();
        url = getIntent().getStringExtra("url");
        String type = getIntent().getStringExtra("type_message");
        System.out.println("type_message: " + type);
        if(type != null && type.equals("CHAT"))
        {
            final String iddoc = getIntent().getStringExtra("iddoc");
            final String host = config.get("WEB_SERVER");
            SharedPreferences sharedLoginDetails = this.getSharedPreferences("login_detail", MODE_PRIVATE);
            final String token = sharedLoginDetails.getString("auth_token", null);
            final String username = sharedLoginDetails.getString("username", null);
            // The host is prefixed as it stands, with nothing added between it and the path, so
            // the configured value must already end with its path separator. Each query value goes
            // through Uri.encode.
            url = host + "index/chatgenericresponse?type=MOBILE&iddoc=" + Uri.encode(iddoc) + "&token=" + Uri.encode(token) + "&username=" + Uri.encode(username);
        }
        // wv must be assigned before initGUI runs, because the runnables posted there use it.
        wv = (WebView)findViewById(R.id.mybrowser);
        initGUI();
    }

    private void initGUI()
    {
        final ProgressBar pbar = (ProgressBar)findViewById(R.id.progressBar);
        pbar.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(this, R.color.colorAccent), PorterDuff.Mode.SRC_IN);
        final TextView loading_text = (TextView)findViewById(R.id.loading_text);

        if (languageMessage.get("caricamento_in_corso") != null)
            loading_text.setText(languageMessage.get("caricamento_in_corso"));

        final TextView connection_need = (TextView)findViewById(R.id.connection_need);

        // All four views start hidden so that only one state shows afterwards: the offline notice
        // alone, or the spinner with its loading text.
        wv.setVisibility(View.GONE);
        pbar.setVisibility(View.GONE);
        loading_text.setVisibility(View.GONE);
        connection_need.setVisibility(View.GONE);
        if(!networkUtil.isOnline(this))
        {
            connection_need.setVisibility(View.VISIBLE);
        } else
        {
            pbar.setVisibility(View.VISIBLE);
            loading_text.setVisibility(View.VISIBLE);
            // The Handler binds to the current thread's looper, which is the main thread here, so
            // the WebView is configured and loaded on that thread 100 ms later.
            new Handler().postDelayed(new Runnable() {

                public void run()
                {
                    wv.getSettings().setJavaScriptEnabled(true);
                    wv.getSettings().setDomStorageEnabled(true);
                    wv.loadUrl(url);
                    // The client is set just after loadUrl and keeps later navigations inside this
                    // WebView by loading each URL itself and returning true.
                    wv.setWebViewClient(new WebViewClient() {

                        public boolean shouldOverrideUrlLoading(WebView view, String url)
                        {
                            view.loadUrl(url);
                            return true;
                        }
                    });
                }

            }
            , 100L);
            // This 2000 ms timer does not depend on page-load events, so the WebView becomes
            // visible even if the page is still loading or has failed.
            new Handler().postDelayed(new Runnable() {

                public void run()
                {
                    pbar.setVisibility(View.GONE);
                    loading_text.setVisibility(View.GONE);
                    wv.setVisibility(View.VISIBLE);
                }
            }
            , 2000L);
        }
    }


}
