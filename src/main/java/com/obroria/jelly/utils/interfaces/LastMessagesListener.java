/*
 * Declares two callbacks, each passed a total message count as a Long.
 */
package com.obroria.jelly.utils.interfaces;

public interface LastMessagesListener {
    void onReadMessage(Long totalMessages);
    void onReceivedMessage(Long totalMessages);
}
