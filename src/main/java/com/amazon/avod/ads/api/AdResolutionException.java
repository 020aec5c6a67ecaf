package com.amazon.avod.ads.api;

/**
 * This class represents any sort of exception or error with the resolving of the ad service component
 * of the codebase. Possible usage: 1) Resolving Vast Documents.
 *
 */
public class AdResolutionException extends AdException {
    /**
     * A fixed serialization ID keeps serialized instances readable across builds; changing it
     * breaks older ones.
     */
    private static final long serialVersionUID = 3768655155336485572L;

    /**
     * A sibling of the network and parsing exceptions, for failures while resolving a document.
     */
    public AdResolutionException() {
        super();
    }

    public AdResolutionException(final String message) {
        super(message);
    }

    public AdResolutionException(final String message, final Throwable cause) {
        super(message, cause);
    }

    public AdResolutionException(final Throwable cause) {
        super(cause);
    }
}
