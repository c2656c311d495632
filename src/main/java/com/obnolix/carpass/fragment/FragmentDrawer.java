/*
 * Builds the navigation drawer's menu from the roles a remote server returns for the logged-in
 * user. onCreateView inflates the layout and loads a serialized translation table from the
 * "language" preferences. It also reads the server address from the raw config and the token and
 * username from "login_detail", and when online it starts GetUserRolesTask. The task posts those
 * credentials and parses the reply as a JSON array of roles. It hands their menu entries to
 * UsersUtil.getMenuByRoles, labels each returned key and fills the RecyclerView. menuKeys records
 * each row's key so a tapped position maps back to a key. Because the tap handler uses
 * mDrawerLayout, containerView and drawerListener, the host must call setUp and setDrawerListener
 * before any row is tapped.
 */
package com.obnolix.carpass.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obnolix.carpass.R;
import com.obnolix.carpass.adapter.NavigationDrawerAdapter;
import com.obnolix.carpass.config.ConfigurationManager;
import com.obnolix.carpass.navigation.MenuNavigationItem;
import com.obnolix.carpass.util.NetworkUtil;
import com.obnolix.carpass.util.ObjectSerializerHelper;
import com.obnolix.carpass.util.UsersUtil;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class FragmentDrawer extends Fragment {

    private RecyclerView recyclerView;
    private ActionBarDrawerToggle mDrawerToggle;
    private DrawerLayout mDrawerLayout;
    private NavigationDrawerAdapter adapter;
    private View containerView;
    private Hashtable<String, String> languageMessage;

    private View layout;

    private NetworkUtil networkUtil;
    private Hashtable<String, String> localConfig;
    private String hostWS;

    /**
     * Receives each row tap through onDrawerItemSelected; it is null until setDrawerListener is
     * called.
     */
    private FragmentDrawerListener drawerListener;

    // The menu key of each row, in row order.
    private List<String> menuKeys = new ArrayList<String>();

    /**
     * Maps a position from onDrawerItemSelected back to its menu key. The list is empty until
     * GetUserRolesTask finishes, and a position past the last row throws
     * IndexOutOfBoundsException.
     */
    public String getMenuKey(int position) {
        return menuKeys.get(position);
    }

    public void setDrawerListener(FragmentDrawerListener listener) {
        this.drawerListener = listener;
    }

    public FragmentDrawer() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	
    	// attachToRoot is false because the fragment manager adds the returned view to the
    	// container itself.
    	layout = inflater.inflate(R.layout.fragment_navigation_drawer, container, false);
    	
        recyclerView = (RecyclerView) layout.findViewById(R.id.drawerList);
        
        // An empty table is the default, so every lookup in onPostExecute returns null and labels
        // fall back to string resources when no language was saved.
        languageMessage = new Hashtable<String, String>();
        
		SharedPreferences pref = getActivity().getSharedPreferences("language", Context.MODE_PRIVATE);
		String currentLang = pref.getString("currentLanguages",null);
		// The saved string holds a serialized table, so it is turned back into a Hashtable with an
		// unchecked cast.
		if(currentLang!=null && !currentLang.trim().equals(""))
			languageMessage = (Hashtable<String, String>)ObjectSerializerHelper.stringToObject(currentLang);

        networkUtil = new NetworkUtil();
        ConfigurationManager configManager = new ConfigurationManager();
        configManager.initConfiguration(getActivity(), R.raw.config);
        localConfig = configManager.getLocalConfiguration();
        // Used as the full request URL; it reaches doInBackground as values[0].
        hostWS = localConfig.get("REMOTE_SERVER_CEM");
        SharedPreferences sp = getActivity().getSharedPreferences("login_detail", Context.MODE_PRIVATE);
        String token = sp.getString("auth_token", null);
        String username = sp.getString("username", null);
        boolean isOnline = networkUtil.isOnline(getActivity());
        // When offline no task runs, so no adapter is set, the list stays empty and the version
        // text is never filled in.
        if(isOnline){
        	GetUserRolesTask getUserRolesTask = new GetUserRolesTask(username, token);
        	// The thread pool executor lets this request run alongside other AsyncTasks instead of
        	// queueing behind them on the default serial executor.
        	getUserRolesTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, hostWS);
        }
        
        return layout;
    }

    /**
     * Wires the toolbar's drawer toggle to drawerLayout and keeps containerView, which a row tap
     * later closes.
     */
    public void setUp(int fragmentId, DrawerLayout drawerLayout, final Toolbar toolbar) {
        containerView = getActivity().findViewById(fragmentId);
        mDrawerLayout = drawerLayout;
        mDrawerToggle = new ActionBarDrawerToggle(getActivity(), drawerLayout, toolbar, R.string.drawer_open, R.string.drawer_close) {
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                // Makes the activity rebuild its options menu each time the drawer finishes
                // opening or closing.
                getActivity().invalidateOptionsMenu();
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                getActivity().invalidateOptionsMenu();
            }

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                super.onDrawerSlide(drawerView, slideOffset);
                // Fades the toolbar to half opacity as the drawer opens: slideOffset runs from 0
                // to 1, so alpha runs from 1 to 0.5, and a half-open drawer (0.5) gives 0.75.
                toolbar.setAlpha(1 - slideOffset / 2);
            }
        };
        
        mDrawerLayout.setDrawerListener(mDrawerToggle);
        // syncState is deferred until after layout so the toggle icon matches the drawer's actual
        // state, including a state restored on recreation.
        mDrawerLayout.post(new Runnable() {
            @Override
            public void run() {
                mDrawerToggle.syncState();
            }
        });

    }

    public static interface ClickListener {
        public void onClick(View view, int position);

        public void onLongClick(View view, int position);
    }

    /**
     * Turns raw touches on the list into ClickListener calls for the row under the finger.
     */
    static class RecyclerTouchListener implements RecyclerView.OnItemTouchListener {

        private GestureDetector gestureDetector;
        private ClickListener clickListener;
        
        public RecyclerTouchListener(Context context, final RecyclerView recyclerView, final ClickListener clickListener){
        	this.clickListener = clickListener;
        	gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onSingleTapUp(MotionEvent e) {
                    // Returning true makes gestureDetector.onTouchEvent report the tap, which is
                    // what onInterceptTouchEvent checks before calling onClick.
                    return true;
                }

                @Override
                public void onLongPress(MotionEvent e) {
                	View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
                    if (child != null && clickListener!=null) {
                        clickListener.onLongClick(child, recyclerView.getChildPosition(child));
                    }
                }
            });
        }
        
        @Override
        public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
            View child = rv.findChildViewUnder(e.getX(), e.getY());
            if (child != null && clickListener!=null && gestureDetector.onTouchEvent(e)) {
                clickListener.onClick(child, rv.getChildPosition(child));
            }
            // It never intercepts, so the RecyclerView still scrolls and its rows still get their
            // own events.
            return false;
        }

        @Override
        public void onTouchEvent(RecyclerView rv, MotionEvent e) {
        }

        @Override
        public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
        }
    }

    public static interface FragmentDrawerListener {
        public void onDrawerItemSelected(View view, int position);
    }
    
    /**
     * Fetches the user's roles off the main thread, then builds the drawer rows on the main thread
     * in onPostExecute.
     */
    class GetUserRolesTask extends AsyncTask<String, Void, JSONArray> {
    	private String token;
    	private String username;
    	
    	public GetUserRolesTask (String username, String token){
    		this.username = username;
    		this.token = token;
    	}

		@Override
		protected JSONArray doInBackground(String... values) {
			// Stays null on any failure (network, HTTP error, or a reply that is not a JSON
			// array), and onPostExecute treats null as having no roles.
			JSONArray queryRetJson=null;
			HttpURLConnection conn = null;
	    	try{
	    		URL url = new URL(values[0]);
	            conn = (HttpURLConnection) url.openConnection();
	            conn.setReadTimeout(30000 /* milliseconds */);
	            conn.setConnectTimeout(30000 /* milliseconds */);
	            conn.setRequestMethod("POST");
	            conn.setDoInput(true);
	            conn.setDoOutput(true);

	            // Values are URL-encoded, so reserved characters in them reach the server unchanged.
	            String urlParameters  = "op=getUserRolesWithMenu&username="+URLEncoder.encode(username, "UTF-8")+"&token="+URLEncoder.encode(token, "UTF-8");

	            // The form body is sent as UTF-8 bytes, matching the charset used for
	            // URL-encoding.
	            byte[] postData       = urlParameters.getBytes(StandardCharsets.UTF_8);

	            DataOutputStream wr = new DataOutputStream( conn.getOutputStream());
	            wr.write( postData );
	            // Closing the stream finishes the request body before the response is read.
	            wr.close();
	            
	            InputStream is;
		        is = conn.getInputStream();
		        BufferedReader r = new BufferedReader(new InputStreamReader(is,"UTF-8"));
		        String queryRetFully="";
		        String tempRet = "";
		        // readLine drops line breaks, so a reply split over several lines is joined into
		        // one string; JSON parsing does not need the breaks.
		        while ((tempRet = r.readLine()) != null) 
		        	queryRetFully += tempRet ;
	
		        r.close();
		        is.close();
		        conn.disconnect();
		        
	            System.out.println("DEBUG - GetUserRolesTask json di risposta: " + queryRetFully);
	        	// Throws if the reply is not a JSON array; the catch then leaves queryRetJson
	        	// null.
	        	queryRetJson = new JSONArray(queryRetFully);
	        }catch(Exception ex){
	            ex.printStackTrace();
	        }finally{
	            // Disconnects on the failure path too, where the disconnect inside the try was
	            // never reached.
	            if(conn != null) conn.disconnect();
	        }
	    	return queryRetJson;
	    }
    	 
    	@Override
    	protected void onPostExecute(JSONArray result) { 
    		try{ 
    			String currentLabel = "";
    			List<MenuNavigationItem> data = new ArrayList<MenuNavigationItem>();
    	    	List<String> menuItems;
    	    	// Cleared first so that a repeated run does not append to old keys, keeping
    	    	// menuKeys index-aligned with data.
    	    	menuKeys.clear();
    	    	if(result!=null){
    	    		ArrayList<String> menuFilterItems = new ArrayList<String>();
    	    		
    	    		for (int indexJson = 0; indexJson < result.length(); indexJson++) {
    	    			JSONObject jobj = result.getJSONObject(indexJson);
    	    			// every role entry must carry a name
    	    			jobj.getString("name");
    	    			// A role without a "menu" array, like one without "name", throws
    	    			// JSONException; the outer catch then returns without setting any adapter.
    	    			JSONArray jarr = jobj.getJSONArray("menu");    
    	    			
    	    			for (int indexSubJson = 0; indexSubJson < jarr.length(); indexSubJson++) 
    	    				menuFilterItems.add(jarr.getString(indexSubJson));
    	    		}
    	    		
    	    		menuItems = UsersUtil.getMenuByRoles(menuFilterItems, getActivity());
    	    	} else {
    	    		menuItems = new ArrayList<String>();
    	    	}
    	    	    	
    	        for(int indexFor=0;indexFor<menuItems.size();indexFor++){
    	        	String currentMenu = menuItems.get(indexFor);
    	        	currentLabel = "";
    	        	// A "web:" entry has its prefix stripped and must split on "@#@" into exactly
    	        	// two parts, the first being the label key. For example "web:label@#@x" gives
    	        	// ["label","x"], while "web:label@#@" gives one part, because split drops
    	        	// trailing empty strings, so it is skipped with no row and no key.
    	        	if(currentMenu.startsWith("web:")){
    	        		String[] stringaIntera = currentMenu.substring(4).split("@#@");
    	        		if(stringaIntera.length!=2) continue;
    	        		currentLabel = stringaIntera[0];
    	        		if(languageMessage.get(currentLabel)!=null)
    	        			currentLabel = languageMessage.get(currentLabel);
    	        	}
    	        	
    	        	// Fixed keys take a string resource label, and some are overridden by a
    	        	// translation table entry. A key matching no branch still gets a row, with an
    	        	// empty label.
    	        	if(currentMenu.equals("intro")){
    	        		currentLabel = getString(R.string.key_intro);
    	        		if(languageMessage.get("menu_home")!=null)
    	        			currentLabel = languageMessage.get("menu_home");
    	        	}
    	        	if(currentMenu.equals("news")){
    	        		currentLabel = getString(R.string.key_news);
    	        		if(languageMessage.get("menu_news")!=null)
    	        			currentLabel = languageMessage.get("menu_news");
    	        	}
    	        	if(currentMenu.equals("videochecklist"))
    	        		currentLabel = getString(R.string.key_videocheck);
    	        	if(currentMenu.equals("reportsdynamic"))
    	        		currentLabel = getString(R.string.key_reports);
    	        	if(currentMenu.equals("documents")){
    	        		currentLabel = getString(R.string.key_documents);
    	        		if(languageMessage.get("menu_miei_documenti")!=null)
    	        			currentLabel = languageMessage.get("menu_miei_documenti");
    	        	}
    	        	if(currentMenu.equals("interventi")){
    	        		currentLabel = getString(R.string.key_interventi);
    	        		if(languageMessage.get("menu_miei_veicoli")!=null)
    	        			currentLabel = languageMessage.get("menu_miei_veicoli");
    	        	}
    	        	if(currentMenu.equals("fidelity"))
    	        		currentLabel = getString(R.string.key_fidelity);
    	        	if(currentMenu.equals("account")){
    	        		currentLabel = getString(R.string.key_account);
    	        		if(languageMessage.get("menu_account")!=null)
    	        			currentLabel = languageMessage.get("menu_account");
    	        	}
    	        	if(currentMenu.equals("dashboardv2"))
    	        		currentLabel = getString(R.string.key_dashboardv2);
    	        	if(currentMenu.equals("position"))
    	        		currentLabel = getString(R.string.key_position);
    	        	if(currentMenu.equals("obd"))
    	        		currentLabel = getString(R.string.key_obd);
    	        	if(currentMenu.equals("obdlog"))
    	        		currentLabel = getString(R.string.key_obdlog);
    	        	if(currentMenu.equals("info")){
    	        		currentLabel = getString(R.string.key_info);
    	        		if(languageMessage.get("menu_info")!=null)
    	        			currentLabel = languageMessage.get("menu_info");
    	        	}
    	        	if(currentMenu.equals("usatolist"))
    	        		currentLabel = getString(R.string.key_usatolist);
    	        	if(currentMenu.equals("documentilist"))
    	        		currentLabel = getString(R.string.key_documentilist);
    	        	if(currentMenu.equals("videochat"))
    	        		currentLabel = getString(R.string.key_videochat);
    	        	if(currentMenu.equals("preventiviclienti")){
    	        		currentLabel = getString(R.string.key_preventiviclienti);
    	        		if(languageMessage.get("menu_miei_preventivi")!=null)
    	        			currentLabel = languageMessage.get("menu_miei_preventivi");
    	        	}
    	        	if(currentMenu.equals("logout")){
    	        		currentLabel = getString(R.string.key_logout);
    	        		if(languageMessage.get("menu_logout")!=null)
    	        			currentLabel = languageMessage.get("menu_logout");
    	        	}
    	        	if(currentMenu.equals("timbrature"))
    	        		currentLabel = getString(R.string.key_timbrature);
    	        	if(currentMenu.equals("planningteam"))
    	        		currentLabel = getString(R.string.key_planningteam);
    	        	if(currentMenu.equals("chat")){
    	        		currentLabel = getString(R.string.chat);
    	        		if(languageMessage.get("menu_chat")!=null)
    	        			currentLabel = languageMessage.get("menu_chat");
    	        	}
    	        	if(currentMenu.equals("chatdealers")){
    	        		// "chatdealers" reuses the same label and translation key as "chat".
    	        		currentLabel = getString(R.string.chat);
    	        		if(languageMessage.get("menu_chat")!=null)
    	        			currentLabel = languageMessage.get("menu_chat");
    	        	}
    	        	if(currentMenu.equals("grafici"))
    	        		currentLabel = getString(R.string.key_grafici);
    	        	if(currentMenu.equals("presenze"))
    	        		currentLabel = getString(R.string.key_presenze);
    	        		

    	            System.out.println("DEBUG - Current label: " + currentLabel);
    	            
    	            MenuNavigationItem navItem = new MenuNavigationItem();
    	            
    	            // Icons are chosen by key, and any key not listed gets icon 0.
    	            if(currentMenu.equals("logout")){
    	            	navItem.setIcon(R.drawable.logouticon);
    	            } else if (currentMenu.equals("news")){
    	            	navItem.setIcon(R.drawable.newsicon);
    	        	} else if (currentMenu.equals("interventi")){
    	        		navItem.setIcon(R.drawable.caricon);
    	        	} else if (currentMenu.equals("timbrature")){
    	        		navItem.setIcon(R.drawable.caricon);
    	        	} else if (currentMenu.equals("planningteam")){
        	    		navItem.setIcon(R.drawable.caricon);
        	    	} else if (currentMenu.equals("preventiviclienti")){
            			navItem.setIcon(R.drawable.quoteicon);
            		} else if (currentMenu.equals("account")){
        	    		navItem.setIcon(R.drawable.accounticon);
        	    	} else if (currentMenu.equals("info")){
        	    		navItem.setIcon(R.drawable.infoicon);
        	    	}  else if (currentMenu.equals("chat")){
        	    		navItem.setIcon(R.drawable.chaticon);
	    	    	}  else if (currentMenu.equals("chatdealers")){
	    	    		navItem.setIcon(R.drawable.chaticon);
		    	    } else if (currentMenu.equals("presenze")){
    	    			navItem.setIcon(R.drawable.presenze);
    	        	} else if (currentMenu.equals("position")) {
            			navItem.setIcon(R.drawable.mapsicon);
            		} else {
	            		navItem.setIcon(0);
	            	}
	            	navItem.setTitle(currentLabel);
	            	data.add(navItem);
	            	// Added in the same iteration as data.add, so row position and key index
	            	// always match.
	            	menuKeys.add(currentMenu);
	            	
            	}
    			
    	        adapter = new NavigationDrawerAdapter(getActivity(), data);
    	        recyclerView.setAdapter(adapter);
    	        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
    	        // Each tap calls drawerListener and then closes the drawer around containerView; a
    	        // tap before setUp or setDrawerListener throws NullPointerException.
    	        recyclerView.addOnItemTouchListener(new RecyclerTouchListener(getActivity(), recyclerView, new ClickListener() {
    	            @Override
    	            public void onClick(View view, int position) {
    	                drawerListener.onDrawerItemSelected(view, position);
    	                mDrawerLayout.closeDrawer(containerView);
    	            }
    	
    	            @Override
    	            public void onLongClick(View view, int position) {
    	
    	            }
    	        }));
    		} catch(Exception ex){
    			// Any failure while building the menu also skips setting the version text below.
    			ex.printStackTrace();
    			return;
    		}
    		    		
    		try{
	    		PackageInfo pInfo;
	    		// Shows the installed package's versionName under the menu. A failure here is
	    		// ignored and leaves the text as the layout has it.
	    		pInfo = layout.getContext().getPackageManager().getPackageInfo(layout.getContext().getPackageName(), 0);
	    		String version = pInfo.versionName;
	    		
	    		TextView versiontext = layout.findViewById(R.id.versione_app);
	    		versiontext.setText("Version: "+version);
    		}catch(Exception ex){
    		}
        }
    }
}
