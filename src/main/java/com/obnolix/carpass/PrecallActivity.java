/*
 * Waits until call room details are available, then launches CallActivity. onCreate may overwrite
 * the stored room details with static values from config when use_static is "S". It then starts a
 * 2-second loop that re-reads session id, token and API key from the "room_details" preferences,
 * and calls connect. connect starts CallActivity with request 100 once a session id, an API key
 * and a network connection exist; otherwise it schedules itself again. onActivityResult maps the
 * call's result codes 1–4 to retry, reset and reconnect, close, and close with result 1. A wake
 * lock is held between onResume and onPause.
 */
package com.obnolix.carpass;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.obnolix.carpass.config.ConfigurationManager;
import com.obnolix.carpass.util.NetworkUtil;

import java.util.Hashtable;

public class PrecallActivity extends AppCompatActivity
{

    /**
     * Holds the pending connect retry; onDestroy cancels runnable_retry through it.
     */
    private Handler handler_retry;
    private Handler handler_config;
    /**
     * Current room details. runnable_read_config refreshes them and connect checks them before
     * starting the call.
     */
    private String SESSION_ID;
    private String TOKEN;
    private String API_KEY;

    /**
     * Filled from config only in static mode; fakeInit then writes them into the preferences.
     */
    private String static_SESSION_ID = "";
    private String static_TOKEN = "";
    private String static_API_KEY = "";

    private PowerManager.WakeLock mWakeLock;

    /**
     * Reruns connect. connect posts this runnable again whenever it is not ready, which forms the
     * retry loop.
     */
    Runnable runnable_retry=new Runnable()
    {
        @Override
        public void run()
        {
            connect();
        }
    };

    /**
     * Re-reads the room details every 2 s. The finally block reschedules even after an exception,
     * and each run creates a new Handler, so handler_config always refers to the handler holding
     * the pending post that onDestroy cancels.
     */
    Runnable runnable_read_config=new Runnable()
    {
        @Override
        public void run()
        {
            try
            {
                SharedPreferences sharedPreferences = getSharedPreferences("room_details", MODE_PRIVATE);

                SESSION_ID = sharedPreferences.getString("call_session_id", null);
                TOKEN = sharedPreferences.getString("call_token", null);
                API_KEY = sharedPreferences.getString("apikey", null);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            finally
            {
                handler_config = new Handler();
                handler_config.postDelayed(runnable_read_config, 2000);
            }
        }
    };

    /**
     * Responds to the "close" broadcast registered in onCreate.
     */
    private final BroadcastReceiver closePrecall = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            finishAndRemoveTask();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

        setContentView(R.layout.pre_call_activity);

        setScreenLock(true);

        //Controllo impostazioni standard / custom, clear prefernce e comincia precall!!
        ConfigurationManager cm = new ConfigurationManager();
        cm.initConfiguration(PrecallActivity.this, R.raw.config);

        Hashtable<String, String> local_config = cm.getLocalConfiguration();

        // Static mode is on only when use_static is exactly "S".
        if(local_config.get("use_static") != null && local_config.get("use_static").equals("S")) {
            static_API_KEY = local_config.get("API_KEY");
            static_SESSION_ID = local_config.get("static_SESSION_ID");
            static_TOKEN = local_config.get("static_TOKEN");

            // Runs before the preferences are read below, so the first connect already sees the
            // static values.
            fakeInit();
        }

        handler_config = new Handler();
        handler_config.postDelayed(runnable_read_config, 2000);

        SharedPreferences sharedPreferences = getSharedPreferences("room_details", MODE_PRIVATE);

        SESSION_ID = sharedPreferences.getString("call_session_id", null);
        TOKEN = sharedPreferences.getString("call_token", null);
        API_KEY = sharedPreferences.getString("apikey", null);

        connect();

        // Registered after the first connect attempt.
        registerReceiver(closePrecall, new IntentFilter("close"));
    }

    /**
     * Replaces the three room-detail keys with the static config values. commit writes the change
     * before returning, so reads right after it see the new values.
     */
    private void fakeInit(){
        SharedPreferences sharedPreferences = getSharedPreferences("room_details", MODE_PRIVATE);

        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();

            if (sharedPreferences.contains("call_session_id"))
                editor.remove("call_session_id");

            if (sharedPreferences.contains("call_token"))
                editor.remove("call_token");

            if (sharedPreferences.contains("apikey"))
                editor.remove("apikey");

            editor.putString("call_session_id", static_SESSION_ID);
            editor.putString("call_token", static_TOKEN);
            editor.putString("apikey", static_API_KEY);

            editor.commit();
        }
    }

    @Override
    protected void onActivityResult(int requestCode,int resultCode,Intent event)
    {
        super.onActivityResult(requestCode,resultCode,event);

        // Result codes from CallActivity for request 100. Code 1 means the connection dropped, and
        // a retry is scheduled 5 s later.
        if(requestCode==100 && resultCode==1)
        {
            TextView messageView=(TextView)findViewById(R.id.messageView);

            messageView.setText(messageView.getText()+"\n"+"Your connection is down...");

            handler_retry = new Handler();
            handler_retry.postDelayed(runnable_retry, 5000);
        }
        else if(requestCode==100 && resultCode==2)
        {
            //Rimuovo Token... Attendo che il config legga prefernce nulle...
            SESSION_ID = "";
            // With the session id empty, the next connect takes the "no room" branch and retries
            // every 2 s until polling reads new stored details.
            TOKEN = "";

            // The read-config polling is still scheduled: it is restarted, not doubled.
            handler_config.removeCallbacks(runnable_read_config);
            handler_config = new Handler();
            handler_config.postDelayed(runnable_read_config, 2000);

            connect();
        }
        else if(requestCode==100 && resultCode==3)
        {
            // Code 3 closes the task. Code 4 also closes it, after setting result 1 for the
            // caller.
            finishAndRemoveTask();
        }
        else if(requestCode==100 && resultCode==4)
        {
            setResult(1);
            finishAndRemoveTask();
        }
    }

    /**
     * Appends status lines to messageView on each attempt. It retries after 2 s when the session
     * id or API key is missing, and after 5 s when offline. TOKEN is passed along but not checked.
     */
    public void connect()
    {
        //Controllo connettività...
        NetworkUtil nu=new NetworkUtil();

        TextView messageView=(TextView)findViewById(R.id.messageView);

        messageView.setText(messageView.getText()+"\n"+getString(R.string.try_connect));

        if(SESSION_ID==null || SESSION_ID.equals("") || API_KEY==null || API_KEY.equals(""))
        {
            messageView.setText(messageView.getText()+"\n"+getString(R.string.no_room));

            handler_retry = new Handler();
            handler_retry.postDelayed(runnable_retry, 2000);
        }
        else
        {
            if(!nu.isOnline(this))
            {
                messageView.setText(messageView.getText()+"\n"+getString(R.string.no_room));

                handler_retry = new Handler();
                handler_retry.postDelayed(runnable_retry, 5000);
            }
            else
            {
                Intent call_intent=new Intent(this, CallActivity.class);

                call_intent.putExtra("SESSION_ID", SESSION_ID);
                call_intent.putExtra("TOKEN", TOKEN);
                call_intent.putExtra("API_KEY", API_KEY);

                // Request code 100 is what onActivityResult matches to handle the call's outcome.
                startActivityForResult(call_intent, 100);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any menu item, including the home button, closes the whole task.
        finishAndRemoveTask();

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // The wake lock is released whenever the activity leaves the foreground and taken again in
        // onResume.
        setScreenLock(false);
    }

    @Override
    public void onResume()
    {
        super.onResume();

        setScreenLock(true);
    }

    @Override
    public void onStop()
    {
        super.onStop();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        // Stops both loops so they do not call connect or re-read preferences after destruction.
        if(handler_retry!=null)
            handler_retry.removeCallbacks(runnable_retry);

        if(handler_config!=null)
            handler_config.removeCallbacks(runnable_read_config);

        // unregisterReceiver throws if the receiver is not registered; that exception is ignored.
        try {
            unregisterReceiver(closePrecall);
        } catch (Exception e) {}
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();

        finishAndRemoveTask();
    }

    /**
     * Keeps the screen from locking.
     *
     * @param enabled true=locked, false=not locked
     */
    protected void setScreenLock(boolean enabled)
    {
        // Created on demand. Releasing also clears the field, so the next enable builds a new
        // dim-screen lock. ON_AFTER_RELEASE keeps the screen lit a little longer after release.
        if (mWakeLock == null)
        {
            mWakeLock = ((PowerManager)getSystemService(POWER_SERVICE)).newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, "PrecallActivity");
        }

        if (enabled)
        {
            if(!mWakeLock.isHeld())
                mWakeLock.acquire();
        }
        else
        {
            if(mWakeLock.isHeld())
                mWakeLock.release();

            mWakeLock=null;
        }
    }

}
