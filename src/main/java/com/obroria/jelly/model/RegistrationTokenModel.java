package com.obroria.jelly.model;

/**
 * Params of updateRegistrationToken and disassociateRegistrationToken: the push token to register
 * (or to unbind) and the token it replaces, which is null on the first registration and left out
 * of the JSON then.
 */
public class RegistrationTokenModel extends BaseModel {
    private String registrationToken;
    private String oldRegistrationToken;

    public RegistrationTokenModel(String registrationToken, String oldRegistrationToken) {
        this.registrationToken = registrationToken;
        this.oldRegistrationToken = oldRegistrationToken;
    }

    public String getRegistrationToken() {
        return registrationToken;
    }

    public String getOldRegistrationToken() {
        return oldRegistrationToken;
    }
}
