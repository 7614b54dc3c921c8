// Stand-in for CardStackView's RewindAnimationSetting (library not served): the direction (and
// nominal duration and interpolator) a rewound card comes back from. The stand-in does not
// animate, so the rewind itself does not depend on these values.
package com.yuyakaido.android.cardstackview;

import android.view.animation.Interpolator;

public class RewindAnimationSetting {
    private final Direction direction;
    private final int duration;
    private final Interpolator interpolator;

    private RewindAnimationSetting(Direction direction, int duration, Interpolator interpolator) {
        this.direction = direction;
        this.duration = duration;
        this.interpolator = interpolator;
    }

    public static class Builder {
        private Direction direction = Direction.Bottom;
        private int duration = Duration.Normal.duration;
        private Interpolator interpolator;

        public Builder setDirection(Direction direction) {
            this.direction = direction;
            return this;
        }

        public Builder setDuration(int duration) {
            this.duration = duration;
            return this;
        }

        public Builder setInterpolator(Interpolator interpolator) {
            this.interpolator = interpolator;
            return this;
        }

        public RewindAnimationSetting build() {
            return new RewindAnimationSetting(direction, duration, interpolator);
        }
    }
}
