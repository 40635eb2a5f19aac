package com.cynovik.guide.fragment;

import android.Manifest;

import androidx.annotation.NonNull;

import permissions.dispatcher.PermissionUtils;

final class GuideListFragPermissionsDispatcher {

    private GuideListFragPermissionsDispatcher() {
        // This constructor isn't used.
    }

    /**
     * Only results that carry this request code are handled below.
     */
    private static final int REQUEST_GETLASTLOCATION = 3;

    private static final String[] PERMISSION_GETLASTLOCATION = new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};

    /**
     * Called from onAttach, so requireActivity() already has an activity to return. The location
     * is fetched directly when both permissions are held.
     */
    static void getLastLocationWithPermissionCheck(@NonNull GuideListFrag target) {
        // Verify that all required permissions have been granted.
        if (PermissionUtils.hasSelfPermissions(target.requireActivity(), PERMISSION_GETLASTLOCATION)) {
            target.getLastLocation();
        } else {
            // Fragment.requestPermissions is called to request all necessary permissions.
            // The result of the permission request is handled by a callback,
            // onRequestPermissionsResult(int, String[], int[])
            target.requestPermissions(PERMISSION_GETLASTLOCATION, REQUEST_GETLASTLOCATION);
        }
    }

    static void onRequestPermissionsResult(@NonNull GuideListFrag target, int requestCode, int[] grantResults) {
        if (requestCode == REQUEST_GETLASTLOCATION) {
            // getLastLocation runs only when every requested permission was granted; otherwise the
            // list stays without nearby items.
            if (PermissionUtils.verifyPermissions(grantResults)) {
                target.getLastLocation();
            }
        }
    }
}
