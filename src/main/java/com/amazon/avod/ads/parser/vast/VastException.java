package com.amazon.avod.ads.parser.vast;

import com.amazon.avod.ads.parser.parsers.VastError;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Thrown when a VAST document is well-formed XML but breaks a rule of the VAST structure, such as
 * an Ad holding both a Wrapper and an InLine. It is an {@link XmlPullParserException}, so it fails
 * the parse like any other malformed input.
 */
public class VastException extends XmlPullParserException {
    private static final long serialVersionUID = 1L;

    private final VastError mError;

    public VastException(@Nonnull final VastError error) {
        super(Preconditions.checkNotNull(error, "error").getMessage());
        mError = error;
    }

    /**
     * @return the VAST rule that the document broke.
     */
    @Nonnull
    public VastError getError() {
        return mError;
    }
}
