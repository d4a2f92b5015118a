package com.solrito.commentsoldkit.api;

/** Java, so that Kotlin implementers may take the result and the error as nullable or not. */
public interface CSCallback<T> {
    /**
     * obj is null when a successful answer has no body.
     */
    void onSuccess(T obj);

    void onError(Throwable ex);
}
