package com.amazon.avod.media.download.plugin;

import com.amazon.atvplaybackdevice.types.ConsumptionType;
import com.amazon.atvplaybackdevice.types.VideoMaterialType;
import com.amazon.avod.identity.User;
import com.amazon.avod.media.playback.VideoSpecification;
import com.amazon.avod.playback.PlaybackEventReporter;
import com.amazon.avod.playbackclient.utils.VideoMaterialTypeUtils;
import com.amazon.avod.playbackresource.PlaybackCacheRequest;
import com.amazon.avod.playback.util.Preconditions2;
import com.amazon.avod.xray.XRayPlaybackMode;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

import java.io.File;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The context in which plugins are run.
 */
public class ContentFetcherPluginContext {
    /**
     * Holds an entry for every PluginSessionType, so the lookup in getPlaybackCacheRequest never
     * returns null. A new session type needs an entry here.
     */
    private static final ImmutableMap<PluginSessionType, ConsumptionType> SESSION_TO_CONSUMTION_TYPE =
            Preconditions2.checkFullKeyMapping(
                    PluginSessionType.class,
                    ImmutableMap.<PluginSessionType, ConsumptionType>builder()
                            .put(PluginSessionType.PLAYBACK, ConsumptionType.Streaming)
                            .put(PluginSessionType.DOWNLOAD, ConsumptionType.Download)
                            .build());

    private final VideoSpecification mVideoSpec;
    /**
     * The Optional itself is never null, but it may be absent when the session has no user.
     */
    private final Optional<User> mUser;
    private final File mStoragePath;
    private final PlaybackEventReporter mEventReporter;
    private final ContentFetcherPluginContext.PluginSessionType mSessionType;
    private final boolean mIsLocalPlayback;

    /**
     * Instantiates a new Content fetcher plugin context.
     *
     * @param videoSpec       the video spec
     * @param storagePath     the storage path
     * @param user            the user
     * @param eventReporter   the event reporter
     * @param sessionType     the session type
     * @param isLocalPlayback the is local playback
     */
    public ContentFetcherPluginContext(@Nonnull final VideoSpecification videoSpec,
                                       @Nonnull final File storagePath,
                                       @Nonnull final Optional<User> user,
                                       @Nonnull final PlaybackEventReporter eventReporter,
                                       @Nonnull final ContentFetcherPluginContext.PluginSessionType sessionType,
                                       final boolean isLocalPlayback) {
        mVideoSpec = Preconditions.checkNotNull(videoSpec, "videoSpec");
        mStoragePath = Preconditions.checkNotNull(storagePath, "storagePath");
        mUser = Preconditions.checkNotNull(user, "user");
        mEventReporter = Preconditions.checkNotNull(eventReporter, "eventReporter");
        mSessionType = Preconditions.checkNotNull(sessionType, "sessionType");
        // Only this flag is unchecked; every other argument throws a NullPointerException naming
        // the parameter when null.
        mIsLocalPlayback = isLocalPlayback;
    }


    /**
     * Get event reporter playback event reporter.
     *
     * @return the playback event reporter
     */
    @Nonnull
    public PlaybackEventReporter getEventReporter() {
        return mEventReporter;
    }

    /**
     * Get playback cache request playback cache request.
     *
     * @return the playback cache request, or null if there is no user
     */
    @Nullable
    public PlaybackCacheRequest getPlaybackCacheRequest() {
        // With no user, no cache request can be built, so callers must handle null.
        final User user = mUser.orNull();
        if (user == null) {
            return null;
        }

        final ConsumptionType consumptionType = SESSION_TO_CONSUMTION_TYPE.get(mSessionType);
        // Local playback maps to XRayPlaybackMode.PLAYBACK; anything else maps to COMPANION.
        final PlaybackCacheRequest cacheRequest = new PlaybackCacheRequest(
                mVideoSpec.getTitleId(),
                VideoMaterialTypeUtils.fromPlayersContentType(mVideoSpec.getContentType()),
                user,
                consumptionType,
                mIsLocalPlayback ? XRayPlaybackMode.PLAYBACK : XRayPlaybackMode.COMPANION);
        return cacheRequest;
    }

    @Nonnull
    public ContentFetcherPluginContext.PluginSessionType getSessionType() {
        return mSessionType;
    }

    @Nonnull
    public File getStoragePath() {
        return mStoragePath;
    }

    @Deprecated
    @Nonnull
    public String getTitleId() {
        return mVideoSpec.getTitleId();
    }

    /**
     * The User associated with the given session, if any.
     */
    public Optional<User> getUser() {
        return mUser;
    }

    /**
     * Get video specification video specification.
     *
     * @return the video specification
     */
    @Nonnull
    public VideoSpecification getVideoSpecification() { return mVideoSpec; }

    /**
     * Is local playback boolean.
     *
     * @return the boolean
     */
    public boolean isLocalPlayback() { return mIsLocalPlayback; }

    @Deprecated
    public boolean isTrailer() {
        return mVideoSpec.isTrailer();
    }


    /**
     * Enumeration of supported session types for which plugins can be initiated.
     */
    public enum PluginSessionType {
        /**
         * Each constant must also be added to SESSION_TO_CONSUMTION_TYPE.
         */
        PLAYBACK,
        DOWNLOAD
    }
}
