/*
 * Holds the mutable cache state of one video specification for one user: the sources that asked
 * for it, URLs, offline key, size, attempt count, priority, download state, and how far caching
 * has got. Progress is kept as a last cached time, which the constructor sets to the
 * specification's start and setEndTime moves forward. getCacheState compares that time with the
 * specification's start and its start plus duration to report not started, in progress or fully
 * cached. Storage path, session type and store type are derived from the specification on each
 * call, not stored.
 */
package com.amazon.avod.media.contentcache.internal;

import com.amazon.avod.acos.StorageHelper;
import com.amazon.avod.content.ContentSessionType;
import com.amazon.avod.content.DownloadStoreType;
import com.amazon.avod.content.urlvending.AudioVideoUrls;
import com.amazon.avod.download.Downloadable;
import com.amazon.avod.identity.User;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.contentcache.CacheRecord;
import com.amazon.avod.media.playback.VideoSpecification;
import com.amazon.avod.playback.drm.DrmScheme;
import com.amazon.avod.playback.renderer.RendererSchemeType;
import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.google.common.collect.Range;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Models the content-cache state of a video.
 */
public class WritableCacheRecord implements CacheRecord {

    private int mAttempts;
    private AudioVideoUrls mAudioVideoUrls;
    /**
     * Starts as an empty set so addSource works before setAllSources is called; setAllSources
     * replaces the reference, so later addSource calls add to the caller's set.
     */
    private Set<String> mAllSources = new HashSet<String>();
    private String mOfflineKeyId;
    private long mFilesizeKb;
    private String mInitialSource;
    private final User mUser;

    /**
     * whether the cache record is deferrable. 
     */
    private boolean mIsDeferrable;
    private boolean mIsLicensable;
    private String mLatestSource;
    private TimeSpan mLastCachedTime;
    /**
     * Used only by toString to format the download time.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    private Date mDownloadTime;
    private int mPriority;
    private Downloadable.DownloadableState mState;
    private final VideoSpecification mSpecification;

    public WritableCacheRecord(final VideoSpecification videoSpec, final User user) {
        // mSpecification must be assigned before setEndTime, which reads its start time; a null
        // videoSpec throws a NullPointerException.
        mUser = user;
        mSpecification = videoSpec;
        // Setting the end time to the start makes a new record report NOT_STARTED; the
        // precondition in setEndTime passes because both times are equal.
        setEndTime(videoSpec.getStartTime());
    }
    
    public void addSource(final String source) {
        mAllSources.add(source);
    }

    @Override
    public boolean beginsAtTimestamp(final TimeSpan timestamp) {
        // Compares the total-seconds values of the two times rather than the TimeSpan objects
        // themselves.
        return this.getSpecification().getStartTime().getTotalSeconds() ==  timestamp.getTotalSeconds();
    }
    
    @Override
    public boolean coversTimestamp(final TimeSpan timestamp) {
        TimeSpan startTimestamp = getSpecification().getStartTime();
        TimeSpan endTimestamp = TimeSpan.add(startTimestamp, getSpecification().getDuration());
        // Half-open range: with start 0s and duration 8s, times 0s and 7s are covered but 8s is
        // not, since it belongs to the next segment.
        return Range.closedOpen(startTimestamp, endTimestamp).contains(timestamp);
    }

    @Override
    @Nonnull
    public Set<String> getAllSources() {
        return mAllSources;
    }

    @Override
    public AudioVideoUrls getAudioVideoUrls() {
        return mAudioVideoUrls;
    }

    @Override
    public RecordState getCacheState() {
        TimeSpan requestedStartTime = getSpecification().getStartTime();
        TimeSpan requestedEndTime = TimeSpan.add(requestedStartTime, getSpecification().getDuration());
        
        // Falls back to the start time when no last cached time is set, which makes the record
        // report NOT_STARTED.
        TimeSpan effectiveLastCachedTime = MoreObjects.firstNonNull(mLastCachedTime, requestedStartTime);
        
        RecordState result;
        // Example: start 100s, duration 8s, so the end is 108s; a last cached time of 108s or more
        // gives FULLY_CACHED, 104s gives IN_PROGRESS, and 100s gives NOT_STARTED.
        if (effectiveLastCachedTime.greaterThanEquals(requestedEndTime)) {
            result = RecordState.FULLY_CACHED;
        } else if (effectiveLastCachedTime.greaterThan(requestedStartTime)) {
            result = RecordState.IN_PROGRESS;
        } else {
            result = RecordState.NOT_STARTED;
        }
        
        return result;
    }

    @Override
    @Nonnull
    public DownloadStoreType getDownloadStoreType() {
        // Every cache record uses the fragmented store type, whatever its specification.
        return DownloadStoreType.FRAGMENTED;
    }

    @Override
    @Nullable
    public Date getDownloadTime() {
        return mDownloadTime;
    }
    
    @Override
    @Nonnull
    public Downloadable.DownloadableState getDownloadableState() {
        // Returns whatever setState last stored; before any setState call this is null.
        return mState;
    }

    @Override
    @Nullable
    public DrmScheme getDrmScheme() {
        // No DRM scheme is tracked on a cache record.
        return null;
    }

    public long getFilesizeKB() {
        return mFilesizeKb;
    }

    @Override
    public String getInitialSource() {
        return mInitialSource;
    }

    @Override
    public TimeSpan getLastCachedTime() {
        return mLastCachedTime;
    }

    @Override
    public String getLatestSource() {
        return mLatestSource;
    }

    public int getNumberOfAttempts() {
        return mAttempts;
    }

    @Override
    @Nullable
    public String getOfflineKeyId() {
        return mOfflineKeyId;
    }

    @Override
    public int getPriority() {
        return mPriority;
    }

    @Override
    public String getQosNote() {
        return String.format("Latest request source: %s", mLatestSource);
    }

    @Override
    @Nullable
    public RendererSchemeType getRendererSchemeType() {
        return null;
    }

    @Override
    @Nonnull
    public ContentSessionType getSessionType() {
        // Live streams map to LIVE_CACHE and everything else to CONTENT_CACHE; this choice also
        // selects the data partition directory in getStoragePath.
        return mSpecification.isLiveStream() ? ContentSessionType.LIVE_CACHE : ContentSessionType.CONTENT_CACHE;
    }

    @Override
    @Nonnull
    public VideoSpecification getSpecification() {
        return mSpecification;
    }

    @Override
    @Nonnull
    public File getStoragePath() {
        // Path is the global shared directory, then the session type's data partition, then the
        // specification's unique identifier.
        return new File(new File(StorageHelper.getInstance().getGlobalSharedDir(), getSessionType().getDataPartition()),
                getSpecification().getUniqueIdentifier());
    }

    @Override
    @Nonnull
    public User getUser() {
        return mUser;
    }

    public void incrementAttemptCount() {
        mAttempts++;
    }

    @Override
    public boolean isCurrentGeneration() {
        // Only the TOMBSTONED state counts as not current, so a record whose state was never set
        // still counts as current.
        return this.getDownloadableState() != Downloadable.DownloadableState.TOMBSTONED;
    }

    @Override
    public boolean isDeferrable() {
        return mIsDeferrable;
    }

    @Override
    public boolean isEquivalent(final Downloadable downloadable) {
        // No equals override exists in this class, so this is identity comparison with the other
        // downloadable.
        return this.equals(downloadable);
    }

    @Override
    public boolean isLicensable() {
        return mIsLicensable;
    }

    public void setAllSources(final Set<String> allSources) {
       this.mAllSources = allSources;
    }

    public void setAudioVideoUrls(@Nullable final AudioVideoUrls audioVideoUrls) {
        this.mAudioVideoUrls = audioVideoUrls;
    }

    public void setDeferrable(final boolean deferrable) {
        this.mIsDeferrable = deferrable;
    }

    public void setDownloadTime(final Date downloadtime) {
        this.mDownloadTime = downloadtime;
    }

    public void setEndTime(final TimeSpan timestamp) {
        // The end time may not move before the specification's start; it may pass start plus
        // duration, which still reports FULLY_CACHED. A null timestamp throws a
        // NullPointerException.
        Preconditions.checkArgument(timestamp.greaterThanEquals(mSpecification.getStartTime()));
        this.mLastCachedTime = timestamp;
    }

    public void setFilesizeKb(final long fileSizeKb) {
        this.mFilesizeKb = fileSizeKb;
    }

    public void setInitialSource(final String initialSource) {
        this.mInitialSource = initialSource;
    }

    public void setIsLicensable(final boolean isLicensable) {
        this.mIsLicensable = isLicensable;
    }

    public void setLatestSource(final String latestSource) {
        this.mLatestSource = latestSource;
    }

    public void setNumberOfAttempts(final int numberOfAttempts) {
        // Overwrites the counter that incrementAttemptCount raises one at a time.
        mAttempts = numberOfAttempts;
    }

    public void setOfflineKeyId(@Nullable final String offlineKeyId) {
        this.mOfflineKeyId = offlineKeyId;
    }
    
    public void setPriority(final int priority) {
        this.mPriority = priority;
    }

    public void setState(final Downloadable.DownloadableState state) {
        this.mState = state;
    }

    @Override
    public String toString() {
        // The endTime field shown here is the last cached time.
        return MoreObjects.toStringHelper(this)
            .add("titleId", mSpecification.getTitleId())
            .add("isTrailer", mSpecification.isTrailer())
            .add("initialSource", mInitialSource)
            .add("latestSource", mLatestSource)
            .add("startTime", mSpecification.getStartTime())
            .add("endTime", mLastCachedTime)
            .add("downloadtime", mDownloadTime != null ? dateFormat.format(mDownloadTime) : null)
            .add("isCurrentGeneration", isCurrentGeneration())
            .add("priority", mPriority)
            .add("isLicensable", mIsLicensable)
            .add("audioTrackIds", mSpecification.getAudioTrackIds())
            .add("allSources", mAllSources)
            .add("isDeferrable", mIsDeferrable)
            .add("offlineKeyId", mOfflineKeyId)
            .toString();
    }
}
