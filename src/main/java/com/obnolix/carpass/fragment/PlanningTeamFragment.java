/*
 * Lists the planning items for one day, fetched as JSON from a remote API, and lets the user step
 * one day back or forward. onCreateView binds the views and loads the configuration that supplies
 * the server base address, then initGUI shows today's date, wires the arrows and runs the first
 * search. searchTasks builds the request from the stored token and username and rebuilds the row
 * list when the reply arrives. A row without a session id opens map directions between two
 * addresses. A row with a session id goes through launchVideocheck, which reports the session to
 * the server and then opens a separate app.
 */
package com.obnolix.carpass.fragment;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.obnolix.carpass.R;
import com.obnolix.carpass.config.ConfigurationManager;
import com.obnolix.carpass.interf.IJsonRequestCallback;
import com.obnolix.carpass.util.DateHelper;
import com.obnolix.carpass.util.JsonGenericRequest;

import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlanningTeamFragment extends Fragment {

	
	/**
	 * Filled in onCreateView before initGUI runs, because searchTasks needs its
	 * "REMOTE_SERVER_CEM_BASE" entry for every request.
	 */
	private Hashtable<String, String> localConfig;

	private LinearLayout cars_layout;
    private ProgressBar progressBar;
    private TextView loading_text;
    private ScrollView master_scroll;
    private TextView date_search_text;
    private LinearLayout search_layout;
    private ImageView arrow_icon_back;
    private ImageView arrow_icon_forward;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
        View top = inflater.inflate(R.layout.fragment_planningteam, container, false);

        master_scroll = (ScrollView)top.findViewById(R.id.master_scroll);
        cars_layout = (LinearLayout)top.findViewById(R.id.cars_layout);
        progressBar = (ProgressBar)top.findViewById(R.id.progressBar);
        loading_text = (TextView)top.findViewById(R.id.loading_text);
        date_search_text = (TextView)top.findViewById(R.id.date_search_text);
        arrow_icon_back = (ImageView)top.findViewById(R.id.arrow_icon_back);
        arrow_icon_forward = (ImageView)top.findViewById(R.id.arrow_icon_forward);
		search_layout = (LinearLayout)top.findViewById(R.id.search_layout);
        
        //Info VERSIONE APP
		try {
			String app_version = top.getContext().getPackageManager().getPackageInfo(top.getContext().getPackageName(), 0).versionName;
			TextView version = (TextView)top.findViewById(R.id.versione_app);
			version.setText(getString(R.string.version)+" "+app_version);
		} catch (Exception e) {}
        
        //Config app
		ConfigurationManager configManager = new ConfigurationManager();
		configManager.initConfiguration(this.getActivity(), R.raw.config);
		localConfig = configManager.getLocalConfiguration();

        this.initGUI();

        return top;

	}

	/**
	 * The date shown in date_search_text is the only record of the current day; both arrows read
	 * it back, shift it and search again.
	 */
	private void initGUI() {

		final DateHelper dateHelper = new DateHelper();
		final String dateNowToUser = dateHelper.dateNowToUsr();
		String todayDbf = dateHelper.dateNowToDbf();

		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				date_search_text.setText(dateNowToUser);
			}
		});

		arrow_icon_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String currentSelected = date_search_text.getText().toString();

				// Converts the shown date into the compact form the API expects, then subtracts
				// one day before searching.
				String currentSelectedDbf = dateHelper.formatDate(currentSelected, "dd/mm/yyyy", "yyyymmdd");
				String shiftDbf = dateHelper.addDay(currentSelectedDbf, -1);

				searchTasks(shiftDbf);
			}
		});

		arrow_icon_forward.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String currentSelected = date_search_text.getText().toString();

				String currentSelectedDbf = dateHelper.formatDate(currentSelected, "dd/mm/yyyy", "yyyymmdd");
				String shiftDbf = dateHelper.addDay(currentSelectedDbf, 1);

				searchTasks(shiftDbf);
			}
		});

		searchTasks(todayDbf);
	}

	private void searchTasks(final String dateSearch) {
		// Hides the list and the search bar behind the loading indicator until the callback
		// restores them.
		progressBar.setVisibility(View.VISIBLE);
		loading_text.setVisibility(View.VISIBLE);
		master_scroll.setVisibility(View.GONE);
		search_layout.setVisibility(View.GONE);


		//Recupero login detail - FLAGS
		SharedPreferences sharedpreferences = getActivity().getSharedPreferences("login_detail", Context.MODE_PRIVATE);
		final String authToken = sharedpreferences.getString("auth_token", null);
		String username = sharedpreferences.getString("username", null);

		String url_to_call = localConfig.get("REMOTE_SERVER_CEM_BASE") + "planningteam/api?op=get_planning_items&token=" + authToken + "&username="+username+"&reference_day=" + dateSearch;

		JsonGenericRequest jsonReq = new JsonGenericRequest();
		jsonReq.setCallback(new IJsonRequestCallback() {
			@Override
			public void onJsonRequestFinished(JSONObject o) {
				// The user may have left this screen before the answer came.
				if(getActivity() == null)
					return;

				// Drops the previous day's rows before any new ones are added.
				cars_layout.removeAllViews();

				// A failed request gives no reply, which is shown like a reply without documents.
				final JSONArray documents = o != null ? o.optJSONArray("documents") : null;

				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						DateHelper dateHelper = new DateHelper();
						// Shows the searched day even when no items come back, so the arrows keep
						// stepping from this day.
						String dateForUser = dateHelper.formatDate(dateSearch, "yyyymmdd", "dd/mm/yyyy");
						date_search_text.setText(dateForUser);
					}
				});

				// With no items, the views are restored and a short message is shown instead of a
				// list.
				if(documents == null || documents.length() == 0) {
					progressBar.setVisibility(View.GONE);
					loading_text.setVisibility(View.GONE);
					master_scroll.setVisibility(View.VISIBLE);
					search_layout.setVisibility(View.VISIBLE);

					Toast.makeText(getActivity(), "Nessun elemento trovato per questa ricerca", Toast.LENGTH_SHORT).show();
					return;
				}

				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {

						for(int i = 0; i < documents.length(); i++){

							JSONObject currentPreventivo = null;
							try {
								currentPreventivo = documents.getJSONObject(i);
							} catch (JSONException e) {
								e.printStackTrace();
							}

							String sessionid = currentPreventivo.optString("sessionid");
							String date_start = currentPreventivo.optString("date_start");
							String date_end = currentPreventivo.optString("date_end");
							final String note = currentPreventivo.optString("note");
							final String start_address = currentPreventivo.optString("start_address");
							final String finish_address = currentPreventivo.optString("finish_address");

							final JSONObject preventivo = currentPreventivo.optJSONObject("preventivo_json");

							// Turns "Y-M-D T" into "D/M/Y T": split on the space, split the date
							// on '-', then reverse the three parts. A value without a space or
							// without two dashes throws ArrayIndexOutOfBoundsException.
							String[] sa = date_start.split(" ");
							String[] sad = sa[0].split("-");
							String start_date_string = sad[2]+"/"+sad[1]+"/"+sad[0];
							date_start = start_date_string+" "+sa[1];

							String[] ea = date_end.split(" ");
							String[] ead = ea[0].split("-");
							String end_date_string = ead[2]+"/"+ead[1]+"/"+ead[0];
							date_end = end_date_string+" "+ea[1];

							LayoutInflater inflater = LayoutInflater.from(getActivity()) ;
							final LinearLayout vi = (LinearLayout) inflater.inflate(R.layout.preventivi_row, null, false);

							TextView titolo = (TextView)vi.findViewById(R.id.textView);
							TextView data = (TextView)vi.findViewById(R.id.textView2);
							TextView targa = (TextView)vi.findViewById(R.id.textView3);

							// Only a JSON null, which optString turns into the text "null", makes
							// a map row; a missing key gives an empty string and makes a
							// videocheck row.
							if(sessionid == null || sessionid.equals("null")) {
								//ROW VINCOLATA AL GPS

								//Tapped row
								vi.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										// Opens directions from the start address to the finish
										// address through an ACTION_VIEW intent.
										final Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
												Uri.parse("http://maps.google.com/maps?saddr=" + start_address + "&daddr=" + finish_address));
										startActivity(intent);
									}
								});

								titolo.setText(note);
								targa.setText(start_address + " - " + finish_address);
							} else {
								//ROW VERIFICA VIDEOCHECK


								//Tapped row
								final String finalSessionid = sessionid;
								vi.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										launchVideocheck(finalSessionid);
									}
								});

								// Session rows need a "preventivo_json" object; without it
								// preventivo is null and this line throws NullPointerException.
								String plate = preventivo.optString("plate");
								String vehicle = preventivo.optString("vehicle");

								titolo.setText(finalSessionid);
								targa.setText(plate + " - " + vehicle);
							}

							data.setText(date_start + " - " + date_end);

							cars_layout.addView(vi);
						}

						// Runs only after every row is added, so the list appears complete.
						progressBar.setVisibility(View.GONE);
						loading_text.setVisibility(View.GONE);
						master_scroll.setVisibility(View.VISIBLE);
						search_layout.setVisibility(View.VISIBLE);
					}
				});
			}
		});

		jsonReq.execute(url_to_call);

	}

	private void launchVideocheck(final String sessionId) {
		// Reports the chosen session to the server together with the device name. When the reply
		// arrives, with any content or none, it opens the external app and passes it the session
		// id. If that app is not installed, nothing is launched.
		final BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		// The Bluetooth adapter name serves as the device name; the default adapter is null on
		// devices without Bluetooth, and reading the name may be refused: then the model is used.
		String deviceName = Build.MODEL;
		try {
			if(bluetoothAdapter != null)
				deviceName = bluetoothAdapter.getName();
		} catch (SecurityException e) {}

		//Recupero login detail - FLAGS
		SharedPreferences sharedpreferences = getActivity().getSharedPreferences("login_detail", Context.MODE_PRIVATE);
		String authToken = sharedpreferences.getString("auth_token", null);
		String username = sharedpreferences.getString("username", null);

		// Every value is passed through Uri.encode, so spaces or '&' in a device name cannot break
		// the query string.
		String url_to_call = localConfig.get("REMOTE_SERVER_CEM_BASE") + "planningteam/api?op=update_sso_session_dms&token=" + Uri.encode(authToken) + "&username="+Uri.encode(username)+"&devicename=" + Uri.encode(deviceName) + "&sessionid=" + Uri.encode(sessionId);

		JsonGenericRequest jsonReq = new JsonGenericRequest();
		jsonReq.setCallback(new IJsonRequestCallback() {
			@Override
			public void onJsonRequestFinished(JSONObject o) {
				if(getActivity() == null)
					return;

				final String videocheckAppName = "com.obnolix.videocheck.tablet";
				// Returns null when no app with this package is installed, which the next check
				// handles.
				Intent videocheckIntent = getActivity().getPackageManager().getLaunchIntentForPackage(videocheckAppName);
				if (videocheckIntent != null) {
					videocheckIntent.putExtra("sessionId", sessionId);
					startActivity(videocheckIntent);
				}
			}
		});

		jsonReq.execute(url_to_call);

	}
}
