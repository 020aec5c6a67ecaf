package com.amazon.avod.qos.model;

import com.amazon.avod.media.playback.VideoSpecification;
import com.google.common.base.Preconditions;

import java.util.UUID;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Encapsulates client specific information used when reporting QoS metrics.
 */
public class QosClientContext {
    private final String mUserWatchSessionId;
    private final VideoSpecification mVideoSpec;
    private final boolean mIsTitleOwned;
    private final boolean mIsPlayback;

    private QosClientContext(String userWatchSessionId, VideoSpecification videoSpec, boolean isTitleOwned, boolean isPlayback) {
        // Null checks run here, so a null id passed to forPlayback fails at construction with a
        // NullPointerException rather than later at reporting time.
        mUserWatchSessionId = Preconditions.checkNotNull(userWatchSessionId);
        mVideoSpec = Preconditions.checkNotNull(videoSpec);
        mIsTitleOwned = isTitleOwned;
        mIsPlayback = isPlayback;
    }

    /**
     * This should be used when creating session information for content download.
     * It creates a random GUID for its "User Watch Session" and sets isPlayback to false.
     *
     * @return QosClientContext
     */
    public static QosClientContext forContentDownload(VideoSpecification videoSpec) {
        // A fresh random UUID on every call, so two downloads of the same title never share a
        // watch session id.
        final String userWatchSessionId = UUID.randomUUID().toString();

        // Ownership comes only from the trailer flag: anything that is not a trailer is reported
        // as owned. The videoSpec is dereferenced here, before the constructor's null check.
        final boolean isTitleOwned = !videoSpec.isTrailer();
        return new QosClientContext(userWatchSessionId, videoSpec, isTitleOwned, false);
    }

    /**
     * This should be used when creating session information for Playback.
     * It uses the given "User Watch Session" id and sets isPlayback to true.
     *
     * @return QosClientContext
     */
    public static QosClientContext forPlayback(String userWatchSessionId, VideoSpecification videoSpec) {
        final boolean isTitleOwned = !videoSpec.isTrailer();
        return new QosClientContext(userWatchSessionId, videoSpec, isTitleOwned, true);
    }

    /**
     * Get the title id if {@link VideoSpecification} is atv asin.
     * Adds -T to title id for Trailer
     * @return null if VideoSpecification is not atv asin
     */
    @Nullable
    public String getUniqueVideoName() {
        // Only this MIME type yields a name. For example, title id "B01" gives "B01" for the title
        // and "B01-T" for its trailer.
        if (mVideoSpec.getMimeType().equals("video/aiv-asin")) {
            return String
                    .format("%s%s", mVideoSpec.getTitleId(), mVideoSpec.isTrailer() ? "-T" : "");
        }
        return null;
    }

    @Nonnull
    public String getUserWatchSessionId() {
        return mUserWatchSessionId;
    }

    @Nonnull
    public VideoSpecification getVideoSpec() {
        return mVideoSpec;
    }

    /**
     * @return true if the initiation of playback instance; false otherwise (e.g. if download metrics)
     */
    public boolean isPlayback() {
        return mIsPlayback;
    }

    /**
     * @return true if the title is owned, false if the title is not owned or we don't know
     */
    public boolean isTitleOwned() {
        return mIsTitleOwned;
    }
}
