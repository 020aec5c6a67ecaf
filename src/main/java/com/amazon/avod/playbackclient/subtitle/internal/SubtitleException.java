/*
 * Checked exception for subtitle failures that carries a SubtitleErrorCode classifying the failure
 * as a download, parsing or unknown problem, alongside the usual message and cause.
 */
package com.amazon.avod.playbackclient.subtitle.internal;

/**
 * This class is a wrapper for any subtitle related errors.
 */
public class SubtitleException extends Exception {
    private static final long serialVersionUID = 1L;
    private final SubtitleErrorCode mCode;

    /**
     * Supported error types of {@link SubtitleException}.
     */
    public enum SubtitleErrorCode {
        UNKNOWN,
        DOWNLOAD,
        PARSING
    }

    public SubtitleException() {
        this(SubtitleErrorCode.UNKNOWN);
    }

    /**
     * The code is stored as given with no null check, so getErrorCode returns whatever was passed
     * in, including null.
     */
    public SubtitleException(SubtitleErrorCode code) {
        this.mCode = code;
    }

    public SubtitleException(final SubtitleErrorCode code, final String detailMessage) {
        super(detailMessage);
        this.mCode = code;
    }

    public SubtitleException(final SubtitleErrorCode code, final String detailMessage, final Throwable throwable) {
        super(detailMessage, throwable);
        this.mCode = code;
    }

    public SubtitleException(final SubtitleErrorCode code, final Throwable throwable) {
        super(throwable);
        this.mCode = code;
    }

    public SubtitleErrorCode getErrorCode() {
        return mCode;
    }
}
