/*
 * Incoming video call screen: plays the default ringtone and offers accept and reject buttons.
 * onCreate loads translations and config, reads the username, auth token and client id from
 * login.json in the app files directory, and reads the session id from the "room_details"
 * preferences. Accepting runs SetResponseTask, which POSTs set_is_livestreaming to the web server
 * and then, whatever the reply, stops the ringtone and opens PrecallActivity with request 100.
 * Rejecting stops the ringtone and closes the task. When PrecallActivity returns, or a "close"
 * broadcast arrives after acceptance, showRate opens CustomerRateActivity before the task ends.
 */
package com.obnolix.carpass;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.obnolix.carpass.config.ConfigurationManager;
import com.obnolix.carpass.util.FileSystemUtil;
import com.obnolix.carpass.util.ObjectSerializerHelper;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Hashtable;

import org.json.JSONObject;

public class PrecallNotificationActivity extends AppCompatActivity
{
    private String username;
    private String auth_token;
    private String session_id;
    private String idClientiFornitori;
    /**
     * Set true once the call is accepted. The close receiver uses it to decide whether to ask for
     * a rating.
     */
    private boolean risposta_ok;
    private Ringtone ringtone=null;

    private Hashtable<String, String> localConfig;
    private Hashtable<String, String> languageMessage;

    private TextView videochiamata_in_arrivo;

    /**
     * A "close" broadcast shows the rating screen only for an accepted call, then ends the task
     * either way.
     */
    private final BroadcastReceiver closePrecall = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if(risposta_ok)
                showRate();

            finishAndRemoveTask();
        }
    };

    @SuppressWarnings("unchecked")
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        risposta_ok=false;

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

        languageMessage = new Hashtable<String, String>();

        //COSTRUZIONE LINGUE
        SharedPreferences sharedPreferencesL = getSharedPreferences("language", MODE_PRIVATE);
        String currentLanguagesString = sharedPreferencesL.getString("currentLanguages", null);

        if(currentLanguagesString != null && !currentLanguagesString.trim().equals("")){
            languageMessage = (Hashtable<String,String>)ObjectSerializerHelper.stringToObject(currentLanguagesString);
        }

        setContentView(R.layout.pre_call_notification_activity);

        videochiamata_in_arrivo = (TextView) findViewById(R.id.videochiamata_in_arrivo);

        if(languageMessage.get("videochiamata_in_arrivo") != null){
            videochiamata_in_arrivo.setText(languageMessage.get("videochiamata_in_arrivo"));
        }

        // TYPE_ALL picks whichever default tone is available; if no ringtone exists getRingtone
        // returns null and the call comes in without a sound.
        Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALL);
        ringtone = RingtoneManager.getRingtone(getApplicationContext(), notification);
        if(ringtone!=null)
            ringtone.play();

        final ImageView call_ok=(ImageView)findViewById(R.id.call_ok);
        call_ok.setOnClickListener(new View.OnClickListener() {
             @Override
             public void onClick(View v) {
                 // localConfig is assigned later in onCreate, but a click can only be handled
                 // after onCreate returns, so it is set by then.
                 String serverUrl = localConfig.get("WEB_SERVER");

                 SetResponseTask setResponseTask=new SetResponseTask();

                 setResponseTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, serverUrl + "echeck/ajaxcall/");
             }
         });

        final ImageView call_not_ok=(ImageView)findViewById(R.id.call_not_ok);
        call_not_ok.setOnClickListener(new View.OnClickListener() {
             @Override
             public void onClick(View v) {
                 if(ringtone!=null)
                     ringtone.stop();
                 finishAndRemoveTask();
             }
         });

        registerReceiver(closePrecall, new IntentFilter("close"));

        //Leggo config.json, e login.json...
        ConfigurationManager cm=new ConfigurationManager();
        cm.initConfiguration(PrecallNotificationActivity.this,R.raw.config);
        localConfig=cm.getLocalConfiguration();

        FileSystemUtil fileSystemUtil=new FileSystemUtil();

        JSONObject fileLoginData;

        try {
            // Any failure here, such as a missing file or a missing key, is swallowed, and the
            // login fields are left unset.
            InputStream inputStream = fileSystemUtil.readJsonObjectFromFileSystem(new File(getFilesDir().getPath() + File.separator + "login.json"));
            BufferedReader r = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
            StringBuilder total = new StringBuilder();
            String line;
            while ((line = r.readLine()) != null) {
                total.append(line);
            }
            r.close();

            fileLoginData = new JSONObject(total.toString());

            username = fileLoginData.getString("username");
            auth_token = fileLoginData.getString("auth_token");
            idClientiFornitori = fileLoginData.getString("idClientiFornitori");
        }
        catch (Exception e)
        {
        }

        SharedPreferences sharedPreferences = getSharedPreferences("room_details", MODE_PRIVATE);
        // Reads the key session_id, not call_session_id, which PrecallActivity uses.
        session_id = sharedPreferences.getString("session_id", null);
    }

    @Override
   	protected void onActivityResult(int requestCode,int resultCode,Intent event)
    {
        super.onActivityResult(requestCode,resultCode,event);

        // The result code is not checked: any return from PrecallActivity shows the rating screen
        // and closes this task.
        showRate();

        finishAndRemoveTask();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        if(ringtone!=null)
            ringtone.stop();

        // Ignores the exception unregisterReceiver throws when the receiver is not registered.
        try {
            unregisterReceiver(closePrecall);
        } catch (Exception e) {}
    }

    private void showRate()
    {
        Intent intent=new Intent(this, CustomerRateActivity.class);

        // NEW_TASK with MULTIPLE_TASK starts the rating screen in its own task, so it survives the
        // finishAndRemoveTask calls that follow showRate.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);

        // Each value is percent-encoded with Uri.encode; for example, "a b" becomes "a%20b".
        String feedback_url=localConfig.get("WEB_SERVER") + "echeck/setcustomerrate?"+
                "idsession="+Uri.encode(session_id)+
                "&id_clifor="+Uri.encode(idClientiFornitori)+
                "&token="+Uri.encode(auth_token)+
                "&username="+Uri.encode(username);

        System.out.println("Apro url feedback");

        intent.putExtra("url", feedback_url);

        startActivity(intent);
    }

    class SetResponseTask extends AsyncTask<String, Void, String>
    {

        @Override
        protected String doInBackground(String... params)
        {
            String response = "";

            HttpURLConnection urlConnection = null;
            try
            {
                URL url=new URL(params[0]);

                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setReadTimeout(30000);
                urlConnection.setConnectTimeout(30000);
                urlConnection.setRequestMethod("POST");
                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(true);

                StringBuilder postData=new StringBuilder();
                // Marks the session as live-streaming. Uri.encode writes a space as %20, unlike
                // the "+" produced by URLEncoder.
                postData.append("op=set_is_livestreaming&is_livestreaming=S&"+"idsession="+Uri.encode(session_id)+"&token="+Uri.encode(auth_token)+"&username="+Uri.encode(username));

                byte[] postDataBytes = postData.toString().getBytes(StandardCharsets.UTF_8);

                DataOutputStream out = new DataOutputStream(urlConnection.getOutputStream());
                out.write(postDataBytes);
                out.close();

                // HTTP error statuses make getInputStream throw, so the catch turns them into a
                // null response.
                InputStream in = urlConnection.getInputStream();

                BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
                String line = "";

                while ((line = reader.readLine()) != null)
                {
                    response += line;
                }
                reader.close();
                in.close();
                urlConnection.disconnect();
                System.out.println("DEBUG - SetResponseTask json di risposta: " + response);
            } catch(Exception e)
            {
                e.printStackTrace();

                response = null;
            } finally
            {
                if (urlConnection != null) urlConnection.disconnect();
            }

            return response;
        }

        @Override
        protected void onPostExecute(String result)
        {
            try
            {
                // The result is not inspected: the call proceeds to PrecallActivity even when the
                // POST failed and returned null.
                if(ringtone!=null)
                    ringtone.stop();

                risposta_ok = true;

                Intent intent=new Intent(PrecallNotificationActivity.this, PrecallActivity.class);

                // Request code 100; onActivityResult shows the rating screen when PrecallActivity
                // finishes.
                startActivityForResult(intent, 100);
            } catch (Exception e)
            {
                e.printStackTrace();
                setResult(RESULT_CANCELED);
                finish();
            }
        }

    }

}
