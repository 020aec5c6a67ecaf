package com.amazon.avod.playback.renderer.visualon;

import com.amazon.avod.media.framework.error.ErrorEnumUtils;
import com.amazon.avod.media.framework.error.LicenseError;
import com.amazon.avod.media.framework.error.MediaException;
import com.amazon.avod.media.framework.error.MediaInternalErrorCode;
import com.google.common.base.Preconditions;

import java.util.Map;

import javax.annotation.Nonnull;

/**
 * An exception class to wrap native layer errors occurring in the VisualOnRenderer.
 */
public class VisualOnRendererException extends MediaException {
    private static final long serialVersionUID = 1L;

    public VisualOnRendererException(@Nonnull final String description,
                                     final int errorCode) {
        // The raw errorCode is not kept. Only the mapped internal code and the description
        // survive, and there is no cause.
        super(fromErrorCode(errorCode, VisualOnRendererError.getErrorMap(), LicenseError.getErrorMap()),
                description,
                null);
    }

    /**
     * Returns the media error code corresponding to the given native error code.
     * @param code the native error code.
     * @param visualOnErrorMap an error map of native visual on error codes.
     * @param licenseErrorMap an error map of native visual on license error codes.
     * @return the media error code
     */
    @Nonnull
    private static MediaInternalErrorCode fromErrorCode(final int code,
                                                        @Nonnull final Map<Integer, VisualOnRendererError> visualOnErrorMap,
                                                        @Nonnull final Map<Integer, LicenseError> licenseErrorMap) {
        Preconditions.checkNotNull(licenseErrorMap);
        Preconditions.checkNotNull(visualOnErrorMap);

        // License codes are checked first, so a value present in both maps resolves to the license
        // error.
        if (licenseErrorMap.containsKey(code)) {
            return licenseErrorMap.get(code);
        }
        else if (visualOnErrorMap.containsKey(code)) {
            return ErrorEnumUtils.fromErrorCode(code, visualOnErrorMap);
        }
        else {
            // Any code found in neither map becomes UNKNOWN, and the original number is lost.
            return VisualOnRendererError.UNKNOWN;
        }
    }
}
