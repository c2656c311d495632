/*
 * Registers the device's FCM token with the remote server. sendRegistrationToServer loads the
 * config and reads the stored login token and device id. Only when a login token exists does it
 * start a background POST to REMOTE_SERVER followed by "notification/register/". The device id is
 * kept in a field that the inner task reads when it builds the body, and it is set before the task
 * is started. The response string is returned to onPostExecute, which does nothing with it.
 */
package com.obnolix.carpass.firebase;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.obnolix.carpass.R;
import com.obnolix.carpass.config.ConfigurationManager;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Hashtable;

public class ServerRegistration  {

    private ConfigurationManager configurationManager;
    private Hashtable<String, String> config;
    private String imei;

    /**
     * The token argument is sent as registration_id, and the stored login token is sent as token.
     * With no login token stored, no request is made.
     */
    public void   sendRegistrationToServer(Activity activity, String token) {

        System.out.println("DEBUG - SEND REGISTRATION TO SERVER with token: " + token);
        configurationManager = new ConfigurationManager();
        configurationManager.initConfiguration(activity, R.raw.config);
        config = configurationManager.getLocalConfiguration();
        SharedPreferences prefs = activity.getSharedPreferences("login_detail", Context.MODE_PRIVATE);
        String auth_token = prefs.getString("auth_token", null);
        SharedPreferences prefsImei = activity.getSharedPreferences("app_details", Context.MODE_PRIVATE);
        imei = prefsImei.getString("imei", null);
        String remoteServer = config.get("REMOTE_SERVER");
        // THREAD_POOL_EXECUTOR lets the task run in parallel instead of on AsyncTask's default
        // serial executor.
        if(auth_token!=null)
            new SendTokenTask(token,auth_token).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, remoteServer + "notification/register/");
    }

    /**
     * Being an inner class lets it read imei from the enclosing instance.
     */
    class SendTokenTask extends AsyncTask<String, Void, String> {
        private String registration_id;
        private String token;

        public SendTokenTask(String registration_id,String token) {
            this.registration_id = registration_id;
            this.token=token;
        }

        @Override
        protected String doInBackground(String... paramArray) {
            HttpURLConnection conn = null;
            try {
                URL url = new URL(paramArray[0]);
                conn = (HttpURLConnection) url.openConnection();
                // Connecting and reading each time out after 30 seconds.
                conn.setReadTimeout(30000);
                conn.setConnectTimeout(30000);
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);

                // Form-style key=value pairs. A null imei is sent as the text "null".
                String payload = "registration_id=" + registration_id + "&callback=register&os=android&application_code=APP001" + "&token="+token+ "&model=NO&cordova=NO" + "&platform=Android" + "&uuid=" + imei + "&version=NO";

                byte[] pbytes = payload.getBytes(StandardCharsets.UTF_8);

                DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
                wr.write(pbytes);
                wr.close();

                // HttpURLConnection throws here for HTTP error statuses; the catch below then
                // makes the result null.
                InputStream in = conn.getInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
                String responseString = "";
                String inputLine;
                // Lines are joined with no separator between them.
                while ((inputLine = reader.readLine()) != null)
                    responseString += inputLine;
                reader.close();
                in.close();


                conn.disconnect();
                System.out.println("DEBUG - SendTokenTask json di risposta: " + responseString);
                return responseString;
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // This also covers the failure path. On success it repeats the earlier disconnect,
                // which has no further effect.
                if (conn != null) conn.disconnect();
            }

            // Reached only after an exception.
            return null;
        }

        @Override
        protected void onPostExecute(String result) {

        }

    }

}
