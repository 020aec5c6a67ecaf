/*
 * Immutable record of the metrics gathered while loading trickplay data for one title: where the
 * manifest came from and how long validation took, the BIF file's source, URL, error, size and
 * load time, the outcome and duration of manifest creation, and image-parsing counts and time.
 * Instances are made only through Builder, whose build() requires an asin and a trailer flag and
 * checks that disk sources come with a path. Unset numbers are kept as -1, and unset flags as null
 * Boolean values. Every getter returns its stored field as is.
 */
package com.amazon.avod.playbackclient.trickplay.download;

import com.amazon.avod.media.download.plugin.PluginLoadStatus.Source;
import com.amazon.avod.media.download.plugin.PluginLogConstants.DownloadError;
import com.amazon.avod.util.DataUnit;
import com.google.common.base.Preconditions;

import java.io.File;

import javax.annotation.Nonnegative;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * TrickplayPluginLog contains all the relevant metrics found when checking if a trickplay manifest is valid.
 */
class TrickplayPluginLog {

    private final String mAsin;
    private final boolean mIsTrailer;
    /**
     * Null when neither server method on the Builder was called.
     */
    private final Boolean mIsServerEnabled;

    // Manifest related metrics
    private final Source mManifestSource;
    /**
     * Non-null whenever mManifestSource is Source.DISK, because build() enforces it.
     */
    private final File mManifestDiskPath;
    /**
     * Holds -1 when no validation time was recorded.
     */
    private final long mValidManifestTime;

    // BIF file related metrics
    private final Source mBifSource;
    private final String mBifUrlPath;
    private final String mBifError;
    /**
     * Kilobytes, not bytes; the Builder converts the value before storing it.
     */
    private final long mBifFileSize;
    private final long mBifFileTime;

    // Create manifest metrics
    private final Boolean mCreateManifestPersisted;
    private final String mCreateManifestError;
    private final long mCreateManifestTime;

    // BIF image parsing metrics
    private final int mNumParsedImages;
    private final long mParseImageTime;

    /**
     * Only the asin is checked here; the cross-field checks happen in Builder.build(), the only
     * caller.
     */
    private TrickplayPluginLog(
            @Nonnull final String asin,
            final boolean isTrailer,
            final Boolean isTrickplayServerEnabled,
            @Nullable final Source manifestSource,
            @Nullable final File manifestDiskPath,
            final long validManifestTime,
            @Nullable final Source bifFileSource,
            @Nullable final String bifUrlPath,
            @Nullable final String bifFileDownloadError,
            final long bifFileSize,
            final long bifFileTime,
            @Nullable final Boolean createManifestPersisted,
            @Nullable final String createManifestError,
            final long createManifestTime,
            final int numParsedImages,
            final long parseImageTime) {

        mAsin = Preconditions.checkNotNull(asin, "Asin cannot be null");
        mIsTrailer = isTrailer;
        mIsServerEnabled = isTrickplayServerEnabled;

        // Manifest related metrics
        mManifestSource = manifestSource;
        mManifestDiskPath = manifestDiskPath;
        mValidManifestTime = validManifestTime;

        // BIF file related metrics
        mBifSource = bifFileSource;
        mBifUrlPath = bifUrlPath;
        mBifError = bifFileDownloadError;
        mBifFileSize = bifFileSize;
        mBifFileTime = bifFileTime;

        // Create manifest metrics
        mCreateManifestPersisted = createManifestPersisted;
        mCreateManifestError = createManifestError;
        mCreateManifestTime = createManifestTime;

        // BIF image parsing metrics
        mNumParsedImages = numParsedImages;
        mParseImageTime = parseImageTime;
    }

    @Nonnull
    public static Builder newBuilder() {
        return new Builder();
    }

    /**
     * @return True if the manifest is successfully created and persisted to disk. False otherwise.
     */
    @Nullable
    public Boolean createManifestPersisted() {
        // Returns null when neither withManifestPersisted nor withManifestNotPersisted was called
        // on the Builder.
        return mCreateManifestPersisted;
    }

    @Nonnull
    public String getAsin() {
        return mAsin;
    }

    @Nullable
    public String getBifError() {
        return mBifError;
    }

    /**
     * In kilobytes, or -1 if no size was recorded.
     */
    public long getBifFileSize() {
        return mBifFileSize;
    }

    public long getBifFileTime() {
        return mBifFileTime;
    }

    @Nullable
    public Source getBifSource() {
        return mBifSource;
    }

    @Nullable
    public String getBifUrlPath() {
        return mBifUrlPath;
    }

    @Nullable
    public String getCreateManifestError() {
        return mCreateManifestError;
    }

    public long getCreateManifestTime() {
        return mCreateManifestTime;
    }

    @Nullable
    public File getManifestDiskPath() {
        return mManifestDiskPath;
    }

    @Nullable
    public Source getManifestSource() {
        return mManifestSource;
    }

    /**
     * Returns -1 if no image was parsed, never 0.
     */
    public int getNumParsedImages() {
        return mNumParsedImages;
    }

    public long getParseImageTime() {
        return mParseImageTime;
    }

    public long getValidManifestTime() {
        return mValidManifestTime;
    }

    /**
     * @return True if trickplay server downloads are enabled. False otherwise.
     */
    @Nullable
    public Boolean isServerEnabled() {
        // Null when the server state was never recorded.
        return mIsServerEnabled;
    }

    /**
     * @return True if this trickplay plugin data is for a trailer; false otherwise.
     */
    public boolean isTrailer() {
        return mIsTrailer;
    }

    /**
     * Builder which ensures immutability of TrickplayPluginLog.
     * This builder is <strong>not thread safe</strong>.
     */
    static class Builder {

        private static final long LONG_UNSET_VALUE = -1;
        private static final int INT_UNSET_VALUE = -1;

        private String mAsin;
        /**
         * A Boolean rather than a boolean, so that null means "never set" and build() can reject
         * it.
         */
        private Boolean mIsTrailer;
        private Boolean mIsServerEnabled;

        // Manifest related metrics
        private Source mManifestSource;
        private File mManifestDiskPath;
        /**
         * The -1 defaults mark metrics that were never recorded; every setter for these fields
         * rejects negative values, so -1 cannot also be a recorded value.
         */
        private long mValidManifestTime = LONG_UNSET_VALUE;

        // BIF file related metrics
        private String mBifUrlPath;
        private Source mBifSource;
        private String mBifError;
        private long mBifFileSize = LONG_UNSET_VALUE;
        private long mBifFileTime = LONG_UNSET_VALUE;

        // Create manifest metrics
        private Boolean mCreateManifestPersisted;
        private String mCreateManifestError;
        private long mCreateManifestTime = LONG_UNSET_VALUE;

        // BIF image parsing metrics
        private int mNumParsedImages = INT_UNSET_VALUE;
        private long mParseImageTime = LONG_UNSET_VALUE;

        @Nonnull
        public TrickplayPluginLog build() {
            Preconditions.checkNotNull(mAsin, "Asin cannot be null");
            Preconditions.checkNotNull(mIsTrailer, "mIsTrailer cannot be null");
            // Only a DISK manifest source needs a disk path; other sources, or no source at all,
            // pass this check. For example, a manifest source of DISK with no call to
            // withManifestDiskUrl throws IllegalStateException.
            Preconditions.checkState(mManifestSource != Source.DISK ||  mManifestDiskPath != null,
                    "manifestDiskPath cannot be null if source is from disk");
            // The same rule applies to a BIF file source of DISK, which needs a URL path set
            // through withBifFromUrl.
            Preconditions.checkState(mBifSource != Source.DISK || mBifUrlPath != null,
                    "manifestDiskPath cannot be null if source is from disk");

            return new TrickplayPluginLog(
                    mAsin,
                    mIsTrailer,
                    mIsServerEnabled,
                    mManifestSource,
                    mManifestDiskPath,
                    mValidManifestTime,
                    mBifSource,
                    mBifUrlPath,
                    mBifError,
                    mBifFileSize,
                    mBifFileTime,
                    mCreateManifestPersisted,
                    mCreateManifestError,
                    mCreateManifestTime,
                    mNumParsedImages,
                    mParseImageTime);
        }

        public Builder isTrailer(final boolean isTrailer) {
            mIsTrailer = isTrailer;
            return this;
        }

        public Builder withAsin(@Nonnull final String asin) {
            mAsin = Preconditions.checkNotNull(asin, "Asin cannot be null");
            return this;
        }

        /**
         * This method and withBifDownloadException write the same field, so whichever is called
         * last decides the stored error.
         */
        public Builder withBifDownloadError(@Nonnull final DownloadError downloadError) {
            Preconditions.checkNotNull(downloadError, "DownloadError cannot be null");
            mBifError = downloadError.getError();
            return this;
        }

        public Builder withBifDownloadException(@Nonnull final String message) {
            Preconditions.checkNotNull(message, "message");
            mBifError = message;
            return this;
        }

        public Builder withBifFileLoadTime(@Nonnegative final long bifFileTime) {
            Preconditions.checkArgument(bifFileTime >= 0, "bif file time cannot be negative");
            mBifFileTime = bifFileTime;
            return this;
        }

        public Builder withBifFileSize(@Nonnegative final long fileSizeInBytes) {
            Preconditions.checkArgument(fileSizeInBytes >= 0, "bif file size cannot be negative");
            // The value passes through DataUnit's kilobyte conversion, and the cast to long drops
            // any fractional part of the result.
            mBifFileSize = (long)DataUnit.BYTES.toKiloBytes(fileSizeInBytes);
            return this;
        }

        public Builder withBifFileSource(@Nonnull final Source source) {
            mBifSource = Preconditions.checkNotNull(source, "PluginDataSource cannot be null");
            return this;
        }

        public Builder withBifFromUrl(@Nonnull final String urlPath) {
            mBifUrlPath = Preconditions.checkNotNull(urlPath, "url cannot be null");
            return this;
        }

        /**
         * This method and withCreateManifestException share mCreateManifestError, so the last call
         * wins.
         */
        public Builder withCreateManifestError(@Nonnull final DownloadError downloadError) {
            Preconditions.checkNotNull(downloadError, "DownloadError cannot be null");
            mCreateManifestError = downloadError.getError();
            return this;
        }

        public Builder withCreateManifestException(@Nonnull final Exception e) {
            Preconditions.checkNotNull(e, "Exception cannot be null");
            // The string is the simple class name, a space, then the message. For example, an
            // IOException with the message "disk full" gives "IOException disk full", and a null
            // message is concatenated as "null".
            mCreateManifestError = e.getClass().getSimpleName() + " " + e.getMessage();
            return this;
        }

        public Builder withCreateManifestTime(@Nonnegative final long manifestCreationTime) {
            Preconditions.checkArgument(manifestCreationTime >= 0, "Create manifest time cannot be negative");
            mCreateManifestTime = manifestCreationTime;
            return this;
        }

        public Builder withManifestDiskUrl(@Nonnull final File manifestDiskUrl) {
            mManifestDiskPath = Preconditions.checkNotNull(manifestDiskUrl, "diskUrl cannot be null");
            return this;
        }

        /**
         * This method and withManifestPersisted overwrite each other; calling neither leaves the
         * value null.
         */
        public Builder withManifestNotPersisted() {
            mCreateManifestPersisted = false;
            return this;
        }

        public Builder withManifestPersisted() {
            mCreateManifestPersisted = true;
            return this;
        }

        public Builder withManifestSource(@Nonnull final Source manifestSource) {
            mManifestSource = Preconditions.checkNotNull(manifestSource, "PluginDataSource cannot be null");
            return this;
        }

        public Builder withManifestValidationTime(@Nonnegative final long manifestValidationTime) {
            Preconditions.checkArgument(manifestValidationTime >= 0, "valid manifest check time cannot be negative");
            mValidManifestTime = manifestValidationTime;
            return this;
        }

        /**
         * One call per parsed image; the count stays INT_UNSET_VALUE until the first call.
         */
        public Builder withNewParsedImage() {
            // Worked example: the first call turns -1 into 0 and then increments it to 1, and
            // three calls in total leave 3.
            if (mNumParsedImages == INT_UNSET_VALUE) {
                mNumParsedImages = 0;
            }
            ++mNumParsedImages;
            return this;
        }

        public Builder withParseImagesTime(@Nonnegative final long parseImagesTime) {
            Preconditions.checkArgument(parseImagesTime >= 0, "parse image time cannot be negative");
            mParseImageTime = parseImagesTime;
            return this;
        }

        /**
         * This method and withTrickplayServerEnabled overwrite each other; calling neither leaves
         * isServerEnabled() returning null.
         */
        public Builder withTrickplayServerDisabled() {
            mIsServerEnabled = false;
            return this;
        }

        public Builder withTrickplayServerEnabled() {
            mIsServerEnabled = true;
            return this;
        }
    }
}
