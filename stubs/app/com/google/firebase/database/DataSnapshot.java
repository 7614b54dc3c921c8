// Stand-in for the Firebase Realtime Database client (not served): an unchanging copy of the data
// at one location of the in-memory tree (or of the children a query selects, in the query's order).
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DataSnapshot {

    private final String key;
    private final Object value;

    /**
     * value is a copy made for this snapshot: a String, Long, Double, Boolean or a Map of them
     * (ordered by key, or in the query's order at the top of a query snapshot), or null.
     */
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

    public Object getValue() {
        return Repo.copy(value);
    }

    public <T> T getValue(Class<T> valueType) {
        return (T) BeanMapper.fromStored(value, valueType);
    }

    public DataSnapshot child(String path) {
        List<String> segments = Repo.parsePath(path);
        Object node = value;

        for (String segment : segments) {
            node = node instanceof Map ? ((Map) node).get(segment) : null;
        }

        return new DataSnapshot(segments.isEmpty() ? key : segments.get(segments.size() - 1), node);
    }

    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();

        if (value instanceof Map) {
            for (Map.Entry<String, Object> entry : ((Map<String, Object>) value).entrySet()) {
                children.add(new DataSnapshot(entry.getKey(), entry.getValue()));
            }
        }

        return children;
    }

    @Override
    public String toString() {
        return "DataSnapshot { key = " + key + ", value = " + value + " }";
    }
}
