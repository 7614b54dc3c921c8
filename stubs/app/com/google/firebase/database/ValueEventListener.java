// Stand-in for the Firebase Realtime Database client (not served): told the whole value at a
// reference or query, first when attached and then after every change. Called on the main thread.
package com.google.firebase.database;

public interface ValueEventListener {

    void onDataChange(DataSnapshot dataSnapshot);

    void onCancelled(DatabaseError databaseError);
}
