/*
 * LinkedHashMap of reply values with typed putters and converting getters. The put methods store
 * values as they are. getInt, getBoolean and getString convert at read time. getList and getMap
 * turn nested maps into MultiMaps through getMultiMapFromHashMap, so a tree of plain Maps read
 * from a reply can be walked as MultiMaps.
 */
package com.zalvavik.whitelabel.component.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Map of named values of mixed types, as read from a server reply. The typed getters convert
 * where they can (a number stored as text is read as a number, and any value as text), and give
 * the type's default for a missing or unreadable value. Keys keep their insertion order.
 */
public class MultiMap extends LinkedHashMap<String, Object> implements Serializable {

    private static final long serialVersionUID = 1L;

    public MultiMap() {
        super();
    }

    public MultiMap(Map<String, ?> source) {
        super();
        if (source != null) {
            putAll(source);
        }
    }

    /**
     * An existing MultiMap is returned as the same instance. Any other Map is copied one level
     * deep, with keys passed through String.valueOf, so a null key becomes "null". Any other
     * value, null included, gives null.
     */
    public static MultiMap getMultiMapFromHashMap(Object source) {
        if (source instanceof MultiMap) {
            return (MultiMap) source;
        }
        if (source instanceof Map) {
            MultiMap map = new MultiMap();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) source).entrySet()) {
                map.put(String.valueOf(entry.getKey()), entry.getValue());
            }
            return map;
        }
        return null;
    }

    /**
     * Follows the same rules as getMultiMapFromHashMap.
     */
    public static MultiMap getMultiMapFromSerializable(Serializable source) {
        return getMultiMapFromHashMap(source);
    }

    public Object putString(String key, String value) {
        return put(key, value);
    }

    public Object putInt(String key, int value) {
        return put(key, value);
    }

    public Object putLong(String key, long value) {
        return put(key, value);
    }

    public Object putDouble(String key, double value) {
        return put(key, value);
    }

    public Object putBoolean(String key, boolean value) {
        return put(key, value);
    }

    public Object putList(String key, List<MultiMap> value) {
        return put(key, value);
    }

    public Object putMap(String key, MultiMap value) {
        return put(key, value);
    }

    public String getString(String key) {
        Object value = get(key);
        return value == null ? null : value.toString();
    }

    /**
     * With emptyIfNull an empty text instead of null.
     */
    public String getString(String key, boolean emptyIfNull) {
        String value = getString(key);
        // Only a missing or null value becomes ""; a stored value is returned as its toString.
        return value == null && emptyIfNull ? "" : value;
    }

    public int getInt(String key) {
        Object value = get(key);
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        try {
            // Text is parsed as a double and cast to int. "12.7" gives 12, " 3 " gives 3, "abc"
            // gives 0, and "1e10" saturates to 2147483647.
            return value == null ? 0 : (int) Double.parseDouble(value.toString().trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public boolean getBoolean(String key) {
        Object value = get(key);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            // Any non-zero number is true; 2 gives true.
            return ((Number) value).intValue() != 0;
        }
        // Text is true only for "true" in any case or exactly "1". "yes" and "2" give false.
        return value != null && ("true".equalsIgnoreCase(value.toString()) || "1".equals(value.toString()));
    }

    @SuppressWarnings("unchecked")
    public List<MultiMap> getList(String key) {
        Object value = get(key);
        if (!(value instanceof List)) {
            // A missing or non-list value gives null, not an empty list.
            return null;
        }
        List<MultiMap> list = new ArrayList<>();
        for (Object item : (List<Object>) value) {
            // Each element is converted through getMultiMapFromHashMap, so an element that is not
            // a Map becomes a null entry.
            list.add(getMultiMapFromHashMap(item));
        }
        return list;
    }

    public MultiMap getMap(String key) {
        // Gives null for a missing key or a value that is not a Map.
        return getMultiMapFromHashMap(get(key));
    }
}
