package com.amazon.avod.content.smoothstream;

/**
 * How far downloaded fragments are checked before they are stored.
 */
public enum FragmentValidationMode {
    /** Not checked. */
    NONE,
    /** Only the fragment's boxes and headers are checked. */
    HEADER_ONLY,
    /** The headers and every sample of the fragment are checked. */
    ITERATE_SAMPLES
}
