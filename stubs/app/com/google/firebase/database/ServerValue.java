// Stand-in for the Firebase Realtime Database client (not served): the placeholder the in-memory
// database replaces with the current time in milliseconds when the value is written.
package com.google.firebase.database;

import java.util.Collections;
import java.util.Map;

public class ServerValue {

    public static final Map<String, String> TIMESTAMP = Collections.singletonMap(".sv", "timestamp");

    private ServerValue() {
    }
}
