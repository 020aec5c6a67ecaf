package com.amazon.avod.playback.perf;

/**
 * A detail that goes with a {@link Marker} when it is triggered, e.g. whether a cache hit or missed. Usually an
 * enum constant; extras are compared by identity.
 */
public interface Extra {
}
