/*
 * Shows a web page in a WebView and, while the fragment is resumed, checks once a second which
 * page is open in order to show or hide the photo controls. The page address comes from the
 * fragment arguments. A detail page reveals the buttons and takes the plate from its query string,
 * and a list page hides them and forgets the plate. onCreate makes the handler and loads the
 * configuration, onCreateView starts the polling, and onViewCreated binds the views and loads the
 * page. onPause stops the polling and onResume starts it again. The take-photo button hands the
 * current plate to UsatoPreCameraActivity.
 */
package com.obnolix.carpass.fragment;

import android.annotation.SuppressLint;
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

import com.obnolix.carpass.R;
import com.obnolix.carpass.UsatoPreCameraActivity;
import com.obnolix.carpass.config.ConfigurationManager;
import com.obnolix.carpass.util.NetworkUtil;

import java.util.Hashtable;

public class GestioneUsatoFragment extends Fragment {

	private String mCurrentPhotoPath;


	private WebView wv;
	private String url;
	private NetworkUtil networkUtil;
	private View view;
	private Button takephoto_button, sendphoto_button;
	private ImageView preview_photo;
	private ImageView preview_photo_big;
	private LinearLayout buttons_layout;

	private Bitmap photoUpload;

	/**
	 * Built in onCreate with the no-argument constructor, so it posts to the looper of the thread
	 * that created the fragment; checkUrl relies on this to touch views directly.
	 */
	private Handler remoteHandler;

	/**
	 * Set from the "plate" query parameter of a detail page and cleared on a list page; it stays
	 * null until a detail page that carries a plate has been seen.
	 */
	private String plateToUpload;

	private ConfigurationManager configurationManager;
	private Hashtable<String, String> localConfiguration;
	
	/**
	 * Pages whose address contains neither marker leave the buttons, preview and plate exactly as
	 * the previous check left them.
	 */
	Runnable checkUrl = new Runnable() {
		public void run() {
			String url = wv.getUrl();

			if (url != null && url.indexOf("usatolist") > -1) {

				if (takephoto_button != null) {
					takephoto_button.setVisibility(View.GONE);
				}

				if (sendphoto_button != null) {
					sendphoto_button.setVisibility(View.GONE);
				}

				buttons_layout.setVisibility(View.GONE);
				preview_photo.setImageDrawable(null);
				plateToUpload = null;

			} else if (url != null && url.indexOf("usatodetail") > -1) {

				if (takephoto_button != null) {
					takephoto_button.setVisibility(View.VISIBLE);
				}

				buttons_layout.setVisibility(View.VISIBLE);

				// Example: "…/usatodetail?id=5&plate=AB1" splits into "id=5" and "plate=AB1",
				// which sets the plate to "AB1". The value is taken raw, without URL decoding, and
				// a detail page with no plate parameter keeps the earlier plate.
				String[] params = url.split("\\?");

				if (params.length > 1) {
					//2 parti del url, con query param
					String queryParam = params[1];
					String[] queryParams = queryParam.split("&");

					for (int i = 0; i < queryParams.length; i++) {
						String qparamPack = queryParams[i];
						String[] qparamPackArray = qparamPack.split("=");

						if (qparamPackArray.length > 1) {
							String name = qparamPackArray[0];
							String value = qparamPackArray[1];
							if (name.equals("plate")) {
								plateToUpload = value;
							}
						}


					}
				}

			}

			// Reschedules itself, so the loop runs until removeCallbacks in onPause; every extra
			// postDelayed of checkUrl adds another parallel loop.
			remoteHandler.postDelayed(this, 1000);
		}
	};

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		networkUtil = new NetworkUtil();
		remoteHandler = new Handler();

		configurationManager = new ConfigurationManager();
		configurationManager.initConfiguration(this.getActivity(), R.raw.config);
		this.localConfiguration = configurationManager.getLocalConfiguration();

	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// getArguments() is null when the fragment was created without arguments, so the caller
		// must always supply a bundle with "url".
		url = getArguments().getString("url");

		System.out.println("DEBUG - APRO URL: " + url);
		
		View top = inflater.inflate(R.layout.fragment_gestioneusato, container, false);
		// Starts the first polling loop; the view fields it reads are bound in onViewCreated,
		// which runs right after this method returns.
		remoteHandler.postDelayed(checkUrl, 1000);
		
		return top;
        
	}
	
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
	    super.setUserVisibleHint(isVisibleToUser);
	    // Re-checks connectivity whenever the page becomes visible: offline hides the browser and
	    // shows the notice, and online rebuilds the page through initGUI.
	    if (isVisibleToUser && view != null) {
	    	
	    	// Uses the view saved in onViewCreated; if the hint arrives before that, view is still
	    	// null and onViewCreated runs initGUI itself.
	    	WebView wv = (WebView)view.findViewById(R.id.mybrowser);
	    	TextView connection_need = (TextView)view.findViewById(R.id.connection_need);
	    	
	    	if(!networkUtil.isOnline(getActivity())){

				wv.setVisibility(View.GONE);
				connection_need.setVisibility(View.VISIBLE);
			} else {
				initGUI();
			}
	    	
	    }
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState){
		
		// Kept so that initGUI and setUserVisibleHint can look up views after this callback.
		this.view = view;
		
		wv = (WebView)view.findViewById(R.id.mybrowser);
		takephoto_button = (Button)view.findViewById(R.id.takephoto_button);
		sendphoto_button = (Button)view.findViewById(R.id.sendphoto_button);
		preview_photo = (ImageView)view.findViewById(R.id.preview_photo);
		preview_photo_big = (ImageView)view.findViewById(R.id.preview_photo_big);
		buttons_layout = (LinearLayout)view.findViewById(R.id.buttons_layout);

		takephoto_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				Intent intent = new Intent(getActivity(), UsatoPreCameraActivity.class);
				// May be null if no detail page with a plate has been seen yet.
				intent.putExtra("plateToUpload", plateToUpload);
				startActivity(intent);
			}
		});

		initGUI();
		

	}

	@Override
	public void onPause() {
		super.onPause();
		try {
			// Stops the loop so the page is not polled while the fragment is paused.
			remoteHandler.removeCallbacks(checkUrl);
		} catch (Exception e) {
			//eventoale runtimeexception
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		remoteHandler.postDelayed(checkUrl, 1000);
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void initGUI(){
		
		//Barra caricamento
		final ProgressBar progressBar = (ProgressBar)view.findViewById(R.id.progressBar);
		final TextView loading_text = (TextView)view.findViewById(R.id.loading_text);
		TextView connection_need = (TextView)view.findViewById(R.id.connection_need);
		
		wv.setVisibility(View.GONE);
		progressBar.setVisibility(View.GONE);
		loading_text.setVisibility(View.GONE);
		connection_need.setVisibility(View.GONE);
		
		progressBar.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(this.getActivity(), R.color.colorAccent), android.graphics.PorterDuff.Mode.SRC_IN);
		
		if(!networkUtil.isOnline(getActivity())){

			connection_need.setVisibility(View.VISIBLE);
			
		} else {
			
			progressBar.setVisibility(View.VISIBLE);
			loading_text.setVisibility(View.VISIBLE);
			
			new Handler().postDelayed(new Runnable() {
	            @Override
	            public void run() {
	            	wv.getSettings().setJavaScriptEnabled(true);
	    			wv.getSettings().setDomStorageEnabled(true);
	    			wv.loadUrl(url);
	    			wv.setWebViewClient(new WebViewClient(){
	    				@Override
	    				public boolean shouldOverrideUrlLoading(WebView view, String url) {
	    	         		view.loadUrl(url);
	    	                return true;
	    	             }
	    			});
	            }
	        }, 100);
			
			new Handler().postDelayed(new Runnable() {
	            @Override
	            public void run() {
	            	progressBar.setVisibility(View.GONE);
	            	loading_text.setVisibility(View.GONE);
	            	wv.setVisibility(View.VISIBLE);
	            }
	        }, 2000);
			

		}
	}

}
