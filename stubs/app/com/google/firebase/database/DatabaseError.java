// Stand-in for the Firebase Realtime Database client (not served): the error a listener or a
// completion listener is told about. The in-memory database has no server to refuse a request,
// so it never creates one.
package com.google.firebase.database;

public class DatabaseError {

    private final int code;
    private final String message;

    DatabaseError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    @Override
    public String toString() {
        return "DatabaseError: " + message + " (" + code + ")";
    }
}
