// Stand-in for the Firebase Authentication error thrown for the email already has an account
// (ERROR_EMAIL_ALREADY_IN_USE) (sign-in service, not reachable here).
package com.google.firebase.auth;

public class FirebaseAuthUserCollisionException extends FirebaseAuthException {

    public FirebaseAuthUserCollisionException(String errorCode, String message) {
        super(errorCode, message);
    }
}
