/*
 * Stand-in for firebase-database's DataSnapshot (com.google.firebase.database), which no registry
 * serves. The value at one path of the tree at one moment (it does not change afterwards).
 */
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class DataSnapshot {

    private final String key;
    /** A tree node: null, String, Long, Double, Boolean or a map of child key to node. */
    private final Object node;

    DataSnapshot(String key, Object node) {
        this.key = key;
        this.node = node;
    }

    /** The last part of the path; null for the root. */
    public String getKey() {
        return key;
    }

    public boolean exists() {
        return node != null;
    }

    /** The value as String, Long, Double, Boolean or Map (of the same), or null. */
    public Object getValue() {
        return ValueMapper.toPlain(node);
    }

    /**
     * The value as valueType: a String, number, Boolean, Map, List or a class with a no-argument
     * constructor whose setters or fields are named as the children's keys.
     */
    public <T> T getValue(Class<T> valueType) {
        return ValueMapper.toClass(node, valueType);
    }

    /** The children in key order. */
    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (node instanceof Map) {
            for (Map.Entry<?, ?> child : ((Map<?, ?>) node).entrySet()) {
                children.add(new DataSnapshot((String) child.getKey(), child.getValue()));
            }
        }
        return children;
    }
}
