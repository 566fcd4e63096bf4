// Stand-in for Google Play services' tasks API (com.google.android.gms.tasks): a task that is
// already complete when handed out, with the members the app calls.
package com.google.android.gms.tasks;

public class Task<TResult> {
    private final TResult result;

    public Task(TResult result) {
        this.result = result;
    }

    public boolean isSuccessful() {
        return true;
    }

    public TResult getResult() {
        return result;
    }

    public Task<TResult> addOnSuccessListener(OnSuccessListener<? super TResult> listener) {
        // Called at once on the caller's thread; the library calls success listeners on the main
        // thread.
        listener.onSuccess(result);
        return this;
    }
}
