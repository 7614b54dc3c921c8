// Stand-in for the Firebase Realtime Database client (not served): one location of the in-memory
// tree. Writes change the tree at once; listeners and completion listeners hear about it on the
// main thread.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DatabaseReference extends Query {

    public interface CompletionListener {
        void onComplete(DatabaseError error, DatabaseReference ref);
    }

    DatabaseReference(Repo repo, List<String> path) {
        super(repo, path, false, null, null, null, null);
    }

    public DatabaseReference child(String pathString) {
        List<String> childPath = new ArrayList<>(path);
        childPath.addAll(Repo.parsePath(pathString));

        return new DatabaseReference(repo, childPath);
    }

    /**
     * A child with a new key made from the current time, so keys pushed later sort after keys
     * pushed earlier.
     */
    public DatabaseReference push() {
        return child(repo.generatePushId());
    }

    public String getKey() {
        return super.getKey();
    }

    /**
     * Beans are stored as maps of their properties; null removes the value.
     */
    public void setValue(Object value) {
        Map<List<String>, Object> writes = new LinkedHashMap<>();
        writes.put(path, BeanMapper.toStored(value));

        repo.write(writes, null, this);
    }

    /**
     * Each key is a path relative to this location; all the values are written together, and a
     * null value removes what is at its path.
     */
    public void updateChildren(Map<String, Object> update, CompletionListener listener) {
        Map<List<String>, Object> writes = new LinkedHashMap<>();

        for (Map.Entry<String, Object> entry : update.entrySet()) {
            List<String> childPath = new ArrayList<>(path);
            childPath.addAll(Repo.parsePath(entry.getKey()));

            writes.put(childPath, BeanMapper.toStored(entry.getValue()));
        }

        repo.write(writes, listener, this);
    }

    public OnDisconnect onDisconnect() {
        return new OnDisconnect(repo, path);
    }
}
