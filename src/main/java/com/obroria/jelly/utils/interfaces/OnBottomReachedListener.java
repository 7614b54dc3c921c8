/*
 * Declares a single callback that is handed an int position.
 */
package com.obroria.jelly.utils.interfaces;

public interface OnBottomReachedListener {

    void onBottomReached(int position);

}
