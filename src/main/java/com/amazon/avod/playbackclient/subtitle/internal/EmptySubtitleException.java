package com.amazon.avod.playbackclient.subtitle.internal;

/**
 * Error thrown when a subtitle download is valid but does not contain useful data (e.g. empty
 * document).
 */
public class EmptySubtitleException extends SubtitleException {
    private static final long serialVersionUID = 1;

    /**
     * All constructors pass straight through to SubtitleException. The type alone marks a download
     * that was valid but empty.
     */
    public EmptySubtitleException(final SubtitleErrorCode code, final String message) {
        super(code, message);
    }

    public EmptySubtitleException(final SubtitleErrorCode code, final String message, final Throwable cause) {
        super(code, message, cause);
    }

    public EmptySubtitleException(final SubtitleErrorCode code, final Throwable cause) {
        super(code, cause);
    }
}
