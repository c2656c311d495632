/*
 * Handles incoming Firebase Cloud Messaging messages and acts on the "message" data field.
 * START_CALL, when it carries a session id and call credentials, stores them in the "room_details"
 * preferences and opens the precall screen at once. HANGUP_CALL clears those same four preference
 * keys and broadcasts a "close" intent. Any other message whose type_message is CHAT posts a
 * notification that opens a chat page in the browser screen. Every received message reloads the
 * raw config resource first, because the chat branch reads WEB_SERVER from it.
 */
package com.obnolix.carpass.firebase;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.obnolix.carpass.BrowserActivity;
import com.obnolix.carpass.MainActivity;
import com.obnolix.carpass.PrecallNotificationActivity;
import com.obnolix.carpass.R;
import com.obnolix.carpass.config.ConfigurationManager;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Hashtable;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "MyFirebaseMsgService";
    /**
     * Refilled from R.raw.config on each onMessageReceived; sendNotification reads it, so it must
     * be loaded before that call.
     */
    private Hashtable<String, String> config;

    private ConfigurationManager configurationManager;

    private String last_id_cliente_fornitore;

    /**
     * These fields hold the values of the latest START_CALL and are reset to empty at the start of
     * each one.
     */
    private String call_session_id;
    private String call_token;
    private String session_id;

    private String idServer;

    private String apikey;

    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        System.out.println("DEBUG - Messaggio ricevuto...");

        // The configuration is reloaded for every message, not cached between messages.
        configurationManager = new ConfigurationManager();
        configurationManager.initConfiguration(getApplicationContext(), R.raw.config);
        config = configurationManager.getLocalConfiguration();

        Log.d(TAG, "From: " + remoteMessage.getFrom());

        // only the keys are logged, the payload carries call credentials
        Log.d(TAG, "Data: " + remoteMessage.getData().keySet());

        sendNotification(remoteMessage);

    }

    /**
     * Handles call start/hangup messages and shows chat notifications.
     *
     * @param remoteMessage FCM message received.
     */
    private void sendNotification(RemoteMessage remoteMessage) {

        // If the data map has no "message" key, the value is null and the code falls through to
        // the chat/other branch.
        String messageText = remoteMessage.getData() != null ? remoteMessage.getData().get("message") : null;

        if ("START_CALL".equals(messageText))
        {
            // Resetting here keeps values from an earlier call from being stored with a new one.
            call_session_id="";
            call_token="";
            session_id="";

            apikey="";

            // If session_id is absent it stays empty, and the length check below ends processing.
            if (remoteMessage.getData().get("session_id") != null)
                session_id = remoteMessage.getData().get("session_id");


            // The substrings below need at least 12 characters. For a 20-character id: idServer is
            // chars 0-7, idThirdServer 0-9, idFiveServer 10-11 and idDecoderServer 12-19. With
            // exactly 12 characters, idDecoderServer is empty.
            if(session_id.length()<12)
                return;
            idServer=session_id.substring(0, 8);

            String idThirdServer=session_id.substring(0, 10);
            String idFiveServer=session_id.substring(10, 12);
            String idDecoderServer=session_id.substring(12);


            // Both call credentials are required; without them nothing is stored and no screen is
            // opened.
            if (remoteMessage.getData().get("call_session_id") != null && remoteMessage.getData().get("call_token") != null)
            {
                call_session_id = remoteMessage.getData().get("call_session_id");
                call_token= remoteMessage.getData().get("call_token");


                // An apikey is also required; without it nothing is stored, nothing is launched
                // and apikey is reset to empty.
                if (remoteMessage.getData().get("apikey") != null)
                {
                    apikey = remoteMessage.getData().get("apikey");

                    SharedPreferences preferences = getSharedPreferences("room_details", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor=null;

                    if(preferences!=null)
                    {
                        editor=preferences.edit();

                        if(preferences.contains("call_session_id"))
                        {
                            editor.remove("call_session_id");
                        }
                        if(preferences.contains("call_token"))
                        {
                            editor.remove("call_token");
                        }
                        if(preferences.contains("session_id"))
                        {
                            editor.remove("session_id");
                        }
                        if(preferences.contains("apikey"))
                        {
                            editor.remove("apikey");
                        }

                        editor.putString("call_session_id", call_session_id);
                        editor.putString("call_token", call_token);
                        editor.putString("apikey", apikey);
                        editor.putString("session_id", session_id);

                        // commit writes synchronously, so the four values are stored before the
                        // precall screen is launched below.
                        editor.commit();
                    }

                    Intent precallIntent = new Intent(Intent.CATEGORY_LAUNCHER);

                    // setClass makes the intent explicit, so the target is
                    // PrecallNotificationActivity whatever the action string is.
                    precallIntent.setClass(getApplicationContext(), PrecallNotificationActivity.class);

                    // NEW_TASK is needed to start the screen from this service; REORDER_TO_FRONT
                    // brings it forward when it is already open.
                    precallIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    precallIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

                    PendingIntent pendingIntent = null;

                    // From Android 12 (S) a PendingIntent must declare its mutability; older
                    // versions get a one-shot intent instead.
                    if(Build.VERSION.SDK_INT>= Build.VERSION_CODES.S)
                        pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, precallIntent, PendingIntent.FLAG_MUTABLE);
                    else
                        pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, precallIntent, PendingIntent.FLAG_ONE_SHOT);

                    try {
                        // Sending the pending intent right away opens the screen with no
                        // notification tap. A failure, such as a canceled intent, is only printed.
                        pendingIntent.send(getApplicationContext(), 0, precallIntent);
                    }
                    catch(Exception e)
                    {
                        e.printStackTrace();
                    }
                }
                else
                    apikey="";

            }

        }
        else if ("HANGUP_CALL".equals(messageText))
        {
            // Clears the same four keys that START_CALL stores; keys that are missing are skipped.
            SharedPreferences preferences = getSharedPreferences("room_details", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor=null;
            if(preferences!=null)
            {
                editor=preferences.edit();
                if(preferences.contains("call_session_id"))
                {
                    editor.remove("call_session_id");
                }
                if(preferences.contains("call_token"))
                {
                    editor.remove("call_token");
                }
                if(preferences.contains("session_id"))
                {
                    editor.remove("session_id");
                }
                if(preferences.contains("apikey"))
                {
                    editor.remove("apikey");
                }
                editor.commit();
            }

            // Any receiver registered for the "close" action gets this broadcast, even when there
            // was nothing to clear.
            Intent newIntent = new Intent("close");
            sendBroadcast(newIntent);
        }
        else
        {
            String messgeType = remoteMessage.getData() != null ? remoteMessage.getData().get("type_message") : null;
            if ("CHAT".equals(messgeType))
            {


                Intent intent = new Intent(this, BrowserActivity.class);

                // A missing iddoc, auth_token or username is concatenated into the URL as the text
                // "null".
                String iddoc = remoteMessage.getData().get("iddoc");

                // The path is appended directly to WEB_SERVER, so the configured value must end
                // with a separator. A missing key makes the URL start with "null".
                String webServer=config.get("WEB_SERVER");
                SharedPreferences preferences = getSharedPreferences("login_detail", Context.MODE_PRIVATE);

                intent.putExtra("url",webServer+"index/chatgenericresponse?type=MOBILE&iddoc="+iddoc + "&token=" + preferences.getString("auth_token", null) + "&username=" + preferences.getString("username", null));
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                // FLAG_UPDATE_CURRENT replaces the extras of a matching pending intent that
                // already exists, so a tap opens the newest chat URL. Request code 0 is shared, so
                // only one such pending intent exists at a time.
                PendingIntent pendingIntent= null;
                if(Build.VERSION.SDK_INT>= Build.VERSION_CODES.S)
                    pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                else
                    pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
                Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);


                // The channel id "chat" must match the channel created below, or the notification
                // is not shown on Android O and later.
                NotificationCompat.Builder notificationBuilder =
                        new NotificationCompat.Builder(this, "chat")
                                .setSmallIcon(R.mipmap.ic_launcher_new)
                                .setAutoCancel(true)
                                .setContentTitle(remoteMessage.getNotification().getTitle())
                                .setContentText(remoteMessage.getNotification().getBody())
                                .setDefaults(Notification.DEFAULT_ALL)

                                .setContentIntent(pendingIntent)
                                .setStyle(new NotificationCompat.BigTextStyle()
                                        .bigText(remoteMessage.getNotification().getBody()));

                NotificationManager notificationManager =
                        (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                // From Android O a notification is shown only on a channel.
                if(Build.VERSION.SDK_INT>= Build.VERSION_CODES.O)
                    notificationManager.createNotificationChannel(new NotificationChannel("chat", getString(R.string.chat), NotificationManager.IMPORTANCE_DEFAULT));

                // The fixed id 0 makes each new chat notification replace the previous one.
                notificationManager.notify(0, notificationBuilder.build());
            }
            else
            {
                Intent intent = new Intent(this, MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                        PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);

                Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

            }
        }

    }

    /**
     * A failed upstream send is only logged together with its exception.
     */
    @Override
    public void onSendError( String msgID, Exception e) {
        Log.d("HH", e.toString());
    }
}
