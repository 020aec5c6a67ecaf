package com.amazon.avod.media.service;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

import javax.annotation.Nonnull;

/**
 * Supported errors from the PlaybackHealthService
 */
public class PlaybackHealthServiceError {

    /**
     * Known codes map to a fixed description. Any other code falls back to the message carried in
     * the response.
     */
    static final ImmutableMap<Integer, String> mErrorMessageMap = ImmutableMap.<Integer, String>builder()
            .put(1, "CDNSelectionService Failure; Call timeouts, service down, etc")
            .put(2, "Invalid ATVPlaybackHealthService Request; Session context missing values or having incorrect keys")
            .put(3, "Parsing Failure; Invalid JSON received by Playback Health Service")
            .build();

    /**
     * Gets the error message from a receieved PlaybackHealthServiceResponse
     * @param playbackHealthServiceResponse The response carrying the error information
     * @return The error message as a string
     * @throws PlaybackHealthServiceException if the response has no error information
     */
    public static String getErrorMessage(@Nonnull final PlaybackHealthServiceResponse playbackHealthServiceResponse)
            throws PlaybackHealthServiceException {
        Preconditions.checkNotNull(playbackHealthServiceResponse, "response");

        final PlaybackHealthServiceResponse.ErrorInfo errorInfo = playbackHealthServiceResponse.getErrorInfo();

        // The controller only calls this after hasErrorMessage, so it never reaches this throw.
        if (errorInfo == null) {
            throw new PlaybackHealthServiceException("errorInfo cannot be null");
        }

        final int errorCode = errorInfo.getErrorCode();

        // For example, code 2 returns the fixed request-error text, while code 7 returns the
        // ErrorInfo's own message.
        return mErrorMessageMap.containsKey(errorCode) ? mErrorMessageMap.get(errorCode) : errorInfo.getErrorMessage();
    }
}
