/*
 * Runs the signed-in main screen: onCreate wires the toolbar and the drawer, hands the messaging
 * token to the server, asks to skip battery optimization and opens the intro entry. A drawer tap
 * reaches onDrawerItemSelected, which turns the row's position into a menu key and passes it with
 * the row's label to displayView. displayView starts an activity for logout or video chat, or
 * swaps a fragment into the body. For the web-based fragments it uses webUrl, which takes the
 * target from a "web:" key or builds a page address from the bundled config and the saved login.
 */
package com.obnolix.carpass;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.obnolix.carpass.config.ConfigurationManager;
import com.obnolix.carpass.firebase.ServerRegistration;
import com.obnolix.carpass.fragment.BrowserFragment;
import com.obnolix.carpass.fragment.FragmentDrawer;
import com.obnolix.carpass.fragment.GestioneDocumentiFragment;
import com.obnolix.carpass.fragment.GestioneUsatoFragment;
import com.obnolix.carpass.fragment.InfoFragment;
import com.obnolix.carpass.fragment.PlanningTeamFragment;
import com.obnolix.carpass.fragment.PositionFragment;
import com.obnolix.carpass.fragment.PresenzeFragment;
import com.obnolix.carpass.fragment.TimbratureFragment;
import com.obnolix.carpass.util.UsersUtil;
import com.opentok.android.PermissionsUtils;

/**
 * Main screen after login: toolbar, navigation drawer built from the user's roles, and the body
 * where the screen of the chosen menu entry is shown.
 */
public class MainActivity extends AppCompatActivity implements FragmentDrawer.FragmentDrawerListener {

    private FragmentDrawer drawerFragment;
    private Res res;

    /**
     * The wrapper is built lazily on the first call, which can come from the framework before
     * onCreate runs, and is then reused, so every caller of this activity gets the same Res
     * object.
     */
    @Override
    public Resources getResources() {
        if (res == null) {
            res = new Res(super.getResources());
        }
        return res;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_activity);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.colorPrimary));

        // The drawer fragment is declared in main_activity, so it exists once setContentView
        // returns; setUp needs the layout's DrawerLayout and the toolbar, and the listener routes
        // row taps back to onDrawerItemSelected.
        drawerFragment = (FragmentDrawer) getSupportFragmentManager().findFragmentById(R.id.fragment_navigation_drawer);
        drawerFragment.setUp(R.id.fragment_navigation_drawer, (DrawerLayout) findViewById(R.id.drawer_layout), toolbar);
        drawerFragment.setDrawerListener(this);

        // The push token is handed to the server again at every start, as it may have changed.
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
            @Override
            public void onComplete(@NonNull Task<String> task) {
                // A failed token fetch is dropped without retry here; the next start of this
                // screen asks again.
                if (task.isSuccessful()) {
                    new ServerRegistration().sendRegistrationToServer(MainActivity.this, task.getResult());
                }
            }
        });

        // Calls arrive by push, so the app asks to be left out of battery optimization.
        PermissionsUtils.requestBatteryOptimizationIntent(this);

        // The first screen goes through the same routing as a drawer tap, with the string resource
        // as its title.
        displayView(UsersUtil.key_intro, getString(R.string.key_intro));
    }

    @Override
    public void onDrawerItemSelected(View view, int position) {
        // The label comes from the tapped row's view while the key comes from the drawer by
        // position, so both depend on the drawer's rows and keys sharing one order.
        TextView title = (TextView) view.findViewById(R.id.title);
        displayView(drawerFragment.getMenuKey(position), title.getText().toString());
    }

    /**
     * Opens the screen of a menu key: the native screens by their key, a "web:label@#@target" entry
     * or any other key as a web page.
     */
    private void displayView(String key, String label) {
        // Logout opens the login screen flagged as coming from logout and finishes this one so
        // Back cannot return here; the early return leaves the body and title untouched.
        if (key.equals(UsersUtil.key_logout)) {
            Intent intent = new Intent(this, LoginActivity.class);
            intent.putExtra("fromLogout", true);
            startActivity(intent);
            finish();
            return;
        }
        // Video chat opens on top of this screen without finishing it, so the current body and
        // title stay as they were.
        if (key.equals(UsersUtil.key_videochat)) {
            startActivity(new Intent(this, PrecallActivity.class));
            return;
        }

        Fragment fragment;
        if (key.equals(UsersUtil.key_info)) {
            fragment = new InfoFragment();
        } else if (key.equals(UsersUtil.key_planningteam)) {
            fragment = new PlanningTeamFragment();
        } else if (key.equals(UsersUtil.key_timbrature)) {
            fragment = new TimbratureFragment();
        } else if (key.equals(UsersUtil.key_presenze)) {
            fragment = new PresenzeFragment();
        } else if (key.equals(UsersUtil.key_position)) {
            fragment = new PositionFragment();
        } else {
            // Only these three web-based screens get a "url" argument; the native screens above
            // are created with no arguments.
            if (key.equals(UsersUtil.key_documentilist)) {
                fragment = new GestioneDocumentiFragment();
            } else if (key.equals(UsersUtil.key_usatolist)) {
                fragment = new GestioneUsatoFragment();
            } else {
                fragment = new BrowserFragment();
            }
            Bundle args = new Bundle();
            args.putString("url", webUrl(key));
            fragment.setArguments(args);
        }

        // replace drops whichever screen was in container_body; commit runs the swap
        // asynchronously, while the title changes at once.
        getSupportFragmentManager().beginTransaction().replace(R.id.container_body, fragment).commit();
        getSupportActionBar().setTitle(label);
    }

    private String webUrl(String key) {
        if (key.startsWith("web:")) {
            return key.substring(4).split("@#@")[1];
        }
        // Any other key becomes WEB_SERVER + "index/" + key plus a MOBILE query with the saved
        // token and username; the config is read anew on each call, and a missing preference is
        // concatenated as the text "null".
        ConfigurationManager configurationManager = new ConfigurationManager();
        configurationManager.initConfiguration(this, R.raw.config);
        SharedPreferences prefs = getSharedPreferences("login_detail", MODE_PRIVATE);
        return configurationManager.getLocalConfiguration().get("WEB_SERVER") + "index/" + key + "?type=MOBILE&token="
                + prefs.getString("auth_token", null) + "&username=" + prefs.getString("username", null);
    }
}
