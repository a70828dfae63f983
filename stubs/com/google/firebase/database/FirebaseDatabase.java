// Stand-in for Firebase Realtime Database (com.google.firebase.database), which is not served here:
// a small in-memory store, one per process, that really keeps what is written. Values are kept as a
// JSON tree (POJOs go through Gson, as the real client maps public fields); listeners are called on
// the main looper.
package com.google.firebase.database;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

public class FirebaseDatabase {
    private static FirebaseDatabase instance;

    static final Gson GSON = new Gson();

    private final JsonObject root = new JsonObject();

    private FirebaseDatabase() {
    }

    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) {
            instance = new FirebaseDatabase();
        }
        return instance;
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(this, DatabaseReference.split(new ArrayList<String>(), path));
    }

    /** A copy of the value at the path, or null when nothing is there. */
    synchronized JsonElement read(List<String> path) {
        JsonElement node = root;
        for (String key : path) {
            if (!node.isJsonObject()) {
                return null;
            }
            node = node.getAsJsonObject().get(key);
            if (node == null) {
                return null;
            }
        }
        if (node.isJsonObject() && node.getAsJsonObject().size() == 0) {
            return null;
        }
        return node.deepCopy();
    }

    /** Writes the value at the path; a null value removes what is there. */
    synchronized void write(List<String> path, JsonElement value) {
        if (value == null || value.isJsonNull()) {
            remove(root, path, 0);
            return;
        }
        if (path.isEmpty()) {
            List<String> keys = new ArrayList<>(root.keySet());
            for (String key : keys) {
                root.remove(key);
            }
            if (value.isJsonObject()) {
                for (String key : value.getAsJsonObject().keySet()) {
                    root.add(key, value.getAsJsonObject().get(key).deepCopy());
                }
            }
            return;
        }
        JsonObject parent = root;
        for (int i = 0; i < path.size() - 1; i++) {
            JsonElement child = parent.get(path.get(i));
            if (child == null || !child.isJsonObject()) {
                child = new JsonObject();
                parent.add(path.get(i), child);
            }
            parent = child.getAsJsonObject();
        }
        parent.add(path.get(path.size() - 1), value.deepCopy());
    }

    /** Removes the node and then every parent left empty; true when the node left is empty. */
    private static boolean remove(JsonObject node, List<String> path, int depth) {
        if (depth == path.size()) {
            List<String> keys = new ArrayList<>(node.keySet());
            for (String key : keys) {
                node.remove(key);
            }
            return true;
        }
        JsonElement child = node.get(path.get(depth));
        if (child == null) {
            return node.size() == 0;
        }
        if (depth == path.size() - 1 || !child.isJsonObject()
                || remove(child.getAsJsonObject(), path, depth + 1)) {
            node.remove(path.get(depth));
        }
        return node.size() == 0;
    }
}
