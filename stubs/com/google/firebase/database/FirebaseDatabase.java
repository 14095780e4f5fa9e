/*
 * Stand-in for firebase-database's FirebaseDatabase (com.google.firebase.database), which no
 * registry serves. There is no database server behind it: it holds one in-memory tree of values
 * for the whole process, shared by every DatabaseReference. Writes change the tree at once; after
 * each write every listener whose path's value changed is told, on the main looper (value listeners
 * get the new value, child listeners the added, changed and removed children). A listener is also
 * told the current value (or children) when it is added. Nothing is kept on disk.
 */
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

public final class FirebaseDatabase {

    private static FirebaseDatabase instance;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<Registration> registrations = new ArrayList<>();
    /** The root node (see ValueMapper); null while the tree is empty. Nodes are never modified. */
    private Object root;
    /** Kept as set; the stand-in's tree lives in memory only, for the life of the process. */
    private boolean persistenceEnabled;

    private FirebaseDatabase() {
    }

    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) {
            instance = new FirebaseDatabase();
        }
        return instance;
    }

    public synchronized void setPersistenceEnabled(boolean enabled) {
        persistenceEnabled = enabled;
    }

    /** The root of the tree. */
    public DatabaseReference getReference() {
        return new DatabaseReference(this, Collections.emptyList());
    }

    synchronized Object read(List<String> path) {
        Object node = root;
        for (String key : path) {
            if (!(node instanceof Map)) {
                return null;
            }
            node = ((Map<?, ?>) node).get(key);
        }
        return node;
    }

    /** Puts each node (null removes) at its path, then tells the listeners once. */
    synchronized void write(Map<List<String>, Object> nodes) {
        for (Map.Entry<List<String>, Object> entry : nodes.entrySet()) {
            root = replace(root, entry.getKey(), 0, entry.getValue());
        }
        for (Registration registration : registrations) {
            Object value = read(registration.path);
            if (!Objects.equals(value, registration.lastValue)) {
                Object oldValue = registration.lastValue;
                registration.lastValue = value;
                deliver(registration, oldValue, value);
            }
        }
    }

    synchronized void addListener(List<String> path, Object listener) {
        Registration registration = new Registration(path, listener);
        registration.lastValue = read(path);
        registrations.add(registration);
        deliver(registration, null, registration.lastValue);
    }

    synchronized void removeListener(List<String> path, Object listener) {
        Iterator<Registration> iterator = registrations.iterator();
        while (iterator.hasNext()) {
            Registration registration = iterator.next();
            if (registration.listener == listener && registration.path.equals(path)) {
                registration.active = false;
                iterator.remove();
            }
        }
    }

    /** A copy of node with value at path (from index on); maps left empty are dropped. */
    private static Object replace(Object node, List<String> path, int index, Object value) {
        if (index == path.size()) {
            return value;
        }
        @SuppressWarnings("unchecked")
        TreeMap<String, Object> children = ValueMapper.newNode(
                node instanceof Map ? (Map<String, Object>) node : null);
        String key = path.get(index);
        Object child = replace(children.get(key), path, index + 1, value);
        if (child == null) {
            children.remove(key);
        } else {
            children.put(key, child);
        }
        return children.isEmpty() ? null : children;
    }

    private void deliver(Registration registration, Object oldValue, Object newValue) {
        if (registration.listener instanceof ValueEventListener) {
            ValueEventListener listener = (ValueEventListener) registration.listener;
            DataSnapshot snapshot = new DataSnapshot(registration.key(), newValue);
            post(registration, () -> listener.onDataChange(snapshot));
        } else {
            deliverChildEvents(registration, oldValue, newValue);
        }
    }

    private void deliverChildEvents(Registration registration, Object oldValue, Object newValue) {
        ChildEventListener listener = (ChildEventListener) registration.listener;
        Map<?, ?> oldChildren = oldValue instanceof Map ? (Map<?, ?>) oldValue : Collections.emptyMap();
        Map<?, ?> newChildren = newValue instanceof Map ? (Map<?, ?>) newValue : Collections.emptyMap();
        for (Map.Entry<?, ?> child : oldChildren.entrySet()) {
            if (!newChildren.containsKey(child.getKey())) {
                DataSnapshot snapshot = new DataSnapshot((String) child.getKey(), child.getValue());
                post(registration, () -> listener.onChildRemoved(snapshot));
            }
        }
        String previousKey = null;
        for (Map.Entry<?, ?> child : newChildren.entrySet()) {
            Object before = oldChildren.get(child.getKey());
            DataSnapshot snapshot = new DataSnapshot((String) child.getKey(), child.getValue());
            String previous = previousKey;
            if (before == null) {
                post(registration, () -> listener.onChildAdded(snapshot, previous));
            } else if (!before.equals(child.getValue())) {
                post(registration, () -> listener.onChildChanged(snapshot, previous));
            }
            previousKey = (String) child.getKey();
        }
    }

    /** Runs the event on the main looper unless the listener is removed by then. */
    private void post(Registration registration, Runnable event) {
        mainHandler.post(() -> {
            if (registration.active) {
                event.run();
            }
        });
    }

    /** A listener added at a path, with the value it was last told of. */
    private static final class Registration {

        final List<String> path;
        final Object listener;
        Object lastValue;
        volatile boolean active = true;

        Registration(List<String> path, Object listener) {
            this.path = path;
            this.listener = listener;
        }

        String key() {
            return path.isEmpty() ? null : path.get(path.size() - 1);
        }
    }
}
