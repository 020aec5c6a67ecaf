package com.amazon.avod.location;

/**
 * Why no location could be had.
 */
public enum LocationFailure {
    /** No location came within the time allowed. */
    TIMEOUT,
    /** The location service has no location to give (disabled, or no provider). */
    LOCATION_UNAVAILABLE
}
