// Stand-in for Firebase Realtime Database (not served; its server can't be had here): an in-process
// tree of values that starts from database.json beside this file (copied onto the class path) and
// lives as long as the Application it was made for, so every new app (and every test) starts from
// that content. Children are kept in key order.
package com.google.firebase.database;

import android.app.ActivityThread;
import android.app.Application;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

public class FirebaseDatabase {
    private static final String CONTENT = "com/google/firebase/database/database.json";
    private static FirebaseDatabase instance;

    private final Application app;
    private final Map<String, Object> root;

    @SuppressWarnings("unchecked")
    private FirebaseDatabase(Application app) {
        this.app = app;
        root = (Map<String, Object>) toNode(load());
    }

    public static synchronized FirebaseDatabase getInstance() {
        Application current = ActivityThread.currentApplication();
        if (instance == null || instance.app != current) {
            instance = new FirebaseDatabase(current);
        }
        return instance;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, new String[0]);
    }

    Object read(String[] path) {
        Object node = root;
        for (String key : path) {
            if (!(node instanceof Map)) {
                return null;
            }
            node = ((Map<?, ?>) node).get(key);
        }
        return node;
    }

    @SuppressWarnings("unchecked")
    void write(String[] path, Object value) {
        Map<String, Object> parent = root;
        for (int i = 0; i < path.length - 1; i++) {
            Object next = parent.get(path[i]);
            if (!(next instanceof Map)) {
                next = new TreeMap<String, Object>();
                parent.put(path[i], next);
            }
            parent = (Map<String, Object>) next;
        }
        parent.put(path[path.length - 1], toValue(value));
    }

    // a Map becomes a node of its non-null entries; Boolean, Number and String are stored as they are
    private static Object toValue(Object value) {
        if (!(value instanceof Map)) {
            return value;
        }
        Map<String, Object> map = new TreeMap<>();
        for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
            if (entry.getValue() != null) {
                map.put(String.valueOf(entry.getKey()), toValue(entry.getValue()));
            }
        }
        return map;
    }

    private static Object toNode(Object json) {
        if (!(json instanceof JSONObject)) {
            return json;
        }
        Map<String, Object> map = new TreeMap<>();
        Iterator<String> keys = ((JSONObject) json).keys();
        while (keys.hasNext()) {
            String key = keys.next();
            map.put(key, toNode(((JSONObject) json).opt(key)));
        }
        return map;
    }

    private static JSONObject load() {
        try (InputStream in = FirebaseDatabase.class.getClassLoader().getResourceAsStream(CONTENT)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return new JSONObject(new String(out.toByteArray(), StandardCharsets.UTF_8));
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("Cannot read " + CONTENT, e);
        }
    }
}
