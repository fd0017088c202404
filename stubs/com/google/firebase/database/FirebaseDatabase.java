// Stand-in for Firebase Realtime Database (not served; its server can't be had here): an in-process
// tree of values that starts from database.json beside this file (copied onto the class path) and
// lives as long as the Application it was made for, so every new app (and every test) starts from
// that content.
package com.google.firebase.database;

import android.app.ActivityThread;
import android.app.Application;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class FirebaseDatabase {
    private static final String CONTENT = "com/google/firebase/database/database.json";
    private static FirebaseDatabase instance;

    private final Application app;
    private Map<String, Object> root;

    @SuppressWarnings("unchecked")
    private FirebaseDatabase(Application app) {
        this.app = app;
        Object content = toNode(load());
        root = content instanceof Map ? (Map<String, Object>) content : newMap();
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

    synchronized Object read(String[] path) {
        Object node = root;
        for (String key : path) {
            if (!(node instanceof Map)) {
                return null;
            }
            node = ((Map<?, ?>) node).get(key);
        }
        return copy(node);
    }

    @SuppressWarnings("unchecked")
    synchronized void write(String[] path, Object value) {
        Object node = toValue(value);
        if (path.length == 0) {
            root = node instanceof Map ? (Map<String, Object>) node : newMap();
            return;
        }
        Map<String, Object> parent = root;
        for (int i = 0; i < path.length - 1; i++) {
            Object next = parent.get(path[i]);
            if (!(next instanceof Map)) {
                if (node == null) {
                    return;
                }
                next = newMap();
                parent.put(path[i], next);
            }
            parent = (Map<String, Object>) next;
        }
        if (node == null) {
            parent.remove(path[path.length - 1]);
            prune(root, path, 0);
        } else {
            parent.put(path[path.length - 1], node);
        }
    }

    // a node left without children no longer exists
    @SuppressWarnings("unchecked")
    private static boolean prune(Map<String, Object> node, String[] path, int depth) {
        if (depth < path.length - 1) {
            Object child = node.get(path[depth]);
            if (child instanceof Map && prune((Map<String, Object>) child, path, depth + 1)) {
                node.remove(path[depth]);
            }
        }
        return node.isEmpty();
    }

    // what setValue accepts: null, Boolean, Number, String, Map and List (lists are stored under their indexes)
    private static Object toValue(Object value) {
        if (value == null || value instanceof Boolean || value instanceof String) {
            return value;
        }
        if (value instanceof Number) {
            Number number = (Number) value;
            double d = number.doubleValue();
            if (d == Math.rint(d) && Math.abs(d) < 9.2e18) {
                return number.longValue();
            }
            return d;
        }
        Map<String, Object> map = newMap();
        if (value instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                putChild(map, String.valueOf(entry.getKey()), toValue(entry.getValue()));
            }
        } else if (value instanceof List) {
            List<?> list = (List<?>) value;
            for (int i = 0; i < list.size(); i++) {
                putChild(map, String.valueOf(i), toValue(list.get(i)));
            }
        } else {
            throw new IllegalArgumentException("Cannot store a value of type " + value.getClass().getName());
        }
        return map.isEmpty() ? null : map;
    }

    private static void putChild(Map<String, Object> map, String key, Object value) {
        if (key.isEmpty() || key.matches(".*[.#$\\[\\]/].*")) {
            throw new IllegalArgumentException("Invalid key: " + key);
        }
        if (value != null) {
            map.put(key, value);
        }
    }

    @SuppressWarnings("unchecked")
    private static Object copy(Object node) {
        if (!(node instanceof Map)) {
            return node;
        }
        Map<String, Object> map = newMap();
        for (Map.Entry<String, Object> entry : ((Map<String, Object>) node).entrySet()) {
            map.put(entry.getKey(), copy(entry.getValue()));
        }
        return map;
    }

    // children come in key order: keys that are 32-bit integers first, by value, then the others as text
    static Map<String, Object> newMap() {
        return new TreeMap<>(new Comparator<String>() {
            @Override
            public int compare(String a, String b) {
                Integer x = asInt(a), y = asInt(b);
                if (x != null && y != null) {
                    return x.compareTo(y);
                }
                if (x != null || y != null) {
                    return x != null ? -1 : 1;
                }
                return a.compareTo(b);
            }
        });
    }

    private static Integer asInt(String key) {
        if (!key.matches("-?(0|[1-9][0-9]{0,9})")) {
            return null;
        }
        long value = Long.parseLong(key);
        return value >= Integer.MIN_VALUE && value <= Integer.MAX_VALUE ? (int) value : null;
    }

    private static Object toNode(Object json) {
        if (json instanceof JSONObject) {
            Map<String, Object> map = newMap();
            Iterator<String> keys = ((JSONObject) json).keys();
            while (keys.hasNext()) {
                String key = keys.next();
                putChild(map, key, toNode(((JSONObject) json).opt(key)));
            }
            return map.isEmpty() ? null : map;
        }
        if (json instanceof JSONArray) {
            Map<String, Object> map = newMap();
            for (int i = 0; i < ((JSONArray) json).length(); i++) {
                putChild(map, String.valueOf(i), toNode(((JSONArray) json).opt(i)));
            }
            return map.isEmpty() ? null : map;
        }
        return json == JSONObject.NULL ? null : toValue(json);
    }

    private static JSONObject load() {
        try (InputStream in = FirebaseDatabase.class.getClassLoader().getResourceAsStream(CONTENT)) {
            if (in == null) {
                return new JSONObject();
            }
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
