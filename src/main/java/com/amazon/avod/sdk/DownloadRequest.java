package com.amazon.avod.sdk;

/**
 * An object to represent requesting a download.
 */
public class DownloadRequest {
    /**
     * Title and owner are final and never null once built through the Builder, which keeps equals
     * and hashCode stable.
     */
    private final String mTitleId;
    private final String mOwnerId;
    /**
     * Kept as the SDK string; getDownloadLocation converts it back on each call.
     */
    private final String mSdkDownloadLocation;
    private final String mDownloadRoot;
    /**
     * Optional fields stay null unless set, and the deprecated setters can still change them after
     * construction.
     */
    private String mDownloadQuality;
    private String mAppSpecificId;
    private String mAudioLanguage;
    private DownloadNotificationVisibility mNotificationVisibility;

    /**
     * This constructor is deprecated, use {@link com.amazon.avod.sdk.DownloadRequest.Builder}.
     *
     * @param titleId The title ID of the video of interest.
     * @param ownerId Owner of the download.
     * @param downloadLocation The location to store the download. Can be internal private
     *                         storage or the SD card.
     * @param downloadRoot The root of a series of nested directories to store the download.
     */
    @Deprecated
    public DownloadRequest(final String titleId,
                           final String ownerId,
                           final DownloadLocation downloadLocation,
                           final String downloadRoot) {
        // A null downloadRoot throws NullPointerException from setDownloadRoot, unlike the Builder
        // path, where the root may be left unset.
        this(new Builder(titleId, ownerId, downloadLocation).setDownloadRoot(downloadRoot));
    }

    private DownloadRequest(final Builder builder) {
        mTitleId = builder.mTitleId;
        mOwnerId = builder.mOwnerId;
        mSdkDownloadLocation = builder.mSdkDownloadLocation;
        mDownloadRoot = builder.mDownloadRoot;
        mDownloadQuality = builder.mDownloadQuality;
        mAppSpecificId = builder.mAppSpecificId;
        mAudioLanguage = builder.mAudioLanguage;
        mNotificationVisibility = builder.mNotificationVisibility;
    }

    /**
     * Unset optional fields print as null.
     */
    @Override
    @SuppressWarnings("StringBufferReplaceableByString")
    public String toString() {
        final StringBuilder builder = new StringBuilder();
        builder.append("DownloadRequest{");
        builder.append("mTitleId='");
        builder.append(mTitleId);
        builder.append('\'');
        builder.append(", mOwnerId='");
        builder.append(mOwnerId);
        builder.append('\'');
        builder.append(", mSdkDownloadLocation=");
        builder.append(mSdkDownloadLocation);
        builder.append(", mDownloadRoot='");
        builder.append(mDownloadRoot);
        builder.append('\'');
        builder.append(", mDownloadQuality='");
        builder.append(mDownloadQuality);
        builder.append('\'');
        builder.append(", mAppSpecificId='");
        builder.append(mAppSpecificId);
        builder.append('\'');
        builder.append(", mAudioLanguage='");
        builder.append(mAudioLanguage);
        builder.append('\'');
        builder.append(", mNotificationVisibility='");
        builder.append(mNotificationVisibility);
        builder.append('\'');
        builder.append('}');
        return builder.toString();
    }

    @Override
    public boolean equals(final Object object) {
        if (this == object) {
            return true;
        }

        if (object == null || getClass() != object.getClass()) {
            return false;
        }

        final DownloadRequest that = (DownloadRequest) object;

        // Only title and owner count. Two requests that differ only in location, quality,
        // language, root, id or visibility are equal.
        return mTitleId.equals(that.mTitleId)
                && mOwnerId.equals(that.mOwnerId);
    }

    @Override
    public int hashCode() {
        int result = mTitleId.hashCode();
        result = 31 * result + mOwnerId.hashCode();
        return result;
    }

    /**
     * @return The app-specific ID associated with this title.
     */
    public String getAppSpecificId() {
        return mAppSpecificId;
    }

    /**
     * This method is only kept for maintaining backwards compatibility. USE {@link #getTitleId()} instead.
     *
     * @return The title identifier of the video.
     * @deprecated Use {@link #getTitleId()} instead.
     */
    @Deprecated
    public String getAsin() {
        return mTitleId;
    }

    /**
     * @return The preferred audio language for this download.
     */
    public String getAudioLanguage() {
        return mAudioLanguage;
    }

    /**
     * @return The download location.
     */
    public DownloadLocation getDownloadLocation() {
        return DownloadLocation.fromSdkLocation(mSdkDownloadLocation);
    }

    /**
     * @return The preferred download quality for this download.
     */
    public String getDownloadQuality() {
        return mDownloadQuality;
    }

    /**
     * @return The download root.
     */
    public String getDownloadRoot() {
        return mDownloadRoot;
    }

    /**
     * @return How this download's notification will be displayed.
     */
    public DownloadNotificationVisibility getNotificationVisibility() {
        return mNotificationVisibility;
    }

    /**
     * @return The owner identifier of the download.
     */
    public String getOwnerId() {
        return mOwnerId;
    }

    /**
     * @return SDK download location.
     */
    String getSdkDownloadLocation() {
        return mSdkDownloadLocation;
    }

    /**
     * @return The title identifier of the video.
     */
    public String getTitleId() {
        return mTitleId;
    }

    /**
     * Sets the app-specific identifier for this download.
     *
     * @param appSpecificId The app-specific identifier for this download.
     * @deprecated Use {@link com.amazon.avod.sdk.DownloadRequest.Builder#setAppSpecificId(String)} instead.
     */
    @Deprecated
    public void setAppSpecificId(final String appSpecificId) {
        // Null is rejected, so a value once set can no longer be cleared.
        if (appSpecificId == null) {
            throw new NullPointerException("appSpecificId");
        }

        mAppSpecificId = appSpecificId;
    }

    /**
     * Sets the preferred audio language for this download.
     *
     * @param audioLanguage The preferred audio language.
     * @deprecated Use {@link com.amazon.avod.sdk.DownloadRequest.Builder#setAudioLanguage(String)} instead.
     */
    @Deprecated
    public void setAudioLanguage(final String audioLanguage) {
        if (audioLanguage == null) {
            throw new NullPointerException("audioLanguage");
        }

        mAudioLanguage = audioLanguage;
    }

    /**
     * Sets the preferred download quality for this download.
     *
     * @param downloadQuality A string representation of the bit rate/resolution.
     * @deprecated Use {@link com.amazon.avod.sdk.DownloadRequest.Builder#setDownloadQuality(String)} instead.
     */
    @Deprecated
    public void setDownloadQuality(final String downloadQuality) {
        if (downloadQuality == null) {
            throw new NullPointerException("downloadQuality");
        }

        mDownloadQuality = downloadQuality;
    }

    /**
     * Sets the visibility of the download's notification.
     *
     * @param notificationVisibility The desired visibility of the download's notification.
     * @deprecated Use {@link com.amazon.avod.sdk.DownloadRequest.Builder#setNotificationVisibility(com.amazon.avod.sdk.DownloadNotificationVisibility)} instead.
     */
    @Deprecated
    public void setNotificationVisiblity(final DownloadNotificationVisibility notificationVisibility) {
        if (notificationVisibility == null) {
            throw new NullPointerException("notificationVisibility");
        }

        mNotificationVisibility = notificationVisibility;
    }

    /**
     * A {@link com.amazon.avod.sdk.DownloadRequest} builder.
     */
    public static class Builder {
        /**
         * Title, owner and location are required and checked in the constructor; every other field
         * is null until its setter is called.
         */
        private final String mTitleId;
        private final String mOwnerId;
        private String mSdkDownloadLocation = null;
        private String mDownloadRoot = null;
        private String mDownloadQuality = null;
        private String mAppSpecificId = null;
        private String mAudioLanguage = null;
        private DownloadNotificationVisibility mNotificationVisibility = null;

        /**
         * Creates a {@link com.amazon.avod.sdk.DownloadRequest} builder with the required parameters.
         *
         * @param titleId          The title ID of the video of interest.
         * @param ownerId          Owner of the download.
         * @param downloadLocation The location to store the download. Can be internal private
         *                         storage or the SD card.
         */
        public Builder(final String titleId,
                       final String ownerId,
                       final DownloadLocation downloadLocation) {
            if (titleId == null) {
                throw new NullPointerException("titleId");
            }

            if (ownerId == null) {
                throw new NullPointerException("ownerId");
            }

            if (downloadLocation == null) {
                throw new NullPointerException("downloadLocation");
            }

            mTitleId = titleId;
            mOwnerId = ownerId;
            // The enum is stored as its SDK string, so SD_CARD becomes "SDCARD".
            mSdkDownloadLocation = downloadLocation.getSdkLocation();
        }

        /**
         * @return new DownloadRequest
         */
        public DownloadRequest build() {
            // Each call builds a new request from the builder's current values.
            return new DownloadRequest(this);
        }

        /**
         * Assigns an app specific identifier to the {@link com.amazon.avod.sdk.DownloadRequest}.
         *
         * @param appSpecificId The app-specific identifier for this download.
         * @return This builder instance.
         */
        public Builder setAppSpecificId(final String appSpecificId) {
            // Null is rejected, so an optional field stays null only by never being set.
            if (appSpecificId == null) {
                throw new NullPointerException("appSpecificId");
            }

            mAppSpecificId = appSpecificId;
            return this;
        }

        /**
         * Adds an optional audio language to the {@link com.amazon.avod.sdk.DownloadRequest}.
         *
         * @param audioLanguage The preferred audio language.
         * @return This builder instance.
         */
        public Builder setAudioLanguage(final String audioLanguage) {
            if (audioLanguage == null) {
                throw new NullPointerException("audioLanguage");
            }

            mAudioLanguage = audioLanguage;
            return this;
        }

        /**
         * Adds an optional download quality to the {@link com.amazon.avod.sdk.DownloadRequest}.
         *
         * @param downloadQuality A string representation of the bit rate/resolution.
         * @return This builder instance.
         */
        public Builder setDownloadQuality(final String downloadQuality) {
            if (downloadQuality == null) {
                throw new NullPointerException("downloadQuality");
            }

            mDownloadQuality = downloadQuality;
            return this;
        }

        /**
         * Adds an optional download root to the {@link com.amazon.avod.sdk.DownloadRequest}.
         *
         * @param downloadRoot The root of a series of nested directories to store the download.
         * @return This builder instance.
         */
        public Builder setDownloadRoot(final String downloadRoot) {
            if (downloadRoot == null) {
                throw new NullPointerException("downloadRoot");
            }

            mDownloadRoot = downloadRoot;
            return this;
        }

        /**
         * Adds an optional notification visibility to the {@link com.amazon.avod.sdk.DownloadRequest}.
         *
         * @param notificationVisibility The desired visibility of the download's notification.
         * @return This builder instance.
         */
        public Builder setNotificationVisibility(final DownloadNotificationVisibility notificationVisibility) {
            if (notificationVisibility == null) {
                throw new NullPointerException("notificationVisibility");
            }

            mNotificationVisibility = notificationVisibility;
            return this;
        }
    }
}
