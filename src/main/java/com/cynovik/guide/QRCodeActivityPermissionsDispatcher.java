/*
 * Camera permission helper for QRCodeActivity. addFragWithPermissionCheck calls addFrag directly
 * when the permission is held and otherwise requests it. The activity must pass its permission
 * results to onRequestPermissionsResult, which calls addFrag on grant and onCameraDenied on
 * refusal.
 */
package com.cynovik.guide;

import android.Manifest;

import androidx.core.app.ActivityCompat;

import permissions.dispatcher.PermissionUtils;

final class QRCodeActivityPermissionsDispatcher {
    /**
     * Request code that links the permission request to its result.
     */
    private static final int REQUEST_ADDFRAG = 10;

    private static final String[] PERMISSION_ADDFRAG = new String[]{Manifest.permission.CAMERA};

    private QRCodeActivityPermissionsDispatcher() {
    }

    static void addFragWithPermissionCheck(QRCodeActivity target) {
        if (PermissionUtils.hasSelfPermissions(target, PERMISSION_ADDFRAG)) {
            target.addFrag();
        } else {
            ActivityCompat.requestPermissions(target, PERMISSION_ADDFRAG, REQUEST_ADDFRAG);
        }
    }

    static void onRequestPermissionsResult(QRCodeActivity target, int requestCode, int[] grantResults) {
        switch (requestCode) {
            // Results for any other request code are ignored.
            case REQUEST_ADDFRAG:
                // Decides between addFrag and onCameraDenied from the grant results alone, without
                // checking the permission again.
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    target.addFrag();
                } else {
                    target.onCameraDenied();
                }
                break;
            default:
                break;
        }
    }
}
