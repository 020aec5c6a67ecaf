package com.amazon.avod.ads.parser.vmap;

/**
 * The values of the {@code event} attribute of a VMAP {@code Tracking} element; the names are the
 * attribute values.
 */
public enum VmapTrackingEventType {
    breakStart,
    breakEnd,
    error
}
