// Stand-in for the OpenTok SDK's BaseVideoRenderer (video call renderer not available here): a
// renderer whose view is a plain black View, keeping the style it is given.
package com.opentok.android;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

public class BaseVideoRenderer {

    public static final String STYLE_VIDEO_SCALE = "STYLE_VIDEO_SCALE";
    public static final String STYLE_VIDEO_FILL = "STYLE_VIDEO_FILL";

    private final View view;
    private String scaleStyle = STYLE_VIDEO_FILL;

    BaseVideoRenderer(Context context) {
        view = new View(context);
        view.setBackgroundColor(Color.BLACK);
    }

    View getView() {
        return view;
    }

    public void setStyle(String key, String value) {
        if (STYLE_VIDEO_SCALE.equals(key)) {
            scaleStyle = value;
        }
    }
}
