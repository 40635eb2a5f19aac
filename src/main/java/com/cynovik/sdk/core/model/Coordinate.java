/*
 * Immutable point of latitude, longitude and altitude, built from numbers or from a
 * comma-separated route string; altitude is 0 when not given.
 */
package com.cynovik.sdk.core.model;

import java.io.Serializable;

public class Coordinate implements Serializable {
    private static final long serialVersionUID = 1L;

    public final double latitude;
    public final double longitude;
    public final double altitude;

    public Coordinate(double latitude, double longitude, double altitude) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.altitude = altitude;
    }

    public Coordinate(double latitude, double longitude) {
        this(latitude, longitude, 0);
    }

    /**
     * Parses a route point "lat,lng" (an optional third part is the altitude).
     */
    public Coordinate(String point) {
        // Each part is trimmed, so "52.1, 4.3" gives 52.1 and 4.3; fewer than two parts throws
        // ArrayIndexOutOfBoundsException, and a non-number throws NumberFormatException.
        String[] parts = point.split(",");
        latitude = Double.parseDouble(parts[0].trim());
        longitude = Double.parseDouble(parts[1].trim());
        altitude = parts.length > 2 ? Double.parseDouble(parts[2].trim()) : 0;
    }
}
