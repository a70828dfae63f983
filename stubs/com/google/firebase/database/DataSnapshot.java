// Stand-in for Firebase Realtime Database's DataSnapshot (not served here): a copy of the value at
// a path when it was read; children come in key order.
package com.google.firebase.database;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

/**
 * Lacks getKey, exists and getRef, which the Firebase class has.
 */
public class DataSnapshot {
    private final DatabaseReference ref;
    private final JsonElement value;

    DataSnapshot(DatabaseReference ref, JsonElement value) {
        this.ref = ref;
        this.value = value;
    }

    public DataSnapshot child(String path) {
        DatabaseReference childRef = ref.child(path);
        JsonElement node = value;
        for (String key : childRef.path.subList(ref.path.size(), childRef.path.size())) {
            node = node != null && node.isJsonObject() ? node.getAsJsonObject().get(key) : null;
        }
        return new DataSnapshot(childRef, node);
    }

    public boolean hasChildren() {
        // A JSON array counts as having no children here, while the Firebase database stores a
        // list as children keyed 0, 1, 2 and so on.
        return value != null && value.isJsonObject() && value.getAsJsonObject().size() > 0;
    }

    public long getChildrenCount() {
        return hasChildren() ? value.getAsJsonObject().size() : 0;
    }

    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (hasChildren()) {
            for (String key : new TreeSet<>(value.getAsJsonObject().keySet())) {
                children.add(new DataSnapshot(ref.child(key), value.getAsJsonObject().get(key)));
            }
        }
        return children;
    }

    /** The value as Map, List, String, Long, Double or Boolean; null when nothing is there. */
    public Object getValue() {
        return toObject(value);
    }

    public <T> T getValue(Class<T> valueType) {
        // Decoded by Gson rather than by the Firebase SDK's own class mapper, so a class can read
        // back differently.
        return value == null ? null : FirebaseDatabase.GSON.fromJson(value, valueType);
    }

    private static Object toObject(JsonElement element) {
        if (element == null || element.isJsonNull()) {
            return null;
        }
        if (element.isJsonObject()) {
            Map<String, Object> map = new HashMap<>();
            JsonObject object = element.getAsJsonObject();
            for (String key : object.keySet()) {
                map.put(key, toObject(object.get(key)));
            }
            return map;
        }
        if (element.isJsonArray()) {
            List<Object> list = new ArrayList<>();
            JsonArray array = element.getAsJsonArray();
            for (JsonElement item : array) {
                list.add(toObject(item));
            }
            return list;
        }
        JsonPrimitive primitive = element.getAsJsonPrimitive();
        if (primitive.isBoolean()) {
            return primitive.getAsBoolean();
        }
        if (primitive.isNumber()) {
            double number = primitive.getAsDouble();
            if (number == Math.rint(number) && Math.abs(number) < 9.0E15) {
                return primitive.getAsLong();
            }
            return number;
        }
        return primitive.getAsString();
    }
}
