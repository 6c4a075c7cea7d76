package com.google.android.gms.tasks;

import android.app.Activity;

/** Stand-in for Play services' task (not served here). */
public abstract class Task<T> {
    public abstract boolean isSuccessful();
    public abstract T getResult();
    public abstract Exception getException();
    public abstract Task<T> addOnCompleteListener(Activity activity, OnCompleteListener<T> listener);
}
