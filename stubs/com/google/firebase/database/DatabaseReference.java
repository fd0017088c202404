// Stand-in for Firebase Realtime Database (not served; its server can't be had here): a path in
// the in-process tree of FirebaseDatabase. Writes apply at once; single-value listeners are called
// on the main thread after the call returns, with the value the tree holds then.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.Arrays;

public class DatabaseReference {
    private final FirebaseDatabase database;
    private final String[] path;

    DatabaseReference(FirebaseDatabase database, String[] path) {
        this.database = database;
        this.path = path;
    }

    public DatabaseReference child(String key) {
        String[] childPath = Arrays.copyOf(path, path.length + 1);
        childPath[path.length] = key;
        return new DatabaseReference(database, childPath);
    }

    public void addListenerForSingleValueEvent(final ValueEventListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onDataChange(new DataSnapshot(path[path.length - 1], database.read(path)));
            }
        });
    }

    public void setValue(Object value) {
        database.write(path, value);
    }
}
