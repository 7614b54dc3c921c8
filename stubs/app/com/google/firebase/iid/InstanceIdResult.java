// Stand-in for the Firebase Instance ID result (push service, not reachable here): the device
// token.
package com.google.firebase.iid;

public class InstanceIdResult {

    private final String token;

    InstanceIdResult(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
