package com.amazon.asxr.positano.whispercache;

/**
 * WhisperCache is organized to separate Cache lists into separate segments. This allows
 * us to evict/insert content into the content cache corresponding to the value set for
 * the corresponding 'num' config for a given segment.
 *
 * This is deprecated since whispercache does not need to support segmenting, and instead
 * just sends a single cache list.
 *
 */
@Deprecated
public enum WhisperCacheSegment {
    /** Title cached due to user interaction */
    REACTIVE,
    /** Title cached based on userHistory */
    USER_HISTORY,
    /** Title cached based on predictions */
    PREDICTIVE,
    /** Segment which should be used by default when caching */
    DEFAULT,
}
