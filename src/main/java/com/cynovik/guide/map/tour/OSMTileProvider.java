/*
 * Serves offline map tiles from the guide's map.mbtiles SQLite file. The constructor opens the
 * file read-only and reads the lowest and highest zoom levels. getTile turns each map tile request
 * into a row lookup. If the file is missing, the provider stays unavailable and returns NO_TILE.
 */
package com.cynovik.guide.map.tour;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.android.gms.maps.model.Tile;
import com.cynovik.sdk.core.model.Guide;

import java.io.File;

/**
 * OpenStreetMap tiles of the tour area in the guide's "map.mbtiles" (an MBTiles SQLite database:
 * table tiles(zoom_level, tile_column, tile_row, tile_data), rows numbered from the south).
 */
public class OSMTileProvider implements TileProvider {
    private static final int TILE_SIZE = 256;
    /**
     * Remains null when the guide has no map.mbtiles; closeDatabase then does nothing.
     */
    private SQLiteDatabase mDatabase;
    private float mMinZoom;
    private float mMaxZoom;

    public OSMTileProvider(Guide guide) {
        File file = guide.getFile("map.mbtiles");
        if (!file.isFile()) {
            return;
        }
        mDatabase = SQLiteDatabase.openDatabase(file.getAbsolutePath(), null, SQLiteDatabase.OPEN_READONLY);
        // The zoom range of the stored tiles becomes the provider's minimum and maximum zoom.
        try (Cursor cursor = mDatabase.rawQuery("SELECT MIN(zoom_level), MAX(zoom_level) FROM tiles", null)) {
            if (cursor.moveToFirst()) {
                mMinZoom = cursor.getInt(0);
                mMaxZoom = cursor.getInt(1);
            }
        }
    }

    @Override
    public boolean isAvailable() {
        return mDatabase != null && mDatabase.isOpen();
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
        if (!isAvailable()) {
            return NO_TILE;
        }
        // Flips y from the map's north-first numbering to MBTiles rows counted from the south. For
        // example, at zoom 2, y 0 becomes row 3.
        int row = (1 << zoom) - 1 - y;
        try (Cursor cursor = mDatabase.rawQuery(
                "SELECT tile_data FROM tiles WHERE zoom_level = ? AND tile_column = ? AND tile_row = ?",
                new String[]{String.valueOf(zoom), String.valueOf(x), String.valueOf(row)})) {
            // A tile absent from the table yields NO_TILE.
            return cursor.moveToFirst() ? new Tile(TILE_SIZE, TILE_SIZE, cursor.getBlob(0)) : NO_TILE;
        }
    }

    public void closeDatabase() {
        if (mDatabase != null) {
            mDatabase.close();
        }
    }
}
