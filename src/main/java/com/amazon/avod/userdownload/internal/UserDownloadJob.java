/*
 * Adapts a UserDownload to the Downloadable interface. The constructor checks the job state and
 * the owner, then derives the video specification and the optional audio/video URLs once from the
 * download. The getters return those stored values or read straight through to the download. The
 * DRM getters each read the download's optional DrmRecord and return null when it is absent.
 * Equality and hashing compare the download, the state and the storage path.
 */
package com.amazon.avod.userdownload.internal;

import com.amazon.avod.content.ContentSessionType;
import com.amazon.avod.content.DownloadStoreType;
import com.amazon.avod.content.urlvending.AudioVideoUrls;
import com.amazon.avod.content.urlvending.ContentUrl;
import com.amazon.avod.download.Downloadable;
import com.amazon.avod.drm.db.DrmRecord;
import com.amazon.avod.identity.User;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.playback.VideoSpecification;
import com.amazon.avod.playback.drm.DrmScheme;
import com.amazon.avod.playback.renderer.RendererSchemeType;
import com.amazon.avod.userdownload.UserDownload;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.io.File;
import java.util.Collections;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A {@link Downloadable} job that queues or immediately deletes a {@link UserDownload}
 * on behalf of the user who owns it.
 */
public class UserDownloadJob implements Downloadable {
    
    private final UserDownload mDownload;
    /**
     * The constructor limits this to DELETE_IMMEDIATELY or QUEUED.
     */
    private final DownloadableState mDownloadableState;
    private final User mUser;
    private final VideoSpecification mVideoSpecification;
    /**
     * Null unless the download has both a URL and a session id; with either missing, no URLs are
     * built.
     */
    @Nullable
    private final AudioVideoUrls mAudioVideoUrls;

    /* package-protected */
    UserDownloadJob(@Nonnull final UserDownload download, @Nonnull final DownloadableState downloadableState, @Nonnull final User user) {
        mDownload = Preconditions.checkNotNull(download, "download");

        mDownloadableState = Preconditions.checkNotNull(downloadableState, "downloadableState");
        // Any other state fails with an IllegalArgumentException that names the rejected state.
        Preconditions.checkArgument(downloadableState == DownloadableState.DELETE_IMMEDIATELY ||
                downloadableState == DownloadableState.QUEUED, "Unsupported job type %s", downloadableState);

        mUser = Preconditions.checkNotNull(user, "user");
        // Compares the user's account id with the download's owner id using equals; a mismatch
        // throws IllegalArgumentException, so a job never exists for another user's download.
        Preconditions.checkArgument(user.getAccountId().equals(mDownload.getOwnerId()),
                "Download job must be executed by the user who owns the download");

        // build the video spec
        mVideoSpecification = VideoSpecification.newBuilder()
                .setAudioFormat(mDownload.getAudioFormat())
                .setAudioTrackIds(mDownload.getAudioTrackIds())
                .setMediaQuality(mDownload.getDownloadQuality())
                .setReportingTag(mDownload.getSessionId().orNull())
                .setTitleId(mDownload.getAsin())
                .setUrl(mDownload.getUrl().orNull())
                // favor fine grained runtime, fall-back to catalog listed runtime
                .setDuration(TimeSpan.fromMilliseconds(mDownload.getActualRuntimeInMs().or(mDownload.getTitleMetadata().getRuntime())))
                .build();

        // build the audio/video urls
        mAudioVideoUrls =
                mDownload.getUrl().isPresent() && mDownload.getSessionId().isPresent() ?
                    new AudioVideoUrls(
                        ImmutableList.of(new ContentUrl(mDownload.getUrl().get(), mDownload.getSessionId().get())),
                        mDownload.getAudioTrackMetadataList(),
                        null,
                        Collections.emptyMap(),
                        null,
                        null)
                : null;
    }

    @Override
    public boolean isEquivalent(final Downloadable other) {
        return this.equals(other); // same rules as equals()
    }

    @Override
    public boolean isLicensable() {
        // Returns true whatever the state, even when the download has no DrmRecord.
        return true;
    }

    @Override
    @Nonnull
    public DownloadableState getDownloadableState() {
        return mDownloadableState;
    }

    @Override
    @Nonnull
    public User getUser() {
        return mUser;
    }

    @Override
    @Nullable
    public AudioVideoUrls getAudioVideoUrls() {
        return mAudioVideoUrls;
    }

    @Override
    @Nonnull
    public File getStoragePath() {
        // Read from the download on each call rather than stored at construction.
        return mDownload.getStoragePath();
    }

    @Override
    @Nonnull
    public ContentSessionType getSessionType() {
        return ContentSessionType.DOWNLOAD;
    }

    @Override
    @Nonnull
    public DownloadStoreType getDownloadStoreType() {
        return mDownload.getDownloadStoreType();
    }

    @Override
    @Nonnull
    public VideoSpecification getSpecification() {
        return mVideoSpecification;
    }

    @Override
    @Nullable
    public DrmScheme getDrmScheme() {
        // An absent record gives null rather than an exception; getOfflineKeyId and
        // getRendererSchemeType follow the same pattern.
        final DrmRecord drmRecord = mDownload.getDrmRecord().orNull();
        return drmRecord == null ? null : drmRecord.getDrmScheme();
    }

    @Override
    @Nullable
    public String getOfflineKeyId() {
        final DrmRecord drmRecord = mDownload.getDrmRecord().orNull();
        return drmRecord == null ? null : drmRecord.getOfflineKeyId();
    }

    @Override
    @Nullable
    public RendererSchemeType getRendererSchemeType() {
        final DrmRecord drmRecord = mDownload.getDrmRecord().orNull();
        return drmRecord == null ? null : drmRecord.getRendererSchemeType();
    }

    @Override
    @Nullable
    public String getQosNote() {
        return null;
    }

    @Override
    public int hashCode() {
        // Hashes the same three values that equals compares, so equal jobs always share a hash
        // code.
        return Objects.hashCode(mDownload, mDownloadableState, getStoragePath());
    }

    @Override
    public boolean equals(@Nullable final Object obj) {
        if (this == obj) {
            return true;
        }
        // instanceof is false for null, so a null argument returns false here and obj is non-null
        // past this check.
        if (!(obj instanceof UserDownloadJob)) {
            return false;
        }

        final UserDownloadJob that = (UserDownloadJob) obj;

        return Objects.equal(this.mDownload, that.mDownload)
                && Objects.equal(this.mDownloadableState, that.mDownloadableState)
                && Objects.equal(this.getStoragePath(), that.getStoragePath());
    }

    @Override
    public String toString() {
        // Prints only the download under the label Job, leaving out the state and the user.
        return MoreObjects.toStringHelper("Job").addValue(mDownload).toString();
    }

    /**
     * @return the underlying {@link UserDownload} that is the subject of this job
     */
    @Nonnull
    public UserDownload getDownload() {
        return mDownload;
    }
}
