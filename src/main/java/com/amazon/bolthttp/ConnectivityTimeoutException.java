package com.amazon.bolthttp;

import java.io.IOException;

/**
 * Thrown when the device did not regain network connectivity within the connectivity timeout.
 */
public class ConnectivityTimeoutException extends IOException {
    private static final long serialVersionUID = 1L;

    public ConnectivityTimeoutException(final String message) {
        super(message);
    }
}
