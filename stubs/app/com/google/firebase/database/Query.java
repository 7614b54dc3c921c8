// Stand-in for the Firebase Realtime Database client (not served): a location of the in-memory
// tree with an order (by key or by a child's value), an optional range (startAt / endAt, both
// inclusive) and an optional limitToLast. Listeners attached here see only the children selected.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Query {

    final Repo repo;
    final List<String> path;
    private final boolean orderByKey;
    private final String orderByChild;
    private final String startAt;
    private final String endAt;
    private final Integer limitToLast;

    Query(Repo repo, List<String> path, boolean orderByKey, String orderByChild, String startAt, String endAt, Integer limitToLast) {
        this.repo = repo;
        this.path = path;
        this.orderByKey = orderByKey;
        this.orderByChild = orderByChild;
        this.startAt = startAt;
        this.endAt = endAt;
        this.limitToLast = limitToLast;
    }

    public Query orderByKey() {
        return new Query(repo, path, true, null, startAt, endAt, limitToLast);
    }

    public Query orderByChild(String childPath) {
        // A second orderBy call simply replaces the first here, while the Firebase client throws
        // IllegalArgumentException when orderBy calls are combined.
        return new Query(repo, path, false, childPath, startAt, endAt, limitToLast);
    }

    public Query startAt(String value) {
        // Calling startAt again replaces the earlier bound here, while the Firebase client throws
        // when startAt is called twice on one query.
        return new Query(repo, path, orderByKey, orderByChild, value, endAt, limitToLast);
    }

    public Query endAt(String value) {
        return new Query(repo, path, orderByKey, orderByChild, startAt, value, limitToLast);
    }

    public Query limitToLast(int limit) {
        // Any int is accepted here and a later limit replaces an earlier one, while the Firebase
        // client throws for a limit that is not positive and for a second limit.
        return new Query(repo, path, orderByKey, orderByChild, startAt, endAt, limit);
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        repo.addListener(this, listener, null);
        return listener;
    }

    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        repo.addListener(this, null, listener);
        return listener;
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        repo.readOnce(this, listener);
    }

    public void removeEventListener(ValueEventListener listener) {
        repo.removeListener(this, listener);
    }

    public void removeEventListener(ChildEventListener listener) {
        repo.removeListener(this, listener);
    }

    String getKey() {
        return path.isEmpty() ? null : path.get(path.size() - 1);
    }

    boolean selectsChildren() {
        return orderByKey || orderByChild != null || startAt != null || endAt != null || limitToLast != null;
    }

    /**
     * The children this query selects from the given children, in the query's order (values are
     * not copied).
     */
    Map<String, Object> select(Map<String, Object> children) {
        List<Map.Entry<String, Object>> entries = new ArrayList<>();

        for (Map.Entry<String, Object> entry : children.entrySet()) {
            if ((startAt == null || compareToBound(entry, startAt) >= 0)
                    && (endAt == null || compareToBound(entry, endAt) <= 0)) {
                entries.add(entry);
            }
        }

        Collections.sort(entries, new Comparator<Map.Entry<String, Object>>() {
            @Override
            public int compare(Map.Entry<String, Object> a, Map.Entry<String, Object> b) {
                if (orderByChild != null) {
                    int result = compareValues(childValue(a.getValue()), childValue(b.getValue()));

                    if (result != 0) {
                        return result;
                    }
                }

                return Repo.KEY_ORDER.compare(a.getKey(), b.getKey());
            }
        });

        if (limitToLast != null && entries.size() > limitToLast) {
            entries = entries.subList(entries.size() - limitToLast, entries.size());
        }

        Map<String, Object> selected = new LinkedHashMap<>();

        for (Map.Entry<String, Object> entry : entries) {
            selected.put(entry.getKey(), entry.getValue());
        }

        return selected;
    }

    private int compareToBound(Map.Entry<String, Object> entry, String bound) {
        if (orderByChild != null) {
            return compareValues(childValue(entry.getValue()), bound);
        }

        return Repo.KEY_ORDER.compare(entry.getKey(), bound);
    }

    private Object childValue(Object node) {
        for (String segment : Repo.parsePath(orderByChild)) {
            node = node instanceof Map ? ((Map) node).get(segment) : null;
        }

        return node;
    }

    // null, then false, then true, then numbers, then strings, then objects
    private static int rank(Object value) {
        if (value == null) {
            return 0;
        } else if (value instanceof Boolean) {
            return ((Boolean) value) ? 2 : 1;
        } else if (value instanceof Number) {
            return 3;
        } else if (value instanceof String) {
            return 4;
        }

        return 5;
    }

    private static int compareValues(Object a, Object b) {
        int rankA = rank(a);
        int rankB = rank(b);

        if (rankA != rankB) {
            return rankA < rankB ? -1 : 1;
        } else if (rankA == 3) {
            if (a instanceof Long && b instanceof Long) {
                return ((Long) a).compareTo((Long) b);
            }

            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        } else if (rankA == 4) {
            return ((String) a).compareTo((String) b);
        }

        return 0;
    }
}
