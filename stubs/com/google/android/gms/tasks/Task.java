/*
 * Stand-in for Play services' Task (com.google.android.gms.tasks): the result or the exception of
 * a piece of work, given to the listeners on the main thread (at once when the task is already
 * complete and the listener is added on the main thread, otherwise posted there when it completes).
 */
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public final class Task<TResult> {
    private final List<Runnable> waiting = new ArrayList<>();
    private boolean complete;
    private TResult result;
    private Exception exception;

    Task() {
    }

    public Task<TResult> addOnSuccessListener(OnSuccessListener<? super TResult> listener) {
        whenComplete(() -> {
            if (exception == null) listener.onSuccess(result);
        });
        return this;
    }

    public Task<TResult> addOnFailureListener(OnFailureListener listener) {
        whenComplete(() -> {
            if (exception != null) listener.onFailure(exception);
        });
        return this;
    }

    synchronized void complete(TResult result, Exception exception) {
        this.result = result;
        this.exception = exception;
        complete = true;
        for (Runnable r : waiting) onMainThread(r);
        waiting.clear();
    }

    private synchronized void whenComplete(Runnable r) {
        if (complete) onMainThread(r);
        else waiting.add(r);
    }

    private static void onMainThread(Runnable r) {
        if (Looper.myLooper() == Looper.getMainLooper()) r.run();
        else new Handler(Looper.getMainLooper()).post(r);
    }
}
