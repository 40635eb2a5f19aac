/*
 * Serves the tour's PNG tiles straight from the guide's "tiles" directory. The constructor derives
 * the zoom range from the numeric subdirectory names, and getTile reads one file per request.
 */
package com.cynovik.guide.map.tour;

import com.google.android.gms.maps.model.Tile;
import com.cynovik.sdk.core.model.Guide;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;

/**
 * The tour's own map: 256 px PNG tiles in the guide's files as "tiles/&lt;zoom&gt;/&lt;x&gt;/&lt;y&gt;.png"
 * (Google/OSM numbering, y from the north).
 */
public class TourMapTileProvider implements TileProvider {
    private static final int TILE_SIZE = 256;
    private final File mTilesDir;
    /**
     * Starts from opposite extremes so that any numeric directory narrows the range; with none,
     * max stays below min.
     */
    private int mMinZoom = Integer.MAX_VALUE;
    private int mMaxZoom = Integer.MIN_VALUE;

    public TourMapTileProvider(Guide guide) {
        mTilesDir = guide.getFile("tiles");
        String[] zooms = mTilesDir.list();
        if (zooms != null) {
            for (String zoom : zooms) {
                // Names that are not all digits are skipped; for example, directories "12" and
                // "15" give zooms 12 to 15.
                if (zoom.matches("\\d+")) {
                    mMinZoom = Math.min(mMinZoom, Integer.parseInt(zoom));
                    mMaxZoom = Math.max(mMaxZoom, Integer.parseInt(zoom));
                }
            }
        }
    }

    @Override
    public boolean isAvailable() {
        // False when no numeric zoom directory exists.
        return mMaxZoom >= mMinZoom;
    }

    @Override
    public float getMaximumZoom() {
        return mMaxZoom;
    }

    @Override
    public float getMinimumZoom() {
        return mMinZoom;
    }

    @Override
    public Tile getTile(int x, int y, int zoom) {
        // Uses the requested x, y and zoom unchanged, since the files already use north-first
        // numbering.
        File file = new File(mTilesDir, zoom + "/" + x + "/" + y + ".png");
        if (!file.isFile()) {
            return NO_TILE;
        }
        try {
            return new Tile(TILE_SIZE, TILE_SIZE, FileUtils.readFileToByteArray(file));
        } catch (IOException e) {
            // An unreadable file is treated like a missing tile.
            return NO_TILE;
        }
    }
}
