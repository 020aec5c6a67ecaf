/*
 * Holds the mutable state of one playback session, which workflow steps fill in and read through
 * the PlaybackSessionContext interface. The constructor fixes the video options and seeds the
 * renderer scheme type and DRM scheme from a renderer scheme picked up front. Most other fields
 * start null and are filled later by setters. Most setters reject null with a
 * NullPointerException, but the URL, download, offline key id and storage path setters accept it.
 * Nothing here is synchronized, so callers must confine each instance to one thread or guard it
 * themselves.
 */
package com.amazon.avod.playback.session.workflow;

import com.amazon.avod.content.ContentSession;
import com.amazon.avod.content.ContentSessionType;
import com.amazon.avod.content.urlvending.AudioVideoUrls;
import com.amazon.avod.content.urlvending.ContentUrl;
import com.amazon.avod.media.ads.AdPlan;
import com.amazon.avod.media.ads.internal.AdEnabledPlaybackManager;
import com.amazon.avod.media.ads.internal.EmptyAdPlan;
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
 * Stores the context of a playback session.
 */
@NotThreadSafe
public class DAGBasedPlaybackSessionContext implements PlaybackSessionContext {

    // Context objects set on construction
    @Nonnull private final VideoOptions mVideoOptions;
    /**
     * Not final, unlike mVideoOptions: it is seeded from the renderer scheme chosen in the
     * constructor and can be replaced through setRendererSchemeType; both paths reject null, which
     * keeps the Nonnull getter honest.
     */
    @Nonnull private RendererSchemeType mRendererSchemeType;
    /**
     * Also seeded in the constructor from the renderer scheme's DRM framework and replaceable
     * through setDrmScheme, which rejects null.
     */
    @Nonnull private DrmScheme mDrmScheme;

    // Context objects set during the session
    @Nullable private String mAccountId;
    /**
     * These fields stay null until a workflow step calls the matching setter, so their getters can
     * return null early in the session.
     */
    @Nullable private VideoSpecification mVideoSpec;
    @Nullable private AudioVideoUrls mAudioVideoUrls;
    @Nullable private ContentSession mSession;
    @Nullable private AdEnabledPlaybackManager mAdEnabledPlaybackManager;
    @Nullable private PlaybackDataSource mDataSource;
    @Nullable private UserDownload mUserDownload;
    @Nullable private VideoRenderingSettings mOutputSettings;
    @Nullable private VideoPlaybackEngine mPlaybackEngine;

    @Nullable private DeliveryType mDeliveryType;
    @Nullable private ContentSessionType mContentSessionType;
    @Nullable private String mOfflineKeyId;

    /**
     * One-way flag: only notifyPlaybackStarted writes it, and it sets it to true, so once set it
     * stays true for this instance.
     */
    private boolean mPlaybackStarted = false;
    /**
     * Stays null until setDownloadsPausedToken is called, and that setter does not accept null, so
     * the token cannot be cleared again.
     */
    @Nullable private PauseToken mDownloadsPausedToken = null;
    @Nullable private File mStoragePath = null;

    /**
     * One-way like mPlaybackStarted: only notifyPrimaryPlayerPrepared writes it, and it sets it to
     * true.
     */
    private boolean mIsPrimaryPlayerPrepared = false;

    /**
     * Defaults to the shared empty plan rather than null, so getAdPlan returns a usable plan even
     * if setAdPlan is never called.
     */
    @Nonnull private AdPlan mAdPlan = EmptyAdPlan.INSTANCE;

    public DAGBasedPlaybackSessionContext(@Nonnull final VideoOptions videoOptions,
                                          @Nonnull final RendererSchemeController rendererSchemeController) {
        mVideoOptions = Preconditions.checkNotNull(videoOptions, "videoOptions");
        Preconditions.checkNotNull(rendererSchemeController, "rendererSchemeController");
        // Both arguments are passed as null, so the scheme is picked with no network or
        // content-URL information. The type and DRM scheme taken from it act as first guesses that
        // later steps may replace.
        final RendererScheme compatibleRendererScheme =
            rendererSchemeController.getRendererScheme(/*networkConnectivity*/null, /*audioVideoContentUrls*/null);
        // A null scheme type or current DRM scheme makes construction throw, so no instance is
        // built with these Nonnull fields empty.
        mRendererSchemeType = Preconditions.checkNotNull(compatibleRendererScheme.getSchemeType(), "rendererSchemeType");
        mDrmScheme = Preconditions.checkNotNull(compatibleRendererScheme.getDrmFramework().getCurrentDrmScheme(), "drmScheme");
    }

    @Override
    @Nullable
    public String getAccountId() {
        return mAccountId;
    }

    @Override
    @Nullable
    public AdEnabledPlaybackManager getAdEnabledPlaybackManager() {
        return mAdEnabledPlaybackManager;
    }

    @Override
    @Nonnull
    public AdPlan getAdPlan() {
        return mAdPlan;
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
        // The answer depends only on the first content URL. With null URLs or an empty URL list
        // the result is false. With a list like [dashUrl, otherUrl] the result is
        // ContentUrl.isDashUrl(dashUrl), and later entries are ignored.
        return (null == mAudioVideoUrls)
                ? false
                : (mAudioVideoUrls.getContentUrls().isEmpty())
                        ? false
                        : (ContentUrl.isDashUrl(mAudioVideoUrls.getContentUrls().get(0)));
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
        // Can be called more than once; each call just leaves the flag true.
        mPlaybackStarted = true;
    }

    @Override
    public void notifyPrimaryPlayerPrepared() {
        mIsPrimaryPlayerPrepared = true;
    }

    @Override
    public void setAccountId(@Nonnull final String accountId) {
        // Unlike the nullable getter, this setter throws on null, so once set the account id stays
        // non-null.
        mAccountId = (Preconditions.checkNotNull(accountId, "accountId"));
    }

    @Override
    public void setAdEnabledPlaybackManager(@Nonnull final AdEnabledPlaybackManager adEnabledPlaybackManager) {
        mAdEnabledPlaybackManager = Preconditions.checkNotNull(adEnabledPlaybackManager, "adEnabledPlaybackManager");
    }

    @Override
    public void setAdPlan(@Nonnull AdPlan adPlan) {
        // Rejects null so the non-null default can only be swapped for another plan, never
        // cleared.
        mAdPlan = Preconditions.checkNotNull(adPlan, "adPlan");
    }

    @Override
    public void setAudioVideoUrls(@Nullable final AudioVideoUrls urls) {
        // Accepts null, unlike most setters here. Clearing the URLs makes isDashSession return
        // false afterwards.
        mAudioVideoUrls = urls;
    }

    @Override
    public void setContentSession(@Nonnull final ContentSession contentSession) {
        mSession = (Preconditions.checkNotNull(contentSession, "session"));
    }

    @Override
    public void setContentSessionType(@Nonnull final ContentSessionType contentSessionType) {
        mContentSessionType = Preconditions.checkNotNull(contentSessionType, "contentSessionType");
    }

    @Override
    public void setDataSource(@Nonnull final PlaybackDataSource dataSource) {
        mDataSource = Preconditions.checkNotNull(dataSource, "dataSource");
    }

    @Override
    public void setDeliveryType(@Nonnull final DeliveryType deliveryType) {
        mDeliveryType = Preconditions.checkNotNull(deliveryType, "deliveryType");
    }

    @Override
    public void setDownload(@Nullable final UserDownload download) {
        // Accepts null, so a step can clear a download set earlier.
        mUserDownload = download;
    }

    @Override
    public void setDownloadsPausedToken(@Nonnull final PauseToken downloadsPausedToken) {
        mDownloadsPausedToken = Preconditions.checkNotNull(downloadsPausedToken, "pauseToken");
    }

    @Override
    public void setDrmScheme(@Nonnull final DrmScheme drmScheme) {
        // Overwrites the DRM scheme chosen in the constructor.
        mDrmScheme = Preconditions.checkNotNull(drmScheme, "drmScheme");
    }

    @Override
    public void setOfflineKeyId(@Nullable final String offlineKeyId) {
        // Accepts null, so the offline key id can be cleared.
        mOfflineKeyId = offlineKeyId;
    }

    @Override
    public void setOutputSettings(@Nonnull final VideoRenderingSettings outputSettings) {
        mOutputSettings = Preconditions.checkNotNull(outputSettings, "settings");
    }

    @Override
    public void setPlaybackEngine(@Nonnull final VideoPlaybackEngine playbackEngine) {
        mPlaybackEngine = Preconditions.checkNotNull(playbackEngine, "engine");
    }

    @Override
    public void setRendererSchemeType(@Nonnull final RendererSchemeType rendererSchemeType) {
        // Overwrites the renderer scheme type chosen in the constructor.
        mRendererSchemeType = Preconditions.checkNotNull(rendererSchemeType, "rendererSchemeType");
    }

    @Override
    public void setStoragePath(@Nullable final File storagePath) {
        // Accepts null, so the storage path can be cleared.
        mStoragePath = (storagePath);
    }

    @Override
    public void setVideoSpec(@Nonnull final VideoSpecification videoSpec) {
        // Throws on null, so once set the specification can be replaced but not cleared.
        mVideoSpec = (Preconditions.checkNotNull(videoSpec, "videoSpec"));
    }
}
