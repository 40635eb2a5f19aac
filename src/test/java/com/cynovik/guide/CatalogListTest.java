/*
 * Drives the launched main list through its sections, category filters, search and redeem
 * gestures, then checks the Nearby section and the distance texts as the reported location moves.
 * Play services' fused location is replaced by a shadow that hands back whatever location the
 * static field holds, so a test sets that field before launching or before the list reloads. The
 * two tests share that field, the saved settings and the catalog items, which is why they run in
 * name order. The list's texts are read through AppDriver, so each order assertion compares two
 * indexes.
 */
package com.cynovik.guide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.view.View;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.Tasks;
import com.cynovik.guide.game.Settings;
import com.cynovik.guide.twinck.GuideDetailActivity;
import com.cynovik.guide.twinck.RedeemActivity;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** The catalog list over the CMS stand-in's catalog, and the rules its sections and texts follow. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp", shadows = CatalogListTest.ShadowLocationServices.class,
        instrumentedPackages = "com.google.android.gms.location")
@FixMethodOrder(MethodSorters.NAME_ASCENDING) // the catalog items keep their last distance: a_ runs with none
public class CatalogListTest {

    /** Stands in for Play services' fused location (absent here): answers sLocation. */
    @Implements(LocationServices.class)
    public static class ShadowLocationServices {
        /**
         * Read on every getCurrentLocation call and null until b_ sets it, so a_ gets a task
         * completed with a null location.
         */
        static Location sLocation;

        /**
         * Builds a proxy client whose getCurrentLocation returns an already completed task holding
         * sLocation; every other method returns null.
         */
        @Implementation
        protected static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
            return (FusedLocationProviderClient) Proxy.newProxyInstance(CatalogListTest.class.getClassLoader(),
                    new Class<?>[]{FusedLocationProviderClient.class},
                    (proxy, method, args) -> method.getName().equals("getCurrentLocation") ? Tasks.forResult(sLocation) : null);
        }

        /**
         * Both overloads give the same client, so the app gets sLocation whichever one it calls.
         */
        @Implementation
        protected static FusedLocationProviderClient getFusedLocationProviderClient(Activity activity) {
            return getFusedLocationProviderClient((Context) activity);
        }
    }

    /**
     * Gives the position of text in texts and fails with the whole list in the message when it is
     * absent, so callers can compare positions without checking for -1.
     */
    private static int at(List<String> texts, String text) {
        int index = texts.indexOf(text);
        assertTrue(text + " not in " + texts, index >= 0);
        return index;
    }

    @Test
    public void a_listShowsSectionsFiltersSearchesAndOpensDetailAndRedeem() {
        Settings.getInstance().setUserId("1");
        AppDriver app = AppDriver.launch();
        List<String> texts = app.texts();
        // The Plants section header comes before its guides, which follow in catalog order.
        assertTrue(at(texts, "Plants") < at(texts, "guide_title: Garden Highlights Walk"));
        assertTrue(at(texts, "guide_title: Garden Highlights Walk") < at(texts, "guide_title: Medicinal Herbs Tour"));
        // Only the one paid guide carries a tag, €2.99, and the tag comes after that guide's
        // title, so it belongs to that row.
        assertEquals(List.of("guide_tag: €2.99"), texts.stream().filter(t -> t.startsWith("guide_tag")).collect(Collectors.toList()));
        assertTrue(at(texts, "guide_title: Medicinal Herbs Tour") < at(texts, "guide_tag: €2.99"));
        // Seed Hunt is not listed before the filters change.
        assertNull(app.find("Seed Hunt"));

        // Family turns on and Plants turns off, which leaves category 3 alone in Settings, so only
        // Family's Seed Hunt remains.
        app.click("Family");
        app.click("Plants");
        texts = app.texts();
        assertTrue(at(texts, "Family") < at(texts, "guide_title: Seed Hunt"));
        assertNull(app.find("Garden Highlights Walk"));
        assertEquals(Set.of(3), Settings.getInstance().getSelectedCategories());

        // The selection lives in Settings, so a fresh launch still shows Seed Hunt without the
        // Garden walk; clicking Plants turns that category back on.
        app.back();
        app = AppDriver.launch();
        assertNotNull(app.find("Seed Hunt"));
        assertNull(app.find("Garden Highlights Walk"));
        app.click("Plants");

        // Five clicks on the app name text open the redeem screen.
        for (int i = 0; i < 5; i++) {
            app.click(app.current().getString(R.string.app_name));
        }
        assertTrue(app.current() instanceof RedeemActivity);
        app.back();
        ((View) app.find("Garden Highlights Walk").getParent().getParent()).performLongClick();
        // The long press on the guide row (the title's grandparent view) needs half a second of
        // idling before the redeem screen is current.
        app.idle(500);
        assertTrue(app.current() instanceof RedeemActivity);
        app.back();

        // Searching for "herb" leaves only matching guides once the list has had a second to
        // update; the Medicinal Herbs Tour then opens its detail page with id 104 in the intent.
        app.click("search_button");
        app.type("search_src_text", "herb");
        app.idle(1000);
        assertNull(app.find("Seed Hunt"));
        assertNull(app.find("Garden Highlights Walk"));
        app.click("Medicinal Herbs Tour");
        assertTrue(app.current() instanceof GuideDetailActivity);
        assertEquals("104", app.current().getIntent().getStringExtra("com.cynovik.guide.id"));
    }

    @Test
    public void b_nearbySectionDistanceOrderAndTextsFollowTheLocation() {
        Settings.getInstance().setUserId("1");
        Settings.getInstance().setSelectedCategories(Set.of(1, 3));
        // 52.3590 lies 0.0077 degrees of latitude south of the walk at 52.3667 on the same
        // longitude, about 857 m, so the list shows metres and puts a Nearby section first.
        ShadowLocationServices.sLocation = location(52.3590);
        AppDriver app = AppDriver.launch();
        // Grants the location request so the list asks for the current location.
        app.answerPermissions(true);
        List<String> texts = app.texts();
        assertTrue(at(texts, "Nearby") < at(texts, "guide_title: Garden Highlights Walk"));
        // A row's distance text is the second entry after its title in texts.
        assertEquals("guide_distance: 857 m", texts.get(at(texts, "guide_title: Garden Highlights Walk") + 2));
        assertTrue(at(texts, "guide_title: Garden Highlights Walk") < at(texts, "guide_title: Medicinal Herbs Tour"));
        assertEquals("guide_distance: 903 m", texts.get(at(texts, "guide_title: Seed Hunt") + 2));
        assertTrue(at(texts, "guide_title: Medicinal Herbs Tour") < at(texts, "guide_title: Seed Hunt"));

        // 52.3450 puts the walk 0.0217 degrees, about 2.4 km, away; switching to the map and back
        // rebuilds the list with the new location, and kilometres show one decimal.
        ShadowLocationServices.sLocation = location(52.3450);
        app.click("btn_map");
        app.click("btn_list");
        texts = app.texts();
        assertEquals("guide_distance: 2.4 km", texts.get(at(texts, "guide_title: Garden Highlights Walk") + 2));
        assertEquals("guide_distance: 2.5 km", texts.get(at(texts, "guide_title: Seed Hunt") + 2));

        // At 52.2590, about 12 km from the walk, the Nearby section is gone and the distance shows
        // no decimal.
        ShadowLocationServices.sLocation = location(52.2590);
        app.click("btn_map");
        app.click("btn_list");
        texts = app.texts();
        assertEquals(-1, texts.indexOf("Nearby"));
        assertEquals("guide_distance: 12 km", texts.get(at(texts, "guide_title: Garden Highlights Walk") + 2));
        // a section a category, in the order of their titles
        assertTrue(at(texts, "Family") < at(texts, "guide_title: Seed Hunt"));
        assertTrue(at(texts, "guide_title: Seed Hunt") < at(texts, "Plants"));
        assertTrue(at(texts, "Plants") < at(texts, "guide_title: Medicinal Herbs Tour"));
    }

    /**
     * Only latitude varies; the longitude equals the walk's, so its distance follows the latitude
     * difference alone.
     */
    private static Location location(double latitude) {
        Location location = new Location("test");
        location.setLatitude(latitude);
        location.setLongitude(4.9079);
        return location;
    }
}
