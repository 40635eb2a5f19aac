package com.cynovik.guide.util;

import android.annotation.SuppressLint;
import android.location.Location;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.Priority;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.CancellationTokenSource;

import io.reactivex.Maybe;

/**
 * Play services location calls as Rx streams.
 */
public class LocationUtil {

    /**
     * One current location; empty when none can be found. Disposing cancels the lookup. Without
     * the location permission it fails with a SecurityException.
     */
    @SuppressLint("MissingPermission")
    public static Maybe<Location> currentLocation(FusedLocationProviderClient client) {
        return Maybe.create(emitter -> {
            CancellationTokenSource cancellation = new CancellationTokenSource();
            emitter.setCancellable(cancellation::cancel);
            client.getCurrentLocation(Priority.PRIORITY_BALANCED_POWER_ACCURACY, cancellation.getToken())
                    .addOnSuccessListener(location -> {
                        if (location != null) {
                            emitter.onSuccess(location);
                        } else {
                            emitter.onComplete();
                        }
                    })
                    .addOnFailureListener(emitter::tryOnError);
        });
    }

    /**
     * Fails with the ResolvableApiException when the user can turn the needed settings on.
     */
    public static Maybe<LocationSettingsResponse> checkSettings(SettingsClient client, LocationSettingsRequest request) {
        return Maybe.create(emitter -> client.checkLocationSettings(request)
                .addOnSuccessListener(emitter::onSuccess)
                .addOnFailureListener(emitter::tryOnError));
    }
}
