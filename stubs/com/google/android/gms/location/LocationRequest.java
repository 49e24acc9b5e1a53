// Replacement for the fused location API (see FusedLocationProviderClient): how often and how well.
package com.google.android.gms.location;

public class LocationRequest {
    // The same value as android.location.LocationRequest.QUALITY_HIGH_ACCURACY.
    public static final int PRIORITY_HIGH_ACCURACY = 100;

    long interval;
    long fastestInterval;
    int priority;

    /**
     * Returns nothing, where the real setters return the request for chaining.
     */
    public void setInterval(long millis) {
        interval = millis;
    }

    public void setFastestInterval(long millis) {
        fastestInterval = millis;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }
}
