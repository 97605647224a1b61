// Stand-in for the Play services listener of the same name (no registry serves it).
package com.google.android.gms.tasks;

public interface OnCompleteListener<T> {
    void onComplete(Task<T> task);
}
