// Stand-in for the Firebase Authentication error thrown for a password under 6 characters
// (ERROR_WEAK_PASSWORD) (sign-in service, not reachable here).
package com.google.firebase.auth;

public class FirebaseAuthWeakPasswordException extends FirebaseAuthInvalidCredentialsException {

    public FirebaseAuthWeakPasswordException(String errorCode, String message) {
        super(errorCode, message);
    }
}
