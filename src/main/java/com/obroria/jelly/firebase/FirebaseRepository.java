/*
 * Adapts Firebase Realtime Database listeners and writes to the app's CallBack and
 * FirebaseChildCallBack interfaces. Each of the two continuous listeners is returned inside a
 * FirebaseRequestModel together with its query. removeFireBaseListeners later detaches it through
 * that same query. The one-time read and the update return nothing, since Firebase drops them
 * after their single answer. The repository keeps no state of its own, so callers hold the list of
 * requests they must remove.
 */
package com.obroria.jelly.firebase;

import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

import java.util.List;
import java.util.Map;

/**
 * Wraps the Firebase listeners and writes in the app's callbacks. The listeners returned as
 * FirebaseRequestModel stay attached until removeFireBaseListeners is called with them.
 */
public class FirebaseRepository {

    /**
     * The value at the query now, and again after every change.
     */
    public FirebaseRequestModel fireBaseDataChangeListener(Query query, CallBack<DataSnapshot, DatabaseError> callBack) {
        // Firebase returns the same listener object it was given, and that exact instance is what
        // removal needs later.
        ValueEventListener listener = query.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                callBack.onSuccess(dataSnapshot);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                callBack.onError(databaseError);
            }
        });

        return new FirebaseRequestModel(query, listener);
    }

    /**
     * Every child of the query as added, then each later change of a child.
     */
    public FirebaseRequestModel fireBaseChildEventListener(Query query, FirebaseChildCallBack<DataSnapshot, DatabaseError> callBack) {
        ChildEventListener listener = query.addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String previousChildName) {
                callBack.onChildAdded(dataSnapshot);
            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String previousChildName) {
                callBack.onChildChanged(dataSnapshot);
            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {
                callBack.onChildRemoved(dataSnapshot);
            }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String previousChildName) {
                callBack.onChildMoved(dataSnapshot);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                // A cancellation, such as a denied read, reaches the caller once, and Firebase
                // then detaches the listener on its own.
                callBack.onCancelled(databaseError);
            }
        });

        return new FirebaseRequestModel(query, listener);
    }

    /**
     * The value at the query, read once.
     */
    public void fireBaseReadData(Query query, CallBack<DataSnapshot, DatabaseError> callBack) {
        query.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                callBack.onSuccess(dataSnapshot);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                callBack.onError(databaseError);
            }
        });
    }

    /**
     * Writes all the paths (relative to the reference) at once; a null value removes its path.
     * onSuccess gets the (null) error.
     */
    public void fireBaseUpdateChildren(DatabaseReference reference, Map<String, Object> childUpdates, CallBack<DatabaseError, DatabaseError> callBack) {
        reference.updateChildren(childUpdates, new DatabaseReference.CompletionListener() {
            @Override
            public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                if (databaseError == null) {
                    callBack.onSuccess(databaseError);
                } else {
                    callBack.onError(databaseError);
                }
            }
        });
    }

    public void removeFireBaseListeners(List<FirebaseRequestModel> firebaseRequestModelList) {
        // Each constructor sets only one listener per model, so at most one of the two removals
        // runs per request. An empty list changes nothing.
        for (FirebaseRequestModel request : firebaseRequestModelList) {
            if (request.getValueEventListener() != null) {
                // A listener must be removed from the same query it was added to, which is why the
                // model keeps the query.
                request.getQuery().removeEventListener(request.getValueEventListener());
            }

            if (request.getChildEventListener() != null) {
                request.getQuery().removeEventListener(request.getChildEventListener());
            }
        }
    }
}
