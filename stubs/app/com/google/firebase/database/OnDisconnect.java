// Stand-in for the Firebase Realtime Database client (not served): a write the server would make
// when this client disconnects. The in-memory database lives inside the app's process and never
// disconnects from itself, so the write is only recorded (until cancelled) and never applied.
package com.google.firebase.database;

import java.util.List;

public class OnDisconnect {

    private final Repo repo;
    private final List<String> path;

    OnDisconnect(Repo repo, List<String> path) {
        this.repo = repo;
        this.path = path;
    }

    public void setValue(Object value) {
        repo.recordOnDisconnect(path, value);
    }

    public void cancel() {
        repo.cancelOnDisconnect(path);
    }
}
