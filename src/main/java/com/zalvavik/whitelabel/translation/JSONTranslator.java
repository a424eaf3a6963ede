package com.zalvavik.whitelabel.translation;

import com.zalvavik.whitelabel.component.model.MultiMap;
import com.zalvavik.whitelabel.constant.C;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads a JSON reply into a MultiMap through a projection: a list of the keys to keep, in order.
 * <p>
 * Each entry is split where a "@" or "#" starts (C.translation.regex). A plain entry is a field:
 * "name" is kept as text, "i:name", "b:name", "l:name" and "d:name" as int, boolean, long and
 * double. "@name" is a list of objects (a List of MultiMap) and "#name" an object (a MultiMap);
 * a field inside one follows a ".": "@quizOptions.i:id", and containers nest:
 * "@fields@options.title". A container without fields keeps all of its values.
 * <p>
 * The projection applies to the top of the reply, and to each row of the default list
 * ("@" + key_list) when the reply has one. "i:code", "b:more" and "error" are always read.
 */
public class JSONTranslator {

    private final Node root = new Node();

    public JSONTranslator(String[] projection) {
        addEntry(C.translation.common.code);
        addEntry(C.translation.common.more);
        addEntry(C.translation.common.error);
        if (projection != null) {
            for (String entry : projection) {
                addEntry(entry);
            }
        }
    }

    /**
     * Gives the plain key name of a projection entry: "@fields@options.i:id" gives "id", and
     * "@fields" gives "fields".
     */
    public static String getKeyName(String entry) {
        if (entry == null) {
            return null;
        }
        String[] segments = entry.trim().split(C.translation.regex.delimiterPattern);
        String last = segments[segments.length - 1];
        int dot = last.lastIndexOf('.');
        if (dot >= 0) {
            return stripType(last.substring(dot + 1));
        }
        if (last.startsWith(C.translation.delimiter.list) || last.startsWith(C.translation.delimiter.object)) {
            return last.substring(1);
        }
        return stripType(last);
    }

    private static String stripType(String field) {
        int colon = field.indexOf(C.translation.delimiter.type);
        return colon == 1 ? field.substring(2) : field;
    }

    private void addEntry(String entry) {
        if (entry == null || entry.trim().isEmpty()) {
            return;
        }
        Node node = root;
        for (String segment : entry.trim().split(C.translation.regex.delimiterPattern)) {
            if (segment.startsWith(C.translation.delimiter.list) || segment.startsWith(C.translation.delimiter.object)) {
                boolean list = segment.startsWith(C.translation.delimiter.list);
                String name = segment.substring(1);
                String field = null;
                int dot = name.indexOf('.');
                if (dot >= 0) {
                    field = name.substring(dot + 1);
                    name = name.substring(0, dot);
                }
                node = node.child(name, list);
                if (field != null) {
                    node.fields.add(field);
                }
            } else {
                node.fields.add(segment);
            }
        }
    }

    public MultiMap parseJSONString(String json) throws JSONException {
        Object value = new org.json.JSONTokener(json).nextValue();
        JSONObject object;
        if (value instanceof JSONObject) {
            object = (JSONObject) value;
        } else if (value instanceof JSONArray) {
            object = new JSONObject().put(C.translation.defaultValue.listName, value);
        } else {
            throw new JSONException("Not a JSON object: " + json);
        }
        MultiMap result = translate(object, root);
        String listName = C.translation.defaultValue.listName;
        JSONArray rows = object.optJSONArray(listName);
        if (rows != null && !root.children.containsKey(listName)) {
            result.putList(listName, translateList(rows, root));
        }
        return result;
    }

    private static MultiMap translate(JSONObject object, Node node) throws JSONException {
        MultiMap map = new MultiMap();
        if (node.fields.isEmpty() && node.children.isEmpty()) {
            Iterator<String> keys = object.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                Object value = object.get(key);
                if (value instanceof JSONObject) {
                    map.putMap(key, translate((JSONObject) value, node));
                } else if (value instanceof JSONArray) {
                    map.putList(key, translateList((JSONArray) value, node));
                } else if (value != JSONObject.NULL) {
                    map.put(key, convert(value, null));
                }
            }
            return map;
        }
        for (String field : node.fields) {
            String name = stripType(field);
            Object value = object.opt(name);
            if (value != null && value != JSONObject.NULL) {
                Object converted = convert(value, name.equals(field) ? null : field.substring(0, 1));
                if (converted != null) {
                    map.put(name, converted);
                }
            }
        }
        for (Node child : node.children.values()) {
            Object value = object.opt(child.name);
            if (child.list && value instanceof JSONArray) {
                map.putList(child.name, translateList((JSONArray) value, child));
            } else if (child.list && value instanceof JSONObject) {
                List<MultiMap> single = new ArrayList<>();
                single.add(translate((JSONObject) value, child));
                map.putList(child.name, single);
            } else if (!child.list && value instanceof JSONObject) {
                map.putMap(child.name, translate((JSONObject) value, child));
            }
        }
        return map;
    }

    private static List<MultiMap> translateList(JSONArray array, Node node) throws JSONException {
        List<MultiMap> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            Object item = array.get(i);
            if (item instanceof JSONObject) {
                list.add(translate((JSONObject) item, node));
            }
        }
        return list;
    }

    /**
     * Converts a value to the type its tag names; untagged values become text.
     */
    private static Object convert(Object value, String type) {
        try {
            if (C.translation.typeIdentifier.intType.equals(type)) {
                return value instanceof Number ? ((Number) value).intValue() : (int) Double.parseDouble(value.toString());
            } else if (C.translation.typeIdentifier.longType.equals(type)) {
                return value instanceof Number ? ((Number) value).longValue() : Long.parseLong(value.toString());
            } else if (C.translation.typeIdentifier.doubleType.equals(type)) {
                return value instanceof Number ? ((Number) value).doubleValue() : Double.parseDouble(value.toString());
            } else if (C.translation.typeIdentifier.booleanType.equals(type)) {
                if (value instanceof Number) {
                    return ((Number) value).intValue() != 0;
                }
                return "true".equalsIgnoreCase(value.toString()) || "1".equals(value.toString());
            }
        } catch (NumberFormatException e) {
            return null;
        }
        return value.toString();
    }

    /**
     * Writes a list of maps (or of plain values) as a JSON array.
     */
    public static String writeJSON(List<?> list) throws JSONException {
        JSONArray array = new JSONArray();
        for (Object item : list) {
            array.put(item instanceof Map ? new JSONObject((Map<?, ?>) item) : item);
        }
        return array.toString();
    }

    private static class Node {
        final List<String> fields = new ArrayList<>();
        final Map<String, Node> children = new LinkedHashMap<>();
        String name;
        boolean list;

        Node child(String name, boolean list) {
            Node child = children.get(name);
            if (child == null) {
                child = new Node();
                child.name = name;
                child.list = list;
                children.put(name, child);
            }
            return child;
        }
    }
}
