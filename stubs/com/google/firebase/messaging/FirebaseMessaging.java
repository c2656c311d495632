/*
 * Stand-in for Firebase Cloud Messaging's entry point, which is not available here: the push token
 * is made once for this install (this process) and kept; with no push server, a topic has nowhere
 * to be subscribed.
 */
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseMessaging {

    private static FirebaseMessaging instance;

    private final String token = UUID.randomUUID().toString().replace("-", "");

    public static synchronized FirebaseMessaging getInstance() {
        if (instance == null) {
            instance = new FirebaseMessaging();
        }
        return instance;
    }

    public Task<String> getToken() {
        return Tasks.forResult(token);
    }

    public Task<Void> subscribeToTopic(String topic) {
        // Succeeds without subscribing anything, unlike Firebase, which contacts FCM.
        return Tasks.forResult(null);
    }
}
