// Stand-in for CardStackView's StackFrom (library not served): where the cards behind the top
// one peek out. The stand-in shows only the top card, so the value is only stored.
package com.yuyakaido.android.cardstackview;

public enum StackFrom {
    None
}
