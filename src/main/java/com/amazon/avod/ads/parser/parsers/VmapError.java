package com.amazon.avod.ads.parser.parsers;

import javax.annotation.Nonnull;

/**
 * The rules of the VMAP structure that the parsers enforce, each with the message of the
 * {@link com.amazon.avod.ads.parser.vmap.VmapException} thrown when a document breaks it.
 */
public enum VmapError {
    ADSOURCE_MULTIPLE_CHILD_TAGS("An AdSource element must hold exactly one VASTAdData, CustomAdData or AdTagURI element");

    private final String mMessage;

    VmapError(@Nonnull final String message) {
        mMessage = message;
    }

    @Nonnull
    public String getMessage() {
        return mMessage;
    }
}
