// Stand-in for the OpenTok SDK's PublisherKit (video call service and renderer not available
// here): the local stream's audio and video switches, its renderer and view, and its listener.
package com.opentok.android;

import android.content.Context;
import android.view.View;

public class PublisherKit {

    public interface PublisherListener {
        void onStreamCreated(PublisherKit publisher, Stream stream);

        void onStreamDestroyed(PublisherKit publisher, Stream stream);

        void onError(PublisherKit publisher, OpentokError error);
    }

    private final BaseVideoRenderer renderer;
    private final boolean videoTrack;
    private boolean publishVideo;
    private boolean publishAudio = true;
    PublisherListener publisherListener;

    PublisherKit(Context context, boolean videoTrack) {
        this.renderer = new BaseVideoRenderer(context);
        this.videoTrack = videoTrack;
        this.publishVideo = videoTrack;
    }

    public BaseVideoRenderer getRenderer() {
        return renderer;
    }

    public View getView() {
        return renderer.getView();
    }

    public void setPublishVideo(boolean publishVideo) {
        this.publishVideo = publishVideo;
    }

    public void setPublishAudio(boolean publishAudio) {
        this.publishAudio = publishAudio;
    }

    public void setPublisherListener(PublisherListener listener) {
        this.publisherListener = listener;
    }
}
