package com.amazon.avod.ads.api;

/**
 * This class represents any sort of exception or error with the networking of the ad service component
 * of the codebase. Possible usage: 1) Resolving Vast Documents. 2) Sending Beacons.
 *
 */
public class AdNetworkException extends AdException {
    /**
     * A fixed serialization ID keeps serialized instances readable across builds; changing it
     * breaks older ones.
     */
    private static final long serialVersionUID = 588721250965863821L;

    /**
     * Thrown in this package by retrieveAdInfo and by every beacon send.
     */
    public AdNetworkException() {
        super();
    }

    public AdNetworkException(final String message) {
        super(message);
    }

    public AdNetworkException(final String message, final Throwable cause) {
        super(message, cause);
    }

    public AdNetworkException(final Throwable cause) {
        super(cause);
    }
}
