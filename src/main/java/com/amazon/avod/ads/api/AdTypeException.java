package com.amazon.avod.ads.api;

/**
 * This exception represents invalid or bad ad types within the ad manifest.
 *
 */
public class AdTypeException extends AdException {
    /**
     * A fixed serialization ID keeps serialized instances readable across builds; changing it
     * breaks older ones.
     */
    private static final long serialVersionUID = -5395880860351914228L;

    /**
     * Covers ad types in the manifest that are unknown or invalid.
     */
    public AdTypeException() {
        super();
    }

    public AdTypeException(final String message) {
        super(message);
    }

    public AdTypeException(final String message, final Throwable cause) {
        super(message, cause);
    }

    public AdTypeException(final Throwable cause) {
        super(cause);
    }
}
