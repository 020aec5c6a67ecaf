package com.amazon.avod.media.ads.internal;

import com.amazon.avod.media.error.MediaErrorCode;
import com.amazon.avod.media.error.StandardErrorCode;
import com.amazon.avod.media.framework.error.MediaException;
import com.amazon.avod.media.framework.error.MediaInternalErrorCode;

import javax.annotation.Nonnull;

/**
 * A failure of the ad playback (no usable media file, no presentation for a clip, an ad document
 * that cannot be had), reported to the playback like any media error, with the external code
 * {@link StandardErrorCode#AD_ERROR}.
 */
public class AdException extends MediaException {
    private static final long serialVersionUID = 1L;

    /**
     * The internal code of ad errors.
     */
    enum AdErrorCode implements MediaInternalErrorCode {
        AD_ERROR;

        @Override
        public MediaErrorCode getExternalCode() {
            return StandardErrorCode.AD_ERROR;
        }

        @Nonnull
        @Override
        public String toReportableString() {
            return String.format("AdError:%s", name());
        }
    }

    public AdException(final String message) {
        super(AdErrorCode.AD_ERROR, message, null);
    }

    /**
     * Wraps a failure of the ads library.
     */
    public AdException(@Nonnull final Throwable cause) {
        super(AdErrorCode.AD_ERROR, cause.getMessage(), cause);
    }
}
