package com.amazon.avod.ads.parser.vmap;

import com.amazon.avod.ads.parser.parsers.VmapError;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Thrown when a VMAP document is well-formed XML but breaks a rule of the VMAP structure. It is an
 * {@link XmlPullParserException}, so it fails the parse like any other malformed input.
 */
public class VmapException extends XmlPullParserException {
    private static final long serialVersionUID = 1L;

    private final VmapError mError;

    public VmapException(@Nonnull final VmapError error) {
        super(Preconditions.checkNotNull(error, "error").getMessage());
        mError = error;
    }

    /**
     * @return the VMAP rule that the document broke.
     */
    @Nonnull
    public VmapError getError() {
        return mError;
    }
}
