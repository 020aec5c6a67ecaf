/*
 * Declares one playback session as a short lifecycle plus accessors for what the session holds.
 * Callers give it a video specification to prepare, rendering settings to start, a restart event
 * to rebuild with, and a retry flag with an optional exception to end it. The accessors expose its
 * context, resources, cache manager, content session, data source, download and player engine.
 */
package com.amazon.avod.playback.session;

import com.amazon.avod.content.ContentSession;
import com.amazon.avod.content.urlvending.AudioVideoUrls;
import com.amazon.avod.media.contentcache.VideoCacheManager;
import com.amazon.avod.media.framework.error.MediaException;
import com.amazon.avod.media.playback.PlaybackDataSource;
import com.amazon.avod.media.playback.VideoRenderingSettings;
import com.amazon.avod.media.playback.VideoSpecification;
import com.amazon.avod.playback.PlaybackRestartEvent;
import com.amazon.avod.playback.player.VideoPlaybackEngine;
import com.amazon.avod.userdownload.UserDownload;

import java.io.File;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * One playback session: prepares the player and its resources, and tears them down.
 */
public interface PlaybackSession {
    VideoCacheManager getCacheManager();

    ContentSession getContentSession();

    PlaybackSessionContext getContext();

    PlaybackDataSource getDataSource();

    UserDownload getDownload();

    VideoPlaybackEngine getPlaybackEngine();

    PlaybackSessionResources getResources();

    boolean isRendering();

    /**
     * Only the video specification is required; the storage path, content URL set id and
     * audio/video URLs may each be null.
     */
    void prepare(@Nonnull VideoSpecification videoSpecification, @Nullable File storagePath, @Nullable String contentUrlSetId, @Nullable AudioVideoUrls audioVideoUrls);

    void restart(@Nonnull VideoSpecification videoSpecification, @Nonnull PlaybackRestartEvent playbackRestartEvent);

    void start(@Nonnull VideoRenderingSettings videoRenderingSettings);

    /**
     * The terminating exception may be null.
     */
    void terminate(boolean isRetrying, @Nullable MediaException terminatingException);
}
