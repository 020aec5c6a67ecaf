// Stand-in for the cloud SDK (com.amazonaws.*), the maker's library that no package registry serves here.
// Written from the callers in this project. Records stay on the device; anything sent goes only to an
// endpoint given by a setting (a Java system property) that must name this machine.
package com.amazonaws;

/**
 * A failure of a client call (bad input, storage or connection problem).
 */
public class AmazonClientException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public AmazonClientException(final String message) {
        super(message);
    }

    public AmazonClientException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
