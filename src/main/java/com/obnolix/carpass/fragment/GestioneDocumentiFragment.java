/*
 * Shows the page named by the "url" argument in a WebView and polls its address once a second to
 * show or hide the document photo controls. The checkUrl runnable is posted on remoteHandler from
 * onCreateView and onResume; it reposts itself and onPause removes it. On a "documentilist" page
 * it hides the controls and clears idToUpload. On a "documentidetail" page without "uploaded" it
 * shows them and takes the "id" query value, which the photo button passes to
 * DocumentiPreCameraActivity. initGUI shows a loading state, loads the page after 100 ms and
 * reveals the WebView after 2000 ms.
 */
package com.obnolix.carpass.fragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.obnolix.carpass.DocumentiPreCameraActivity;
import com.obnolix.carpass.R;
import com.obnolix.carpass.config.ConfigurationManager;
import com.obnolix.carpass.util.NetworkUtil;

import java.util.Hashtable;

public class GestioneDocumentiFragment extends Fragment {

    private String url;
    private WebView wv;
    private NetworkUtil networkUtil;
    private View view;
    private Handler remoteHandler;
    /**
     * Built in the constructor but it dereferences wv, buttons_layout and preview_photo, which
     * only onViewCreated sets; the first run comes 1000 ms after posting.
     */
    Runnable checkUrl;
    private Button takephoto_button, sendphoto_button;
    private ImageView preview_photo, preview_photo_big;
    /**
     * The document id from the detail page URL; it keeps its last value until a list page clears
     * it.
     */
    private String idToUpload;
    private ConfigurationManager configurationManager;
    private Hashtable<String, String> localConfiguration;
    private Bitmap photoUpload;
    private String mCurrentPhotoPath;
    
    private LinearLayout buttons_layout;

    public GestioneDocumentiFragment () {
        checkUrl = new Runnable() {
            public void run() {
            	// polls the current page to toggle the upload controls
            	String curSite = wv.getUrl();
            	if(curSite != null){
	            	// The list test comes first, so a URL containing both "documentilist" and
	            	// "documentidetail" is handled as a list page.
	            	if(curSite.indexOf("documentilist")>-1){
	            		if(takephoto_button!=null) takephoto_button.setVisibility(View.GONE);
	            		if(sendphoto_button!=null) sendphoto_button.setVisibility(View.GONE);
	            		buttons_layout.setVisibility(View.GONE);
	            		
	            		preview_photo.setImageDrawable(null);
	            		idToUpload = null;
	            	} else {
		            	if(curSite.indexOf("documentidetail")>-1){
		            		// When "uploaded" appears anywhere in the URL nothing changes, so the
		            		// controls keep their previous visibility.
		            		if(curSite.indexOf("uploaded")==-1){
	                            if(takephoto_button!=null) takephoto_button.setVisibility(View.VISIBLE);
	                            buttons_layout.setVisibility(View.VISIBLE);

		            			// For example ".../documentidetail?id=42&x=1" splits at "?" into
		            			// "id=42&x=1", then at "&" into "id=42", giving idToUpload "42". A
		            			// repeated id keeps the last one, and a URL with no id leaves the
		            			// old value.
		            			String[] valuesByQmark = curSite.split("\\?");            			
		            			if(valuesByQmark.length>1){
		            				String[] valuesByAmpDot = valuesByQmark[1].split("&");
		            				for(int indexValuesByAmpDot=0;indexValuesByAmpDot<valuesByAmpDot.length;indexValuesByAmpDot++){
		            					String[] valuesByEqualDot = valuesByAmpDot[indexValuesByAmpDot].split("=");
		            					if(valuesByEqualDot.length>1 && valuesByEqualDot[0].equals("id"))
		            						idToUpload = valuesByEqualDot[1];
		            				}
		            			}
		            		}
		            	}
	            	}
            	}
            	
            	// Reposting itself keeps the poll running every second until onPause removes it.
            	remoteHandler.postDelayed(this, 1000);
            }
        };
    }
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        networkUtil = new NetworkUtil();
        // Created in onCreate on the main thread, so checkUrl runs on the main looper where it can
        // touch views.
        remoteHandler = new Handler();
        
        configurationManager = new ConfigurationManager();
        configurationManager.initConfiguration(getActivity(), R.raw.config);
        localConfiguration = configurationManager.getLocalConfiguration();        
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The fragment must be created with arguments holding "url", or getArguments() returns
        // null here.
        url = getArguments().getString("url");
        System.out.println("DEBUG - APRO URL: " + url);
        remoteHandler.postDelayed(checkUrl, 1000);

        return inflater.inflate(R.layout.fragment_gestionedocumenti, container, false);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser && view != null) {
            // Before onViewCreated has set view there is nothing to refresh: onViewCreated runs
            // initGUI itself.
            WebView wv = view.findViewById(R.id.mybrowser);
            TextView connection_need = view.findViewById(R.id.connection_need);
            if(!networkUtil.isOnline(getActivity())){    		
                wv.setVisibility(View.GONE);
                connection_need.setVisibility(View.VISIBLE);
            } else {
                initGUI();
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
    	this.view = view;
    	wv = view.findViewById(R.id.mybrowser);
        takephoto_button = view.findViewById(R.id.takephoto_button);
        sendphoto_button = view.findViewById(R.id.sendphoto_button);
        preview_photo = view.findViewById(R.id.preview_photo);
        preview_photo_big = view.findViewById(R.id.preview_photo_big);
        buttons_layout = view.findViewById(R.id.buttons_layout);
        takephoto_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), DocumentiPreCameraActivity.class);
                // The extra is null when no id has been found on a detail page.
                intent.putExtra("idToUpload", idToUpload);
                startActivity(intent);
            }
        });
        initGUI();
    }

    @Override
    public void onPause() {
        super.onPause();
        try { remoteHandler.removeCallbacks(checkUrl); }catch(Exception ex) { }
    }

    @Override
    public void onResume() {
        super.onResume();
        remoteHandler.postDelayed(checkUrl, 1000);
    }

    /**
     * Hides all four views first so each call starts from one known state before choosing offline
     * or loading.
     */
    private void initGUI() {
        final ProgressBar progressBar = view.findViewById(R.id.progressBar);
        final TextView loading_text = view.findViewById(R.id.loading_text);
        final TextView connection_need = view.findViewById(R.id.connection_need);
        wv.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        loading_text.setVisibility(View.GONE);
        connection_need.setVisibility(View.GONE);
        progressBar.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(getActivity(), R.color.colorAccent), PorterDuff.Mode.SRC_IN);

        if(!networkUtil.isOnline(getActivity())){
            connection_need.setVisibility(View.VISIBLE);
        } else {
            progressBar.setVisibility(View.VISIBLE);
            loading_text.setVisibility(View.VISIBLE);
            // Settings and loading are applied 100 ms later, after the loading views are shown.
            new Handler().postDelayed(new Runnable() {

                @Override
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
            },100);
            
            // The WebView is revealed after a fixed 2000 ms whether or not the page has finished
            // loading.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    progressBar.setVisibility(View.GONE);
                    loading_text.setVisibility(View.GONE);
                    wv.setVisibility(View.VISIBLE);
                }
            },2000);
        }
    }
}
