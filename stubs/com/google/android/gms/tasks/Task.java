// Stand-in for Google Play services (com.google.android.gms.tasks.Task): a finished task; listeners are called on
// the main thread.
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

public abstract class Task<TResult> {
    public abstract boolean isSuccessful();

    public abstract TResult getResult();

    public abstract Exception getException();

    public <X extends Throwable> TResult getResult(Class<X> exceptionType) throws X {
        Exception e = getException();
        if (e != null && exceptionType.isInstance(e)) throw exceptionType.cast(e);
        // Plain RuntimeException here; the real task throws RuntimeExecutionException.
        if (e != null) throw new RuntimeException(e);
        return getResult();
    }

    public Task<TResult> addOnCompleteListener(final OnCompleteListener<TResult> listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onComplete(Task.this);
            }
        });
        return this;
    }
}
