// Stand-in for Firebase Realtime Database (not served; its server can't be had here): an
// unchangeable copy of one node of the in-process tree. getValue(Class) fills a model through its
// setters (or public fields), named by @PropertyName or by the setter's name, skipping @Exclude.
package com.google.firebase.database;

import android.util.Log;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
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

    public DataSnapshot child(String path) {
        Object node = value;
        String last = key;
        for (String part : path.split("/")) {
            if (part.isEmpty()) {
                continue;
            }
            node = node instanceof Map ? ((Map<?, ?>) node).get(part) : null;
            last = part;
        }
        return new DataSnapshot(last, node);
    }

    public boolean hasChild(String path) {
        return child(path).exists();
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

    /** null, a Boolean, Long, Double, String or a Map of these. */
    public Object getValue() {
        return plain(value);
    }

    @SuppressWarnings("unchecked")
    public <T> T getValue(Class<T> valueType) {
        return (T) convert(value, valueType);
    }

    private static Object plain(Object node) {
        if (!(node instanceof Map)) {
            return node;
        }
        Map<String, Object> map = new HashMap<>();
        for (Map.Entry<?, ?> entry : ((Map<?, ?>) node).entrySet()) {
            map.put((String) entry.getKey(), plain(entry.getValue()));
        }
        return map;
    }

    private static Object convert(Object node, Type type) {
        if (node == null) {
            return null;
        }
        Class<?> raw = type instanceof ParameterizedType
                ? (Class<?>) ((ParameterizedType) type).getRawType() : (Class<?>) type;
        if (raw == Object.class) {
            return plain(node);
        }
        if (raw == String.class) {
            if (node instanceof String) {
                return node;
            }
        } else if (raw == Boolean.class || raw == boolean.class) {
            if (node instanceof Boolean) {
                return node;
            }
        } else if (raw == Integer.class || raw == int.class || raw == Long.class || raw == long.class
                || raw == Double.class || raw == double.class || raw == Float.class || raw == float.class) {
            if (node instanceof Number) {
                return number((Number) node, raw);
            }
        } else if (List.class.isAssignableFrom(raw) || Map.class.isAssignableFrom(raw)) {
            if (node instanceof Map) {
                Type element = type instanceof ParameterizedType
                        ? ((ParameterizedType) type).getActualTypeArguments()[List.class.isAssignableFrom(raw) ? 0 : 1]
                        : Object.class;
                List<Object> list = new ArrayList<>();
                Map<String, Object> map = new HashMap<>();
                for (Map.Entry<?, ?> entry : ((Map<?, ?>) node).entrySet()) {
                    Object item = convert(entry.getValue(), element);
                    list.add(item);
                    map.put((String) entry.getKey(), item);
                }
                return List.class.isAssignableFrom(raw) ? list : map;
            }
        } else if (node instanceof Map) {
            return toBean((Map<?, ?>) node, raw);
        }
        throw new IllegalArgumentException("Failed to convert value of type "
                + node.getClass().getName() + " to " + raw.getName());
    }

    private static Object number(Number n, Class<?> raw) {
        if (raw == Integer.class || raw == int.class) {
            if (n.doubleValue() < Integer.MIN_VALUE || n.doubleValue() > Integer.MAX_VALUE) {
                throw new IllegalArgumentException("Numeric value out of 32-bit integer range");
            }
            return n.intValue();
        }
        if (raw == Long.class || raw == long.class) {
            return n.longValue();
        }
        if (raw == Float.class || raw == float.class) {
            return n.floatValue();
        }
        return n.doubleValue();
    }

    private static Object toBean(Map<?, ?> node, Class<?> type) {
        Object bean;
        try {
            Constructor<?> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            bean = constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Class " + type.getName()
                    + " does not define a no-argument constructor.", e);
        }
        for (Map.Entry<?, ?> entry : node.entrySet()) {
            String name = (String) entry.getKey();
            try {
                if (!setProperty(bean, type, name, entry.getValue())) {
                    Log.w("DataSnapshot", "No setter/field for " + name + " found on class " + type.getName());
                }
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException("Cannot set " + name + " on " + type.getName(), e);
            }
        }
        return bean;
    }

    private static boolean setProperty(Object bean, Class<?> type, String name, Object node)
            throws ReflectiveOperationException {
        for (Method method : type.getMethods()) {
            if (method.getName().startsWith("set") && method.getName().length() > 3
                    && method.getParameterTypes().length == 1
                    && !Modifier.isStatic(method.getModifiers())
                    && !method.isAnnotationPresent(Exclude.class)
                    && name.equals(propertyName(method.getAnnotation(PropertyName.class), method.getName().substring(3)))) {
                method.invoke(bean, convert(node, method.getGenericParameterTypes()[0]));
                return true;
            }
        }
        for (Field field : type.getFields()) {
            if (!Modifier.isStatic(field.getModifiers()) && !field.isAnnotationPresent(Exclude.class)
                    && name.equals(propertyName(field.getAnnotation(PropertyName.class), field.getName()))) {
                field.set(bean, convert(node, field.getGenericType()));
                return true;
            }
        }
        return false;
    }

    private static String propertyName(PropertyName annotation, String name) {
        if (annotation != null) {
            return annotation.value();
        }
        return Character.toLowerCase(name.charAt(0)) + name.substring(1);
    }
}
