package com.amazon.avod.core;

import java.io.IOException;

import javax.annotation.Nullable;

/**
 * A call that must be made for a customer was made while no customer is signed in.
 */
public class MissingCustomerException extends IOException {
    public MissingCustomerException(@Nullable final String message) {
        super(message);
    }

    public MissingCustomerException(@Nullable final String message, @Nullable final Throwable cause) {
        super(message, cause);
    }
}
