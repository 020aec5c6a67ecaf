package com.amazon.avod.content.exceptions;

import com.amazon.avod.content.ContentException;
import com.amazon.avod.content.smoothstream.SmoothStreamingURI;
import com.amazon.avod.media.framework.error.MediaException;
import com.amazon.avod.util.URLUtils;
import com.google.common.base.Preconditions;

import javax.annotation.Nullable;

/**
 * Exception signaling data for a given URL is not retrievable or is corrupt.
 */
public class CorruptDataStreamException extends ContentException {

    private static final long serialVersionUID = -5961642606963817974L;
    /**
     * Kept so callers can reach the asset URI itself, not just the URL string given to the base
     * class.
     */
    private final SmoothStreamingURI mSsUri;

    /**
     * @param cause The exception that has caused the corrupt data stream error.
     * @param ssUri SSURI of the asset.
     * @param fileName File name for the asset.
     */
    public CorruptDataStreamException(final MediaException cause, final SmoothStreamingURI ssUri, @Nullable final String fileName) {
        // Delegates with no message; the cause, URI and file name are handled exactly as in the
        // full constructor.
        this(null, cause, ssUri, fileName);
    }

    /**
     * @param message Message.
     * @param cause The exception that has caused the corrupt data stream error.
     * @param ssUri SSURI of the asset.
     * @param fileName File name for the asset.
     */
    public CorruptDataStreamException(@Nullable final String message, final MediaException cause, final SmoothStreamingURI ssUri, @Nullable final String fileName) {
        // ssUri is dereferenced before the base constructor runs, so it must not be null. The
        // error code is always CDN_ERROR, and the URL passed up comes from
        // URLUtils.nullWhenMalformed.
        super(ContentError.CDN_ERROR, message, cause, URLUtils.nullWhenMalformed(ssUri.getAbsoluteUrl(fileName)));
        mSsUri = ssUri;
    }

    @Override
    public MediaException getCause() {
        //noinspection ConstantConditions
        synchronized (this) {
            Throwable t = super.getCause();
            // Fails with IllegalStateException rather than ClassCastException if the stored cause
            // is not a MediaException.
            Preconditions.checkState(t instanceof MediaException, "Can only have a MediaException here!");
            return (MediaException) t;
        }
    }

    /**
     * @return The SS URI
     */
    public SmoothStreamingURI getURI() {
        return mSsUri;
    }
}
