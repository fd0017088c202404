// Stand-in for Firebase Cloud Messaging (push service; Google's servers can't be had here): topic
// subscriptions are kept for the running app and each change is written to the log under the tag
// "FirebaseMessaging".
package com.google.firebase.messaging;

import android.app.ActivityThread;
import android.app.Application;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Set;
import java.util.TreeSet;

public class FirebaseMessaging {
    private static FirebaseMessaging instance;

    private final Application app;
    private final Set<String> topics = new TreeSet<>();

    private FirebaseMessaging(Application app) {
        this.app = app;
    }

    public static synchronized FirebaseMessaging getInstance() {
        Application current = ActivityThread.currentApplication();
        if (instance == null || instance.app != current) {
            instance = new FirebaseMessaging(current);
        }
        return instance;
    }

    public synchronized Task<Void> subscribeToTopic(String topic) {
        topics.add(topic);
        Log.i("FirebaseMessaging", "subscribed to " + topic + "; topics " + topics);
        return Tasks.forResult(null);
    }

    public synchronized Task<Void> unsubscribeFromTopic(String topic) {
        topics.remove(topic);
        Log.i("FirebaseMessaging", "unsubscribed from " + topic + "; topics " + topics);
        return Tasks.forResult(null);
    }
}
