/*
 * Checks the map screen's pins, pin clicks, map type switches and offline tile overlay without
 * Play services. A GoogleMap is built over a proxy delegate whose answers are recorded in this
 * test's fields: the map type, marker options and pins by title, the marker click listener, and
 * the tile overlay with its visibility. The tests act through the app's map fragment or a
 * MapToolbar and assert on those fields, while clickPin hands a pin back to the recorded listener
 * as a tap would.
 */
package com.cynovik.guide;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.internal.maps.zzaj;
import com.google.android.gms.internal.maps.zzaw;
import com.google.android.gms.internal.maps.zzk;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;
import com.google.android.gms.maps.internal.IUiSettingsDelegate;
import com.google.android.gms.maps.internal.zzav;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.android.gms.maps.model.TileProvider;
import com.cynovik.guide.fragment.GuideMapFrag;
import com.cynovik.guide.game.Settings;
import com.cynovik.guide.twinck.GuideDetailActivity;
import com.cynovik.guide.twinck.MainActivity;
import com.cynovik.guide.twinck.view.MapToolbar;
import com.cynovik.plist.util.PListDict;
import com.cynovik.sdk.core.model.Guide;
import com.cynovik.sdk.core.util.LfyResource;

import java.io.File;
import java.lang.reflect.Array;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The map screen. Google Play services is absent here, so the GoogleMap the app gets is built over a
 * stand-in delegate (the binder interfaces of play-services-maps 20.1.0, whose method names are obfuscated:
 * marker zzz/zzi set/get the tag, tile overlay zzl/zzp set/get visibility, zzav.zzb is a marker click).
 */
@RunWith(RobolectricTestRunner.class)
public class MapTest {

    /**
     * Options the app passed to addMarker, keyed by marker title; a later marker with the same
     * title replaces the earlier one.
     */
    private final Map<String, MarkerOptions> mPinOptions = new HashMap<>();
    /**
     * Pins returned to the app under the same titles, so clickPin can hand back the very object
     * the app holds.
     */
    private final Map<String, zzaj> mPins = new HashMap<>();
    /**
     * The listener the app registered; null until it registers one.
     */
    private zzav mMarkerClicks;
    /**
     * Read by getMapType and written by setMapType, so assertions see the type the app last set.
     */
    private int mMapType = GoogleMap.MAP_TYPE_NORMAL;
    /**
     * Options of the last tile overlay added; null until the app adds one.
     */
    private TileOverlayOptions mOverlay;
    /**
     * Written and read through every overlay the map returns.
     */
    private boolean mOverlayVisible = true;

    /**
     * Proxies type so every call is answered by answer with the method name and arguments. A null
     * answer for a primitive return type becomes that type's zero value, read from a new
     * one-element array (false for boolean, 0 for int), because a proxy returning null there
     * throws NullPointerException; void methods keep null.
     */
    @SuppressWarnings("unchecked")
    private static <T> T standIn(Class<T> type, BiFunction<String, Object[], Object> answer) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            Object result = answer.apply(method.getName(), args);
            Class<?> returns = method.getReturnType();
            return result == null && returns.isPrimitive() && returns != void.class ? Array.get(Array.newInstance(returns, 1), 0) : result;
        });
    }

    private GoogleMap map() {
        // Every bitmap descriptor the app creates wraps its first argument, or "default" when
        // there is none, so a pin's icon unwraps to the image path it was made from.
        BitmapDescriptorFactory.zza(standIn(zzk.class, (name, args) -> ObjectWrapper.wrap(args == null ? "default" : args[0])));
        return new GoogleMap(standIn(IGoogleMapDelegate.class, (name, args) -> {
            switch (name) {
                case "getUiSettings":
                    // UI settings accept every call and do nothing.
                    return standIn(IUiSettingsDelegate.class, (n, a) -> null);
                case "getMapType":
                    return mMapType;
                case "setMapType":
                    mMapType = (int) args[0];
                    return null;
                case "setOnMarkerClickListener":
                    mMarkerClicks = (zzav) args[0];
                    return null;
                case "addMarker":
                    MarkerOptions options = (MarkerOptions) args[0];
                    Object[] tag = new Object[1];
                    // Each pin gets its own one-slot array, so a tag the app stores on a pin comes
                    // back only from that pin.
                    zzaj pin = standIn(zzaj.class, (n, a) -> n.equals("zzz") ? tag[0] = a[0] : n.equals("zzi") ? tag[0] : null);
                    mPinOptions.put(options.getTitle(), options);
                    mPins.put(options.getTitle(), pin);
                    return pin;
                case "addTileOverlay":
                    mOverlay = (TileOverlayOptions) args[0];
                    // Overlay visibility goes to mOverlayVisible, shared by all overlays.
                    return standIn(zzaw.class, (n, a) -> n.equals("zzl") ? mOverlayVisible = (boolean) a[0] : n.equals("zzp") ? mOverlayVisible : null);
                default:
                    return null;
            }
        }));
    }

    /**
     * Taps a pin as the map would and idles so the screen it opens becomes current.
     */
    private void clickPin(AppDriver app, String title) throws Exception {
        mMarkerClicks.zzb(mPins.get(title));
        app.idle(500);
    }

    @Test
    public void mapShowsGuideAndMarkerPinsThatOpenTheirPagesAndSwitchesType() throws Exception {
        Settings.getInstance().setUserId("1");
        AppDriver app = AppDriver.launch();
        app.click("btn_map");
        MainActivity main = (MainActivity) app.current();
        GuideMapFrag mapFrag = (GuideMapFrag) main.getSupportFragmentManager().findFragmentById(R.id.fragment_container)
                .getChildFragmentManager().findFragmentById(R.id.map_fragment);
        // The fragment is handed the built map directly, because no real map ever becomes ready
        // here.
        mapFrag.onMapReady(map());
        app.idle(500);

        // Pins cover both guides and other markers such as the cafe and the entrance.
        assertTrue(mPins.keySet().containsAll(List.of("Garden Highlights Walk", "Seed Hunt", "Palm House Guide",
                "Medicinal Herbs Tour", "Giant Water Lily", "Garden Cafe", "Main Entrance")));
        assertEquals(52.3671, mPinOptions.get("Seed Hunt").getPosition().latitude, 1e-9);
        // The icon unwraps to its image path through the descriptor factory set in map().
        String lilyPin = (String) ObjectWrapper.unwrap(mPinOptions.get("Giant Water Lily").getIcon().zza());
        assertTrue(lilyPin, lilyPin.endsWith("pin_flower@2x.png"));

        // A guide's pin opens its detail page, Seed Hunt with id 102; a plain marker opens
        // MarkerPage titled with the marker's name, and back returns to the same main activity.
        clickPin(app, "Seed Hunt");
        assertTrue(app.current() instanceof GuideDetailActivity);
        assertEquals("102", app.current().getIntent().getStringExtra("com.cynovik.guide.id"));
        app.back();
        clickPin(app, "Giant Water Lily");
        assertTrue(app.current() instanceof MarkerPage);
        assertEquals("Giant Water Lily", app.current().getTitle().toString());
        app.back();
        assertSame(main, app.current());

        app.click("btn_map_settings");
        // Choosing hybrid sets the type and closes the settings panel, so the normal button is not
        // found until the panel opens again.
        app.click("btn_hybrid");
        assertEquals(GoogleMap.MAP_TYPE_HYBRID, mMapType);
        assertNull(app.find("btn_normal"));
        app.click("btn_map_settings");
        app.click("btn_normal");
        assertEquals(GoogleMap.MAP_TYPE_NORMAL, mMapType);

        app.click("btn_list");
        assertNotNull(app.find("Garden Highlights Walk"));
    }

    /**
     * Searches depth first with children in order, returning the first TextView whose text has the
     * same content as text, so spanned texts match too, or null.
     */
    private static View withText(View root, String text) {
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
            return root;
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = withText(((ViewGroup) root).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void tourTilesBecomeTheOfflineMapTypeOverTheGoogleMap() throws Exception {
        AppDriver app = AppDriver.launch();
        // The tile path is zoom 15, x 16838, y 10764; getTile takes x, y, zoom, so getTile(16838,
        // 10764, 15) reads this file's three bytes.
        File tile = LfyResource.getGuideFiles("101", "en", "tiles/15/16838/10764.png");
        tile.getParentFile().mkdirs();
        Files.write(tile.toPath(), new byte[]{1, 2, 3});

        MapToolbar toolbar = new MapToolbar(app.current(), map());
        View offline = withText(toolbar.getView(), app.current().getString(R.string.offline_map));
        View hybrid = withText(toolbar.getView(), app.current().getString(R.string.hybrid));
        // No overlay exists before a guide is set.
        assertNull(mOverlay);
        // Setting a guide that has tiles selects the offline map: the overlay shows and the type
        // stays normal.
        toolbar.setGuide(new Guide("101", "en", new PListDict()));
        assertTrue(offline.isSelected());
        assertTrue(mOverlayVisible);
        assertEquals(GoogleMap.MAP_TYPE_NORMAL, mMapType);
        TileProvider tiles = mOverlay.getTileProvider();
        assertArrayEquals(new byte[]{1, 2, 3}, tiles.getTile(16838, 10764, 15).data);
        // The neighbouring y 10765 has no file, so NO_TILE comes back.
        assertSame(TileProvider.NO_TILE, tiles.getTile(16838, 10765, 15));

        toolbar.getView().findViewById(R.id.btn_map_settings).performClick();
        assertEquals(View.VISIBLE, offline.getVisibility());
        // Hybrid hides the overlay and deselects and hides the offline choice; clicking offline
        // then brings the overlay back over a normal map.
        hybrid.performClick();
        assertEquals(GoogleMap.MAP_TYPE_HYBRID, mMapType);
        assertTrue(!mOverlayVisible && !offline.isSelected() && offline.getVisibility() == View.GONE);
        offline.performClick();
        assertTrue(mOverlayVisible);
        assertEquals(GoogleMap.MAP_TYPE_NORMAL, mMapType);
    }
}
