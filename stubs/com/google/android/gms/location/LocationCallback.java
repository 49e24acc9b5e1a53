// Replacement for the fused location API (see FusedLocationProviderClient): receives the fixes.
package com.google.android.gms.location;

public abstract class LocationCallback {
    /**
     * Must be overridden here, while the real callback gives it an empty default body.
     */
    public abstract void onLocationResult(LocationResult locationResult);
}
