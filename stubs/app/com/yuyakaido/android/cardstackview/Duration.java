// Stand-in for CardStackView's Duration (library not served): named animation lengths in
// milliseconds. The stand-in does not animate; the value is only carried in the settings.
package com.yuyakaido.android.cardstackview;

public enum Duration {
    Normal(200);

    public final int duration;

    Duration(int duration) {
        this.duration = duration;
    }
}
