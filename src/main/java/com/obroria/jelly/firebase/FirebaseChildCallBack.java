package com.obroria.jelly.firebase;

/**
 * Child events of a Firebase location, one argument each (the previous child's key is dropped).
 */
public interface FirebaseChildCallBack<T, E> {

    void onChildAdded(T child);

    void onChildChanged(T child);

    void onChildRemoved(T child);

    void onChildMoved(T child);

    void onCancelled(E error);
}
