// Stand-in for the Firebase Authentication error thrown for a malformed email (ERROR_INVALID_EMAIL)
// or a wrong password (ERROR_WRONG_PASSWORD) (sign-in service, not reachable here).
package com.google.firebase.auth;

public class FirebaseAuthInvalidCredentialsException extends FirebaseAuthException {

    public FirebaseAuthInvalidCredentialsException(String errorCode, String message) {
        super(errorCode, message);
    }
}
