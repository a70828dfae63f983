// Stand-in for Firebase Realtime Database's DatabaseReference (not served here); see
// FirebaseDatabase. Writes land in the in-memory store at once; the returned task is complete.
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

public class DatabaseReference extends Query {
    private static final String PUSH_CHARS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";
    private static final SecureRandom RANDOM = new SecureRandom();
    private static long lastPushTime;
    private static final int[] lastRandChars = new int[12];

    DatabaseReference(FirebaseDatabase database, List<String> path) {
        super(database, path);
    }

    static List<String> split(List<String> into, String path) {
        if (path != null) {
            for (String key : path.split("/")) {
                if (!key.isEmpty()) {
                    into.add(key);
                }
            }
        }
        return into;
    }

    /**
     * No key characters are checked, while the Firebase class throws on '.', '#', '$', '[' or ']'
     * in a child path.
     */
    public DatabaseReference child(String pathString) {
        return new DatabaseReference(database, split(new ArrayList<>(path), pathString));
    }

    /** A child with a new key that sorts after every key pushed before it. */
    public DatabaseReference push() {
        return child(nextPushKey());
    }

    public String getKey() {
        return path.isEmpty() ? null : path.get(path.size() - 1);
    }

    public Task<Void> setValue(Object value) {
        // Converted with Gson rather than the Firebase SDK's class mapper, so an object is stored
        // by its fields as Gson sees them.
        database.write(path, value == null ? null : FirebaseDatabase.GSON.toJsonTree(value));
        return Tasks.forResult(null);
    }

    public Task<Void> removeValue() {
        return setValue(null);
    }

    private static synchronized String nextPushKey() {
        long now = System.currentTimeMillis();
        boolean sameTime = now == lastPushTime;
        lastPushTime = now;
        char[] timeChars = new char[8];
        for (int i = 7; i >= 0; i--) {
            timeChars[i] = PUSH_CHARS.charAt((int) (now % 64));
            now /= 64;
        }
        if (!sameTime) {
            for (int i = 0; i < 12; i++) {
                lastRandChars[i] = RANDOM.nextInt(64);
            }
        } else {
            int i = 11;
            while (i >= 0 && lastRandChars[i] == 63) {
                lastRandChars[i] = 0;
                i--;
            }
            if (i >= 0) {
                lastRandChars[i]++;
            }
        }
        StringBuilder key = new StringBuilder(new String(timeChars));
        for (int i = 0; i < 12; i++) {
            key.append(PUSH_CHARS.charAt(lastRandChars[i]));
        }
        return key.toString();
    }
}
