package com.amazon.avod.identity;

import com.amazon.avod.core.InitializationErrorCode;

import javax.annotation.Nonnull;

/**
 * Told when the application failed to initialize, e.g. to show the error to the user.
 */
public interface AppInitializationListener {
    /**
     * @param errorCode why initialization failed
     */
    void onInitializationError(@Nonnull InitializationErrorCode errorCode);
}
