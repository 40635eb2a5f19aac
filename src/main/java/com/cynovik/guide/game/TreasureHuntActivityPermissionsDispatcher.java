/*
 * Gates the treasure hunt activity's permission-dependent actions behind a check-then-request
 * flow. Each WithPermissionCheck method runs the activity's action at once when every permission
 * in its group is already held; otherwise it asks the system. The two Bluetooth-plus-location
 * groups first offer the activity a rationale hook carrying a PermissionRequest. The activity must
 * forward its permission results to onRequestPermissionsResult, where the request code selects the
 * group and either reruns the action or calls a denial callback.
 */
package com.cynovik.guide.game;

import android.Manifest;

import androidx.core.app.ActivityCompat;

import java.lang.ref.WeakReference;

import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;

final class TreasureHuntActivityPermissionsDispatcher {

    /**
     * The four request codes must stay distinct, because onRequestPermissionsResult maps each code
     * back to its permission group and callbacks.
     */
    private static final int REQUEST_REQUESTLOCATIONPERMISSION = 18;

    private static final int REQUEST_REQUESTLOCATIONPERMISSIONSDK31 = 19;

    private static final int REQUEST_REQUESTLOCATIONPERMISSIONWITHOUTBT = 20;

    private static final int REQUEST_REQUESTNOTIFICATIONPERMISSION = 21;

    /**
     * Pairs the older install-time Bluetooth permissions with both location permissions. Nothing
     * in this class chooses between this group and the next one, so the caller must pick the right
     * WithPermissionCheck method.
     */
    private static final String[] PERMISSION_REQUESTLOCATIONPERMISSION = new String[]{Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.BLUETOOTH, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

    /**
     * BLUETOOTH_SCAN and BLUETOOTH_CONNECT are the runtime Bluetooth permissions introduced in
     * Android 12, requested here together with location.
     */
    private static final String[] PERMISSION_REQUESTLOCATIONPERMISSIONSDK31 = new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

    private static final String[] PERMISSION_REQUESTLOCATIONPERMISSIONWITHOUTBT = new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

    private static final String[] PERMISSION_REQUESTNOTIFICATIONPERMISSION = new String[]{Manifest.permission.POST_NOTIFICATIONS};

    /**
     * Holds only static helpers and is never instantiated.
     */
    private TreasureHuntActivityPermissionsDispatcher() {
    }

    /**
     * Has no rationale step, and a refusal produces no callback; see the notification case in
     * onRequestPermissionsResult.
     */
    static void requestNotificationPermissionWithPermissionCheck(TreasureHuntActivity target) {
        if (PermissionUtils.hasSelfPermissions(target, PERMISSION_REQUESTNOTIFICATIONPERMISSION)) {
            target.requestNotificationPermission();
        } else {
            ActivityCompat.requestPermissions(target, PERMISSION_REQUESTNOTIFICATIONPERMISSION, REQUEST_REQUESTNOTIFICATIONPERMISSION);
        }
    }

    static void requestLocationPermissionWithoutBtWithPermissionCheck(TreasureHuntActivity target) {
        if (PermissionUtils.hasSelfPermissions(target, PERMISSION_REQUESTLOCATIONPERMISSIONWITHOUTBT)) {
            target.requestLocationPermissionWithoutBt();
        } else {
            ActivityCompat.requestPermissions(target, PERMISSION_REQUESTLOCATIONPERMISSIONWITHOUTBT, REQUEST_REQUESTLOCATIONPERMISSIONWITHOUTBT);
        }
    }

    /**
     * hasSelfPermissions needs all four permissions granted. If any is missing and the system says
     * an explanation is warranted, the activity gets a request object and decides whether to
     * proceed or cancel.
     */
    static void requestLocationPermissionSdk31WithPermissionCheck(TreasureHuntActivity target) {
        if (PermissionUtils.hasSelfPermissions(target, PERMISSION_REQUESTLOCATIONPERMISSIONSDK31)) {
            target.requestLocationPermissionSdk31();
        } else if (PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_REQUESTLOCATIONPERMISSIONSDK31)) {
            target.showRationaleLocationPermissionSdk31(new TreasureHuntActivityRequestLocationPermissionSdk31PermissionRequest(target));
        } else {
            ActivityCompat.requestPermissions(target, PERMISSION_REQUESTLOCATIONPERMISSIONSDK31, REQUEST_REQUESTLOCATIONPERMISSIONSDK31);
        }
    }

    static void requestLocationPermissionWithPermissionCheck(TreasureHuntActivity target) {
        if (PermissionUtils.hasSelfPermissions(target, PERMISSION_REQUESTLOCATIONPERMISSION)) {
            target.requestLocationPermission();
        } else if (PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_REQUESTLOCATIONPERMISSION)) {
            target.showRationaleGPSNormal(new TreasureHuntActivityRequestLocationPermissionPermissionRequest(target));
        } else {
            ActivityCompat.requestPermissions(target, PERMISSION_REQUESTLOCATIONPERMISSION, REQUEST_REQUESTLOCATIONPERMISSION);
        }
    }

    /**
     * verifyPermissions succeeds only when every entry in grantResults is granted. A partial
     * grant, such as location allowed but Bluetooth scan refused, is handled as a denial.
     */
    static void onRequestPermissionsResult(TreasureHuntActivity target, int requestCode, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_REQUESTLOCATIONPERMISSION:
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    target.requestLocationPermission();
                } else if (!PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_REQUESTLOCATIONPERMISSION)) {
                    // User has previously rejected this permission, and has possibly checked the Never
                    // Ask Again option.
                    target.onNeverAskGPSNormal();
                } else {
                    // The rationale can still be shown, so this was a plain refusal and a later
                    // request can prompt the user again.
                    target.onPermissionDeniedNormal();
                }
                break;
            case REQUEST_REQUESTLOCATIONPERMISSIONSDK31:
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    target.requestLocationPermissionSdk31();
                } else if (!PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_REQUESTLOCATIONPERMISSIONSDK31)) {
                    // Same rule as the first case: after a refusal, no rationale means the system
                    // will not show the dialog again.
                    target.showNeverAskLocationPermissionSdk31();
                } else {
                    target.showDeniedLocationPermissionSdk31();
                }
                break;
            // This group has no never-ask distinction, so both kinds of refusal reach the same
            // callback.
            case REQUEST_REQUESTLOCATIONPERMISSIONWITHOUTBT:
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    target.requestLocationPermissionWithoutBt();
                } else {
                    target.onPermissionDeniedForLocation();
                }
                break;
            case REQUEST_REQUESTNOTIFICATIONPERMISSION:
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    // A refused notification permission is dropped without informing the activity.
                    target.requestNotificationPermission();
                }
                break;
            // Codes not issued by this class are ignored, which leaves other permission requests
            // from the activity unaffected.
            default:
                break;
        }
    }

    /**
     * Created only on the rationale path. It holds the activity weakly so that a pending rationale
     * does not keep a finished activity alive.
     */
    private static final class TreasureHuntActivityRequestLocationPermissionSdk31PermissionRequest implements PermissionRequest {
        private final WeakReference<TreasureHuntActivity> weakTarget;

        private TreasureHuntActivityRequestLocationPermissionSdk31PermissionRequest(TreasureHuntActivity target) {
            this.weakTarget = new WeakReference<TreasureHuntActivity>(target);
        }

        @Override
        public void proceed() {
            TreasureHuntActivity target = weakTarget.get();
            // Once the activity has been collected, the user's choice is discarded rather than
            // sent to a dead screen.
            if (target == null) return;
            // Reuses the original request code so that the result is handled by the SDK31 case in
            // onRequestPermissionsResult.
            ActivityCompat.requestPermissions(target, PERMISSION_REQUESTLOCATIONPERMISSIONSDK31, REQUEST_REQUESTLOCATIONPERMISSIONSDK31);
        }

        @Override
        public void cancel() {
            TreasureHuntActivity target = weakTarget.get();
            if (target == null) return;
            // Declining the rationale is reported exactly like a refusal in the system dialog.
            target.showDeniedLocationPermissionSdk31();
        }
    }

    private static final class TreasureHuntActivityRequestLocationPermissionPermissionRequest implements PermissionRequest {
        private final WeakReference<TreasureHuntActivity> weakTarget;

        private TreasureHuntActivityRequestLocationPermissionPermissionRequest(TreasureHuntActivity target) {
            this.weakTarget = new WeakReference<TreasureHuntActivity>(target);
        }

        @Override
        public void proceed() {
            TreasureHuntActivity target = weakTarget.get();
            if (target == null) return;
            // Issues the same request the check method would have made, so the grant later reruns
            // requestLocationPermission.
            ActivityCompat.requestPermissions(target, PERMISSION_REQUESTLOCATIONPERMISSION, REQUEST_REQUESTLOCATIONPERMISSION);
        }

        @Override
        public void cancel() {
            TreasureHuntActivity target = weakTarget.get();
            if (target == null) return;
            // Cancelling the rationale goes to the same callback as a plain refusal of this group.
            target.onPermissionDeniedNormal();
        }
    }
}
