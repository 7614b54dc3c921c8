// Stand-in for ExoPlayer's SimpleExoPlayer (media renderer not available here): plays nothing,
// but moves through the states a player does. prepare() goes to STATE_BUFFERING and then to
// STATE_READY, each reported to the listeners on the main thread; a change of playWhenReady is
// reported too; release() drops to STATE_IDLE without further reports.
package com.google.android.exoplayer2;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.exoplayer2.source.MediaSource;

import java.util.concurrent.CopyOnWriteArrayList;

public class SimpleExoPlayer implements Player {

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final CopyOnWriteArrayList<EventListener> listeners = new CopyOnWriteArrayList<>();
    private int playbackState = STATE_IDLE;
    private boolean playWhenReady;
    private long positionMs;
    private boolean released;

    private SimpleExoPlayer() {
    }

    public void addListener(EventListener listener) {
        listeners.add(listener);
    }

    public void prepare(MediaSource mediaSource) {
        positionMs = 0;
        changeState(STATE_BUFFERING);
        changeState(STATE_READY);
    }

    public void setPlayWhenReady(final boolean playWhenReady) {
        if (this.playWhenReady == playWhenReady) {
            return;
        }
        this.playWhenReady = playWhenReady;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                notifyState();
            }
        });
    }

    public int getPlaybackState() {
        return playbackState;
    }

    public void seekTo(long positionMs) {
        this.positionMs = positionMs;
    }

    public void release() {
        released = true;
        playbackState = STATE_IDLE;
        mainHandler.removeCallbacksAndMessages(null);
    }

    private void changeState(final int state) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                playbackState = state;
                notifyState();
            }
        });
    }

    private void notifyState() {
        if (released) {
            return;
        }
        for (EventListener listener : listeners) {
            listener.onPlayerStateChanged(playWhenReady, playbackState);
        }
    }

    public static final class Builder {
        private final Context context;

        public Builder(Context context) {
            this.context = context;
        }

        public SimpleExoPlayer build() {
            return new SimpleExoPlayer();
        }
    }
}
