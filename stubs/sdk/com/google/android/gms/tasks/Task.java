/*
 * Stand-in for com.google.android.gms.tasks.Task (called members only: addOnSuccessListener and
 * addOnFailureListener, on the task the text recognizer stand-in returns). The task is already
 * complete when returned, so a listener runs at once with its result or its failure.
 */
package com.google.android.gms.tasks;

public class Task<T> {
    private final T result;
    private final Exception failure;

    private Task(T result, Exception failure) {
        this.result = result;
        this.failure = failure;
    }

    public static <T> Task<T> forResult(T result) {
        return new Task<>(result, null);
    }

    public static <T> Task<T> forException(Exception failure) {
        return new Task<>(null, failure);
    }

    public Task<T> addOnSuccessListener(OnSuccessListener<? super T> listener) {
        if (failure == null) listener.onSuccess(result);
        return this;
    }

    public Task<T> addOnFailureListener(OnFailureListener listener) {
        if (failure != null) listener.onFailure(failure);
        return this;
    }
}
