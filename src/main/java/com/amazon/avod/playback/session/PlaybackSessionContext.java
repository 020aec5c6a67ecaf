/*
 * Holds the changing state of one playback session, which the workflow tasks read and write.
 * PrepareRenderScheme and PrepareDRMScheme each store their choice here. PrepareLicense reads the
 * account, content session, both schemes and the offline key id, and stores the key id it gets
 * back. MainPlayerTriggeredOnPrepared reads the video specification, ad plan and data source.
 * Getters marked nullable may return null, and the tasks that need such a value check it with
 * checkNotNull or fail, so the order in which the context is filled matters.
 */
package com.amazon.avod.playback.session;

import com.amazon.avod.content.ContentSession;
import com.amazon.avod.content.ContentSessionType;
import com.amazon.avod.content.urlvending.AudioVideoUrls;
import com.amazon.avod.media.ads.AdPlan;
import com.amazon.avod.media.ads.internal.AdEnabledPlaybackManager;
import com.amazon.avod.media.playback.PlaybackDataSource;
import com.amazon.avod.media.playback.VideoOptions;
import com.amazon.avod.media.playback.VideoRenderingSettings;
import com.amazon.avod.media.playback.VideoSpecification;
import com.amazon.avod.playback.drm.DrmScheme;
import com.amazon.avod.playback.player.VideoPlaybackEngine;
import com.amazon.avod.playback.renderer.RendererSchemeType;
import com.amazon.avod.qos.metadata.DeliveryType;
import com.amazon.avod.userdownload.PauseToken;
import com.amazon.avod.userdownload.UserDownload;

import java.io.File;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The state of one playback session: what was chosen for it and what it has built so far.
 */
public interface PlaybackSessionContext {
    /**
     * PrepareLicense fails with a licensing exception when this is null.
     */
    @Nullable
    String getAccountId();

    @Nullable
    AdEnabledPlaybackManager getAdEnabledPlaybackManager();

    @Nonnull
    AdPlan getAdPlan();

    /**
     * The first content URL in it decides the TNF and DASH overrides of the scheme tasks.
     */
    @Nullable
    AudioVideoUrls getAudioVideoUrls();

    @Nullable
    ContentSession getContentSession();

    @Nullable
    ContentSessionType getContentSessionType();

    @Nullable
    PlaybackDataSource getDataSource();

    @Nullable
    DeliveryType getDeliveryType();

    @Nullable
    UserDownload getDownload();

    @Nullable
    PauseToken getDownloadsPausedToken();

    /**
     * Chosen by PrepareDRMScheme and passed by PrepareLicense to the license acquirer.
     */
    @Nonnull
    DrmScheme getDrmScheme();

    /**
     * Passed into licensing as input, then replaced by the key id licensing returns.
     */
    @Nullable
    String getOfflineKeyId();

    @Nullable
    VideoRenderingSettings getOutputSettings();

    @Nullable
    VideoPlaybackEngine getPlaybackEngine();

    /**
     * Chosen by PrepareRenderScheme, and also passed to licensing.
     */
    @Nonnull
    RendererSchemeType getRendererSchemeType();

    @Nullable
    File getStoragePath();

    @Nonnull
    VideoOptions getVideoOptions();

    /**
     * The DRM, renderer and pre-roll tasks throw NullPointerException from checkNotNull when this
     * is null.
     */
    @Nullable
    VideoSpecification getVideoSpec();

    boolean isDashSession();

    boolean isPlaybackStarted();

    boolean isPrimaryPlayerPrepared();

    void notifyPlaybackStarted();

    void notifyPrimaryPlayerPrepared();

    void setAccountId(@Nonnull String accountId);

    void setAdEnabledPlaybackManager(@Nonnull AdEnabledPlaybackManager adEnabledPlaybackManager);

    void setAdPlan(@Nonnull AdPlan adPlan);

    void setAudioVideoUrls(@Nullable AudioVideoUrls urls);

    void setContentSession(@Nonnull ContentSession contentSession);

    void setContentSessionType(@Nonnull ContentSessionType contentSessionType);

    void setDataSource(@Nonnull PlaybackDataSource dataSource);

    void setDeliveryType(@Nonnull DeliveryType deliveryType);

    void setDownload(@Nullable UserDownload download);

    void setDownloadsPausedToken(@Nonnull PauseToken downloadsPausedToken);

    void setDrmScheme(@Nonnull DrmScheme drmScheme);

    void setOfflineKeyId(@Nullable String offlineKeyId);

    void setOutputSettings(@Nonnull VideoRenderingSettings outputSettings);

    void setPlaybackEngine(@Nonnull VideoPlaybackEngine playbackEngine);

    void setRendererSchemeType(@Nonnull RendererSchemeType rendererSchemeType);

    void setStoragePath(@Nullable File storagePath);

    void setVideoSpec(@Nonnull VideoSpecification videoSpec);
}
