/*
 * Wraps a native error code in a PlaybackException tagged NATIVE_PLAYBACK_ERROR, keeping the raw
 * code and building a readable message from it. The message text is looked up in
 * OMXILPlaybackError first, then LicenseError, and otherwise printed as unrecognized hex.
 * getErrorCode, by contrast, reports a LicenseError only when the code matches one and otherwise
 * defers to the base class.
 */
package com.amazon.avod.playback.renderer.tate;

import com.amazon.avod.media.framework.error.LicenseError;
import com.amazon.avod.media.framework.error.MediaInternalErrorCode;
import com.amazon.avod.playback.PlaybackException;

/**
 * Represents an exception thrown by OpenMax based renders/codecs
 */
public class OMXILPlaybackException extends PlaybackException {
    /**
     * These hold the same codes as the matching OMXILPlaybackError IDs, written as uppercase hex
     * text.
     */
    public static final String OMX_MEDIA_SERVER_DIED = "0xBAD00003";
    public static final String OMX_TIMEOUT = "0x80001011";
    public static final String ANDROID_UNKNOWN_ERROR = "0x80000000";
    
    private static final long serialVersionUID = 1L;

    private int mNativeErrorCode = 0;

    /**
     * In most cases, the {@code nativeErrorCode} will map to one of the
     * {@link OMXILPlaybackError} constants.
     */
    public OMXILPlaybackException(final String message, final int nativeErrorCode) {
        super(PlaybackError.NATIVE_PLAYBACK_ERROR, message + ": " + mapErrorCodeToDescription(nativeErrorCode));
        mNativeErrorCode = nativeErrorCode;
    }
    
    private static String mapErrorCodeToDescription(final int errorCode) {
        // Example: 0x80001011 matches OMXILPlaybackError, giving "<message>: error 0x80001011:
        // OMX_TIMEOUT: ...", while an unlisted code 0x1234 gives "<message>: unrecognized error
        // 0x1234".
        return OMXILPlaybackError.matchesErrorCode(errorCode) ? OMXILPlaybackError.fromErrorCode(errorCode).toString() :
            LicenseError.matchesErrorCode(errorCode) ? LicenseError.fromErrorCode(errorCode).toString() 
                : String.format("unrecognized error 0x%x", errorCode);
    }

    @Override
    public MediaInternalErrorCode getErrorCode() {
        return LicenseError.matchesErrorCode(mNativeErrorCode)
                ? LicenseError.fromErrorCode(mNativeErrorCode) : super.getErrorCode();
    }

    @Override
    public int getIntegerErrorCode() {
        return mNativeErrorCode;
    }

    public int getNativeErrorCode() {
        return mNativeErrorCode;
    }
}
