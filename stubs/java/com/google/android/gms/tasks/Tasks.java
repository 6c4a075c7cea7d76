package com.google.android.gms.tasks;

import android.app.Activity;

/**
 * Stand-in for Play services' finished tasks (not served here). Listeners run on the activity's
 * UI thread, as the real tasks run them.
 */
public final class Tasks {
    public static <T> Task<T> forResult(T result) {
        return new Done<>(result, null);
    }

    public static <T> Task<T> forException(Exception e) {
        return new Done<>(null, e);
    }

    static final class Done<T> extends Task<T> {
        final T result;
        final Exception exception;

        Done(T result, Exception exception) {
            this.result = result;
            this.exception = exception;
        }

        public boolean isSuccessful() { return exception == null; }

        public T getResult() { return result; }

        public Exception getException() { return exception; }

        public Task<T> addOnCompleteListener(Activity activity, final OnCompleteListener<T> listener) {
            activity.runOnUiThread(new Runnable() {
                public void run() { listener.onComplete(Done.this); }
            });
            return this;
        }
    }
}
