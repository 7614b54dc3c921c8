package com.obroria.jelly.firebase;

import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

/**
 * A listener attached to a Firebase query, kept so that it can be removed later. Exactly one of
 * the two listeners is set.
 */
public class FirebaseRequestModel {

    private Query query;
    private ValueEventListener valueEventListener;
    private ChildEventListener childEventListener;

    public FirebaseRequestModel(Query query, ValueEventListener valueEventListener) {
        this.query = query;
        this.valueEventListener = valueEventListener;
    }

    public FirebaseRequestModel(Query query, ChildEventListener childEventListener) {
        this.query = query;
        this.childEventListener = childEventListener;
    }

    public Query getQuery() {
        return query;
    }

    public ValueEventListener getValueEventListener() {
        return valueEventListener;
    }

    public ChildEventListener getChildEventListener() {
        return childEventListener;
    }
}
