/*
 * How a position is detected: by GPS, by beacons, or both.
 */
package com.cynovik.sdk.core.model;

public enum LocationDetectionMethod {
    GPS, BEACON, BOTH
}
