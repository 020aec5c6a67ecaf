package com.amazon.avod.core;

import java.io.IOException;

import javax.annotation.Nullable;

/**
 * A service answered without the body the call expects.
 */
public class MissingResponseBodyException extends IOException {
    public MissingResponseBodyException(@Nullable final String message) {
        super(message);
    }

    public MissingResponseBodyException(@Nullable final String message, @Nullable final Throwable cause) {
        super(message, cause);
    }
}
