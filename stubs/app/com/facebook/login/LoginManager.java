// Stand-in for the Facebook SDK login manager (sign-in service, not reachable here): no Facebook
// session is ever opened on this device, so logging out has nothing to clear.
package com.facebook.login;

public class LoginManager {

    private static LoginManager instance;

    private LoginManager() {
    }

    public static synchronized LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    public void logOut() {
    }
}
