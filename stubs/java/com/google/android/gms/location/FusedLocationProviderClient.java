// Stand-in for Google Play services (a program on the phone that cannot be had here): only the members that
// the app calls. The fused location provider hands on to android.location.LocationManager's GPS provider.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.CancellationToken;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.HashMap;
import java.util.Map;

public class FusedLocationProviderClient {
    private static final String PROVIDER = LocationManager.GPS_PROVIDER;
    private final LocationManager manager;
    // Like Play services, one registration per listener, whichever client made it.
    private static final Map<LocationListener, android.location.LocationListener> listeners = new HashMap<>();

    FusedLocationProviderClient(Context context) {
        manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    // The last fix when it is no older than the request allows, else the next one, else null once the duration is over.
    public Task<Location> getCurrentLocation(CurrentLocationRequest request, CancellationToken cancellationToken) {
        // Cancelling the token here only cancels the task; the GPS listener and timer stay until a
        // fix arrives or the duration ends, whereas Play services also ends the location request.
        TaskCompletionSource<Location> source = cancellationToken == null
                ? new TaskCompletionSource<>() : new TaskCompletionSource<>(cancellationToken);
        Location last = manager.getLastKnownLocation(PROVIDER);
        if (last != null && last.getElapsedRealtimeAgeMillis() <= request.maxUpdateAgeMillis) {
            source.setResult(last);
            return source.getTask();
        }
        Looper looper = Looper.getMainLooper();
        android.location.LocationListener next = new android.location.LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                manager.removeUpdates(this);
                source.trySetResult(location);
            }
        };
        manager.requestLocationUpdates(PROVIDER, 0, 0, next, looper);
        postAfter(looper, request.durationMillis, () -> {
            manager.removeUpdates(next);
            source.trySetResult(null);
        });
        return source.getTask();
    }

    public void requestLocationUpdates(LocationRequest request, LocationListener listener, Looper looper) {
        removeLocationUpdates(listener);
        android.location.LocationListener forward = listener::onLocationChanged;
        listeners.put(listener, forward);
        manager.requestLocationUpdates(PROVIDER, request.intervalMillis, 0, forward, looper);
        postAfter(looper, request.durationMillis, () -> {
            if (listeners.get(listener) == forward) {
                removeLocationUpdates(listener);
            }
        });
    }

    public void removeLocationUpdates(LocationListener listener) {
        android.location.LocationListener forward = listeners.remove(listener);
        if (forward != null) {
            manager.removeUpdates(forward);
        }
    }

    private static void postAfter(Looper looper, long delayMillis, Runnable runnable) {
        if (delayMillis != Long.MAX_VALUE) {
            new Handler(looper).postDelayed(runnable, delayMillis);
        }
    }
}
