/*
 * Holds an immutable record of one user's download of one title, plus the Builder that creates and
 * edits copies of it. A Builder starts either from a title and owner key, after which most fields
 * must be set, or from an existing download, whose every field it copies. Setters and timer
 * mutators change the Builder, and build() hands all values to the constructor, which checks them
 * and reconciles the state with the persisted error code. Identity rests only on the nested
 * DownloadKey, which round-trips through a Base64 opaque string. ErrorKPIMetrics and
 * TimeToDownloadMetrics are immutable snapshots that the Builder replaces whole.
 */
package com.amazon.avod.userdownload;

import android.util.Base64;

import com.amazon.avod.content.DownloadStoreType;
import com.amazon.avod.content.urlvending.AudioTrackMetadata;
import com.amazon.avod.core.constants.ContentType;
import com.amazon.avod.drm.db.DrmRecord;
import com.amazon.avod.drm.db.DrmStoredRights;
import com.amazon.avod.identity.User;
import com.amazon.avod.media.AudioFormat;
import com.amazon.avod.media.MediaQuality;
import com.amazon.avod.media.error.MediaErrorCode;
import com.amazon.avod.media.error.StandardErrorCode;
import com.amazon.avod.metrics.pmet.DownloadAssertFailed;
import com.amazon.avod.metrics.pmet.DownloadMetrics;
import com.amazon.avod.perf.Profiler;
import com.amazon.avod.playback.drm.DrmScheme;
import com.amazon.avod.playback.renderer.RendererSchemeType;
import com.amazon.avod.settings.DownloadQuality;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.DataUnit;
import com.amazon.avod.playback.util.Preconditions2;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Charsets;
import com.google.common.base.Joiner;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Splitter;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnegative;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.concurrent.Immutable;

/**
 * All metadata about a download. This should contain all data required to display the download and communicate to
 * clients about its progress.
 */
@Immutable
public class UserDownload
{
    /**
     * Maps every MediaQuality to the label printed as the Qual field of toQosNote. Four of the
     * qualities take the name of a DownloadQuality value, and HIGHEST prints as the literal
     * Unknown. The map is passed through checkFullKeyMapping together with the enum class.
     */
    private static final ImmutableMap<MediaQuality, String> QOS_MEDIA_QUALITY_CONVERSION =
            Preconditions2.checkFullKeyMapping(MediaQuality.class, ImmutableMap.<MediaQuality, String>of(
                    MediaQuality.LOWEST, DownloadQuality.DATA_SAVER.name(),
                    MediaQuality.LOW, DownloadQuality.GOOD.name(),
                    MediaQuality.MEDIUM, DownloadQuality.BETTER.name(),
                    MediaQuality.HIGH, DownloadQuality.BEST.name(),
                    MediaQuality.HIGHEST, "Unknown"
            ));
    /**
     * Divisor for the Size field of toQosNote, so a byte count is printed as megabytes with two
     * decimals.
     */
    private static final long BYTES_PER_MEGABYTE = DataUnit.MEGABYTES.toBytes(1);

    /**
     * Minute precision with no zone suffix. Each instance holds its own formatter, and toQosNote
     * formats with a copy of it whose zone is set before every use.
     */
    private final DateFormat mQosDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm");

    /**
     * The sole identity of the download. equals, hashCode and the opaque key all come from this
     * asin and owner pair, and its string form is also added to the alias set.
     */
    @Nonnull
    private final DownloadKey mDownloadKey;
    /**
     * Holds every identifier the download answers to: the aliases given at construction plus the
     * key's toString. Because of that added entry, the set is never empty.
     */
    @Nonnull
    private final ImmutableSet<String> mIdentifierAliasSet;
    @Nonnull
    private final UserDownloadType mDownloadType;

    @Nonnull
    private final UserDownloadMetadata mDownloadMetadata;

    /** An absolute path. May be incorrect or not accessible in some cases. See {@link #mRelativeStoragePath} */
    @Nonnull
    private final File mStoragePath;
    /** A path relative to the top level container of its storage root, if present. */
    @Nonnull
    private final Optional<File> mRelativeStoragePath;

    /**
     * Storage location. Its short name is printed as Loc in toQosNote, and Builder.setStoragePath
     * resolves the absolute path against it.
     */
    @Nonnull
    private final UserDownloadLocation mUserDownloadLocation;
    /**
     * Must be present whenever mDrmRecord is present, because the constructor rejects a record
     * that has no asset id. An asset id on its own is allowed.
     */
    @Nonnull
    private final Optional<String> mDrmAssetId;
    /**
     * Source of the deprecated DRM getters (scheme, stored rights, offline key id, renderer
     * scheme). Each of them returns absent when this is absent.
     */
    @Nonnull
    private final Optional<DrmRecord> mDrmRecord;

    /**
     * After construction, ERROR here always comes with a present mPersistedErrorCode, because the
     * constructor fills in a default code when one is missing.
     */
    @Nonnull
    private final UserDownloadState mState;

    /**
     * Kept across all states so it can be persisted. getErrorCode exposes it only in ERROR, while
     * toQosNote and toString print it whenever it is present.
     */
    @Nonnull
    private final Optional<MediaErrorCode> mPersistedErrorCode;

    /**
     * Printed through QOS_MEDIA_QUALITY_CONVERSION in toQosNote, so HIGHEST shows there as
     * Unknown.
     */
    @Nonnull
    private final MediaQuality mDownloadQuality;

    @Nonnull
    private final ImmutableList<String> mAudioTrackIds;
    @Nonnull
    private final AudioFormat mAudioFormat;

    @Nonnull
    private final Optional<String> mUrl;

    /**
     * toString prints this and omits it when absent. The Builder's nullable setSessionId overload
     * turns null into absent.
     */
    @Nonnull
    private final Optional<String> mSessionId;

    /**
     * Epoch milliseconds of the last retry, printed as Last_Retry in the default time zone.
     */
    @Nonnull
    private final Optional<Long> mLastRetryTime;
    /**
     * Count of consecutive retries, where absent means none. The Builder's increment turns absent
     * into 1, and its setter accepts only values that pass checkPositive.
     */
    @Nonnull
    private final Optional<Integer> mCurrentConsecutiveRetryAttempt;

    /** The actual playable runtime in ms, if known. */
    @Nonnull
    private final Optional<Long> mActualRuntime;

    /**
     * Current milestone. The constructor requires its numeric value to be no greater than that of
     * mFurthestMilestone. isCompleted and isReadyToWatch compare against this numeric value.
     */
    @Nonnull
    private final ProgressMilestone mProgressMilestone;
    /**
     * Highest milestone reached. Builder.updateProgress only ever raises it, and among the Builder
     * methods only resetProgressTracking lowers it.
     */
    @Nonnull
    private final ProgressMilestone mFurthestMilestone;

    /**
     * Completion from 0 to 100. The constructor rejects negatives and NaN and caps anything larger
     * at 100.
     */
    @Nonnegative
    private final float mPercentage;
    /**
     * Total size in bytes, checked non-negative at construction. A zero size leaves out the Size
     * field of toQosNote.
     */
    @Nonnegative
    private final long mFileSizeBytes;

    /**
     * Epoch milliseconds when the download was queued. toQosNote always prints it as Queued, so a
     * value of 0 shows the epoch instant in the default zone.
     */
    @Nonnegative
    private final long mQueueTimeMs;

    /**
     * Queue position, never range-checked. toQosNote leaves it out while the state is DOWNLOADED
     * or DOWNLOADING.
     */
    private final int mQueuePosition;

    private final boolean mHasNotifiedCompletion;

    @Nonnull
    private final String mOwningAppPackageName;
    @Nonnull
    private final Optional<String> mOwningAppSpecificId;
    @Nonnull
    private final DownloadVisibility mVisibility;

    /**
     * The Builder's timer mutators replace this snapshot with a new TimeToDownloadMetrics on every
     * change instead of editing it.
     */
    @Nonnull
    private final TimeToDownloadMetrics mTimeToDownloadMetrics;

    @Nonnull
    private final ErrorKPIMetrics mErrorKPIMetrics;

    @Nonnull
    private final ImmutableList<AudioTrackMetadata> mAudioTrackMetadataList;

    @Nonnull
    private final DownloadStoreType mDownloadStoreType;

    /**
     * Messages shown for this download. The Builder accepts a list only if every message names
     * this download's asin and owner.
     */
    @Nonnull
    private final ImmutableList<DownloadDisplayMessage> mDownloadDisplayMessages;
    /**
     * Backs getIsAutoRetryDownload and is written by Builder.setIsAutoRetryDownload.
     */
    private final boolean mIsAutoRetryDiskFull;
    private final boolean mIsAutoDownload;

    private final boolean mIsFullyWatched;

    /**
     * The Builder gives this no default. A builder started from a key must therefore set it, or
     * build() fails its null check.
     */
    @Nonnull
    private final Optional<String> mProfileId;

    /**
     * Validates and stores every field; outside tests it is reached through Builder.build().
     * Reference arguments are null-checked with Preconditions, which throws NullPointerException
     * carrying the field's name, and numeric ones are range-checked. A Builder with an unset field
     * therefore fails here rather than at first use.
     */
    @VisibleForTesting
    UserDownload(@Nonnull final DownloadKey key,
            @Nonnull final ImmutableSet<String> titleAliasSet,
            @Nonnull final UserDownloadType type,
            @Nonnull final UserDownloadMetadata metadata,
            @Nonnull final File storagePath,
            @Nonnull final Optional<File> relativeStoragePath,
            @Nonnull final UserDownloadLocation location,
            @Nonnull final Optional<String> drmAssetId,
            @Nonnull final Optional<DrmRecord> drmRecord,
            @Nonnull UserDownloadState state,
            @Nonnull final MediaQuality quality,
            @Nonnull final ImmutableList<String> audioTrackIds,
            @Nonnull final AudioFormat audioFormat,
            @Nonnull Optional<MediaErrorCode> persistedErrorCode,
            @Nonnull final Optional<String> url,
            @Nonnull final Optional<String> sessionId,
            @Nonnull final Optional<Long> actualRuntimeMilliseconds,
            @Nonnull final Optional<Long> lastRetryTimeMs,
            @Nonnull final Optional<Integer> currentConsecutiveRetryAttempt,
            @Nonnull final ProgressMilestone progressMilestone,
            @Nonnull final ProgressMilestone furthestMilestone,
            @Nonnegative final float percentage,
            @Nonnegative final long fileSizeBytes,
            @Nonnegative final long queueTimeMs,
            final int queuePosition,
            final boolean hasNotifiedCompletion,
            @Nonnull final String owningAppPackageName,
            @Nonnull final Optional<String> owningAppSpecificId,
            @Nonnull final Optional<String> profileId,
            @Nonnull final DownloadVisibility visibility,
            @Nonnull final TimeToDownloadMetrics timeToDownloadMetrics,
            @Nonnull final ErrorKPIMetrics errorKPIMetrics,
            @Nonnull final ImmutableList<AudioTrackMetadata> audioTrackMetadataList,
            @Nonnull final DownloadStoreType downloadStoreType,
            @Nonnull final ImmutableList<DownloadDisplayMessage> downloadDisplayMessages,
            final boolean isAutoRetryDownload,
            final boolean isAutoDownload,
            final boolean isFullyWatched
            )
    {
        mDownloadKey = Preconditions.checkNotNull(key, "downloadKey");
        // Builds the alias set with the key's toString appended. ImmutableSet drops a repeat,
        // which matters when a Builder copied from an existing download passes back a set that
        // already holds that string.
        mIdentifierAliasSet = ImmutableSet.<String>builder()
                .addAll(Preconditions.checkNotNull(titleAliasSet, "titleAliasSet"))
                .add(mDownloadKey.toString())
                .build();
        mDownloadType = Preconditions.checkNotNull(type, "downloadType");
        mDownloadMetadata = Preconditions.checkNotNull(metadata, "downloadMetadata");
        mStoragePath = Preconditions.checkNotNull(storagePath, "storagePath");
        mRelativeStoragePath = Preconditions.checkNotNull(relativeStoragePath, "relativeStoragePath");
        mUserDownloadLocation = Preconditions.checkNotNull(location, "downloadLocation");
        mDrmAssetId = Preconditions.checkNotNull(drmAssetId, "drmAssetId");
        mDrmRecord = Preconditions.checkNotNull(drmRecord, "drmRecord");
        // A DRM record without an asset id is rejected with IllegalArgumentException. The reverse
        // case, an asset id with no record, is accepted.
        if (drmRecord.isPresent()) {
            Preconditions.checkArgument(mDrmAssetId.isPresent(), "drmAssetId is required when drmRecord is present");
        }

        // Keep the state and the error code consistent with each other
        Preconditions.checkNotNull(state, "state");
        Preconditions.checkNotNull(persistedErrorCode, "persistedErrorCode");
        // First inconsistent case: a persisted code paired with a state outside
        // WORK_NEEDED_STATES. If failWeakly returns, an assert counter is reported and the stored
        // state becomes ERROR while the code is kept.
        if (!UserDownloadState.WORK_NEEDED_STATES.contains(state) && persistedErrorCode.isPresent()) {
            Preconditions2.failWeakly("Unexpected state %s in the presence of an errorCode - %s. Overriding state to ERROR",
                    state, persistedErrorCode.orNull());
            Profiler.reportCounterWithValueParameters(DownloadMetrics.ASSERT_FAILED,
                    ImmutableList.of(ImmutableList.of(DownloadAssertFailed.BAD_ARG_BAD_STATE_FOR_ERROR_CODE)));
            state = UserDownloadState.ERROR;
        } else if (state == UserDownloadState.ERROR && !persistedErrorCode.isPresent()) {
            Preconditions2.failWeakly("Error code is absent but download state is ERROR. Overriding error code to default.");
            Profiler.reportCounterWithValueParameters(DownloadMetrics.ASSERT_FAILED,
                    ImmutableList.of(ImmutableList.of(DownloadAssertFailed.BAD_ARG_MISSING_ERROR_CODE)));
            persistedErrorCode = Optional.<MediaErrorCode>of(StandardErrorCode.DOWNLOAD_UNKNOWN_ERROR);
        }
        mState = state;
        mPersistedErrorCode = persistedErrorCode;

        mDownloadQuality = Preconditions.checkNotNull(quality, "downloadQuality");
        mAudioTrackIds = Preconditions.checkNotNull(audioTrackIds, "audioTrackIds");
        mAudioFormat = Preconditions.checkNotNull(audioFormat, "audioFormat");
        mUrl = Preconditions.checkNotNull(url, "url");
        mSessionId = Preconditions.checkNotNull(sessionId, "sessionId");
        mLastRetryTime = Preconditions.checkNotNull(lastRetryTimeMs, "lastRetryTime");
        mCurrentConsecutiveRetryAttempt = Preconditions.checkNotNull(currentConsecutiveRetryAttempt,
                "currentConsecutiveRetryAttempt");
        mActualRuntime = Preconditions.checkNotNull(actualRuntimeMilliseconds, "actualRuntime");
        // Only a present runtime is checked, and a negative value fails. Absence is allowed and
        // makes getRuntimeInMs fall back to the title metadata runtime.
        if (mActualRuntime.isPresent()) {
            Preconditions2.checkNonNegative(mActualRuntime.get(), "mActualRuntime.get()");
        }

        mProgressMilestone = Preconditions.checkNotNull(progressMilestone, "progressMilestone");
        mFurthestMilestone = Preconditions.checkNotNull(furthestMilestone, "furthestMilestone");
        // Throws IllegalStateException when progress ranks above the furthest milestone. This can
        // happen with values from setProgressFromPersistence, which does not compare the two.
        Preconditions.checkState(mProgressMilestone.getNumericValue() <= mFurthestMilestone.getNumericValue(),
                "Progress milestone (%s) exceeds the furthest milestone ever reached (%s)",
                mProgressMilestone, mFurthestMilestone);

        // A NaN percentage fails here because NaN >= 0 is false. Values above 100 are accepted and
        // then capped, so 130.5 is stored as 100.
        Preconditions.checkArgument(percentage >= 0,
                "percentage = %s, percentage should be >= 0", percentage);
        mPercentage = Math.min(percentage, 100);

        // Neither of the Builder setters for file size or queue time checks its value, so a
        // negative number surfaces only here at build().
        mFileSizeBytes = Preconditions2.checkNonNegative(fileSizeBytes, "fileSizeBytes");

        mQueueTimeMs = Preconditions2.checkNonNegative(queueTimeMs, "queueTimeMs");
        // Stored as given; any int, including negatives, is accepted.
        mQueuePosition = queuePosition;

        mHasNotifiedCompletion = hasNotifiedCompletion;
        mOwningAppPackageName = Preconditions.checkNotNull(owningAppPackageName, "owningAppPackageName");
        mOwningAppSpecificId = Preconditions.checkNotNull(owningAppSpecificId, "owningAppSpecificId");
        mVisibility = Preconditions.checkNotNull(visibility, "visibility");
        mTimeToDownloadMetrics = Preconditions.checkNotNull(timeToDownloadMetrics, "timeToDownloadMetrics");
        mErrorKPIMetrics = Preconditions.checkNotNull(errorKPIMetrics, "errorKPIMetrics");
        mAudioTrackMetadataList = Preconditions.checkNotNull(audioTrackMetadataList, "audioTrackMetadataList");
        mDownloadStoreType = Preconditions.checkNotNull(downloadStoreType, "downloadStoreType");
        mDownloadDisplayMessages = Preconditions.checkNotNull(downloadDisplayMessages, "downloadDisplayMessages");
        mIsAutoRetryDiskFull = isAutoRetryDownload;
        mIsAutoDownload = isAutoDownload;
        mIsFullyWatched = isFullyWatched;
        mProfileId = Preconditions.checkNotNull(profileId, "profileId");
    }

    /**
     * Private, so only the Builder's copy constructor reaches the key object. Other callers see
     * only getAsin, getOwnerId and the opaque form.
     */
    private DownloadKey getDownloadKey()
    {
        return mDownloadKey;
    }

    /** Initialize a builder from the given {@link UserDownload} (e.g. to create a copy to modify). */
    public static Builder newBuilder(@Nonnull final UserDownload download)
    {
        // Takes the location config from the Downloads singleton. The config is used only by
        // Builder.setStoragePath to resolve absolute paths.
        return newBuilder(download, Downloads.getInstance().getLocationConfig());
    }

    @VisibleForTesting
    public static Builder newBuilder(@Nonnull final UserDownload download,
                                     @Nonnull final DownloadLocationConfig config)
    {
        return new Builder(download, config);
    }

    /** Initialize a builder for the given asin and owner. */
    public static Builder newBuilder(@Nonnull final String asin, @Nonnull final String ownerId)
    {
        // The new builder holds only the key, the location config and field defaults. Type, state,
        // metadata, quality, audio fields, storage paths, location, owning app package,
        // visibility, store type and profile id stay null until set, and build() throws
        // NullPointerException for whichever is left unset first.
        return newBuilder(asin, ownerId, Downloads.getInstance().getLocationConfig());
    }

    @VisibleForTesting
    public static Builder newBuilder(@Nonnull final String asin,
                                     @Nonnull final String ownerId,
                                     @Nonnull final DownloadLocationConfig config)
    {
        return new Builder(new DownloadKey(asin, ownerId), config);
    }

    /**
     * Reduces the owner to one of three words so the note never carries the account id. It returns
     * unknown with no current user, current when that user's account id equals ownerId, and other
     * otherwise. Objects.equal tolerates a null account id, which reads as other.
     */
    @Nonnull
    private static final String ownerForQosNote(@Nonnull final String ownerId, @Nonnull final Optional<User> currentUser)
    {
        if (!currentUser.isPresent()) {
            return "unknown";
        }
        return Objects.equal(currentUser.get().getAccountId(), ownerId) ? "current" : "other";
    }

    /**
     * Equality and hashCode use only the key. Two snapshots of the same title and owner with
     * different state or progress are therefore equal, and a set or map of downloads keeps one
     * entry per asin and owner pair.
     */
    @Override
    public boolean equals(final Object other)
    {
        if (this == other) {
            return true;
        }
        if (!(other instanceof UserDownload)) {
            return false;
        }
        final UserDownload that = (UserDownload) other;
        return mDownloadKey.equals(that.mDownloadKey);
    }

    /** Get the actual playable runtime duration in ms, if known. */
    @Nonnegative
    public Optional<Long> getActualRuntimeInMs()
    {
        return mActualRuntime;
    }

    @Nonnull
    public String getAsin()
    {
        return mDownloadKey.getAsin();
    }

    @Nonnull
    public AudioFormat getAudioFormat() { return mAudioFormat; }

    @Nonnull
    public ImmutableList<String> getAudioTrackIds()
    {
        return mAudioTrackIds;
    }

    @Nonnull
    public ImmutableList<AudioTrackMetadata> getAudioTrackMetadataList()
    {
        return mAudioTrackMetadataList;
    }

    public ImmutableList<DownloadDisplayMessage> getDownloadDisplayMessages()
    {
        return mDownloadDisplayMessages;
    }

    @Nonnull
    public MediaQuality getDownloadQuality()
    {
        return mDownloadQuality;
    }

    /** The store type associated with a given download. */
    @Nonnull
    public DownloadStoreType getDownloadStoreType()
    {
        return mDownloadStoreType;
    }

    /**
     * Get the downloaded size of the file.
     *
     * @return Downloaded file size in bytes
     */
    @Nonnegative
    public long getDownloadedFileSize()
    {
        // Scales the total size by the completed fraction and truncates toward zero. For example,
        // 40% of 2,500,000 bytes gives 0.4 × 2,500,000 = 1,000,000. A size of 0 always yields 0.
        final float downloadedPercentage = getPercentage() / 100f; // getPercentage() range 0-100
        return (long) (downloadedPercentage * mFileSizeBytes);
    }

    /**
     * Get the downloaded runtime in ms.
     *
     * @return Runtime in ms downloaded
     */
    @Nonnegative
    public long getDownloadedRuntimeInMs()
    {
        // Applies the completed fraction to the actual runtime only. Unlike getRuntimeInMs there
        // is no fallback to the metadata runtime, so an unknown runtime gives 0. Example:
        // 3,600,000 ms at 25% gives 3,600,000 × 25 / 100 = 900,000 ms.
        final Optional<Long> runtimeMs = getActualRuntimeInMs();
        long downloadedRuntimeMs = 0L;
        if (runtimeMs.isPresent()) {
            final float percentage = getPercentage(); // range 0-100
            downloadedRuntimeMs = (long) (runtimeMs.get() * percentage / 100f);
        }
        return downloadedRuntimeMs;
    }

    @Nonnull
    public Optional<String> getDrmAssetId()
    {
        return mDrmAssetId;
    }

    @Nonnull
    public Optional<DrmRecord> getDrmRecord()
    {
        return mDrmRecord;
    }

    /** Get the scheme used for the drm keys for DRM purposes. */
    @Deprecated
    @Nonnull
    public Optional<DrmScheme> getDrmScheme()
    {
        // Like the other deprecated DRM getters, it reads through mDrmRecord and returns absent
        // when there is no record.
        return mDrmRecord.isPresent() ? Optional.of(mDrmRecord.get().getDrmScheme()) : Optional.<DrmScheme>absent();
    }

    /** Get the stored rights for the download. */
    @Deprecated
    @Nonnull
    public Optional<DrmStoredRights> getDrmStoredRights()
    {
        return mDrmRecord.isPresent() ?
                Optional.of(mDrmRecord.get().getDrmStoredRights()) : Optional.<DrmStoredRights>absent();
    }

    /**
     * Together with the constructor's reconciliation, this is present exactly when the state is
     * ERROR.
     */
    @Nonnull
    public Optional<MediaErrorCode> getErrorCode()
    {
        // Only report the persisted error code while the download is in the ERROR state
        return mState == UserDownloadState.ERROR ? mPersistedErrorCode : Optional.<MediaErrorCode>absent();
    }

    @Nonnull
    public ErrorKPIMetrics getErrorKPIMetrics()
    {
        return mErrorKPIMetrics;
    }

    /**
     * Get the size of the file.
     *
     * @return File size in bytes
     */
    public long getFileSizeBytes()
    {
        return mFileSizeBytes;
    }

    /** Return the furthest download milestone ever reached by this download, regardless of and above current
    * progress. */
    @Nonnull
    public ProgressMilestone getFurthestMilestone()
    {
        return mFurthestMilestone;
    }

    @Nonnull
    public ImmutableSet<String> getIdentifierAliasSet()
    {
        return mIdentifierAliasSet;
    }

    /** Return if this is downloaded by smart auto download. */
    public boolean getIsAutoDownload()
    {
        return mIsAutoDownload;
    }

    /** Return if this is downloaded by auto retry for disk full. */
    public boolean getIsAutoRetryDownload()
    {
        return mIsAutoRetryDiskFull;
    }

    /** Return if this has been fully watched. */
    public boolean getIsFullyWatched()
    {
        return mIsFullyWatched;
    }

    @Nonnull
    public Optional<Long> getLastRetryTimeMs() { return mLastRetryTime; }

    @Deprecated
    @Nonnull
    public Optional<String> getOfflineKeyId()
    {
        // Uses fromNullable, so a record whose offline key id is null also yields absent, not only
        // a missing record.
        return mDrmRecord.isPresent() ?
                Optional.fromNullable(mDrmRecord.get().getOfflineKeyId()) : Optional.<String>absent();
    }

    /**
     * Base64 text from DownloadKey.asOpaqueKey; DownloadKey.fromOpaqueKey parses it back to an
     * equal key.
     */
    public String getOpaqueDownloadKey()
    {
        return mDownloadKey.asOpaqueKey();
    }

    public String getOwnerId()
    {
        return mDownloadKey.getOwnerId();
    }

    @Nonnull
    public String getOwningAppPackageName()
    {
        return mOwningAppPackageName;
    }

    @Nonnull
    public Optional<String> getOwningAppSpecificId()
    {
        return mOwningAppSpecificId;
    }

    /**
     * Get the percentage of the download that is complete.
     *
     * @return Completion percentage. A value between 0 and 100.
     */
    @Nonnegative
    public float getPercentage()
    {
        return mPercentage;
    }

    /**
     * Visible only for persistence purposes. For runtime logic in core code check {@link #getErrorCode}, and for KPIs
     * use {@link #getErrorKPIMetrics}.
     */
    @Deprecated
    @Nonnull
    public Optional<MediaErrorCode> getPersistedErrorCode()
    {
        return mPersistedErrorCode;
    }

    /** Return the ID of the profile (if any) that downloaded this title. */
    @Nonnull
    public Optional<String> getProfileId()
    {
        return mProfileId;
    }

    /** Return the absolute progress represented by this download. */
    @Nonnull
    public ProgressMilestone getProgressMilestone()
    {
        return mProgressMilestone;
    }

    public int getQueuePosition()
    {
        return mQueuePosition;
    }

    /** Return the time, in ms, when this download was queued. */
    @Nonnegative
    public long getQueueTimeMs()
    {
        return mQueueTimeMs;
    }

    /** @return the storage location relative to the location root, if present. */
    @Nonnull
    public Optional<File> getRelativeStoragePath()
    {
        return mRelativeStoragePath;
    }

    /**
     * Get the scheme used for the renderer to be used for DRM purposes.
     */
    @Deprecated
    @Nonnull
    public Optional<RendererSchemeType> getRendererSchemeType()
    {
        return mDrmRecord.isPresent() ?
                Optional.<RendererSchemeType>of(mDrmRecord.get().getRendererSchemeType()) :
                Optional.<RendererSchemeType>absent();
    }

    @Nonnull
    public Optional<Integer> getRetryAttempt()
    {
        return mCurrentConsecutiveRetryAttempt;
    }

    /**
     * Get the true runtime of the download - if available - or fall back to the title metadata runtime.
     *
     * @return The true runtime or the title metadata runtime in ms if the true runtime is not yet known.
     */
    @Nonnegative
    public long getRuntimeInMs()
    {
        // Prefers the measured runtime. Optional.or takes its argument eagerly, so the metadata
        // runtime is read even when the actual runtime is present. Example: an absent actual
        // runtime with a metadata runtime of 2,700,000 returns 2,700,000.
        return getActualRuntimeInMs().or(getTitleMetadata().getRuntime());
    }

    @Nonnull
    public Optional<String> getSessionId()
    {
        return mSessionId;
    }

    @Nonnull
    public UserDownloadState getState()
    {
        return mState;
    }

    /**
     * @return the absolute path where the download may reside. This absolute path may not always be readable; see
     *         {@link #getRelativeStoragePath()}.
     */
    @Nonnull
    public File getStoragePath()
    {
        return mStoragePath;
    }

    @Nonnull
    public TimeToDownloadMetrics getTimeToDownloadMetrics()
    {
        return mTimeToDownloadMetrics;
    }

    @Nonnull
    public UserDownloadMetadata getTitleMetadata()
    {
        return mDownloadMetadata;
    }

    @Nonnull
    public UserDownloadType getType()
    {
        return mDownloadType;
    }

    @Nonnull
    public Optional<String> getUrl()
    {
        return mUrl;
    }

    @Nonnull
    public UserDownloadLocation getUserDownloadLocation() { return mUserDownloadLocation; }

    public DownloadVisibility getVisibility()
    {
        return mVisibility;
    }

    /** @return true if the user has been notified of this download's completion. */
    public boolean hasNotifiedCompletion()
    {
        return mHasNotifiedCompletion;
    }

    @Override
    public int hashCode()
    {
        return mDownloadKey.hashCode();
    }

    public boolean isCompleted()
    {
        // Compares numeric milestone values, so any milestone ranked at or above COMPLETED counts.
        // isReadyToWatch applies the same test against READY_TO_WATCH.
        return mProgressMilestone.getNumericValue() >= ProgressMilestone.COMPLETED.getNumericValue();
    }

    public boolean isReadyToWatch()
    {
        return mProgressMilestone.getNumericValue() >= ProgressMilestone.READY_TO_WATCH.getNumericValue();
    }

    /**
     * Print a compact and formatted note about this download for QoS purposes. The output is not guaranteed
     * to remain the same over time.
     *
     * @param currentUser the currently active user, if present.
     * @return compact note for QoS debug thoughts.
     */
    @Nonnull
    public String toQosNote(@Nonnull final Optional<User> currentUser)
    {
        // Always format dates in the default time zone
        final DateFormat qosDateFormat = (DateFormat) mQosDateFormat.clone();
        // SimpleDateFormat keeps a mutable calendar, so setting the zone on the clone leaves the
        // shared field untouched and concurrent calls do not alter each other's formatter. The
        // default zone is read on every call, so a changed device zone appears in the next note.
        qosDateFormat.setTimeZone(TimeZone.getDefault());

        // Fields are appended in a fixed order, and ToStringHelper with an empty class name
        // renders them as {Type=..., Owner=..., ...}. State joins the state and the furthest
        // milestone with a slash.
        final MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper("")
                .add("Type", mDownloadType)
                .add("Owner", ownerForQosNote(mDownloadKey.getOwnerId(), currentUser))
                .add("Loc", mUserDownloadLocation.getShortName())
                .add("State", Joiner.on("/").join(mState, mFurthestMilestone))
                .add("Store", mDownloadStoreType.getShortName())
                .add("Qual", QOS_MEDIA_QUALITY_CONVERSION.get(mDownloadQuality))
                .add("Content", mDownloadMetadata.getContentType());
        // Ep needs both an EPISODE content type and present season metadata. Season 2 episode 5
        // prints S2E5, and Locale.US keeps the digits independent of the device locale.
        if (mDownloadMetadata.getContentType() == ContentType.EPISODE
                && mDownloadMetadata.getSeasonMetadata().isPresent())
        {
            helper.add("Ep", String.format(Locale.US, "S%dE%d",
                    mDownloadMetadata.getSeasonMetadata().get().getSeasonNumber(), mDownloadMetadata.getEpisodeNumber()));
        }

        // Progress is only reported while the download is not completed
        if (mProgressMilestone != ProgressMilestone.COMPLETED) {
            // Percentage is printed with two decimals and joined with the current milestone, so
            // 42.5 at READY_TO_WATCH prints 42.50/READY_TO_WATCH.
            helper.add("Pct", Joiner.on("/").join(
                    String.format(Locale.US, "%.2f", mPercentage),
                    mProgressMilestone));
        }

        // Unlike getErrorCode, the note prints the persisted code in every state.
        if (mPersistedErrorCode.isPresent()) {
            helper.add("Error", mPersistedErrorCode.get());
        }

        helper.add("Audio", mAudioTrackIds);
        helper.add("Audio_Fmt", mAudioFormat);

        // Size is skipped for a zero size, which is the Builder's default until setFileSizeBytes
        // is called.
        if (mFileSizeBytes > 0) {
            helper.add("Size", String.format(Locale.US, "%.2fMB", ((double) mFileSizeBytes / BYTES_PER_MEGABYTE)));
        }

        // addValue appends the record's own note without a field name.
        if (mDrmRecord.isPresent()) {
            helper.addValue(mDrmRecord.get().toQosNote());
        }

        // Queue_Pos is shown only while the download is neither DOWNLOADED nor DOWNLOADING.
        if (mState != UserDownloadState.DOWNLOADED && mState != UserDownloadState.DOWNLOADING) {
            helper.add("Queue_Pos", mQueuePosition);
        }

        // Queued is printed even when mQueueTimeMs is 0, in which case it shows the epoch instant
        // converted to the default zone.
        final Date queuedDate = new Date(mQueueTimeMs);
        helper.add("Queued", qosDateFormat.format(queuedDate));

        if (mLastRetryTime.isPresent()) {
            final Date lastRetryDate = new Date(mLastRetryTime.get());
            helper.add("Last_Retry", qosDateFormat.format(lastRetryDate));
        }

        // Retry_Num appears only for a present count while the state is neither DOWNLOADED nor one
        // of the three deletion states.
        if (mCurrentConsecutiveRetryAttempt.isPresent()
            && mState != UserDownloadState.DOWNLOADED && mState != UserDownloadState.DELETE_REQUESTED
            && mState != UserDownloadState.DELETING && mState != UserDownloadState.DELETED)
        {
            helper.add("Retry_Num", mCurrentConsecutiveRetryAttempt.get());
        }

        if (mActualRuntime.isPresent()) {
            // Splits the runtime into whole minutes and leftover seconds and drops the
            // milliseconds. For example, 5,430,500 ms gives 90 minutes and 5,430 − 5,400 = 30
            // seconds, printed as 90m30s.
            final long actualRuntime = mActualRuntime.get();
            final long minutes = TimeUnit.MILLISECONDS.toMinutes(actualRuntime);
            final long secPart = TimeUnit.MILLISECONDS.toSeconds(actualRuntime) - TimeUnit.MINUTES.toSeconds(minutes);
            helper.add("Runtime", String.format(Locale.US, "%dm%02ds", minutes, secPart));
        }

        if (mUrl.isPresent()) {
            // A URL of 50 characters or more is cut to characters 7 through 49, which is 43
            // characters. Shorter URLs print whole, so the substring is reached only when the
            // string is long enough for both indexes.
            helper.add("Url", (mUrl.get().length() >= 50 ? mUrl.get().substring(7, 50) : mUrl.get()));
        }

        return helper.toString();
    }

    /**
     * Print a shorter compact note, not including the title metadata or actual URLs.
     *
     * @param currentUser the currently active user, if present.
     */
    @Nonnull
    public String toShortQosNote(@Nonnull final Optional<User> currentUser)
    {
        // Only the asin and the owner word appear. The nested key's private fields are read
        // directly, which Java allows inside the enclosing class.
        return MoreObjects.toStringHelper("")
                .omitNullValues()
                .add("Asin", mDownloadKey.mAsin)
                .add("Owner", ownerForQosNote(mDownloadKey.mOwnerId, currentUser))
                .toString();
    }

    @Override
    public String toString()
    {
        // omitNullValues drops SessionId and Error when they are absent. The owner id goes through
        // DLog.maskString instead of printing raw.
        return MoreObjects.toStringHelper(this)
                .omitNullValues()
                .add("Asin", mDownloadKey.getAsin())
                .add("Owner", DLog.maskString(mDownloadKey.getOwnerId()))
                .add("SessionId", mSessionId.orNull())
                .add("State", Joiner.on("/").join(mState, mFurthestMilestone))
                .add("Error", mPersistedErrorCode.orNull())
                .add("OwningAppPackageName", mOwningAppPackageName)
                .toString();
    }

    /** A builder of {@link UserDownload} instances. */
    public static class Builder
    {
        /**
         * Fixed for the builder's whole life with no setter, so every build() from one builder
         * yields downloads equal to each other.
         */
        @Nonnull
        private final DownloadKey mDownloadKey;

        /**
         * Defaults to empty; build() still adds the key string, so the built alias set always has
         * at least one entry.
         */
        @Nonnull private ImmutableSet<String> mTitleAliasSet = ImmutableSet.of();
        @Nonnull private UserDownloadType mDownloadType;
        @Nonnull private UserDownloadState mState;

        @Nonnull private ImmutableList<String> mAudioTrackIds;
        @Nonnull private AudioFormat mAudioFormat;
        @Nonnull private MediaQuality mDownloadQuality;

        /**
         * Defaults to absent, so a new download starts with no code and no forced ERROR state.
         */
        @Nonnull private Optional<MediaErrorCode> mPersistedErrorCode = Optional.absent();
        @Nonnull private Optional<String> mUrl = Optional.absent();
        @Nonnull private Optional<String> mSessionId = Optional.absent();

        @Nonnull private Optional<Long> mActualRuntime = Optional.absent();
        @Nonnull private Optional<Long> mLastRetryTimeMs = Optional.absent();
        @Nonnull private Optional<Integer> mCurrentConsecutiveRetryAttempt = Optional.absent();

        private int mQueuePosition;
        private long mQueueTimeMs;
        /**
         * Both milestones start at NOT_READY_TO_WATCH, so a fresh builder passes the constructor's
         * milestone ordering check.
         */
        @Nonnull private ProgressMilestone mProgressMilestone = ProgressMilestone.NOT_READY_TO_WATCH;
        @Nonnull private ProgressMilestone mFurthestMilestone = ProgressMilestone.NOT_READY_TO_WATCH;
        private float mPercentage;
        private long mFileSizeBytes;
        private boolean mHasNotifiedCompletion;

        @Nonnull private UserDownloadMetadata mDownloadMetadata;

        @Nonnull private File mStoragePath;
        @Nonnull private Optional<File> mRelativeStoragePath;

        @Nonnull private UserDownloadLocation mDownloadLocation;

        @Nonnull private String mOwningAppPackageName;
        @Nonnull private Optional<String> mOwningAppSpecificId = Optional.absent();
        @Nonnull private DownloadVisibility mVisibility;

        /**
         * Both start at UNSTARTED, whose timestamps are absent. The timer mutators are therefore
         * no-ops until startDownloadTimer or a persistence load sets a timestamp.
         */
        @Nonnull private TimeToDownloadMetrics mTimeToDownloadMetrics = TimeToDownloadMetrics.UNSTARTED;
        @Nonnull private ErrorKPIMetrics mErrorKPIMetrics = ErrorKPIMetrics.UNSTARTED;

        @Nonnull private ImmutableList<AudioTrackMetadata> mAudioTrackMetadataList;

        @Nonnull private DownloadStoreType mDownloadStoreType;

        @Nonnull private Optional<String> mDrmAssetId = Optional.absent();
        @Nonnull private Optional<DrmRecord> mDrmRecord = Optional.absent();
        /**
         * Defaults to an empty list. setDownloadDisplayMessages keeps whatever list is here when
         * it rejects a new one.
         */
        @Nonnull private ImmutableList<DownloadDisplayMessage> mDownloadDisplayMessages = ImmutableList.of();
        private boolean mIsAutoRetryDiskFull;
        private boolean mIsAutoDownload = false;
        private boolean mIsFullyWatched = false;
        /**
         * Has no default; see the profile id note on the outer field.
         */
        @Nonnull private Optional<String> mProfileId;
        /**
         * Used only by setStoragePath to resolve an absolute path from the location and the
         * relative path.
         */
        @Nonnull private final DownloadLocationConfig mDownloadLocationConfig;

        /**
         * Starts from defaults only. The caller must still set every field that the constructor
         * null-checks and that has no default here.
         */
        private Builder(@Nonnull final DownloadKey downloadKey, @Nonnull final DownloadLocationConfig downloadLocationConfig)
        {
            this.mDownloadKey = Preconditions.checkNotNull(downloadKey, "key");
            mDownloadLocationConfig = Preconditions.checkNotNull(downloadLocationConfig, "downloadLocationConfig");
        }

        /**
         * Copies every field through the download's getters, so build() with no changes yields an
         * equal snapshot. It reads getPersistedErrorCode rather than getErrorCode so a code stored
         * in a non-ERROR state survives the copy. The storage path is copied directly and is not
         * resolved again through the config.
         */
        private Builder(@Nonnull final UserDownload download, @Nonnull final DownloadLocationConfig downloadLocationConfig)
        {
            Preconditions.checkNotNull(download, "download");
            mDownloadLocationConfig = Preconditions.checkNotNull(downloadLocationConfig, "downloadLocationConfig");

            this.mDownloadKey = download.getDownloadKey();
            this.mDownloadType = download.getType();
            this.mState = download.getState();
            this.mAudioTrackIds = download.getAudioTrackIds();
            this.mAudioFormat = download.getAudioFormat();
            this.mDownloadQuality = download.getDownloadQuality();
            this.mPersistedErrorCode = download.getPersistedErrorCode();
            this.mUrl = download.getUrl();
            this.mSessionId = download.getSessionId();
            this.mActualRuntime = download.getActualRuntimeInMs();
            this.mLastRetryTimeMs = download.getLastRetryTimeMs();
            this.mCurrentConsecutiveRetryAttempt = download.getRetryAttempt();
            this.mQueuePosition = download.getQueuePosition();
            this.mQueueTimeMs = download.getQueueTimeMs();
            this.mProgressMilestone = download.getProgressMilestone();
            this.mFurthestMilestone = download.getFurthestMilestone();
            this.mPercentage = download.getPercentage();
            this.mFileSizeBytes = download.getFileSizeBytes();
            this.mHasNotifiedCompletion = download.hasNotifiedCompletion();
            this.mDownloadMetadata = download.getTitleMetadata();
            this.mDrmAssetId = download.getDrmAssetId();
            this.mDrmRecord = download.getDrmRecord();
            this.mStoragePath = download.getStoragePath();
            this.mRelativeStoragePath = download.getRelativeStoragePath();
            this.mDownloadLocation = download.getUserDownloadLocation();
            this.mOwningAppPackageName = download.getOwningAppPackageName();
            this.mOwningAppSpecificId = download.getOwningAppSpecificId();
            this.mVisibility = download.getVisibility();
            this.mTimeToDownloadMetrics = download.getTimeToDownloadMetrics();
            this.mErrorKPIMetrics = download.getErrorKPIMetrics();
            this.mAudioTrackMetadataList = download.getAudioTrackMetadataList();
            this.mDownloadStoreType = download.getDownloadStoreType();
            // The copied alias set already holds the key string; build() adds it again and the set
            // drops the repeat.
            this.mTitleAliasSet = download.getIdentifierAliasSet();
            this.mDownloadDisplayMessages = download.getDownloadDisplayMessages();
            this.mIsAutoRetryDiskFull = download.getIsAutoRetryDownload();
            this.mIsAutoDownload = download.getIsAutoDownload();
            this.mIsFullyWatched = download.getIsFullyWatched();
            this.mProfileId = download.getProfileId();
        }

        /** Construct a {@link UserDownload} with the current state of this builder. */
        public UserDownload build()
        {
            // Passes the fields in the constructor's positional order. Several neighbouring
            // parameters share a type, such as the runs of Optional<String> and boolean, so a
            // reordering here would still compile but would swap values.
            return new UserDownload(
                    this.mDownloadKey,
                    this.mTitleAliasSet,
                    this.mDownloadType,
                    this.mDownloadMetadata,
                    this.mStoragePath,
                    this.mRelativeStoragePath,
                    this.mDownloadLocation,
                    this.mDrmAssetId,
                    this.mDrmRecord,
                    this.mState,
                    this.mDownloadQuality,
                    this.mAudioTrackIds,
                    this.mAudioFormat,
                    this.mPersistedErrorCode,
                    this.mUrl,
                    this.mSessionId,
                    this.mActualRuntime,
                    this.mLastRetryTimeMs,
                    this.mCurrentConsecutiveRetryAttempt,
                    this.mProgressMilestone,
                    this.mFurthestMilestone,
                    this.mPercentage,
                    this.mFileSizeBytes,
                    this.mQueueTimeMs,
                    this.mQueuePosition,
                    this.mHasNotifiedCompletion,
                    this.mOwningAppPackageName,
                    this.mOwningAppSpecificId,
                    this.mProfileId,
                    this.mVisibility,
                    this.mTimeToDownloadMetrics,
                    this.mErrorKPIMetrics,
                    this.mAudioTrackMetadataList,
                    this.mDownloadStoreType,
                    this.mDownloadDisplayMessages,
                    this.mIsAutoRetryDiskFull,
                    this.mIsAutoDownload,
                    this.mIsFullyWatched);
        }

        public Builder incrementCurrentConsecutiveRetryAttempt()
        {
            // Absent counts as 0, so the first call gives 1 and a present 3 becomes 4.
            this.mCurrentConsecutiveRetryAttempt =
                    Optional.of(this.mCurrentConsecutiveRetryAttempt.or(0) + 1);
            return this;
        }

        /** Mutator to update the time the download was active on various durations. */
        public Builder incrementExecutionActiveDurationFromLastTimeOfActivity()
        {
            // Does nothing when neither timestamp is set. Otherwise the time since each present
            // timestamp goes to its bucket: queued time to the queued total and execution time to
            // the active total. Then the execution timestamp becomes now and the queued one is
            // cleared. Example: last execution at 10,000 with now at 13,500 and no queued
            // timestamp adds 3,500 ms active and 0 queued.
            if (isDownloadTimerRunning())
            {
                final long currentTime = System.currentTimeMillis();
                final long queuedDurationDelta =
                        getDurationOrZero(this.mTimeToDownloadMetrics.getLastQueuedTimestampMs(), currentTime);
                final long executionDurationDelta =
                        getDurationOrZero(this.mTimeToDownloadMetrics.getLastExecutionTimestampMs(), currentTime);

                this.mTimeToDownloadMetrics = new TimeToDownloadMetrics(
                        executionDurationDelta + this.mTimeToDownloadMetrics.getExecutionActiveDurationMs(),
                        this.mTimeToDownloadMetrics.getExecutionInactiveDurationMs(),
                        this.mTimeToDownloadMetrics.getExecutionDisabledDurationMs(),
                        queuedDurationDelta + this.mTimeToDownloadMetrics.getQueuedDurationMs(),
                        Optional.of(currentTime),
                        Optional.<Long>absent());
            }
            return this;
        }

        public Builder incrementExecutionDisabledDurationFromLastTimeOfActivity()
        {
            // Uses the same accounting as the active variant, but execution time goes to the
            // disabled total. Afterwards the next measurement starts from now as execution time.
            if (isDownloadTimerRunning())
            {
                final long currentTime = System.currentTimeMillis();
                final long queuedDurationDelta =
                        getDurationOrZero(this.mTimeToDownloadMetrics.getLastQueuedTimestampMs(), currentTime);
                final long executionDurationDelta =
                        getDurationOrZero(this.mTimeToDownloadMetrics.getLastExecutionTimestampMs(), currentTime);

                this.mTimeToDownloadMetrics = new TimeToDownloadMetrics(
                        this.mTimeToDownloadMetrics.getExecutionActiveDurationMs(),
                        this.mTimeToDownloadMetrics.getExecutionInactiveDurationMs(),
                        executionDurationDelta + this.mTimeToDownloadMetrics.getExecutionDisabledDurationMs(),
                        queuedDurationDelta + this.mTimeToDownloadMetrics.getQueuedDurationMs(),
                        Optional.of(currentTime),
                        Optional.<Long>absent());
            }
            return this;
        }

        /** Mutator to update the time the download was inactive on various durations. */
        public Builder incrementExecutionInactiveDurationFromLastTimeOfActivity()
        {
            // Uses the same accounting as the active variant, but execution time goes to the
            // inactive total. The queued delta is still added to the queued total.
            if (isDownloadTimerRunning())
            {
                final long currentTime = System.currentTimeMillis();
                final long queuedDurationDelta =
                        getDurationOrZero(this.mTimeToDownloadMetrics.getLastQueuedTimestampMs(), currentTime);
                final long executionDurationDelta =
                        getDurationOrZero(this.mTimeToDownloadMetrics.getLastExecutionTimestampMs(), currentTime);

                this.mTimeToDownloadMetrics = new TimeToDownloadMetrics(
                        this.mTimeToDownloadMetrics.getExecutionActiveDurationMs(),
                        executionDurationDelta + this.mTimeToDownloadMetrics.getExecutionInactiveDurationMs(),
                        this.mTimeToDownloadMetrics.getExecutionDisabledDurationMs(),
                        queuedDurationDelta + this.mTimeToDownloadMetrics.getQueuedDurationMs(),
                        Optional.of(currentTime),
                        Optional.<Long>absent());
            }
            return this;
        }

        /** Mutator to update the time the download was in queued state. */
        public Builder incrementQueuedTime()
        {
            // Adds only the queued delta; time since an execution timestamp is not credited to any
            // total. Afterwards the execution timestamp is set to now and the queued one cleared,
            // so a following increment call measures from this moment into an execution total.
            if (isDownloadTimerRunning())
            {
                final long currentTime = System.currentTimeMillis();
                final long queuedDurationDelta =
                        getDurationOrZero(this.mTimeToDownloadMetrics.getLastQueuedTimestampMs(), currentTime);

                this.mTimeToDownloadMetrics = new TimeToDownloadMetrics(
                        this.mTimeToDownloadMetrics.getExecutionActiveDurationMs(),
                        this.mTimeToDownloadMetrics.getExecutionInactiveDurationMs(),
                        this.mTimeToDownloadMetrics.getExecutionDisabledDurationMs(),
                        queuedDurationDelta + this.mTimeToDownloadMetrics.getQueuedDurationMs(),
                        Optional.of(currentTime),
                        Optional.<Long>absent());
            }
            return this;
        }

        /** Mutator to set the current consecutive retry attempt to absent. */
        public Builder resetCurrentConsecutiveRetryAttempt()
        {
            this.mCurrentConsecutiveRetryAttempt = Optional.absent();
            return this;
        }

        /** Mutator to set the error KPI metrics object to default. */
        public Builder resetErrorKPIMetrics()
        {
            this.mErrorKPIMetrics = ErrorKPIMetrics.UNSTARTED;
            return this;
        }

        public Builder resetProgressTracking()
        {
            // Lowers both milestones together, which keeps progress no higher than furthest.
            // Together with the percentage reset to 0, this returns progress to the builder's
            // starting values.
            this.mProgressMilestone = ProgressMilestone.NOT_READY_TO_WATCH;
            this.mFurthestMilestone = ProgressMilestone.NOT_READY_TO_WATCH;
            this.mPercentage = 0F;
            return this;
        }

        /** Mutator to clear the time the download was active on various durations. */
        public Builder resetTimeToDownloadMetrics()
        {
            this.mTimeToDownloadMetrics = TimeToDownloadMetrics.UNSTARTED;
            return this;
        }

        /** Mutator to set the actual runtime of the content, in ms. */
        public Builder setActualRuntimeinMS(final Optional<Long> actualRuntime)
        {
            // Stored with no null or sign check. A null Optional fails at build() in checkNotNull,
            // and a negative present value fails the constructor's non-negative check.
            mActualRuntime = actualRuntime;
            return this;
        }

        public Builder setAudioFormat(@Nonnull AudioFormat audioFormat)
        {
            mAudioFormat = Preconditions.checkNotNull(audioFormat, "audioFormat");
            return this;
        }

        public Builder setAudioTrackIds(@Nonnull final ImmutableList<String> audioTrackIds)
        {
            mAudioTrackIds = Preconditions.checkNotNull(audioTrackIds, "audioTrackIds");
            return this;
        }

        /**
         * Mutator to set the audio track metadata list for a user download
         *
         * @param audioTrackMetadataList backing list for the title
         * @return builder with set audio track metadata list
         */
        public Builder setAudioTrackMetadataList(
                @Nonnull final ImmutableList<AudioTrackMetadata> audioTrackMetadataList)
        {
            mAudioTrackMetadataList =
                    Preconditions.checkNotNull(audioTrackMetadataList, "audioTrackMetadataList");
            return this;
        }

        /** Mutator to set the current consecutive retry attempt. */
        public Builder setCurrentConsecutiveRetryAttempt(@Nonnull final Optional<Integer>
                currentConsecutiveRetryAttempt)
        {

            // Absent clears the count. A present value is passed to checkPositive with the message
            // shown before anything is stored.
            Preconditions.checkNotNull(currentConsecutiveRetryAttempt, "currentConsecutiveRetryAttempt");
            if (currentConsecutiveRetryAttempt.isPresent())
            {
                Preconditions2.checkPositive(currentConsecutiveRetryAttempt.get(),
                        "Retry attempt must be a positive integer!");
            }

            mCurrentConsecutiveRetryAttempt = currentConsecutiveRetryAttempt;
            return this;
        }

        /** Mutator to set the updated DownloadDisplayMessages. */
        public Builder setDownloadDisplayMessages(
                @Nonnull final ImmutableList<DownloadDisplayMessage> downloadDisplayMessages)
        {
            // An empty list passes the loop and clears the messages.
            Preconditions.checkNotNull(downloadDisplayMessages, "downloadDisplayMessages");

            // Every message must belong to this download's title and owner
            for (final DownloadDisplayMessage downloadDisplayMessage : downloadDisplayMessages)
            {
                // At the first message whose title id or user id differs from this key, failWeakly
                // runs and the method returns without storing anything. The whole list is rejected
                // and the previous messages stay; Objects.equal treats a null id as a mismatch.
                if (!Objects.equal(downloadDisplayMessage.getTitleId(), mDownloadKey.getAsin())
                        || !Objects.equal(downloadDisplayMessage.getUserId(), mDownloadKey.getOwnerId()))
                {
                    Preconditions2.failWeakly("UserId and TitleId mismatch.");
                    return this;
                }
            }

            mDownloadDisplayMessages = downloadDisplayMessages;
            return this;
        }

        /**
         * Writes the same field as setTitleMetadata; either one can be used.
         */
        public Builder setDownloadMetadata(@Nonnull UserDownloadMetadata downloadMetadata)
        {
            mDownloadMetadata = Preconditions.checkNotNull(downloadMetadata, "downloadMetadata");
            return this;
        }

        public Builder setDownloadQuality(@Nonnull final MediaQuality downloadQuality)
        {
            mDownloadQuality = Preconditions.checkNotNull(downloadQuality, "downloadQuality");
            return this;
        }

        /**
         * @param downloadStoreType Current store type for the download.
         */
        public Builder setDownloadStoreType(@Nonnull final DownloadStoreType downloadStoreType)
        {
            mDownloadStoreType = Preconditions.checkNotNull(downloadStoreType, "downloadStoreType");
            return this;
        }

        public Builder setDownloadType(@Nonnull final UserDownloadType downloadType)
        {
            mDownloadType = Preconditions.checkNotNull(downloadType, "downloadType");
            return this;
        }

        /**
         * Setting an asset id alone is fine. A record set without an asset id fails only at
         * build(), where the constructor requires both together.
         */
        public Builder setDrmAssetId(@Nonnull final Optional<String> drmAssetId)
        {
            mDrmAssetId = Preconditions.checkNotNull(drmAssetId, "drmAssetId");
            return this;
        }

        /**
         * Its consistency with mDrmAssetId is checked only at build(), so the two setters may be
         * called in either order.
         */
        public Builder setDrmRecord(@Nonnull final Optional<DrmRecord> drmRecord)
        {
            mDrmRecord = Preconditions.checkNotNull(drmRecord, "drmRecord");
            return this;
        }

        /** Mutator to set the error KPI metrics object. */
        public Builder setErrorKPIMetrics(@Nonnull final ErrorKPIMetrics metrics)
        {
            mErrorKPIMetrics = Preconditions.checkNotNull(metrics, "metrics");
            return this;
        }

        /** Allows setting of error metrics loaded from persistence; negative values are clamped to zero. */
        public Builder setErrorKPIMetricsFromPersistence(
                final int unexpectedErrorsSinceBaseline,
                final int byDesignErrorsSinceBaseline,
                final int unexpectedErrorsSinceMilestone,
                final int byDesignErrorsSinceMilestone,
                final int timesAvailableWithoutErrors,
                final int timesUnavailableWithUnexpectedErrors,
                final int timesUnavailableWithUnexpectedAndByDesignErrors,
                final int timesUnavailableWithByDesignErrors)
        {
            // Clamps each persisted count at 0 before construction, because the ErrorKPIMetrics
            // constructor requires every count to be non-negative. A stored -3 becomes 0, and 5
            // stays 5.
            return setErrorKPIMetrics(new ErrorKPIMetrics(
                    Math.max(unexpectedErrorsSinceBaseline, 0),
                    Math.max(byDesignErrorsSinceBaseline, 0),
                    Math.max(unexpectedErrorsSinceMilestone, 0),
                    Math.max(byDesignErrorsSinceMilestone, 0),
                    Math.max(timesAvailableWithoutErrors, 0),
                    Math.max(timesUnavailableWithUnexpectedErrors, 0),
                    Math.max(timesUnavailableWithUnexpectedAndByDesignErrors, 0),
                    Math.max(timesUnavailableWithByDesignErrors, 0)));
        }

        public Builder setFileSizeBytes(final long fileSizeBytes)
        {
            // Not checked here. A negative size fails only at build() in the constructor's
            // non-negative check.
            mFileSizeBytes = fileSizeBytes;
            return this;
        }

        /** Note that this notification occurred and do not notify again for this completion. */
        public Builder setHasNotifiedCompletion(final boolean hasNotifiedCompletion)
        {
            mHasNotifiedCompletion = hasNotifiedCompletion;
            return this;
        }

        /** Set if this is downloaded by smart auto downloader. */
        public Builder setIsAutoDownload(final boolean isAutoDownload)
        {
            mIsAutoDownload = isAutoDownload;
            return this;
        }

        /** Set if this is newly auto retried. */
        public Builder setIsAutoRetryDownload(final boolean isAutoRetryDownload)
        {
            mIsAutoRetryDiskFull = isAutoRetryDownload;
            return this;
        }

        /** Set if this is fully watched. */
        public Builder setIsFullyWatched(final boolean isFullyWatched)
        {
            mIsFullyWatched = isFullyWatched;
            return this;
        }

        /** Mutator to reset the last execution time to the current time, if the timer is running. */
        public Builder setLastActiveTime()
        {
            // Restarts execution timing at now without crediting the time since the previous mark,
            // and clears the queued timestamp. It is a no-op when the timer is stopped, so it
            // cannot restart a stopped timer.
            if (isDownloadTimerRunning())
            {
                final long currentTime = System.currentTimeMillis();

                this.mTimeToDownloadMetrics = new TimeToDownloadMetrics(
                        this.mTimeToDownloadMetrics.getExecutionActiveDurationMs(),
                        this.mTimeToDownloadMetrics.getExecutionInactiveDurationMs(),
                        this.mTimeToDownloadMetrics.getExecutionDisabledDurationMs(),
                        this.mTimeToDownloadMetrics.getQueuedDurationMs(),
                        Optional.of(currentTime),
                        Optional.<Long>absent());
            }
            return this;
        }

        /** Mutator to reset the last queued time to the current time, if the timer is running. */
        public Builder setLastQueuedTime()
        {
            // Mirrors setLastActiveTime: the queued timestamp becomes now and the execution one is
            // cleared, without adding elapsed time. Afterwards the increment methods add time to
            // the queued total, and their execution delta is 0 because getDurationOrZero treats
            // the absent execution timestamp as now.
            if (isDownloadTimerRunning()) {
                final long currentTime = System.currentTimeMillis();

                this.mTimeToDownloadMetrics = new TimeToDownloadMetrics(
                        this.mTimeToDownloadMetrics.getExecutionActiveDurationMs(),
                        this.mTimeToDownloadMetrics.getExecutionInactiveDurationMs(),
                        this.mTimeToDownloadMetrics.getExecutionDisabledDurationMs(),
                        this.mTimeToDownloadMetrics.getQueuedDurationMs(),
                        Optional.<Long>absent(),
                        Optional.of(currentTime));
            }
            return this;
        }

        public Builder setLastRetryTimeMillis(@Nonnull final Optional<Long> lastRetryTimeMs)
        {
            mLastRetryTimeMs = Preconditions.checkNotNull(lastRetryTimeMs, "lastRetryTimeMs");
            return this;
        }

        public Builder setOwningAppPackageName(@Nonnull final String owningAppPackageName)
        {
            mOwningAppPackageName = Preconditions.checkNotNull(owningAppPackageName, "packageName");
            return this;
        }

        /**
         * @param owningAppSpecificId An arbitrary string specified by the owning app as an ID, in order to distinguish
         *  downloads which may otherwise be identical.
         */
        public Builder setOwningAppSpecificId(@Nonnull final Optional<String> owningAppSpecificId)
        {
            mOwningAppSpecificId = Preconditions.checkNotNull(owningAppSpecificId, "owningAppSpecificId");
            return this;
        }

        /**
         * Wraps a non-null code and delegates to the Optional overload. With a state outside
         * WORK_NEEDED_STATES, build() will then force the state to ERROR.
         */
        public Builder setPersistedErrorCode(@Nonnull final MediaErrorCode errorCode)
        {
            Preconditions.checkNotNull(errorCode, "errorCode");
            return setPersistedErrorCode(Optional.<MediaErrorCode>of(errorCode));
        }

        public Builder setPersistedErrorCode(@Nonnull final Optional<MediaErrorCode> errorCode)
        {
            mPersistedErrorCode = Preconditions.checkNotNull(errorCode, "errorCode");
            return this;
        }

        public Builder setProfileId(@Nonnull final Optional<String> profileId)
        {
            // No null check here; a null value fails at build() in the constructor's checkNotNull.
            mProfileId = profileId;
            return this;
        }

        /** Mutator obtaining the download progress values from persistence. */
        public Builder setProgressFromPersistence(
                @Nonnull final ProgressMilestone progressMilestone,
                @Nonnull final ProgressMilestone furthestMilestone,
                final float percentage)
        {
            // Stores the three values as given, without raising furthest or comparing the two
            // milestones. A pair with progress above furthest fails in build(), as does a negative
            // percentage, and a value over 100 is capped there.
            mProgressMilestone = Preconditions.checkNotNull(progressMilestone, "progressMilestone");
            mFurthestMilestone = Preconditions.checkNotNull(furthestMilestone, "furthestMilestone");
            mPercentage = percentage;
            return this;
        }

        /** Mutator to set the position of the download in the queue. */
        public Builder setQueuePosition(final int queuePosition)
        {
            this.mQueuePosition = queuePosition;
            return this;
        }

        /** Mutator to set the queued time of the download. */
        public Builder setQueueTimeMs(final long queueTimeMs)
        {
            // Not checked here. A negative time fails at build() in the constructor's non-negative
            // check.
            this.mQueueTimeMs = queueTimeMs;
            return this;
        }

        /** Set the session ID or clear it if absent. */
        public Builder setSessionId(@Nonnull Optional<String> sessionId)
        {
            mSessionId = Preconditions.checkNotNull(sessionId, "sessionId");
            return this;
        }

        /** @see #setSessionId(Optional) */
        public Builder setSessionId(@Nullable String sessionId)
        {
            // Turns a null id into absent, which clears the session.
            return setSessionId(Optional.<String>fromNullable(sessionId));
        }

        public Builder setState(@Nonnull final UserDownloadState state)
        {
            // build() may still replace this with ERROR when a persisted code is set and the state
            // lies outside WORK_NEEDED_STATES.
            mState = Preconditions.checkNotNull(state, "state");
            return this;
        }

        /** Sets the storage location and corresponding file system path of the download. */
        public Builder setStoragePath(@Nonnull final UserDownloadLocation location,
                                      @Nonnull final File absolutePath,
                                      @Nonnull final Optional<File> relativePath)
        {
            // The stored absolute path comes from the config when it can resolve one for the
            // location and relative path, with null passed when relativePath is absent. Only
            // otherwise is the caller's absolutePath used. The relative path is stored as given in
            // both cases.
            mDownloadLocation = Preconditions.checkNotNull(location, "downloadLocation");
            Preconditions.checkNotNull(absolutePath, "absolutePath");
            Preconditions.checkNotNull(relativePath, "relativePath");

            mStoragePath = mDownloadLocationConfig
                    .getAbsoluteStoragePathIfAvailable(mDownloadLocation, relativePath.orNull())
                    .or(absolutePath);
            mRelativeStoragePath = relativePath;
            return this;
        }

        /** Mutator to obtain the time the download was active on various durations when loading from persistence. */
        public Builder setTimeToDownloadMetricsFromPersistence(
                final long executionActiveDurationMs,
                final long executionInactiveDurationMs,
                final long executionDisabledDurationMs,
                final long queuedDurationMs,
                @Nonnull final Optional<Long> lastExecutionTimestampMs,
                @Nonnull final Optional<Long> lastQueuedTimestampMs)
        {
            // Durations are clamped at 0 because the TimeToDownloadMetrics constructor does not
            // check them. Timestamps are kept as given, and unlike with the mutators both may be
            // present at once.
            this.mTimeToDownloadMetrics = new TimeToDownloadMetrics(
                    Math.max(executionActiveDurationMs, 0),
                    Math.max(executionInactiveDurationMs, 0),
                    Math.max(executionDisabledDurationMs, 0),
                    Math.max(queuedDurationMs, 0),
                    lastExecutionTimestampMs,
                    lastQueuedTimestampMs);
            return this;
        }

        public Builder setTitleAliasSet(@Nonnull final ImmutableSet<String> titleAliasSet)
        {
            mTitleAliasSet = Preconditions.checkNotNull(titleAliasSet, "titleAliasSet");
            return this;
        }

        public Builder setTitleMetadata(@Nonnull UserDownloadMetadata metadata)
        {
            // Writes the same field as setDownloadMetadata.
            mDownloadMetadata = Preconditions.checkNotNull(metadata, "metadata");
            return this;
        }

        public Builder setType(@Nonnull final UserDownloadType type)
        {
            // Writes the same field as setDownloadType.
            this.mDownloadType = Preconditions.checkNotNull(type, "type");
            return this;
        }

        public Builder setUrl(@Nonnull final Optional<String> url)
        {
            mUrl = Preconditions.checkNotNull(url, "url");
            return this;
        }

        /** Mutator to set the {@link DownloadVisibility} for the download. */
        public Builder setVisibility(@Nonnull final DownloadVisibility visibility)
        {
            // No null check here; a null visibility fails at build() in the constructor's
            // checkNotNull.
            this.mVisibility = visibility;
            return this;
        }

        /** Mutator to start the download timer from the current time. */
        public Builder startDownloadTimer()
        {
            // Runs unconditionally, unlike the other timer mutators, so it is the way to restart
            // timing after stopDownloadTimer. Totals are kept; the execution timestamp becomes now
            // and any queued timestamp is cleared.
            final long currentTime = System.currentTimeMillis();
            this.mTimeToDownloadMetrics = new TimeToDownloadMetrics(
                    this.mTimeToDownloadMetrics.getExecutionActiveDurationMs(),
                    this.mTimeToDownloadMetrics.getExecutionInactiveDurationMs(),
                    this.mTimeToDownloadMetrics.getExecutionDisabledDurationMs(),
                    this.mTimeToDownloadMetrics.getQueuedDurationMs(),
                    Optional.of(currentTime),
                    Optional.<Long>absent());
            return this;
        }

        /**
         * Mutator to stop the download timer (e.g. reset the queued and activity times). This is useful for pausing or
         * canceling downloads.
         */
        public Builder stopDownloadTimer()
        {
            // Keeps the accumulated totals but clears both timestamps. This makes
            // isDownloadTimerRunning false and turns the increment and setLast methods into
            // no-ops.
            this.mTimeToDownloadMetrics = new TimeToDownloadMetrics(
                    this.mTimeToDownloadMetrics.getExecutionActiveDurationMs(),
                    this.mTimeToDownloadMetrics.getExecutionInactiveDurationMs(),
                    this.mTimeToDownloadMetrics.getExecutionDisabledDurationMs(),
                    this.mTimeToDownloadMetrics.getQueuedDurationMs(),
                    Optional.<Long>absent(),
                    Optional.<Long>absent());
            return this;
        }

        /** Update the current {@link ProgressMilestone} and its associated percentage/milestone. */
        public Builder updateProgress(@Nonnull final ProgressMilestone progressMilestone, final float percentage)
        {
            // The percentage is stored unchecked and validated in build(). The furthest milestone
            // only moves up: with furthest at COMPLETED, an update to any milestone with a lower
            // numeric value leaves furthest at COMPLETED.
            mProgressMilestone = Preconditions.checkNotNull(progressMilestone, "progressMilestone");
            mPercentage = percentage;
            // Also update the highest ever milestone reached
            if (mFurthestMilestone.getNumericValue() < mProgressMilestone.getNumericValue()) {
                mFurthestMilestone = mProgressMilestone;
            }
            return this;
        }

        private long getDurationOrZero(final Optional<Long> startingTimeMs, final long endingTimeMs)
        {
            // An absent start counts as the end time and gives 0. A start later than the end, such
            // as after the wall clock moves back, also gives 0 through the max. Example: start
            // 10,000 and end 13,500 give 3,500.
            final long referenceStartTimeMs = startingTimeMs.or(endingTimeMs);
            return Math.max(endingTimeMs - referenceStartTimeMs, 0);
        }

        private boolean isDownloadTimerRunning()
        {
            // The timer counts as running when either timestamp is present. The mutators keep at
            // most one of them set, but a persistence load may supply both.
            return this.mTimeToDownloadMetrics.getLastExecutionTimestampMs().isPresent() ||
                    this.mTimeToDownloadMetrics.getLastQueuedTimestampMs().isPresent();
        }
    }

    /** For persistence/transport, uniquely identifies a {@link UserDownload}. */
    @Immutable
    static final class DownloadKey
    {
        /**
         * Field names and version value of the opaque key; fromOpaqueKey rejects any key whose
         * version field is not exactly 1.
         */
        @VisibleForTesting static final String OPAQUE_ASIN_FIELD = "asin";
        @VisibleForTesting static final String OPAQUE_KEY_VERSION = "1";
        @VisibleForTesting static final String OPAQUE_OWNER_FIELD = "owner";
        @VisibleForTesting static final String OPAQUE_VERSION_FIELD = "version";

        /**
         * Joins entries as name=value pairs separated by &, and OPAQUE_KEY_READER splits that same
         * format back into a map.
         */
        @VisibleForTesting static final Joiner.MapJoiner OPAQUE_KEY_BUILDER =
                Joiner.on("&").withKeyValueSeparator("=");
        @VisibleForTesting static final Splitter.MapSplitter OPAQUE_KEY_READER =
                Splitter.on("&").withKeyValueSeparator("=");

        @Nonnull
        private final String mAsin;
        @Nonnull
        private final String mOwnerId;

        /**
         * Both parts are null-checked but not otherwise validated, so any strings, including empty
         * ones, are stored as given.
         */
        DownloadKey(@Nonnull final String asin, @Nonnull final String ownerId)
        {
            mAsin = Preconditions.checkNotNull(asin, "asin");
            mOwnerId = Preconditions.checkNotNull(ownerId, "ownerId");
        }

        /** Parse a {@link DownloadKey} from the string representation produced by {@link #asOpaqueKey()}. */
        public static DownloadKey fromOpaqueKey(final String opaqueKey)
        {
            // Reverses asOpaqueKey: Base64-decode, read as UTF-8, split into a map, check the
            // version, then require the asin and owner entries. A wrong or missing version throws
            // IllegalArgumentException, and a missing asin or owner throws NullPointerException.
            // Guava's MapSplitter also throws IllegalArgumentException for a repeated name or an
            // entry without =.
            final byte[] decodedBytes = Base64.decode(opaqueKey, Base64.DEFAULT);
            final String decodedKey = new String(decodedBytes, Charsets.UTF_8);

            final Map<String, String> keyValues = OPAQUE_KEY_READER.split(decodedKey);
            Preconditions.checkArgument(OPAQUE_KEY_VERSION.equals(keyValues.get(OPAQUE_VERSION_FIELD)),
                    "Invalid download key(version)");
            return new DownloadKey(
                    Preconditions.checkNotNull(keyValues.get(OPAQUE_ASIN_FIELD), "Invalid download key(title)"),
                    Preconditions.checkNotNull(keyValues.get(OPAQUE_OWNER_FIELD), "Invalid download key(owner)")
                    );
        }

        /** An opaque, concise, Base64-encoded representation of the {@link DownloadKey}. */
        public String asOpaqueKey()
        {
            // ImmutableMap keeps insertion order, so the text before encoding always puts the
            // version first. For example, asin T1 and owner U1 give version=1&asin=T1&owner=U1,
            // which is then encoded as UTF-8 bytes and Base64 with the DEFAULT flag.
            final ImmutableMap<String, String> keyValues = ImmutableMap.of(
                    OPAQUE_VERSION_FIELD, OPAQUE_KEY_VERSION, OPAQUE_ASIN_FIELD, getAsin(),
                    OPAQUE_OWNER_FIELD,  getOwnerId()
                    );
            final String encodedKey = Base64.encodeToString(
                    OPAQUE_KEY_BUILDER.join(keyValues).getBytes(Charsets.UTF_8),
                    Base64.DEFAULT);
            return encodedKey;
        }

        @Override
        public boolean equals(final Object other)
        {
            if (this == other)
            {
                return true;
            }
            if (!(other instanceof DownloadKey))
            {
                return false;
            }
            final DownloadKey otherKey = (DownloadKey) other;
            // Compares both parts. hashCode lists them in the opposite order, which still keeps
            // equal keys at equal hashes.
            return Objects.equal(mAsin, otherKey.mAsin) && Objects.equal(mOwnerId, otherKey.mOwnerId);
        }

        @Nonnull
        public String getAsin()
        {
            return mAsin;
        }

        @Nonnull
        public String getOwnerId()
        {
            return mOwnerId;
        }

        @Override
        public int hashCode()
        {
            return Objects.hashCode(mOwnerId, mAsin);
        }

        @Override
        public String toString()
        {
            // Masks the owner id. UserDownload adds this string to its alias set, so the alias
            // holds the masked form.
            return MoreObjects.toStringHelper(this)
                    .add("Asin", mAsin)
                    .add("Owner", DLog.maskString(mOwnerId))
                    .toString();
        }
    }

    /**
     * Snapshot of error KPIs at a point in time of the download's lifecycle. Errors are counted separately as
     * unexpected and by design, both since the baseline and since the most recent milestone, along with how often the
     * download was available or unavailable.
     */
    @Immutable
    public static class ErrorKPIMetrics
    {
        /**
         * All-zero snapshot used as the Builder default and by resetErrorKPIMetrics. Both
         * availability methods return absent for it because their denominator is 0.
         */
        static final ErrorKPIMetrics UNSTARTED = new ErrorKPIMetrics(0, 0, 0, 0, 0, 0, 0, 0);

        // Error counts since the baseline.
        private final int mUnexpectedErrorsSinceBaseline;
        private final int mByDesignErrorsSinceBaseline;

        // Number of times the download was available without errors.
        private final int mTimesAvailableWithoutErrors;

        // Error counts since the most recent milestone.
        private final int mUnexpectedErrorsSinceMilestone;
        private final int mByDesignErrorsSinceMilestone;

        // Number of times the download was unavailable due to an unexpected error.
        private final int mTimesUnavailableWithUnexpectedErrors;

        // Number of times the download was unavailable due to both unexpected and "by design" errors.
        private final int mTimesUnavailableWithUnexpectedAndByDesignErrors;

        // Number of times the download was unavailable due to a "by design" error.
        private final int mTimesUnavailableWithByDesignErrors;

        /**
         * Each count is passed through checkNonNegative. This is why the Builder's persistence
         * setter clamps negative counts before calling it.
         */
        ErrorKPIMetrics(
                @Nonnegative final int unexpectedErrorsSinceBaseline,
                @Nonnegative final int byDesignErrorsSinceBaseline,
                @Nonnegative final int unexpectedErrorsSinceMilestone,
                @Nonnegative final int byDesignErrorsSinceMilestone,
                @Nonnegative final int timesAvailableWithoutErrors,
                @Nonnegative final int timesUnavailableWithUnexpectedErrors,
                @Nonnegative final int timesUnavailableWithUnexpectedAndByDesignErrors,
                @Nonnegative final int timesUnavailableWithByDesignErrors
                )
        {
            mUnexpectedErrorsSinceBaseline =
                    Preconditions2.checkNonNegative(unexpectedErrorsSinceBaseline, "unexpectedErrorsSinceBaseline");
            mByDesignErrorsSinceBaseline =
                    Preconditions2.checkNonNegative(byDesignErrorsSinceBaseline, "byDesignErrorsSinceBaseline");
            mUnexpectedErrorsSinceMilestone =
                    Preconditions2.checkNonNegative(unexpectedErrorsSinceMilestone, "unexpectedErrorsSinceMilestone");
            mByDesignErrorsSinceMilestone =
                    Preconditions2.checkNonNegative(byDesignErrorsSinceMilestone, "byDesignErrorsSinceMilestone");

            mTimesAvailableWithoutErrors =
                    Preconditions2.checkNonNegative(timesAvailableWithoutErrors, "timesAvailableWithoutErrors");
            mTimesUnavailableWithUnexpectedErrors = Preconditions2.checkNonNegative(timesUnavailableWithUnexpectedErrors,
                    "timesUnavailableWithUnexpectedErrors");
            mTimesUnavailableWithUnexpectedAndByDesignErrors = Preconditions2.checkNonNegative(
                    timesUnavailableWithUnexpectedAndByDesignErrors, "timesUnavailableWithUnexpectedAndByDesignErrors");
            mTimesUnavailableWithByDesignErrors =
                    Preconditions2.checkNonNegative(timesUnavailableWithByDesignErrors, "timesUnavailableWithByDesignErrors");

        }

        /**
         * A short note summary of all errors, both unexpected (s2) and by design (s3), each as the count since the
         * baseline and since the milestone, in the format expected by QoS.
         */
        @Nonnull
        public String allErrorsAsQosNote()
        {
            // Prints the unexpected and by-design counts as baseline/milestone pairs. For example,
            // 3 unexpected since baseline and 1 since milestone, with no by-design errors, gives
            // {s2=3/1, s3=0/0}.
            return MoreObjects.toStringHelper("")
                    .add("s2", String.format("%d/%d", mUnexpectedErrorsSinceBaseline, mUnexpectedErrorsSinceMilestone))
                    .add("s3", String.format("%d/%d", mByDesignErrorsSinceBaseline, mByDesignErrorsSinceMilestone))
                    .toString();
        }

        /**
         * Compute the availability of a download, counting unexpected errors, unexpected and by design errors, and by
         * design errors as unavailable.
         *
         * @return Computed availability ratio, capped at 1. Absent if nothing has been counted yet.
         */
        @Nonnull
        public Optional<Float> availabilityAllErrorTypes()
        {
            // Example: 8 available, 1 unexpected, 1 both and 2 by design give 8 / (8 + 1 + 1 + 2)
            // ≈ 0.667. The cast on the first term makes the whole sum float, so large counts
            // cannot overflow int.
            final float numerator = mTimesAvailableWithoutErrors;

            final float denominator = (float) mTimesAvailableWithoutErrors + mTimesUnavailableWithUnexpectedErrors +
                    mTimesUnavailableWithUnexpectedAndByDesignErrors + mTimesUnavailableWithByDesignErrors;

            if (denominator == 0) {
                return Optional.<Float>absent();
            } else {
                return Optional.<Float>of(Math.min(1F, (numerator / denominator)));
            }
        }

        /**
         * Print a compact and formatted note about this KPI for QoS purposes. The output is not guaranteed
         * to remain the same over time, or even in a well defined format.
         *
         * @return compact note for QoS debug thoughts.
         */
        @Nonnull
        public String availabilityAsQosNote()
        {
            // Prints, for example, {ok=8, unavl=1+1+2}, with the unavailable counts in the order
            // unexpected, both, by design.
            return MoreObjects.toStringHelper("")
                    .add("ok", mTimesAvailableWithoutErrors)
                    .add("unavl", String.format("%d+%d+%d",
                            mTimesUnavailableWithUnexpectedErrors, mTimesUnavailableWithUnexpectedAndByDesignErrors,
                            mTimesUnavailableWithByDesignErrors))
                    .toString();
        }

        /**
         * Compute the availability of a download, counting only unexpected errors (including those combined with by
         * design errors) as unavailable.
         *
         * @return Computed availability ratio, capped at 1. Absent if nothing has been counted yet.
         */
        @Nonnull
        public Optional<Float> availabilityUnexpectedErrorsOnly()
        {
            // Leaves by-design-only failures out of the denominator; with the same counts, 8 / (8
            // + 1 + 1) = 0.8. When both methods return a value, this one is never below
            // availabilityAllErrorTypes, because the numerator is equal and the denominator no
            // larger.
            final float numerator = mTimesAvailableWithoutErrors;

            final float denominator = (float) mTimesAvailableWithoutErrors + mTimesUnavailableWithUnexpectedErrors +
                    mTimesUnavailableWithUnexpectedAndByDesignErrors;
            if (denominator == 0) {
                return Optional.<Float>absent();
            } else {
                return Optional.<Float>of(Math.min(1F, (numerator / denominator)));
            }
        }

        /**
         * A short note summary of unexpected (s2) and by design (s3) errors since the baseline, in the format
         * expected by QoS.
         */
        @Nonnull
        public String baselineErrorsAsQosNote()
        {
            // Prints only the since-baseline pair, for example {s2=3, s3=0}.
            return MoreObjects.toStringHelper("")
                    .add("s2", mUnexpectedErrorsSinceBaseline)
                    .add("s3", mByDesignErrorsSinceBaseline)
                    .toString();
        }

        @Nonnegative
        public int getByDesignErrorCountSinceBaseline()
        {
            return mByDesignErrorsSinceBaseline;
        }

        @Nonnegative
        public int getByDesignErrorCountSinceMilestone()
        {
            return mByDesignErrorsSinceMilestone;
        }

        @Nonnegative
        public int getErrorCountSinceBaseline()
        {
            // Sums both kinds since the baseline, so 3 unexpected and 2 by design give 5.
            return mUnexpectedErrorsSinceBaseline + mByDesignErrorsSinceBaseline;
        }

        public DownloadMetrics.ErrorStatusResult getStatusSinceBaseline()
        {
            // Tests the combined case first, so 2 unexpected and 1 by design report
            // ENCOUNTERED_UNEXPECTED_AND_BY_DESIGN_ERRORS rather than either single kind.
            // NO_ERRORS is returned only when both counts are 0.
            if (getUnexpectedErrorCountSinceBaseline() > 0 && getByDesignErrorCountSinceBaseline() > 0)
            {
                return DownloadMetrics.ErrorStatusResult.ENCOUNTERED_UNEXPECTED_AND_BY_DESIGN_ERRORS;
            }
            else if (getUnexpectedErrorCountSinceBaseline() > 0)
            {
                return DownloadMetrics.ErrorStatusResult.ENCOUNTERED_UNEXPECTED_ERRORS;
            }
            else if (getByDesignErrorCountSinceBaseline() > 0)
            {
                return DownloadMetrics.ErrorStatusResult.ENCOUNTERED_BY_DESIGN_ERRORS;
            }

            return DownloadMetrics.ErrorStatusResult.NO_ERRORS;
        }

        @Nonnegative
        public int getTimesAvailableWithoutErrors()
        {
            return mTimesAvailableWithoutErrors;
        }

        @Nonnegative
        public int getTimesUnavailableWithByDesignErrors()
        {
            return mTimesUnavailableWithByDesignErrors;
        }

        @Nonnegative
        public int getTimesUnavailableWithUnexpectedAndByDesignErrors()
        {
            return mTimesUnavailableWithUnexpectedAndByDesignErrors;
        }

        @Nonnegative
        public int getTimesUnavailableWithUnexpectedErrors()
        {
            return mTimesUnavailableWithUnexpectedErrors;
        }

        @Nonnegative
        public int getUnexpectedErrorCountSinceBaseline()
        {
            return mUnexpectedErrorsSinceBaseline;
        }

        @Nonnegative
        public int getUnexpectedErrorCountSinceMilestone()
        {
            return mUnexpectedErrorsSinceMilestone;
        }

        @Override
        @Nonnull
        public String toString()
        {
            return MoreObjects.toStringHelper(this)
                    .add("Unexpected Errors (since baseline)", mUnexpectedErrorsSinceBaseline)
                    .add("By Design Errors (since baseline)", mByDesignErrorsSinceBaseline)
                    .add("Unexpected Errors (since milestone)", mUnexpectedErrorsSinceMilestone)
                    .add("By Design Errors (since milestone)", mByDesignErrorsSinceMilestone)
                    .add("Availability - No Errors", mTimesAvailableWithoutErrors)
                    .add("Availability - Unexpected Errors", mTimesUnavailableWithUnexpectedErrors)
                    .add("Availability - Unexpected and By Design Errors",
                            mTimesUnavailableWithUnexpectedAndByDesignErrors)
                    .add("Availability - By Design Errors", mTimesUnavailableWithByDesignErrors)
                    .toString();
        }

        /**
         * A short note summary of unexpected (s2) and by design (s3) errors since the milestone, in the format
         * expected by QoS.
         */
        @Nonnull
        public String totalErrorsAsQosNote()
        {
            // Reads the since-milestone counts, the same values allErrorsAsQosNote prints after
            // each slash.
            return MoreObjects.toStringHelper("")
                    .add("s2", mUnexpectedErrorsSinceMilestone)
                    .add("s3", mByDesignErrorsSinceMilestone)
                    .toString();
        }
    }

    /** Time metrics tracking how long a download spent queued and executing. */
    @Immutable
    public static class TimeToDownloadMetrics
    {
        /**
         * Zero totals and no timestamps; a Builder holding this value reports its timer as
         * stopped.
         */
        static final TimeToDownloadMetrics UNSTARTED =
                new TimeToDownloadMetrics(0L, 0L, 0L, 0L, Optional.<Long>absent(),
                        Optional.<Long>absent());

        /**
         * Durations accumulate through the Builder's increment mutators. The two timestamps mark
         * where the next increment starts measuring.
         */
        private final long mExecutionActiveDurationMs;
        private final long mExecutionDisabledDurationMs;
        private final long mExecutionInactiveDurationMs;
        @Nonnull private final Optional<Long> mLastExecutionTimestampMs;
        @Nonnull private final Optional<Long> mLastQueuedTimestampMs;
        private final long mQueuedDurationMs;

        /**
         * Stores values with no range or null checks. The Builder's persistence setter clamps
         * durations at 0 before calling it.
         */
        TimeToDownloadMetrics(
                @Nonnegative final long executionActiveDurationMs,
                @Nonnegative final long executionInactiveDurationMs,
                @Nonnegative final long executionDisabledDurationMs,
                @Nonnegative final long queuedDurationMs,
                @Nonnull final Optional<Long> lastExecutionTimestampMs,
                @Nonnull final Optional<Long> lastQueuedTimestampMs)
        {
            this.mExecutionActiveDurationMs = executionActiveDurationMs;
            this.mExecutionInactiveDurationMs = executionInactiveDurationMs;
            this.mExecutionDisabledDurationMs = executionDisabledDurationMs;
            this.mQueuedDurationMs = queuedDurationMs;
            this.mLastExecutionTimestampMs = lastExecutionTimestampMs;
            this.mLastQueuedTimestampMs = lastQueuedTimestampMs;
        }

        /** Return the time, in milliseconds, the {@link UserDownload} spent executing while active. */
        @Nonnegative
        public long getExecutionActiveDurationMs()
        {
            return mExecutionActiveDurationMs;
        }

        /** Return the time, in milliseconds, the {@link UserDownload} spent executing while disabled. */
        @Nonnegative
        public long getExecutionDisabledDurationMs()
        {
            return mExecutionDisabledDurationMs;
        }

        /** Return the time, in milliseconds, the {@link UserDownload} spent executing while inactive. */
        @Nonnegative
        public long getExecutionInactiveDurationMs()
        {
            return mExecutionInactiveDurationMs;
        }

        /** Return the timestamp, in milliseconds, of the last execution activity of this download. */
        @Nonnull
        public Optional<Long> getLastExecutionTimestampMs() { return mLastExecutionTimestampMs; }

        /** Return the timestamp, in milliseconds, the title was last queued. */
        @Nonnull
        public Optional<Long> getLastQueuedTimestampMs() { return mLastQueuedTimestampMs; }

        /** Return the time, in milliseconds, the {@link UserDownload} was in a queued state. */
        @Nonnegative
        public long getQueuedDurationMs()
        {
            return mQueuedDurationMs;
        }

        @Override
        public String toString()
        {
            // Timestamps use DateFormat.getTimeInstance, so only the time of day appears, in the
            // default locale and zone. Durations are truncated to whole seconds, so 1,999 ms
            // prints as 1.
            final DateFormat dateFormat = DateFormat.getTimeInstance();
            final MoreObjects.ToStringHelper toStringHelper = MoreObjects.toStringHelper(this);

            if (mLastQueuedTimestampMs.isPresent())
            {
                toStringHelper.add("Last Queued Time", dateFormat.format(
                        new Date(mLastQueuedTimestampMs.get())));
            }

            if (mLastExecutionTimestampMs.isPresent())
            {
                toStringHelper.add("Last Execution Time", dateFormat.format(
                        new Date(mLastExecutionTimestampMs.get())));
            }

            toStringHelper.add("Queued Duration (sec)",  TimeUnit.MILLISECONDS.toSeconds(mQueuedDurationMs));
            toStringHelper.add("Execution Duration: Active (sec)",
                    TimeUnit.MILLISECONDS.toSeconds(mExecutionActiveDurationMs));
            toStringHelper.add("Execution Duration: Inactive (sec)",
                    TimeUnit.MILLISECONDS.toSeconds(mExecutionInactiveDurationMs));
            toStringHelper.add("Execution Duration: Disabled (sec)",
                    TimeUnit.MILLISECONDS.toSeconds(mExecutionDisabledDurationMs));

            return toStringHelper.toString();
        }
    }
}
