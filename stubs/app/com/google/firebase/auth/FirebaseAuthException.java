// Stand-in for the Firebase Authentication error base class (sign-in service, not reachable here):
// carries the service's error code (e.g. ERROR_USER_NOT_FOUND).
package com.google.firebase.auth;

public class FirebaseAuthException extends Exception {

    private final String errorCode;

    public FirebaseAuthException(String errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public String getErrorCode() {
        return errorCode;
    }
}
