/*
 * One shared FirebaseDatabase instance, fetched when the class first loads.
 */
package com.obroria.jelly.firebase;

import com.google.firebase.database.FirebaseDatabase;

public class FirebaseDatabaseReference {

    public static final FirebaseDatabase DATABASE = FirebaseDatabase.getInstance();

}
