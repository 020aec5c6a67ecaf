package com.amazon.avod.playback.perf;

/**
 * A named point in the life of the app or of a playback that the {@link Profiler} can be told of (see
 * {@link Profiler#trigger(Marker)}); metrics start and stop on markers. Usually an enum constant; markers are
 * compared by identity.
 */
public interface Marker {
}
