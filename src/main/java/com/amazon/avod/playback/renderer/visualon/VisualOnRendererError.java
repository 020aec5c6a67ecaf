/*
 * Enumerates the status and error codes the native VisualOn renderer reports, each pairing a
 * numeric code with a description; a static map built from all constants lets
 * VisualOnRendererException turn a raw native code back into a constant.
 */
package com.amazon.avod.playback.renderer.visualon;

import com.amazon.avod.media.error.MediaErrorCode;
import com.amazon.avod.media.error.StandardErrorCode;
import com.amazon.avod.media.framework.error.ErrorEnumUtils;
import com.amazon.avod.media.framework.error.MediaInternalErrorCode;

import java.util.Map;

import javax.annotation.Nonnull;

/**
 * Error codes & messages from the VisualOn video renderer
 */
public enum VisualOnRendererError implements ErrorEnumUtils.ErrorEnum, MediaInternalErrorCode {
    NO_ERROR(0, "VisualOn operation succeeded"),
    END_OF_SOURCE(1, "Reach the end of source"),
    RETRY(2, "The buffer was empty, try it again"),
    FORMAT_CHANGED(3, "Format was changed"),

    //add for buffer‘s state
    AUDIO_NOT_AVAILABLE(0x10, "Indicate audio is not available now"),
    VIDEO_NOT_AVAILABLE(0x11, "Indicate video is not available now"),
    NEED_FLUSH_BUFFER(0x12, "Indicate need flush buffer"),

    /**
     * Hex literals above 0x7FFFFFFF wrap to negative Java ints, so native codes must match these
     * constants as signed 32-bit values.
     */
    VIDEO_CODEC(0x80000004, "Error from video codec"),

    AUDIO_CODEC(0x80000005, "Error from audio codec"),

    OUT_OF_MEMORY(0x80000006, "Error is out of memory"),

    POINTER_INVOID(0x80000007, "The pointer is invoid"),

    /**
     * Indicate param id was not supported or invalid parameter
     */
    PARAM_INVALID(0x80000008, "The param id was not supported"),

    /**
     * Indicate the status is wrong
     */
    INVALID_STATUS(0x80000009, "The status is wrong"),

    NOT_IMPLEMENTED(0x8000000A, "The function was not implemented"),

    BUFFER_TOO_SMALL(0x8000000B, "The input buffer was too small"),

    TIMEOUT(0x8000000C, "It is out of time (late)"),

    WAITTIME(0x8000000D, "It is waiting reference time (elear)"),

    /**
     * VisualOnRendererException also falls back to this constant for any code found in neither its
     * license map nor this enum's map.
     */
    UNKNOWN(0x8000000E, "Unknow error"),

    JNI(0x8000000F, "JNI error"),

    SEEK_FAILED(0x80000010, "Seek failed");

    /**
     * Built once at class initialization from every constant returned by values(); the exception
     * class queries it by native code.
     */
    private static final Map<Integer, VisualOnRendererError> mErrorMap = ErrorEnumUtils.createErrorMap(values());

    public static Map<Integer, VisualOnRendererError> getErrorMap() {
        return mErrorMap;
    }

    private final int mErrorCode;
    private final String mDescription;

    VisualOnRendererError(final int errorCode, final String description) {
        mErrorCode = errorCode;
        mDescription = description;
    }

    @Override
    public String getDescription() {
        return mDescription;
    }

    @Override
    public int getErrorCode() {
        return mErrorCode;
    }

    @Override
    public MediaErrorCode getExternalCode() {
        // Every constant maps to the same external code, so outside callers see one renderer error
        // category and the detail lives in getErrorCode and toReportableString.
        return StandardErrorCode.PLAYBACK_RENDERER_ERROR;
    }

    @Nonnull
    @Override
    public String toReportableString() {
        // Uses the constant's name, so renaming a constant changes the reported string.
        return this.name();
    }
}
