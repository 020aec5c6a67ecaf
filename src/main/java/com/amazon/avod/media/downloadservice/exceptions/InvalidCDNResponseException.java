package com.amazon.avod.media.downloadservice.exceptions;

/**
 * The CDN answered with a response that cannot be used, such as a wrong content length.
 */
public class InvalidCDNResponseException extends Exception {
    private static final long serialVersionUID = 1L;

    public InvalidCDNResponseException(final String message) {
        super(message);
    }
}
