package com.amazon.avod.identity;

import com.amazon.avod.core.MissingAuthTokenException;
import com.google.common.base.Optional;

import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.net.ssl.SSLException;

/**
 * Remembers the last exception whose cause chain maps to an ErrorType, so a later lookup can
 * report why the video region was not retrieved.
 */
public class VideoRegionNotRetrievedErrorHolder {
    
    /**
     * Error types which may be encountered when a request to retrieve the AppStartupConfig is made
     */
    public enum ErrorType {

        // SSLException
        SSL(SSLException.class, VideoRegion.NOT_RETRIEVED_SE),

        // UnknownHostException
        UnknownHost(UnknownHostException.class, VideoRegion.NOT_RETRIEVED_UHE),

        // SocketTimeoutException
        SocketTimeout(SocketTimeoutException.class, VideoRegion.NOT_RETRIEVED_STE),

        // MissingAuthTokenException
        MissingAuthToken(MissingAuthTokenException.class, VideoRegion.NOT_RETRIEVED_MATE);

        @Nonnull
        private final Class<? extends Throwable> mExceptionClass;

        @Nonnull
        private final VideoRegion.VideoRegionInfo mVideoRegionInfo;

        ErrorType(final Class<? extends Throwable> exceptionClass, @Nonnull final VideoRegion.VideoRegionInfo videoRegionInfo) {
            mExceptionClass = exceptionClass;
            mVideoRegionInfo = videoRegionInfo;
        }

        /**
         * @param throwable
         *            A {@link Throwable} which SHOULD hold the reason for why lastKnownVideoRegion could not be retrieved
         * @return The {@link ErrorType} which corresponds to the cause of the throwable, else null if does not map to any.
         */
        @Nullable
        public static ErrorType from(@Nonnull final Throwable throwable) {
            // The chain is walked from the outermost throwable inward, and the first level that
            // maps wins. The walk stops when getCause returns null.
            ErrorType retVal = null;
            Throwable currentThrowable = throwable;

            do {
                retVal = fromInternal(currentThrowable);
                currentThrowable = currentThrowable.getCause();
            } while ((retVal == null) && (currentThrowable != null));

            return retVal;
        }

        @Nullable
        private static ErrorType fromInternal(@Nonnull final Throwable throwable) {
            // Declaration order decides the result if a throwable is an instance of more than one
            // mapped class.
            for (ErrorType errorType : ErrorType.values()) {
                if (errorType.mExceptionClass.isInstance(throwable)) {
                    return errorType;
                }
            }
            return null;
        }
        
        @Nonnull
        public VideoRegion.VideoRegionInfo getVideoRegionInfo() {
            return mVideoRegionInfo;
        }
    }

    /**
     * The last recognized exception recorded, null if none has been recorded or it was cleared
     */
    @Nullable
    private Throwable mLastException = null;

    public void clearLastException() {
        mLastException = null;
    }
    
    /**
     * @return The last recorded ErrorType, absent if no exception has been recorded.
     */
    @Nonnull
    public Optional<VideoRegionNotRetrievedErrorHolder.ErrorType> getLastNotRetrievedErrorType() {
        // The stored throwable is mapped again on every call; absent when nothing is recorded or
        // after clearLastException.
        return (mLastException == null) ? Optional.<VideoRegionNotRetrievedErrorHolder.ErrorType>absent() :
                Optional.fromNullable(VideoRegionNotRetrievedErrorHolder.ErrorType.from(mLastException));
    }
    
    /**
     * Unrecognized throwables are dropped and leave any previously recorded exception in place.
     */
    public void setLastException(@Nonnull final Throwable throwable) {
        if (ErrorType.from(throwable) != null) {
            mLastException = throwable;
        }
    }
}
