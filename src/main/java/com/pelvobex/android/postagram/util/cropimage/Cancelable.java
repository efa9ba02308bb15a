package com.pelvobex.android.postagram.util.cropimage;

import java.util.concurrent.ExecutionException;

/**
 * Cancellable Generic Type Interface
 */
public interface Cancelable<T> {
    /**
     * Requests the current runnable to cancel.
     */
    public boolean requestCancel();

    /**
     * Requests to await for the current runnable to return its value or
     * completion.
     */
    public void await() throws InterruptedException;

    /**
     * @see {@link java.util.concurrent.Future#get()}
     */
    public T get() throws InterruptedException, ExecutionException;
}
