/*
 * Drives the app's push handling in Robolectric tests. A chat push must post a notification on an
 * existing channel, and tapping it must open BrowserActivity on that chat's page, built from the
 * stored auth token and username. The main screen must also send the current push token to the
 * backend's register records. Each test signs in first so the login_detail preferences hold an
 * auth token, which both tests read back to build or match expected values.
 */
package com.obnolix.carpass;

import static com.obnolix.carpass.Host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;


@RunWith(RobolectricTestRunner.class)
public class PushTest {

    @Test
    public void aChatPushPostsANotificationThatOpensItsOwnChatPage() {
        signIn("mario.rossi", "Officina2024");
        String token = app().getSharedPreferences("login_detail", 0).getString("auth_token", null);
        // Two chat pushes arrive, iddoc 76 then 77. The checks below expect the first notification
        // the manager reports to carry the later text and iddoc 77.
        push(new RemoteMessage.Notification("Officina", "Messaggio precedente"), "type_message", "CHAT", "iddoc", "76");
        push(new RemoteMessage.Notification("Officina", "Nuovo messaggio"), "type_message", "CHAT", "iddoc", "77");

        NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Nuovo messaggio", shadowOf(notification).getContentText());
        assertNotNull(manager.getNotificationChannel(notification.getChannelId()));
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(BrowserActivity.class.getName(), tap.getComponent().getClassName());
        // The expected address joins iddoc 77 with the token read above and the signed-in
        // username, so a stale token or the first push's id fails the match.
        String chat = "http://localhost:18080/web/index/chatgenericresponse?type=MOBILE&iddoc=77&token=" + token + "&username=mario.rossi";
        assertEquals(chat, tap.getStringExtra("url"));

        // Started with only the type_message and iddoc extras and no url, so BrowserActivity must
        // rebuild the same chat address from these and the stored login.
        BrowserActivity browser = Robolectric.buildActivity(BrowserActivity.class,
                new Intent(app(), BrowserActivity.class).putExtra("type_message", "CHAT").putExtra("iddoc", "77")).setup().get();
        WebView web = browser.findViewById(R.id.mybrowser);
        await("the chat page", () -> chat.equals(web.getUrl()));
    }

    @Test
    public void theMainScreenSendsTheCurrentPushTokenWithTheStoredLogin() throws Exception {
        signIn("mario.rossi", "Officina2024");
        String token = app().getSharedPreferences("login_detail", 0).getString("auth_token", null);
        String pushToken = FirebaseMessaging.getInstance().getToken().getResult();
        // Register records are matched by auth token and a null type. The same filter picks the
        // record checked below, whose registration_id must equal the token FirebaseMessaging
        // returned.
        await("the registration", () -> backend().records("register").stream()
                .anyMatch(r -> token.equals(r.optString("token")) && r.isNull("type")));
        JSONObject registration = backend().records("register").stream()
                .filter(r -> token.equals(r.optString("token")) && r.isNull("type")).findFirst().get();
        assertEquals(pushToken, registration.getString("registration_id"));
        assertEquals("000000000000000", registration.getString("uuid"));
    }
}
