/*
 * Stand-in for the Firebase Realtime Database reference: a path in the stand-in's JSON tree. Values
 * reach the listener on the main looper, as the real client delivers them.
 */
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.Arrays;

public class DatabaseReference {

    private final Object root;
    private final String[] path;

    DatabaseReference(Object root, String[] path) {
        this.root = root;
        this.path = path;
    }

    public DatabaseReference child(String pathString) {
        String[] childPath = Arrays.copyOf(path, path.length + 1);
        childPath[path.length] = pathString;
        return new DatabaseReference(root, childPath);
    }

    public void addListenerForSingleValueEvent(final ValueEventListener listener) {
        DataSnapshot snapshot = new DataSnapshot(null, root);
        for (String key : path) {
            snapshot = snapshot.child(key);
        }
        final DataSnapshot value = snapshot;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onDataChange(value);
            }
        });
    }
}
