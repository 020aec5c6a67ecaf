package com.amazon.avod.media.framework.error;

/**
 * A renderer reported a timestamp that cannot be used, such as zero or a negative value.
 */
public class InvalidRendererTimestampException extends Exception {
    private static final long serialVersionUID = 1L;

    public InvalidRendererTimestampException(final String message) {
        super(message);
    }
}
