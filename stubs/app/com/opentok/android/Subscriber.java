// Stand-in for the OpenTok SDK's Subscriber (video call service and renderer not available here):
// receives one remote stream into a plain View.
package com.opentok.android;

import android.content.Context;
import android.view.View;

public class Subscriber {

    private final Stream stream;
    private final BaseVideoRenderer renderer;

    Subscriber(Context context, Stream stream) {
        this.stream = stream;
        this.renderer = new BaseVideoRenderer(context);
    }

    public BaseVideoRenderer getRenderer() {
        return renderer;
    }

    public View getView() {
        return renderer.getView();
    }

    public static class Builder {
        private final Context context;
        private final Stream stream;

        public Builder(Context context, Stream stream) {
            this.context = context;
            this.stream = stream;
        }

        public Subscriber build() {
            return new Subscriber(context, stream);
        }
    }
}
