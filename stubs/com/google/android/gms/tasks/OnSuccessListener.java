/*
 * Stand-in for Play services' OnSuccessListener (com.google.android.gms.tasks): told the result of
 * a Task that succeeded, on the main thread.
 */
package com.google.android.gms.tasks;

public interface OnSuccessListener<TResult> {
    void onSuccess(TResult result);
}
