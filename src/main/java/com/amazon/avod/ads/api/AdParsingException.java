package com.amazon.avod.ads.api;

/**
 * This class represents any sort of exception or error with the XML parsing of the ad service component
 * of the codebase. Possible usage: 1) Resolving Vast Documents.
 *
 */
public class AdParsingException extends AdException {
    /**
     * A fixed serialization ID keeps serialized instances readable across builds; changing it
     * breaks older ones.
     */
    private static final long serialVersionUID = -1548658059561864572L;

    /**
     * Declared by retrieveAdInfo for a VAST document that cannot be parsed.
     */
    public AdParsingException() {
        super();
    }

    public AdParsingException(final String message) {
        super(message);
    }

    public AdParsingException(final String message, final Throwable cause) {
        super(message, cause);
    }

    public AdParsingException(final Throwable cause) {
        super(cause);
    }
}
