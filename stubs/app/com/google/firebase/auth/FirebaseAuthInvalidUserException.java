// Stand-in for the Firebase Authentication error thrown for no account for the email
// (ERROR_USER_NOT_FOUND) (sign-in service, not reachable here).
package com.google.firebase.auth;

public class FirebaseAuthInvalidUserException extends FirebaseAuthException {

    public FirebaseAuthInvalidUserException(String errorCode, String message) {
        super(errorCode, message);
    }
}
