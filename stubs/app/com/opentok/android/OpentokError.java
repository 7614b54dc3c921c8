// Stand-in for the OpenTok SDK's OpentokError (video call service not available here).
package com.opentok.android;

public class OpentokError {
    private final String message;

    OpentokError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
