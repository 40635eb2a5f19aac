/*
 * Static helpers: URL encoding, spherical Mercator tile and pixel maths with 256-pixel tiles,
 * conversion between LatLng and Coordinate, choosing a fragment for a mapped location, showing
 * text as HTML or linkified plain text, and judging whether a drawable or a colour is dark. The
 * integer-zoom methods read tile counts from MAX_TILES, so zoom must lie in 0 to 25; the
 * float-zoom methods compute 2^zoom instead.
 */
package com.cynovik.guide.util;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.util.Linkify;
import android.util.TypedValue;

import androidx.core.text.HtmlCompat;
import androidx.core.text.util.LinkifyCompat;
import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.model.LatLng;
import com.cynovik.guide.fragment.ContentFragment;
import com.cynovik.guide.fragment.SimpleWebViewFragment;
import com.cynovik.sdk.core.model.Coordinate;
import com.cynovik.sdk.core.model.tour.MappedLocation;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public class Utils {

    // Maximum tiles for a zoom index
    private static final int[] MAX_TILES = {1, 2, 4, 8, 16, 32, 64, 128, 256, 512, 1024, 2048, 4096, 8192, 16384, 32768, 65536, 131072, 262144,
            524288, 1048576, 2097152, 4194304, 8388608, 16777216, 33554432};

    public static String encodeWithoutExceptions(String input) {
        try {
            // UTF-8 is a charset every Java platform must support; spaces come out as "+".
            return URLEncoder.encode(input, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            throw new RuntimeException("encode params with utf8 failed: " + input);
        }
    }

    public static int getTileX(LatLng latLng, int zoom) {
        int maxTiles = MAX_TILES[zoom];
        // Example: longitude 0 at zoom 2 gives (180 / 360) × 4 = 2.
        int tileX = (int) Math.floor(((latLng.longitude + 180.0) / 360.) * maxTiles);
        // Clamping keeps longitude 180, which would give maxTiles, on the last tile.
        return Math.min(maxTiles - 1, Math.max(0, tileX));
    }

    public static int getTileY(LatLng latLng, int zoom) {
        double latRad = Math.toRadians(latLng.latitude);
        // Example: latitude 0 makes the log term log(0 + 1) = 0, so zoom 1 gives (1 / 2) × 2 = 1,
        // the lower half.
        int tileY = (int)Math.floor((1.0 - Math.log(Math.tan(latRad) + 1.0 / Math.cos(latRad)) / Math.PI) / 2 * MAX_TILES[zoom]);
        return Math.min(MAX_TILES[zoom] - 1, Math.max(0, tileY));
    }

    public static int getPointX(LatLng latLng, int zoom) {
        // Same projection as getTileX but in pixels and without clamping: longitude 0 at zoom 0
        // gives 128.
        return (int) ((latLng.longitude + 180.0) / 360 * MAX_TILES[zoom] * 256);
    }

    public static int getPointY(LatLng latLng, int zoom) {
        double latRad = Math.toRadians(latLng.latitude);
        return (int)((1.0 - Math.log(Math.tan(latRad) + 1.0 / Math.cos(latRad)) / Math.PI) / 2 * MAX_TILES[zoom] * 256);
    }

    /**
     * Fractional zoom version, returning unrounded double pixels.
     */
    public static double getPointX(LatLng latLng, float zoom) {
        return (latLng.longitude + 180.0) / 360 * Math.pow(2, zoom) * 256;
    }

    public static double getPointY(LatLng latLng, float zoom) {
        double latRad = Math.toRadians(latLng.latitude);
        return (1.0 - Math.log(Math.tan(latRad) + 1.0 / Math.cos(latRad)) / Math.PI) / 2 * Math.pow(2, zoom) * 256;
    }

    public static double tile2lon(int x, int z) {
        // Gives the west edge of tile x: x 2 at z 2 gives 2 / 4 × 360 − 180 = 0.
        return x / Math.pow(2.0, z) * 360.0 - 180;
    }

    public static double tile2lat(int y, int z) {
        // Gives the north edge of tile row y; y 0 makes n = π and about 85.05 degrees, the
        // projection's top.
        double n = Math.PI - (2.0 * Math.PI * y) / Math.pow(2.0, z);
        return Math.toDegrees(Math.atan(Math.sinh(n)));
    }

    public static int getPixelFromDp(Resources res, int dp) {
        // The cast drops any fraction of a pixel.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, res.getDisplayMetrics());
    }

    public static LatLng toLatLng(Coordinate coordinate) {
        return new LatLng(coordinate.latitude, coordinate.longitude);
    }

    public static Coordinate toCoordinate(LatLng latLng) {
        return new Coordinate(latLng.latitude, latLng.longitude);
    }

    public static Fragment getLocationFragment(MappedLocation location, int index, boolean hasTitle, int count) {
        // A local page wins over the image and audio content.
        if (location.getLocalPageUrl() != null) {
            return SimpleWebViewFragment.newInstance(location.getTitle(), location.getLocalPageUrl(), false, count);
        } else {
            return ContentFragment.newInstance(hasTitle ? location.getTitle() : null,
                    location.getSubtitle(),
                    0,
                    location.getLocalImageUrl(),
                    index,
                    location.getLocalAudioUrl(),
                    count);
        }
    }

    /**
     * Any "<" followed by one or more non-">" characters and a ">" counts as a tag, so "1 < 2 > 0"
     * is also taken as HTML.
     */
    private static final Pattern htmlTagPattern = Pattern.compile("<[^>]+>");

    public static CharSequence getTextOrHtml(String text) {
        // Null, empty and whitespace-only text all give an empty result.
        if (StringUtils.isBlank(text)){
            return "";
        }
        boolean isHtml = htmlTagPattern.matcher(text).find();
        if (isHtml) {
            // Flag 0 is the legacy HTML parsing mode.
            return HtmlCompat.fromHtml(text, 0);
        } else {
            Spannable textSpan = new SpannableString(text);
            // Only web URLs become links; plain text gets no other markup.
            LinkifyCompat.addLinks(textSpan, Linkify.WEB_URLS);
            return textSpan;
        }
    }

    public static boolean isImageDark(Drawable drawable) {
        int width = drawable.getIntrinsicWidth();
        int height = drawable.getIntrinsicHeight();

        // If image is empty / missing, draw it into a 1x1 bitmap.
        if (width <= 0 || height <= 0) {
            // A drawable without intrinsic size is drawn into one pixel, which decides the result
            // on its own.
            width = height = 1;
        }

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);

        int darkPixels = 0;
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                // Fully transparent pixels have red, green and blue 0 and so count as dark; alpha
                // is not considered.
                if (isColorDark(bitmap.getPixel(x, y))) {
                    darkPixels++;
                }
            }
        }

        // at least 45% dark pixels => dark
        return darkPixels >= width * height * 0.45;
    }

    public static boolean isColorDark(int color) {
        // Weights the channels by 0.299, 0.587 and 0.114: white gives 0, pure red 255 gives 1 −
        // 0.299 = 0.701, which is dark.
        double darkness = 1 - (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255;
        return darkness >= 0.5;
    }
}
