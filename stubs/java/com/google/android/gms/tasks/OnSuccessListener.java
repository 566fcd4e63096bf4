// Stand-in for Google Play services' tasks API (com.google.android.gms.tasks), which only Google's
// own repository serves: the listener of a task's result.
package com.google.android.gms.tasks;

public interface OnSuccessListener<TResult> {
    void onSuccess(TResult result);
}
