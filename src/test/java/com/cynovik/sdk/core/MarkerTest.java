/*
 * Loads map markers, their categories and their pin images through LfyMarkerManager.checkUpdate,
 * then checks that a failed update keeps them. The first update gives three markers in the
 * asserted order, with category titles and downloaded icon files. A second check against an
 * address where the request fails reports one error, clears the downloading flag and leaves the
 * pin file on disk.
 */
package com.cynovik.sdk.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.cynovik.sdk.core.model.MapMarker;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MarkerTest {

    @Test
    public void checkUpdateLoadsMarkersAndCategoriesAndKeepsThemWhenTheServerIsDown() {
        LfyMaster master = SdkTestSupport.initMaster();
        LfyMaster.LfyMarkerManager markers = master.getMarkerManager();
        List<Object> updates = new ArrayList<>();
        List<String> errors = new ArrayList<>();
        markers.observeUpdates().subscribe(updates::add);
        master.setErrorHandler((message, throwable) -> errors.add(message));
        assertFalse(markers.isInitialized());

        markers.checkUpdate();
        SdkTestSupport.await(() -> updates.size() == 1);
        assertEquals(3, markers.getMapMarkers().size());
        MapMarker lily = markers.getMapMarkers().get(0);
        assertEquals("Giant Water Lily", lily.getTitle());
        // The pin path names the @2x variant of the image.
        assertTrue(lily.getMarkerPinPath().endsWith("pin_flower@2x.png"));
        assertEquals("Plants", lily.getCategory().getTitle());
        // The icon URI points at a local file that exists.
        assertTrue(new File(lily.getCategory().getIconUri().getPath()).isFile());
        assertEquals("Facilities", markers.getMapMarkers().get(2).getCategory().getTitle());
        // an image name without an extension, and with no such file: the default pin
        assertNull(markers.getMapMarkers().get(1).getMarkerPinPath());

        master.setServerPath("http://127.0.0.1:9");
        markers.checkUpdate();
        // This time the wait is on the error handler's message rather than on an update.
        SdkTestSupport.await(() -> errors.size() == 1);
        assertEquals("update markers failed", errors.get(0));
        // The failure still clears the downloading flag.
        assertFalse(markers.isDownloading());
        // The pin path kept from the first update still names an existing file.
        assertTrue(new File(lily.getMarkerPinPath()).isFile());
    }
}
