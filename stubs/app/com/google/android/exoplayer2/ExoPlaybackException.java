// Stand-in for ExoPlayer's ExoPlaybackException (media renderer not available here).
package com.google.android.exoplayer2;

public final class ExoPlaybackException extends Exception {
    ExoPlaybackException(Throwable cause) {
        super(cause);
    }
}
