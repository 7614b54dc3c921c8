// Stand-in for CardStackView's Direction (library not served): the directions a card can be
// swiped or rewound in, and the horizontal pair the swipe screen allows.
package com.yuyakaido.android.cardstackview;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public enum Direction {
    Left,
    Right,
    Bottom;

    public static final List<Direction> HORIZONTAL = Collections.unmodifiableList(Arrays.asList(Left, Right));
}
