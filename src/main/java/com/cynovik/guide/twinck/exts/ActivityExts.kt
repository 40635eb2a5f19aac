/*
 * Builds a device location-settings check and hands it to LocationUtil.checkSettings, returning
 * the Maybe it produces. The Fragment overload forwards through the fragment's context, so it must
 * be called while the fragment is attached.
 */
package com.cynovik.guide.twinck.exts

import android.content.Context
import androidx.fragment.app.Fragment
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.location.LocationSettingsResponse
import com.cynovik.guide.util.LocationUtil
import io.reactivex.Maybe

fun Context.checkGpsSettings(request: LocationSettingsRequest? = null): Maybe<LocationSettingsResponse> {
    val settingsClient = LocationServices.getSettingsClient(this)
    // When no request is passed, a default high-accuracy request with a 2000 ms interval is
    // checked instead.
    val checkRequest = request ?: LocationSettingsRequest.Builder()
        .addLocationRequest(
            LocationRequest.create()
                .setInterval(2000)
                .setFastestInterval(16)
                .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
        )
        .build()
    return LocationUtil.checkSettings(settingsClient, checkRequest)
}

fun Fragment.checkGpsSettings(): Maybe<LocationSettingsResponse> {
    return requireContext().checkGpsSettings()
}
