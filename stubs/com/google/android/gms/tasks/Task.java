// Stand-in for the Play services Task (no registry serves it): an already finished result.
package com.google.android.gms.tasks;

public class Task<T> {
    private final T result;
    private final Exception exception;

    public Task(T result, Exception exception) {
        this.result = result;
        this.exception = exception;
    }

    public boolean isSuccessful() {
        return exception == null;
    }

    public T getResult() {
        // Returns the stored result even for a failed task, where Play services' getResult throws
        // instead.
        return result;
    }

    public Exception getException() {
        return exception;
    }

    /** The task is already finished, so the listener is called at once. */
    public Task<T> addOnCompleteListener(OnCompleteListener<T> listener) {
        // Runs the listener inline, where Play services posts it to the main thread.
        listener.onComplete(this);
        return this;
    }
}
