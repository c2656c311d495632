/*
 * Shows the URL passed in the fragment's arguments in a WebView with a loading indicator, or a
 * connection-needed message when offline. onCreateView reads the URL and a serialized table of
 * localized texts. onViewCreated stores the view and runs initGUI, which first hides everything.
 * When online, initGUI shows the progress views, configures and loads the WebView after 100 ms,
 * and reveals it after 2000 ms whatever the load state. setUserVisibleHint repeats this when a
 * pager makes the fragment visible.
 */
package com.obnolix.carpass.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.obnolix.carpass.BrowserActivity;
import com.obnolix.carpass.R;
import com.obnolix.carpass.util.NetworkUtil;
import com.obnolix.carpass.util.ObjectSerializerHelper;

import java.util.Hashtable;

public class BrowserFragment extends Fragment {

    private WebView wv;
    private View view;
    private NetworkUtil networkUtil;
    private String url;
    /**
     * Localized texts keyed by message id. When it is empty, lookups return null and the layout's
     * default texts stay.
     */
    private Hashtable<String,String> languageMessage;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        networkUtil=new NetworkUtil();
    }

    @SuppressWarnings("unchecked")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The arguments must contain "url", since getArguments is used without a null check.
        url = getArguments().getString("url");

        System.out.println("DEBUG - APRO URL: "+url);

        languageMessage=new Hashtable<String,String>();

        SharedPreferences preferencesLanguage = getActivity().getSharedPreferences("language", Context.MODE_PRIVATE);
        String data = preferencesLanguage.getString("currentLanguages", null);

        // A missing or blank stored string leaves the empty table from above.
        if(data!=null)
            if(!data.trim().equals(""))
                languageMessage= (Hashtable<String,String>)ObjectSerializerHelper.stringToObject(data);

        return inflater.inflate(R.layout.fragment_browser,container,false);
    }


    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // The older ViewPager visibility callback; it can arrive before onViewCreated, when view
        // is still null: then nothing is done here, since onViewCreated runs initGUI itself.
        super.setUserVisibleHint(isVisibleToUser);

        if (isVisibleToUser && view != null) {

            final WebView wv = (WebView) view.findViewById(R.id.mybrowser);
            final TextView connectionNeeds = (TextView) view.findViewById(R.id.connection_need);


            if (!networkUtil.isOnline(getActivity()))
            {
                wv.setVisibility(View.GONE);
                connectionNeeds.setVisibility(View.VISIBLE);
            }
            else
            {
                // Online: initGUI resets the views and loads the URL again.
                initGUI();

            }
        }
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {

        // Kept in a field because initGUI and setUserVisibleHint look up their views through it.
        view=v;
        wv = (WebView) view.findViewById(R.id.mybrowser);
        initGUI();
    }

    private void initGUI()
    {

        final ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        final TextView progress= (TextView) view.findViewById(R.id.loading_text);
        // The layout text is kept when no translation is stored.
        if(languageMessage.get("caricamento_in_corso")!=null)
            progress.setText(languageMessage.get("caricamento_in_corso"));

        final TextView connectionNeeds = (TextView) view.findViewById(R.id.connection_need);
        // Everything is hidden first, so each branch below shows only its own views.
        wv.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        progress.setVisibility(View.GONE);
        connectionNeeds.setVisibility(View.GONE);

        progressBar.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(getActivity(), R.color.colorAccent), PorterDuff.Mode.SRC_IN);

        if (!networkUtil.isOnline(getActivity()))
        {
            connectionNeeds.setVisibility(View.VISIBLE);
        }
        else
        {

            progressBar.setVisibility(View.VISIBLE);
            progress.setVisibility(View.VISIBLE);
            // Handler() binds to the calling (main) looper, so both delayed tasks touch the views
            // on the UI thread.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {

                    wv.getSettings().setJavaScriptEnabled(true);
                    wv.getSettings().setDomStorageEnabled(true);
                    wv.loadUrl(url);

                    wv.setWebViewClient(new WebViewClient() {
                        @SuppressWarnings("deprecation")
                        @Override
                        public boolean shouldOverrideUrlLoading(WebView view, String url) {


                            // For example, a link containing "e-check-video" opens in a new
                            // BrowserActivity while this page stays put; any other link loads in
                            // this WebView. Returning true means the code handles both cases
                            // itself.
                            if(url.indexOf("e-check-video")>-1)
                            {
                                Intent browserIntent = new Intent(getActivity(), BrowserActivity.class);
                                browserIntent.putExtra("url", url);
                                startActivity(browserIntent);

                            }
                            else
                                view.loadUrl(url);


                            return true;
                        }
                    });

                    wv.setDownloadListener(new DownloadListener() {

                        @Override
                        public void onDownloadStart(String url, String userAgent,
                                                    String contentDisposition, String mimeType,
                                                    long contentLength) {
                            // The download URL is passed to whatever outside app handles
                            // ACTION_VIEW for it.
                            Intent i = new Intent(Intent.ACTION_VIEW);
                            i.setData(Uri.parse(url));
                            startActivity(i);
                        }
                    });

                }



            }, 100);


            // Both delays count from the same moment, so the WebView is shown about 1.9 s after
            // loading starts, even if the page has not finished.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    progressBar.setVisibility(View.GONE);
                    progress.setVisibility(View.GONE);
                    wv.setVisibility(View.VISIBLE);
                }
            }, 2000);

        }

    }

}
