package com.amazon.avod.sdk;

import javax.annotation.Nonnull;

/**
 * Represents information about the status of a particular download key,
 * including its {@link DownloadState} and any error code.
 */
public class DownloadStatus {

    @Nonnull
    private final String mDownloadKey;

    @Nonnull
    private final DownloadState mState;

    private final int mErrorCode;

    /** Constructor providing all properties. */
    DownloadStatus(@Nonnull final String downloadKey, @Nonnull final DownloadState state,
            final int errorCode) {

        // Package-private, so only this package creates instances; the fields never change
        // afterwards.
        mDownloadKey = downloadKey;
        mState = state;
        mErrorCode = errorCode;
    }

    /**
     * Equality rests on the download key alone. Two statuses for the same key with different
     * states or error codes are equal, so a set keeps just one of them.
     */
    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        // Comparing classes rather than using instanceof means a subclass instance never equals an
        // instance of this class.
        if ((o == null) || (getClass() != o.getClass())) {
            return false;
        }

        final DownloadStatus that = (DownloadStatus) o;
        return mDownloadKey.equals(that.mDownloadKey);
    }

    /**
     * Gets the download key that this object represents.
     *
     * @return Not null.
     */
    @Nonnull
    public String getDownloadKey() {
        return mDownloadKey;
    }

    /**
     * Gets the error code associated with the download key that this object represents.
     *
     * @return The error code.
     */
    public int getErrorCode() {
        return mErrorCode;
    }

    /**
     * Gets the {@link DownloadState} of the download key that this object represents.
     *
     * @return Not null.
     */
    @Nonnull
    public DownloadState getState() {
        return mState;
    }

    @Override
    public int hashCode() {
        // Hashes only the key, matching equals.
        return mDownloadKey.hashCode();
    }

    @Override
    public String toString() {
        return "DownloadStatus{" +
                "mDownloadKey='" + mDownloadKey + '\'' +
                ", mState=" + mState +
                ", mErrorCode=" + mErrorCode +
                '}';
    }
}
