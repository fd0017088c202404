// Stand-in for Firebase Realtime Database (not served; its server can't be had here): one node of
// the in-process tree. getValue(Class) fills a model through its setters, named by @PropertyName or
// by the setter's name, skipping @Exclude.
package com.google.firebase.database;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DataSnapshot {
    private final String key;
    private final Object value;

    DataSnapshot(String key, Object value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public boolean exists() {
        return value != null;
    }

    /**
     * The key is matched as a single name; Firebase's child also takes a slash-separated path such
     * as "a/b", which finds nothing here.
     */
    public DataSnapshot child(String key) {
        return new DataSnapshot(key, value instanceof Map ? ((Map<?, ?>) value).get(key) : null);
    }

    public boolean hasChild(String key) {
        return child(key).exists();
    }

    public long getChildrenCount() {
        return value instanceof Map ? ((Map<?, ?>) value).size() : 0;
    }

    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (value instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                children.add(new DataSnapshot((String) entry.getKey(), entry.getValue()));
            }
        }
        return children;
    }

    public Object getValue() {
        return value;
    }

    /**
     * Only a node of children is filled, through setters alone and converting only int; Firebase
     * also fills public fields and returns a plain value such as a String.
     */
    public <T> T getValue(Class<T> valueType) {
        if (value == null) {
            return null;
        }
        try {
            T bean = valueType.getDeclaredConstructor().newInstance();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                Method setter = setter(valueType, (String) entry.getKey());
                if (setter != null) {
                    Object v = entry.getValue();
                    Class<?> type = setter.getParameterTypes()[0];
                    setter.invoke(bean, (type == int.class || type == Integer.class) ? ((Number) v).intValue() : v);
                }
            }
            return bean;
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot fill " + valueType.getName() + " from " + key, e);
        }
    }

    private static Method setter(Class<?> type, String name) {
        for (Method method : type.getMethods()) {
            if (method.getName().startsWith("set") && method.getParameterTypes().length == 1
                    && !method.isAnnotationPresent(Exclude.class)) {
                PropertyName annotation = method.getAnnotation(PropertyName.class);
                String property = annotation != null ? annotation.value()
                        : Character.toLowerCase(method.getName().charAt(3)) + method.getName().substring(4);
                if (name.equals(property)) {
                    return method;
                }
            }
        }
        return null;
    }
}
