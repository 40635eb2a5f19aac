package com.cynovik.guide.map.tour;

/**
 * Offline tiles of a downloaded tour, drawn as a tile overlay.
 */
public interface TileProvider extends com.google.android.gms.maps.model.TileProvider {

    /**
     * @return whether the guide has tiles on this device
     */
    boolean isAvailable();

    float getMaximumZoom();

    float getMinimumZoom();
}
