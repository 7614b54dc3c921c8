// Stand-in for the Firebase Realtime Database client (not served): told about the children of a
// reference or query one by one (added, changed, removed, moved). previousChildName is the key of
// the child just before it in the query's order, or null for the first. Called on the main thread.
package com.google.firebase.database;

public interface ChildEventListener {

    void onChildAdded(DataSnapshot snapshot, String previousChildName);

    void onChildChanged(DataSnapshot snapshot, String previousChildName);

    void onChildRemoved(DataSnapshot snapshot);

    void onChildMoved(DataSnapshot snapshot, String previousChildName);

    void onCancelled(DatabaseError error);
}
