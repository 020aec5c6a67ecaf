package com.amazon.avod.media.service;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A PlaybackHealthServiceResponse is the response that the PlaybackHealthServiceController receives after communication with
 * the PlaybackHealthService.
 */
public class PlaybackHealthServiceResponse {

    /**
     * All fields are final and the list is immutable, so a response cannot change after
     * construction.
     */
    private final boolean mShouldCallPrs;
    private final boolean mShouldClosePlayer;
    private final ImmutableList<CdnInfo> mCdnInfoList;
    private final ErrorInfo mErrorInfo;
    /**
     * Seconds until the next query, as sent by the service. Zero or negative values are not
     * rejected here; the controller applies its minimum.
     */
    private final int mHeartbeat;

    /**
     * Playback Health Service Response.
     * @param shouldCallPrs A boolean that indicates if the PRS should be called
     * @param shouldClosePlayer A boolean that indicates if the player should be closed
     * @param cdnInfoList A List of {@link CdnInfo}
     * @param errorInfo The {@link ErrorInfo} describing a possible error when talking to PHS
     * @param heartbeat The heartbeat in seconds when PHS should be queried again
     */
    public PlaybackHealthServiceResponse(final boolean shouldCallPrs, final boolean shouldClosePlayer,
                                         @Nonnull final ImmutableList<CdnInfo> cdnInfoList, @Nullable final ErrorInfo errorInfo,
                                         final int heartbeat) {
        mShouldCallPrs = shouldCallPrs;
        mShouldClosePlayer = shouldClosePlayer;
        // Must not be null but may be empty.
        mCdnInfoList = Preconditions.checkNotNull(cdnInfoList, "cdnInfoList");
        // Null means no error. hasErrorMessage and PlaybackHealthServiceError both depend on this.
        mErrorInfo = errorInfo;
        mHeartbeat = heartbeat;
    }

    public ImmutableList<CdnInfo> getCdnInfoList() {
        return mCdnInfoList;
    }

    @Nullable
    public ErrorInfo getErrorInfo() {
        return mErrorInfo;
    }

    public int getHeartbeat() {
        return mHeartbeat;
    }

    public boolean hasErrorMessage() {
        return mErrorInfo != null;
    }

    public boolean shouldCallPrs() {
        return mShouldCallPrs;
    }

    public boolean shouldClosePlayer() {
        return mShouldClosePlayer;
    }

    /**
     * Wrapper around Cdn information.
     */
    static final class CdnInfo {
        private final String mCdnName;
        /**
         * Stored without any range check.
         */
        private final double mCdnWeight;

        public CdnInfo(@Nonnull final String cdnName, final double cdnWeight) {
            mCdnName = Preconditions.checkNotNull(cdnName, "cdnName");
            mCdnWeight = cdnWeight;
        }

        public String getCdnName() {
            return mCdnName;
        }

        public double getCdnWeight() {
            return mCdnWeight;
        }
    }

    /**
     * A basic wrapper around error information.
     */
    static final class ErrorInfo {
        private final int mErrorCode;
        private final String mErrorMessage;

        public ErrorInfo(final int errorCode, @Nonnull final String errorMessage) {
            mErrorCode = errorCode;
            // Required because PlaybackHealthServiceError returns this text for codes it does not
            // recognize.
            mErrorMessage = Preconditions.checkNotNull(errorMessage, "errorMessage");
        }

        public int getErrorCode() {
            return mErrorCode;
        }

        public String getErrorMessage() {
            return mErrorMessage;
        }
    }
}
