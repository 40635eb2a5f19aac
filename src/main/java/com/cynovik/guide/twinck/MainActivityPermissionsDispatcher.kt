/*
 * Allows enableGpsInternal to run only while both location permissions are held. The check
 * function calls it at once when they are already granted, and otherwise asks for them with
 * request code 9. MainActivity forwards permission results to the result function, which calls it
 * only if every requested permission was granted.
 */
@file:JvmName("MainActivityPermissionsDispatcher")

package com.cynovik.guide.twinck

import androidx.core.app.ActivityCompat
import permissions.dispatcher.PermissionUtils

private const val REQUEST_ENABLEGPSINTERNAL = 9

private val PERMISSION_ENABLEGPSINTERNAL = arrayOf("android.permission.ACCESS_COARSE_LOCATION", "android.permission.ACCESS_FINE_LOCATION")

fun MainActivity.enableGpsInternalWithPermissionCheck() {
    if (PermissionUtils.hasSelfPermissions(this, *PERMISSION_ENABLEGPSINTERNAL)) {
        enableGpsInternal()
    } else {
        ActivityCompat.requestPermissions(this, PERMISSION_ENABLEGPSINTERNAL, REQUEST_ENABLEGPSINTERNAL)
    }
}

fun MainActivity.onRequestPermissionsResult(requestCode: Int, grantResults: IntArray) {
    when (requestCode) {
        REQUEST_ENABLEGPSINTERNAL -> {
            if (PermissionUtils.verifyPermissions(*grantResults)) {
                // Action is only performed when all requested permission is granted
                enableGpsInternal()
            }
        }
    }
}
