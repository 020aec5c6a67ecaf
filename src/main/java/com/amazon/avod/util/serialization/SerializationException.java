package com.amazon.avod.util.serialization;

import javax.annotation.Nullable;

/**
 * An object could not be turned into bytes with Java serialization, or back.
 */
public class SerializationException extends Exception {
    public SerializationException(@Nullable final String message, @Nullable final Throwable cause) {
        super(message, cause);
    }
}
