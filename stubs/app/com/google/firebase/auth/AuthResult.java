// Stand-in for the Firebase Authentication sign-in result (sign-in service, not reachable here):
// the code only passes it on, so it holds nothing; FirebaseAuth.getCurrentUser() gives the user.
package com.google.firebase.auth;

public class AuthResult {

    AuthResult() {
    }
}
