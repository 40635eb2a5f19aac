package com.cynovik.guide;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;

import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** The tour's location permission, each answer reaching its callback. */
@RunWith(RobolectricTestRunner.class)
public class TourPermissionTest {

    private static final String[] LOCATION = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

    @Test
    public void eachAnswerToTheLocationRequestReachesItsCallback() {
        // A tour without beacons asks for location only; a refusal without rationale is "never ask".
        AppDriver app = TourTest.openTour();
        ShadowActivity.PermissionsRequest request = shadowOf(app.current()).getLastRequestedPermission();
        assertEquals(15, request.requestCode);
        assertArrayEquals(LOCATION, request.requestedPermissions);
        app.answerPermissions(false);
        assertEquals(app.current().getString(R.string.tour_location_never_ask), ShadowToast.getTextOfLatestToast());

        // With a rationale due, the tour explains first: cancel is a denial.
        for (String permission : LOCATION) {
            shadowOf(app.current().getPackageManager()).setShouldShowRequestPermissionRationale(permission, true);
        }
        restart(app);
        app.click(app.current().getString(android.R.string.cancel));
        assertEquals(app.current().getString(R.string.tour_location_denied), ShadowToast.getTextOfLatestToast());

        // Proceed asks the system; a refusal there is a denial too.
        restart(app);
        app.click(app.current().getString(android.R.string.ok));
        ShadowToast.reset();
        app.answerPermissions(false);
        assertEquals(app.current().getString(R.string.tour_location_denied), ShadowToast.getTextOfLatestToast());

        // Granted: location updates start, and reaching the Herb Beds opens their page.
        restart(app);
        app.click(app.current().getString(android.R.string.ok));
        app.answerPermissions(true);
        Location herbBeds = new Location(LocationManager.GPS_PROVIDER);
        herbBeds.setLatitude(52.3665);
        herbBeds.setLongitude(4.9077);
        herbBeds.setTime(System.currentTimeMillis());
        herbBeds.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) app.current().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(herbBeds);
        app.idle(300);
        assertEquals(1, ((ViewPager) app.current().findViewById(R.id.pager)).getCurrentItem());
    }

    /** Back to the detail and Start again. */
    private static void restart(AppDriver app) {
        app.back();
        app.click("btn_action");
    }
}
