// Replacement for the fused location client, whose served build only talks to the Google Play
// services app that these machines lack: it hands on to the platform's LocationManager, the GPS
// provider for high accuracy and the network provider otherwise (API 31 and up).
package com.google.android.gms.location;

import android.content.Context;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class FusedLocationProviderClient {
    private final LocationManager locationManager;
    private final Map<LocationCallback, LocationListener> listeners = new HashMap<>();

    FusedLocationProviderClient(Context context) {
        locationManager = context.getSystemService(LocationManager.class);
    }

    /** Replaces any earlier request for the callback; a null looper means this thread's. */
    public void requestLocationUpdates(LocationRequest request, LocationCallback callback, Looper looper) {
        removeLocationUpdates(callback);
        // Each fix comes alone in its result, while the real client can batch several fixes.
        LocationListener listener = location -> callback.onLocationResult(new LocationResult(Collections.singletonList(location)));
        listeners.put(callback, listener);
        // Returns nothing, where the real client returns a Task.
        locationManager.requestLocationUpdates(
                request.priority == LocationRequest.PRIORITY_HIGH_ACCURACY ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER,
                new android.location.LocationRequest.Builder(request.interval)
                        .setMinUpdateIntervalMillis(request.fastestInterval)
                        .setQuality(request.priority)
                        .build(),
                new Handler(looper != null ? looper : Looper.myLooper())::post,
                listener);
    }

    /**
     * Returns nothing, where the real client returns a Task.
     */
    public void removeLocationUpdates(LocationCallback callback) {
        LocationListener listener = listeners.remove(callback);
        if (listener != null) {
            locationManager.removeUpdates(listener);
        }
    }
}
