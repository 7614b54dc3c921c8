// Stand-in for CardStackView's SwipeableMethod (library not served): whether cards are swiped by
// code, by the finger, or both. The stand-in swipes by code (CardStackView.swipe()).
package com.yuyakaido.android.cardstackview;

public enum SwipeableMethod {
    AutomaticAndManual
}
