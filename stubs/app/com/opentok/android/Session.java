// Stand-in for the OpenTok SDK's Session (video call service not available here): sessions with
// the same session id in this process form a room. connect() joins it and reports onConnected,
// then the streams others already publish; publish() reports onStreamCreated to the publisher
// and onStreamReceived to every other connected session; disconnect() drops this session's
// streams (onStreamDestroyed to the publisher, onStreamDropped to the others) and reports
// onDisconnected. Every callback runs on the main thread.
package com.opentok.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Session {

    public interface SessionListener {
        void onConnected(Session session);

        void onDisconnected(Session session);

        void onStreamReceived(Session session, Stream stream);

        void onStreamDropped(Session session, Stream stream);

        void onError(Session session, OpentokError error);
    }

    /** Connected sessions by session id. */
    private static final Map<String, List<Session>> rooms = new HashMap<>();
    /** Published streams by session id. */
    private static final Map<String, List<Stream>> roomStreams = new HashMap<>();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final String apiKey;
    private final String sessionId;
    private SessionListener sessionListener;
    private boolean connected;
    private final List<Subscriber> subscribers = new ArrayList<>();

    Session(String apiKey, String sessionId) {
        this.apiKey = apiKey;
        this.sessionId = sessionId;
    }

    public void setSessionListener(SessionListener listener) {
        this.sessionListener = listener;
    }

    public void connect(String token) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (connected) {
                    return;
                }
                // The token and apiKey are never checked in this stub, so any token joins the
                // room, whereas OpenTok validates the token with its server and reports a rejected
                // one through onError.
                connected = true;
                room(rooms).add(Session.this);
                if (sessionListener != null) {
                    sessionListener.onConnected(Session.this);
                }
                for (Stream stream : new ArrayList<>(room(roomStreams))) {
                    if (connected && stream.owner != Session.this && sessionListener != null) {
                        sessionListener.onStreamReceived(Session.this, stream);
                    }
                }
            }
        });
    }

    public void publish(final PublisherKit publisher) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!connected) {
                    if (publisher.publisherListener != null) {
                        publisher.publisherListener.onError(publisher, new OpentokError("Session is not connected"));
                    }
                    return;
                }
                Stream stream = new Stream(Session.this, publisher);
                room(roomStreams).add(stream);
                if (publisher.publisherListener != null) {
                    publisher.publisherListener.onStreamCreated(publisher, stream);
                }
                for (Session other : new ArrayList<>(room(rooms))) {
                    if (other != Session.this && other.sessionListener != null) {
                        other.sessionListener.onStreamReceived(other, stream);
                    }
                }
            }
        });
    }

    public void subscribe(final Subscriber subscriber) {
        if (connected) {
            // This stub only records the subscriber: no media flows and no subscriber callbacks
            // fire. OpenTok instead starts receiving the remote stream's audio and video.
            subscribers.add(subscriber);
        } else {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (sessionListener != null) {
                        sessionListener.onError(Session.this, new OpentokError("Session is not connected"));
                    }
                }
            });
        }
    }

    public void disconnect() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!connected) {
                    return;
                }
                connected = false;
                room(rooms).remove(Session.this);
                subscribers.clear();
                for (Stream stream : new ArrayList<>(room(roomStreams))) {
                    if (stream.owner != Session.this) {
                        continue;
                    }
                    room(roomStreams).remove(stream);
                    if (stream.publisher.publisherListener != null) {
                        stream.publisher.publisherListener.onStreamDestroyed(stream.publisher, stream);
                    }
                    for (Session other : new ArrayList<>(room(rooms))) {
                        if (other.sessionListener != null) {
                            other.sessionListener.onStreamDropped(other, stream);
                        }
                    }
                }
                if (sessionListener != null) {
                    sessionListener.onDisconnected(Session.this);
                }
            }
        });
    }

    private <T> List<T> room(Map<String, List<T>> byId) {
        List<T> list = byId.get(sessionId);
        if (list == null) {
            list = new ArrayList<>();
            byId.put(sessionId, list);
        }
        return list;
    }

    public static class Builder {
        private final String apiKey;
        private final String sessionId;

        /**
         * The Context is ignored in this stub.
         */
        public Builder(Context context, String apiKey, String sessionId) {
            this.apiKey = apiKey;
            this.sessionId = sessionId;
        }

        public Session build() {
            return new Session(apiKey, sessionId);
        }
    }
}
