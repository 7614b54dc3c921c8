package com.obroria.jelly.firebase;

/**
 * Answer of an asynchronous request: onSuccess with the result, or onError with what went wrong.
 */
public interface CallBack<S, E> {

    void onSuccess(S result);

    void onError(E error);
}
