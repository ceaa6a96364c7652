// Stand-in for Google Play services (com.google.android.gms.tasks.Tasks): finished tasks.
package com.google.android.gms.tasks;

public final class Tasks {
    public static <TResult> Task<TResult> forResult(final TResult result) {
        return new Task<TResult>() {
            public boolean isSuccessful() { return true; }
            public TResult getResult() { return result; }
            public Exception getException() { return null; }
        };
    }

}
