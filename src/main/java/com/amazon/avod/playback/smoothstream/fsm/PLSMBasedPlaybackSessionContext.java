/*
 * Mutable holder of per-session playback state. Lifecycle states such as ActiveState fill it in
 * through setters and read it back through getters over the whole playback session. The video
 * options are fixed at construction. The renderer scheme type and DRM scheme are seeded from the
 * controller's current renderer scheme and can later be replaced. Setters whose parameter is
 * @Nonnull reject null with NullPointerException, while @Nullable ones accept null to clear a
 * value. Every ad-related getter and setter throws UnsupportedOperationException. The class has no
 * synchronization and is marked @NotThreadSafe, so access must stay on one thread or be guarded by
 * the caller.
 */
package com.amazon.avod.playback.smoothstream.fsm;

import com.amazon.avod.content.ContentSession;
import com.amazon.avod.content.ContentSessionType;
import com.amazon.avod.content.urlvending.AudioVideoUrls;
import com.amazon.avod.content.urlvending.ContentUrl;
import com.amazon.avod.media.ads.AdPlan;
import com.amazon.avod.media.ads.internal.AdEnabledPlaybackManager;
import com.amazon.avod.media.playback.PlaybackDataSource;
import com.amazon.avod.media.playback.VideoOptions;
import com.amazon.avod.media.playback.VideoRenderingSettings;
import com.amazon.avod.media.playback.VideoSpecification;
import com.amazon.avod.media.playback.support.RendererScheme;
import com.amazon.avod.media.playback.support.RendererSchemeController;
import com.amazon.avod.playback.drm.DrmScheme;
import com.amazon.avod.playback.player.VideoPlaybackEngine;
import com.amazon.avod.playback.renderer.RendererSchemeType;
import com.amazon.avod.playback.session.PlaybackSessionContext;
import com.amazon.avod.qos.metadata.DeliveryType;
import com.amazon.avod.userdownload.PauseToken;
import com.amazon.avod.userdownload.UserDownload;
import com.google.common.base.Preconditions;

import java.io.File;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.concurrent.NotThreadSafe;

/**
 * Holds shared playback session state about the content being played back. This is state that
 * is ever evolving state that is common to all sub-states and across the lifetime of playback session.
 */
@Deprecated
@NotThreadSafe
public class PLSMBasedPlaybackSessionContext implements PlaybackSessionContext {
    private String mAccountId;
    private AudioVideoUrls mAudioVideoUrls;
    private ContentSessionType mContentSessionType;
    private PlaybackDataSource mDataSource;
    private DeliveryType mDeliveryType;
    private RendererSchemeType mRendererSchemeType;
    private DrmScheme mDrmScheme;
    private VideoRenderingSettings mOutputSettings;
    private VideoPlaybackEngine mPlaybackEngine;
    private ContentSession mSession;
    private UserDownload mUserDownload;
    private VideoSpecification mVideoSpec;
    /**
     * One-way flag: false until notifyPlaybackStarted, and nothing here resets it.
     */
    private boolean mPlaybackStarted = false;
    /**
     * Null until ActiveState pauses downloads and stores the token, so null means no pause was
     * taken through this context.
     */
    private PauseToken mDownloadsPausedToken = null;
    private File mStoragePath = null;
    /**
     * One-way flag set by notifyPrimaryPlayerPrepared, with no reset.
     */
    private boolean mIsPrimaryPlayerPrepared = false;
    private String mOfflineKeyId = null;

    private final VideoOptions mVideoOptions;

    /**
     * Both arguments are required. Only the controller's current scheme is consulted, and it must
     * supply a non-null scheme type and a non-null current DRM scheme, or construction fails with
     * NullPointerException.
     */
    public PLSMBasedPlaybackSessionContext(@Nonnull VideoOptions videoOptions, @Nonnull RendererSchemeController rendererSchemeController) {
        mVideoOptions = Preconditions.checkNotNull(videoOptions, "videoOptions");
        Preconditions.checkNotNull(rendererSchemeController, "rendererSchemeController");

        // Both arguments are passed as null, so the controller picks the scheme without any
        // per-content input.
        final RendererScheme rendererScheme = rendererSchemeController.getRendererScheme(null, null);
        mRendererSchemeType = Preconditions.checkNotNull(rendererScheme.getSchemeType(), "rendererSchemeType");
        mDrmScheme = Preconditions.checkNotNull(rendererScheme.getDrmFramework().getCurrentDrmScheme(), "drmScheme");
    }

    @Override
    @Nullable
    public String getAccountId() {
        return mAccountId;
    }

    @Override
    @Nullable
    public AdEnabledPlaybackManager getAdEnabledPlaybackManager() {
        // Ad playback is not supported by this context, so this getter throws instead of returning
        // null.
        throw new UnsupportedOperationException();
    }

    @Override
    @Nonnull
    public AdPlan getAdPlan() {
        // Always throws despite the @Nonnull return, so callers must not ask this context for an
        // ad plan.
        throw new UnsupportedOperationException();
    }

    @Override
    @Nullable
    public AudioVideoUrls getAudioVideoUrls() {
        return mAudioVideoUrls;
    }

    @Override
    @Nullable
    public ContentSession getContentSession() {
        return mSession;
    }

    @Override
    @Nullable
    public ContentSessionType getContentSessionType() {
        return mContentSessionType;
    }

    @Override
    @Nullable
    public PlaybackDataSource getDataSource() {
        return mDataSource;
    }

    @Override
    @Nullable
    public DeliveryType getDeliveryType() {
        return mDeliveryType;
    }

    @Override
    @Nullable
    public UserDownload getDownload() {
        return mUserDownload;
    }

    @Override
    @Nullable
    public PauseToken getDownloadsPausedToken() {
        return mDownloadsPausedToken;
    }

    @Override
    @Nonnull
    public DrmScheme getDrmScheme() {
        return mDrmScheme;
    }

    @Override
    @Nullable
    public String getOfflineKeyId() {
        return mOfflineKeyId;
    }

    @Override
    @Nullable
    public VideoRenderingSettings getOutputSettings() {
        return mOutputSettings;
    }

    @Override
    @Nullable
    public VideoPlaybackEngine getPlaybackEngine() {
        return mPlaybackEngine;
    }

    @Override
    @Nonnull
    public RendererSchemeType getRendererSchemeType() {
        return mRendererSchemeType;
    }

    @Override
    @Nullable
    public File getStoragePath() {
        return mStoragePath;
    }

    @Override
    @Nonnull
    public VideoOptions getVideoOptions() {
        return mVideoOptions;
    }

    @Override
    @Nullable
    public VideoSpecification getVideoSpec() {
        return mVideoSpec;
    }

    @Override
    public boolean isDashSession() {
        // Returns false when the URLs are unset or the list is empty; otherwise only the first
        // content URL decides. For example, with two URLs where just the second is DASH, the
        // result is false.
        return mAudioVideoUrls != null && !mAudioVideoUrls.getContentUrls().isEmpty() ? ContentUrl
                .isDashUrl(mAudioVideoUrls.getContentUrls().get(0)) : false;
    }

    @Override
    public boolean isPlaybackStarted() {
        return mPlaybackStarted;
    }

    @Override
    public boolean isPrimaryPlayerPrepared() {
        return mIsPrimaryPlayerPrepared;
    }

    @Override
    public void notifyPlaybackStarted() {
        // Repeated calls are harmless, since the flag only ever moves from false to true.
        mPlaybackStarted = true;
    }

    @Override
    public void notifyPrimaryPlayerPrepared() {
        mIsPrimaryPlayerPrepared = true;
    }

    @Override
    public void setAccountId(@Nonnull final String accountId) {
        // Rejects null with NullPointerException, so once set, the account id can be replaced but
        // never cleared through this setter.
        this.mAccountId = Preconditions.checkNotNull(accountId, "accountId");
    }

    @Override
    public void setAdEnabledPlaybackManager(@Nonnull AdEnabledPlaybackManager adEnabledPlaybackManager) {
        // Ad setters throw as well, so no ad state is ever stored here.
        throw new UnsupportedOperationException();
    }

    @Override
    public void setAdPlan(@Nonnull AdPlan adPlan) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setAudioVideoUrls(@Nullable AudioVideoUrls audioVideoUrls) {
        // Accepts null, which clears the URLs and makes isDashSession return false.
        this.mAudioVideoUrls = audioVideoUrls;
    }

    @Override
    public void setContentSession(@Nonnull final ContentSession session) {
        // ActiveState requires this to have been called before activation; its state check fails
        // while the session is still null.
        this.mSession = Preconditions.checkNotNull(session, "session");
    }

    @Override
    public void setContentSessionType(@Nonnull final ContentSessionType contentSessionType) {
        this.mContentSessionType = Preconditions.checkNotNull(contentSessionType, "contentSessionType");
    }

    @Override
    public void setDataSource(@Nonnull final PlaybackDataSource playbackDataSource) {
        this.mDataSource = Preconditions.checkNotNull(playbackDataSource, "dataSource");
    }

    @Override
    public void setDeliveryType(@Nonnull DeliveryType deliveryType) {
        this.mDeliveryType = Preconditions.checkNotNull(deliveryType, "deliveryType");
    }

    @Override
    public void setDownload(@Nullable UserDownload userDownload) {
        // Null is allowed. ActiveState nevertheless reads the download's state in progressive
        // sessions, so it must be set for those.
        this.mUserDownload = userDownload;
    }

    @Override
    public void setDownloadsPausedToken(@Nonnull final PauseToken downloadsPausedToken) {
        // Replaces any previously stored token without releasing it.
        this.mDownloadsPausedToken = Preconditions.checkNotNull(downloadsPausedToken, "pauseToken");
    }

    @Override
    public void setDrmScheme(@Nonnull DrmScheme drmScheme) {
        // Overrides the DRM scheme seeded from the renderer scheme in the constructor.
        this.mDrmScheme = Preconditions.checkNotNull(drmScheme, "drmScheme");
    }

    @Override
    public void setOfflineKeyId(@Nullable final String offlineKeyId) {
        // Null clears the key id; the value is passed unchanged to launchPlayback.
        this.mOfflineKeyId = offlineKeyId;
    }

    @Override
    public void setOutputSettings(@Nonnull final VideoRenderingSettings settings) {
        this.mOutputSettings = Preconditions.checkNotNull(settings, "settings");
    }

    @Override
    public void setPlaybackEngine(@Nonnull final VideoPlaybackEngine playbackEngine) {
        this.mPlaybackEngine = Preconditions.checkNotNull(playbackEngine, "engine");
    }

    @Override
    public void setRendererSchemeType(@Nonnull final RendererSchemeType rendererSchemeType) {
        // Overrides the scheme type taken from the controller at construction; it is also captured
        // by the rights-validation task on playback start.
        this.mRendererSchemeType = Preconditions.checkNotNull(rendererSchemeType, "rendererSchemeType");
    }

    @Override
    public void setStoragePath(@Nullable final File storagePath) {
        // Null is accepted and clears the path.
        this.mStoragePath = storagePath;
    }

    @Override
    public void setVideoSpec(@Nonnull final VideoSpecification videoSpec) {
        this.mVideoSpec = Preconditions.checkNotNull(videoSpec, "videoSpec");
    }
}
