/*
 * Stand-in for firebase-database's DatabaseReference (com.google.firebase.database), which no
 * registry serves. A path in the stand-in FirebaseDatabase's in-memory tree: reads and writes the
 * value there and adds listeners to it. push() makes a child with a new key that sorts after the
 * keys pushed before it (time first, then random, as the real push ids).
 */
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public final class DatabaseReference {

    private static final String PUSH_CHARS =
            "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";
    private static final Random random = new Random();
    private static long lastPushTime;
    private static final int[] lastPushRandom = new int[12];

    private final FirebaseDatabase database;
    private final List<String> path;

    DatabaseReference(FirebaseDatabase database, List<String> path) {
        this.database = database;
        this.path = path;
    }

    /** The reference at pathString ("a/b/c"; leading, trailing and double slashes ignored) below this one. */
    public DatabaseReference child(String pathString) {
        return new DatabaseReference(database, append(pathString));
    }

    /** A child with a new, time-ordered key. */
    public DatabaseReference push() {
        return child(nextPushId());
    }

    /** The last part of the path; null for the root. */
    public String getKey() {
        return path.isEmpty() ? null : path.get(path.size() - 1);
    }

    /** Replaces the value here; null removes it. */
    public void setValue(Object value) {
        database.write(Collections.singletonMap(path, ValueMapper.toNode(value)));
    }

    /** Replaces the value at each key's path (relative to here) in one write; null removes it. */
    public void updateChildren(Map<String, Object> update) {
        Map<List<String>, Object> nodes = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : update.entrySet()) {
            nodes.put(append(entry.getKey()), ValueMapper.toNode(entry.getValue()));
        }
        database.write(nodes);
    }

    public void removeValue() {
        setValue(null);
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        database.addListener(path, listener);
        return listener;
    }

    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        database.addListener(path, listener);
        return listener;
    }

    public void removeEventListener(ValueEventListener listener) {
        database.removeListener(path, listener);
    }

    public void removeEventListener(ChildEventListener listener) {
        database.removeListener(path, listener);
    }

    private List<String> append(String pathString) {
        List<String> childPath = new ArrayList<>(path);
        for (String key : pathString.split("/")) {
            if (!key.isEmpty()) {
                childPath.add(key);
            }
        }
        return Collections.unmodifiableList(childPath);
    }

    /** 8 characters of the time in ms, then 12 random ones (incremented within the same ms). */
    private static synchronized String nextPushId() {
        long now = System.currentTimeMillis();
        boolean sameTime = now == lastPushTime;
        lastPushTime = now;
        char[] id = new char[20];
        for (int i = 7; i >= 0; i--) {
            id[i] = PUSH_CHARS.charAt((int) (now % 64));
            now /= 64;
        }
        if (sameTime) {
            int i = lastPushRandom.length - 1;
            while (lastPushRandom[i] == 63) {
                lastPushRandom[i] = 0;
                i--;
            }
            lastPushRandom[i]++;
        } else {
            for (int i = 0; i < lastPushRandom.length; i++) {
                lastPushRandom[i] = random.nextInt(64);
            }
        }
        for (int i = 0; i < lastPushRandom.length; i++) {
            id[8 + i] = PUSH_CHARS.charAt(lastPushRandom[i]);
        }
        return new String(id);
    }
}
