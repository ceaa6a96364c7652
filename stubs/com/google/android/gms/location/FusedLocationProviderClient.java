// Stand-in for Google Play services (com.google.android.gms.location.FusedLocationProviderClient).
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FusedLocationProviderClient {
    private final Context context;

    FusedLocationProviderClient(Context context) {
        this.context = context;
    }

    public Task<Location> getLastLocation() {
        // Already finished; the platform's newest last-known fix, not a fused one.
        return Tasks.forResult(FusedLocationProviderApi.lastLocation(context));
    }
}
