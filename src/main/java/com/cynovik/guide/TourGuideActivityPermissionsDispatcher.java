/*
 * Routes three location permission requests for TourGuideActivity, each with its own permission
 * set and request code. Each check calls the activity's matching method at once if the whole set
 * is already granted; if a rationale should be shown it hands the activity a PermissionRequest to
 * proceed or cancel; otherwise it asks the system directly. The activity must forward its
 * permission results to onRequestPermissionsResult, which picks the set by request code and calls
 * the same method on grant, or a never-ask or denied callback. The sets cover legacy Bluetooth
 * plus location, the API 31 Bluetooth scan and connect permissions plus location, and location
 * only.
 */
package com.cynovik.guide;

import androidx.core.app.ActivityCompat;

import java.lang.ref.WeakReference;

import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;

/**
 * Static helpers only; the private constructor prevents instances.
 */
final class TourGuideActivityPermissionsDispatcher {
    /**
     * Request codes come back in onRequestPermissionsResult and tell the three permission sets
     * apart.
     */
    private static final int REQUEST_REQUESTLOCATIONPERMISSION = 13;
    private static final int REQUEST_REQUESTLOCATIONPERMISSIONSDK31 = 14;
    private static final int REQUEST_REQUESTLOCATIONPERMISSIONWITHOUTBT = 15;

    private static final String[] PERMISSION_REQUESTLOCATIONPERMISSION = new String[] {"android.permission.BLUETOOTH_ADMIN", "android.permission.BLUETOOTH", "android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"};
    /**
     * BLUETOOTH_SCAN and BLUETOOTH_CONNECT are the runtime Bluetooth permissions added in API 31.
     */
    private static final String[] PERMISSION_REQUESTLOCATIONPERMISSIONSDK31 = new String[] {"android.permission.BLUETOOTH_SCAN", "android.permission.BLUETOOTH_CONNECT", "android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"};
    private static final String[] PERMISSION_REQUESTLOCATIONPERMISSIONWITHOUTBT = new String[] {"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"};

    private TourGuideActivityPermissionsDispatcher() {
    }

    /**
     * Every permission in the set must be held for the direct call; if any is missing, the
     * rationale or system request path is taken.
     */
    static void requestLocationPermissionWithoutBtWithPermissionCheck(TourGuideActivity target) {
        if (PermissionUtils.hasSelfPermissions(target, PERMISSION_REQUESTLOCATIONPERMISSIONWITHOUTBT)) {
            target.requestLocationPermissionWithoutBt();
        } else {
            if (PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_REQUESTLOCATIONPERMISSIONWITHOUTBT)) {
                target.onRationaleGPSNormal(new TourGuideActivityRequestLocationPermissionWithoutBtPermissionRequest(target));
            } else {
                ActivityCompat.requestPermissions(target, PERMISSION_REQUESTLOCATIONPERMISSIONWITHOUTBT, REQUEST_REQUESTLOCATIONPERMISSIONWITHOUTBT);
            }
        }
    }

    static void requestLocationPermissionSdk31WithPermissionCheck(TourGuideActivity target) {
        if (PermissionUtils.hasSelfPermissions(target, PERMISSION_REQUESTLOCATIONPERMISSIONSDK31)) {
            target.requestLocationPermissionSdk31();
        } else {
            if (PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_REQUESTLOCATIONPERMISSIONSDK31)) {
                target.onShowRationaleLocationSdk31(new TourGuideActivityRequestLocationPermissionSdk31PermissionRequest(target));
            } else {
                ActivityCompat.requestPermissions(target, PERMISSION_REQUESTLOCATIONPERMISSIONSDK31, REQUEST_REQUESTLOCATIONPERMISSIONSDK31);
            }
        }
    }

    static void requestLocationPermissionWithPermissionCheck(TourGuideActivity target) {
        if (PermissionUtils.hasSelfPermissions(target, PERMISSION_REQUESTLOCATIONPERMISSION)) {
            target.requestLocationPermission();
        } else {
            if (PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_REQUESTLOCATIONPERMISSION)) {
                target.onShowRationaleLocation(new TourGuideActivityRequestLocationPermissionPermissionRequest(target));
            } else {
                ActivityCompat.requestPermissions(target, PERMISSION_REQUESTLOCATIONPERMISSION, REQUEST_REQUESTLOCATIONPERMISSION);
            }
        }
    }

    /**
     * After a denial, a false rationale flag means the user chose not to be asked again, so the
     * never-ask callback runs; true means a plain denial. A grant calls the same method the check
     * would have called directly.
     */
    static void onRequestPermissionsResult(TourGuideActivity target, int requestCode, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_REQUESTLOCATIONPERMISSION:
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    target.requestLocationPermission();
                } else {
                    if (!PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_REQUESTLOCATIONPERMISSION)) {
                        target.onNeverAskLocation();
                    } else {
                        target.onDeniedLocation();
                    }
                }
                break;
            case REQUEST_REQUESTLOCATIONPERMISSIONSDK31:
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    target.requestLocationPermissionSdk31();
                } else {
                    if (!PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_REQUESTLOCATIONPERMISSIONSDK31)) {
                        target.onNeverAskLocationSdk31();
                    } else {
                        target.onDeniedLocationSdk31();
                    }
                }
                break;
            case REQUEST_REQUESTLOCATIONPERMISSIONWITHOUTBT:
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    target.requestLocationPermissionWithoutBt();
                } else {
                    if (!PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_REQUESTLOCATIONPERMISSIONWITHOUTBT)) {
                        target.onNeverAskGPSNormal();
                    } else {
                        target.onPermissionDeniedGPSNormal();
                    }
                }
                break;
            // Codes from other requests are ignored, so the activity can forward every result
            // here.
            default:
                break;
        }
    }

    /**
     * Handed to the rationale UI. The weak reference keeps a pending request from holding a
     * destroyed activity, and proceed or cancel do nothing once it has been collected.
     */
    private static final class TourGuideActivityRequestLocationPermissionWithoutBtPermissionRequest implements PermissionRequest {
        private final WeakReference<TourGuideActivity> weakTarget;

        private TourGuideActivityRequestLocationPermissionWithoutBtPermissionRequest(TourGuideActivity target) {
            this.weakTarget = new WeakReference<>(target);
        }

        @Override
        public void proceed() {
            TourGuideActivity target = this.weakTarget.get();
            if (target == null) {
                return;
            }
            // Requests with the same code as the direct path, so the answer arrives in the
            // matching case of onRequestPermissionsResult.
            ActivityCompat.requestPermissions(target, TourGuideActivityPermissionsDispatcher.PERMISSION_REQUESTLOCATIONPERMISSIONWITHOUTBT, REQUEST_REQUESTLOCATIONPERMISSIONWITHOUTBT);
        }

        @Override
        public void cancel() {
            TourGuideActivity target = this.weakTarget.get();
            if (target == null) {
                return;
            }
            // Declining the rationale counts as a plain denial, not as never-ask.
            target.onPermissionDeniedGPSNormal();
        }
    }

    /**
     * Same pattern as above for the API 31 Bluetooth and location set.
     */
    private static final class TourGuideActivityRequestLocationPermissionSdk31PermissionRequest implements PermissionRequest {
        private final WeakReference<TourGuideActivity> weakTarget;

        private TourGuideActivityRequestLocationPermissionSdk31PermissionRequest(TourGuideActivity target) {
            this.weakTarget = new WeakReference<>(target);
        }

        @Override
        public void proceed() {
            TourGuideActivity target = this.weakTarget.get();
            if (target == null) {
                return;
            }
            ActivityCompat.requestPermissions(target, TourGuideActivityPermissionsDispatcher.PERMISSION_REQUESTLOCATIONPERMISSIONSDK31, REQUEST_REQUESTLOCATIONPERMISSIONSDK31);
        }

        @Override
        public void cancel() {
            TourGuideActivity target = this.weakTarget.get();
            if (target == null) {
                return;
            }
            // Declining the rationale reports the same denial as a refused system request.
            target.onDeniedLocationSdk31();
        }
    }

    /**
     * Same pattern for the legacy Bluetooth and location set.
     */
    private static final class TourGuideActivityRequestLocationPermissionPermissionRequest implements PermissionRequest {
        private final WeakReference<TourGuideActivity> weakTarget;

        private TourGuideActivityRequestLocationPermissionPermissionRequest(TourGuideActivity target) {
            this.weakTarget = new WeakReference<>(target);
        }

        @Override
        public void proceed() {
            TourGuideActivity target = this.weakTarget.get();
            if (target == null) {
                return;
            }
            ActivityCompat.requestPermissions(target, TourGuideActivityPermissionsDispatcher.PERMISSION_REQUESTLOCATIONPERMISSION, REQUEST_REQUESTLOCATIONPERMISSION);
        }

        @Override
        public void cancel() {
            TourGuideActivity target = this.weakTarget.get();
            if (target == null) {
                return;
            }
            // Declining the rationale reports the same denial as a refused system request.
            target.onDeniedLocation();
        }
    }
}
