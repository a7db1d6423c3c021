/* Stand-in for com.google.android.gms.tasks.OnFailureListener (used through Task stand-in). */
package com.google.android.gms.tasks;

public interface OnFailureListener {
    void onFailure(Exception e);
}
