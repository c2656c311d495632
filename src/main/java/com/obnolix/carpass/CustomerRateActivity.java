/*
 * Shows a page from the "url" intent extra in a WebView and finishes 3 s after the WebView's URL
 * contains "setcustomerrateok". When offline, only the connection message is shown. Otherwise a
 * loading text appears, the page loads after 100 ms, and the WebView replaces the text after 2 s.
 * checkUrl polls the WebView URL every second on remoteHandler while the screen is resumed, and
 * onPause removes it.
 */
package com.obnolix.carpass;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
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
import androidx.lifecycle.Lifecycle;

import com.obnolix.carpass.util.NetworkUtil;
import com.obnolix.carpass.util.ObjectSerializerHelper;

import java.util.Hashtable;

public class CustomerRateActivity extends AppCompatActivity {

    private WebView wv;
    private NetworkUtil networkUtil;
    private String url;
    private Handler remoteHandler;
    private Res res;
    private Hashtable<String, String> languageMessage;
    private Hashtable<String, String> styleConfiguration;

    /**
     * Creates the Res wrapper around the base resources on the first call and returns the same
     * instance afterwards.
     */
    @Override
    public Resources getResources() {
        if (res == null) {
            res = new Res(super.getResources());
        }
        return res;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Translations
        languageMessage = new Hashtable<>();
        SharedPreferences prefs_language = getSharedPreferences("language", MODE_PRIVATE);
        String currentLanguagesString = prefs_language.getString("currentLanguages", null);

        if(currentLanguagesString != null && !currentLanguagesString.trim().equals("")){
            languageMessage = (Hashtable<String, String>) ObjectSerializerHelper.stringToObject(currentLanguagesString);
        }

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

        setContentView(R.layout.customer_rate_activity);

        remoteHandler = new Handler();
        networkUtil = new NetworkUtil();

        Intent intent = getIntent();
        // Null if the intent has no "url" extra.
        url = intent.getStringExtra("url");

        wv = (WebView) findViewById(R.id.mybrowser);

        initGUI();
    }

    @Override

    public void onPause() {
        super.onPause();
        try {
            // removeCallbacks drops every pending checkUrl post on remoteHandler, including the
            // second loop started in initGUI.
            remoteHandler.removeCallbacks(checkUrl);
        } catch (Exception ignore){}
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume starts a new polling loop; onPause stops it.
        remoteHandler.postDelayed(checkUrl, 1 * 1000);
    }


    private void initGUI() {

        final ProgressBar progressBar = (ProgressBar)findViewById(R.id.progressBar);
        progressBar.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(this, R.color.colorAccent), PorterDuff.Mode.SRC_IN);
        final TextView loading_text = (TextView) findViewById(R.id.loading_text);
        if(languageMessage.get("caricamento_in_corso") != null) {
            loading_text.setText(languageMessage.get("caricamento_in_corso"));
        }

        final TextView connectionNeed = (TextView) findViewById(R.id.connection_need);

        // All four views start hidden, and exactly one state is then made visible: the connection
        // message when offline, the loading text otherwise.
        wv.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        loading_text.setVisibility(View.GONE);
        connectionNeed.setVisibility(View.GONE);

        if(!networkUtil.isOnline(this)) {
            connectionNeed.setVisibility(View.VISIBLE);
        } else {
            loading_text.setVisibility(View.VISIBLE);

            new Handler().postDelayed(new Runnable() {
                public void run() {
                    wv.getSettings().setJavaScriptEnabled(true);
                    wv.getSettings().setDomStorageEnabled(true);
                    wv.loadUrl(url);

                    wv.setWebViewClient(new WebViewClient() {

                        @Override
                        public boolean shouldOverrideUrlLoading(WebView view, String url) {
                            view.loadUrl(url);
                            return true;
                        }
                    });
                }
            }, 100);

            // After 2 seconds the loading text is swapped for the WebView and, while the screen is
            // in front, another polling loop starts alongside the one from onResume.
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    progressBar.setVisibility(View.GONE);
                    loading_text.setVisibility(View.GONE);
                    wv.setVisibility(View.VISIBLE);
                    if(getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED))
                        remoteHandler.postDelayed(checkUrl, 1*1000);
                }
            }, 2000);
        }

    }

    /**
     * Re-posts itself every second unconditionally. While the URL matches, each tick posts another
     * finish, 3 s later, on a separate Handler that onPause does not cancel.
     */
    Runnable checkUrl = new Runnable() {
        @Override
        public void run() {
            if(wv.getUrl() != null && wv.getUrl().indexOf("setcustomerrateok") > -1) {
                System.out.println("Sono in setcustomerrateok");
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        finish();
                    }
                }, 3000);
            }

            remoteHandler.postDelayed(checkUrl, 1 * 1000);
        }
    };

}
