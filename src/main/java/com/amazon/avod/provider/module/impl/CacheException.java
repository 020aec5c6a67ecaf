package com.amazon.avod.provider.module.impl;

import javax.annotation.Nullable;

/**
 * Data could not be had from a pull-through cache; the cause is what loading it threw.
 */
public class CacheException extends Exception {
    public CacheException(@Nullable final String message, @Nullable final Throwable cause) {
        super(message, cause);
    }
}
