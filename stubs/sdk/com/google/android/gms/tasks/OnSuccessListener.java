/* Stand-in for com.google.android.gms.tasks.OnSuccessListener (used through Task stand-in). */
package com.google.android.gms.tasks;

public interface OnSuccessListener<T> {
    void onSuccess(T result);
}
