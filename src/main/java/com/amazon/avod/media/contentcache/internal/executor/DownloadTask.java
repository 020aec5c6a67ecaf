/*
 * Runs one cache download for a Downloadable and blocks until it settles. execute() picks the DRM
 * and renderer schemes, gets content URLs, builds and begins a ContentSession, acquires a license
 * where needed, then waits on mMonitor until a Result exists. The first setResult call fixes that
 * Result. Callers include execute itself (URL failure, live cache rejection, media errors,
 * finished live prefetch), onDownloadComplete, onFatalError, cancel, or an interrupt. For
 * LIVE_CACHE items the task also listens for ClosePlayerEvent, which pulls the title's session out
 * of LiveCache and ends it.
 */
package com.amazon.avod.media.contentcache.internal.executor;

import com.amazon.avod.content.ContentException;
import com.amazon.avod.content.ContentSession;
import com.amazon.avod.content.ContentSessionEventListener;
import com.amazon.avod.content.ContentSessionFactory;
import com.amazon.avod.content.ContentSessionType;
import com.amazon.avod.content.LiveWindowDuration;
import com.amazon.avod.content.event.ContentManagementEventBus;
import com.amazon.avod.content.urlvending.AudioTrackUtils;
import com.amazon.avod.content.urlvending.AudioVideoUrls;
import com.amazon.avod.content.urlvending.ClosePlayerEvent;
import com.amazon.avod.content.urlvending.ContentUrl;
import com.amazon.avod.content.urlvending.ContentUrlFetcher;
import com.amazon.avod.download.Downloadable;
import com.amazon.avod.drm.BaseDrmSystem;
import com.amazon.avod.media.contentcache.internal.CacheConfig;
import com.amazon.avod.media.contentcache.internal.LiveCache;
import com.amazon.avod.media.drm.DrmLicenseAcquirer;
import com.amazon.avod.media.framework.error.MediaException;
import com.amazon.avod.media.playback.VideoSpecification;
import com.amazon.avod.media.playback.support.RendererScheme;
import com.amazon.avod.media.playback.support.RendererSchemeController;
import com.amazon.avod.playback.LifecycleProfilerFactory;
import com.amazon.avod.playback.drm.DrmScheme;
import com.amazon.avod.playback.renderer.RendererSchemeType;
import com.amazon.avod.playback.sampling.SampleType;
import com.amazon.avod.qos.listeners.QoSEventManager;
import com.amazon.avod.qos.listeners.QoSEventManagerFactory;
import com.amazon.avod.util.DLog;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.eventbus.Subscribe;

import javax.annotation.Nonnull;

/**
 * Content task allowing the {@link DownloadExecutor} process both VOD and Live content
 * for caching.
 */
class DownloadTask implements DownloadExecutorTask, ContentSessionEventListener {

    /**
     * Lock for mResult and the object execute() waits on; setResult from another thread can only
     * enter while execute() is inside wait() or not running.
     */
    private final Object mMonitor = new Object();
    private final Downloadable mItem;
    private final DrmLicenseAcquirer mLicenseAcquirer;
    private final QoSEventManagerFactory mQoSEventManagerFactory;
    private final ContentUrlFetcher mUrlFetcher;
    private final ContentSessionFactory mContentSessionFactory;
    private final RendererSchemeController mRendererSchemeController;
    private final LiveCache mLiveCache;
    private final boolean mShouldCacheLiveContentSessions;
    /**
     * Stays null until the first setResult; becoming non-null is what ends the wait loop in
     * execute().
     */
    private Result mResult;
    private ContentSession mContentSession;

    /**
     * Starts null, is copied from the item in execute(), and may be replaced by the key returned
     * from licensing.
     */
    private String mOfflineKeyId  = null;
    /**
     * Ensures only the first ClosePlayerEvent pops and ends the cached session.
     */
    private boolean mHasHandledClosePlayerEvent = false;

    /**
     * Every dependency except the boolean is checked with checkNotNull, so a null argument throws
     * NullPointerException at construction.
     */
    @VisibleForTesting
    DownloadTask(@Nonnull final ContentSessionFactory contentSessionFactory,
                 @Nonnull final Downloadable item,
                 @Nonnull final DrmLicenseAcquirer licenseAcquirer,
                 @Nonnull final QoSEventManagerFactory qosEventManagerFactory,
                 @Nonnull final ContentUrlFetcher urlFetcher,
                 @Nonnull final RendererSchemeController rendererSchemeController,
                 @Nonnull final LiveCache liveCache,
                 final boolean shouldCacheLiveContentSessions) {
        mContentSessionFactory = Preconditions.checkNotNull(contentSessionFactory, "sessionFactory");
        mItem = Preconditions.checkNotNull(item, "workItem");
        mLicenseAcquirer = Preconditions.checkNotNull(licenseAcquirer, "licenseAcquirer");
        mQoSEventManagerFactory = Preconditions.checkNotNull(qosEventManagerFactory, "qosEventManagerFactory");
        mUrlFetcher = Preconditions.checkNotNull(urlFetcher, "urlFetcher");
        mRendererSchemeController = Preconditions.checkNotNull(rendererSchemeController, "rendererSchemeController");
        mLiveCache = Preconditions.checkNotNull(liveCache, "liveCache");
        mShouldCacheLiveContentSessions = shouldCacheLiveContentSessions;
    }

    /**
     * Wraps drmSystem in a new DrmLicenseAcquirer and reads the live session caching flag from
     * CacheConfig once, when the task is built.
     */
    public DownloadTask(@Nonnull final BaseDrmSystem drmSystem,
                        @Nonnull final ContentSessionFactory contentSessionFactory,
                        @Nonnull final Downloadable item,
                        @Nonnull final QoSEventManagerFactory qosEventManagerFactory,
                        @Nonnull final ContentUrlFetcher urlFetcher,
                        @Nonnull final RendererSchemeController rendererSchemeController,
                        @Nonnull final LiveCache liveCache) {
        this(contentSessionFactory, item, new DrmLicenseAcquirer(drmSystem), qosEventManagerFactory, urlFetcher,
                rendererSchemeController, liveCache, CacheConfig.INSTANCE.shouldCacheLiveContentSessions());
    }

    /**
     * Only the first call stores a Result; later calls just notify. persistSession decides whether
     * the Result carries mContentSession, e.g. a URL fetch failure passes false because no session
     * exists yet. notifyAll runs every time, so a waiting execute() always rechecks mResult.
     */
    private void setResult(final Downloadable.DownloadableState state, final boolean persistSession) {
        synchronized (mMonitor) {
            if (mResult == null) {
                final ContentSession contentSession = (persistSession) ? mContentSession : null;
                mResult = new Result(state, contentSession, Optional.fromNullable(mOfflineKeyId));
            }
            mMonitor.notifyAll();
        }
    }

    /**
     * Returns false only for a LIVE_CACHE item with live caching on, because that session must
     * stay alive inside LiveCache; all other sessions are ended after execute() finishes waiting.
     */
    private boolean shouldEndCachedContentSession() {
        if ((mItem.getSessionType() == ContentSessionType.LIVE_CACHE) && (mShouldCacheLiveContentSessions)) {
            DLog.logf("Not terminating content session for live cache title %s", mItem.getSpecification().getTitleId());
            return false;
        }
        return true;
    }

    @Override
    public void cancel() {
        // Reports QUEUED with the session attached; if execute() is waiting it wakes and goes on
        // to its cleanup, and if a result already exists this has no effect on it.
        setResult(Downloadable.DownloadableState.QUEUED, true);
    }

    /**
     * The whole body runs under mMonitor, so a second execute() on the same task blocks until the
     * first returns.
     */
    @Override
    public Result execute() {
        synchronized (mMonitor) {
            // Create ContentSession objects.
            final VideoSpecification specification = mItem.getSpecification();
            final QoSEventManager qosEventManager = mQoSEventManagerFactory.newQoSEventManager(specification);
            qosEventManager.setQosNote(mItem.getQosNote());

            // The item's own DRM scheme and renderer scheme type win; the controller's current
            // values are used only where the item leaves them null.
            final RendererScheme rendererScheme = mRendererSchemeController.getRendererScheme(null, null);

            DrmScheme drmScheme = (mItem.getDrmScheme() == null) ? rendererScheme.getDrmFramework().getCurrentDrmScheme() :
                    mItem.getDrmScheme();
            final RendererSchemeType rendererSchemeType = mItem.getRendererSchemeType() == null ? rendererScheme.getSchemeType() :
                    mItem.getRendererSchemeType();

            final AudioVideoUrls audioVideoUrls;
            // If the urls have already been computed for this download task, we can use them here.  Otherwise, we'll fetch them now.
            if (mItem.getAudioVideoUrls() != null) {
                // Precomputed URLs on the item skip the fetch, so no ContentException can arise at
                // this step.
                audioVideoUrls = mItem.getAudioVideoUrls();
            } else {
                try {
                    audioVideoUrls = mUrlFetcher.getAudioVideoUrls(specification, mItem.getSessionType(),
                            null, qosEventManager.getPlaybackEventReporter(), rendererSchemeType);
                } catch (final ContentException ce) {
                    // Load-shed and not-owned errors map to NOT_DOWNLOADABLE and every other error
                    // to ERRORED, e.g. DOWNLOAD_NOT_OWNED gives NOT_DOWNLOADABLE; persistSession
                    // is false because no session has been created.
                    setResult(ce.getErrorCode() != ContentException.ContentError.SERVICE_CALL_LOAD_SHED
                                    && ce.getErrorCode() != ContentException.ContentError.DOWNLOAD_NOT_OWNED ?
                                    Downloadable.DownloadableState.ERRORED : Downloadable.DownloadableState.NOT_DOWNLOADABLE,
                            false);
                    qosEventManager.reportErrorFetchingContentUrls(ce, true);
                    // Returns whichever result was stored first, which may be an earlier cancel's
                    // QUEUED.
                    return mResult;
                }
            }

            // Create and start ContentSession.
            DLog.logf("Starting download ContentSession for %s", specification);

            // Cannot support Widevine without DASH.
            if (!ContentUrl.isDashUrl(audioVideoUrls.getContentUrls().get(0)) && drmScheme == DrmScheme.WIDEVINE) {
                // Only the first content URL is checked; a non-DASH first URL with WIDEVINE
                // switches the scheme to PLAYREADY before the session is built, so both the
                // session and licensing use PLAYREADY.
                DLog.warnf("Cannot use Widevine DrmScheme without DASH, reverting to PlayReady!");
                drmScheme = DrmScheme.PLAYREADY;
            }

            // Only LIVE_CACHE sessions get a live window; other session types pass null.
            final LiveWindowDuration liveWindowDuration = (mItem.getSessionType() == ContentSessionType.LIVE_CACHE) ?
                    new LiveWindowDuration() : null;

            // A fresh bus per task, handed to the new session, so ClosePlayerEvent subscriptions
            // are scoped to this session.
            final ContentManagementEventBus eventBus = new ContentManagementEventBus();

            // If this is a Live contentSession we need to register for the ClosePlayerEvent.
            if (mItem.getSessionType() == ContentSessionType.LIVE_CACHE) {
                // Registration lets the @Subscribe method handleClosePlayerEvent receive events
                // posted on this bus.
                eventBus.registerEventBusHandler(this);
            }

            // Needs to register the caching content session before the session begins.
            mContentSession = mContentSessionFactory.newContentSession(specification, mItem.getStoragePath(), mItem.getSessionType(),
                    audioVideoUrls, drmScheme, rendererSchemeType, LifecycleProfilerFactory.createLifecycleProfiler(false),
                    liveWindowDuration, null, eventBus, qosEventManager.getPlaybackEventReporter());

            if (mItem.getSessionType() == ContentSessionType.LIVE_CACHE) {
                // With live caching on, the session is stored in LiveCache under the title ID
                // before begin(); a false return ends the task as ERRORED without attaching the
                // session.
                if (mShouldCacheLiveContentSessions && !mLiveCache.addToCache(mItem.getSpecification().getTitleId(), mContentSession)) {
                    DLog.warnf("Content session for %s rejected by LiveCache.addToCache(), already cached or prepared.",
                            mItem.getSpecification().getTitleId());
                    setResult(Downloadable.DownloadableState.ERRORED, false);
                    return mResult;
                }
            }

            // The listener is set before begin() so completion or fatal-error callbacks raised
            // during begin() reach setResult.
            mContentSession.setListener(this);
            qosEventManager.bindListeners(mContentSession, mItem.getSessionType());
            qosEventManager.setContentSessionType(mItem.getSessionType());
            qosEventManager.setAudioLanguage(AudioTrackUtils.getDefaultLanguageCode(
                    specification.getAudioTrackIds(),
                    audioVideoUrls.getAudioTrackMetadataList()
            ));
            // Becomes true only after begin() leaves the session active; it decides whether an
            // error result carries the session.
            boolean contentSessionPersisted = false;
            try {
                mContentSession.begin();
                // begin() can return with the session inactive, which is treated here as a failure
                // of the whole task.
                if (!mContentSession.isActive()) {
                    DLog.warnf("Content session begin() failed, interrupting cache task.");
                    throw new ContentException(ContentException.ContentError.SESSION_BEGIN_FAILED,
                            "Content session begin() failed, interrupting cache task.");
                }
                contentSessionPersisted = true;

                // The item's existing key is passed into licensing, which may return a different
                // key to store.
                mOfflineKeyId = mItem.getOfflineKeyId();

                // license if applicable
                if (mItem.isLicensable()) {
                    mOfflineKeyId = mLicenseAcquirer.doLicensing(mContentSession,
                            mItem.getUser().getAccountId(), drmScheme, rendererSchemeType, mOfflineKeyId);
                }

                // Prefetching for LiveCache is complete at this point.
                if (mItem.getSessionType() == ContentSessionType.LIVE_CACHE) {
                    // Live prefetch ends once begin and licensing succeed, so the wait loop below
                    // is skipped; other session types wait for onDownloadComplete or onFatalError.
                    setResult(Downloadable.DownloadableState.COMPLETED, true);
                }
            } catch (final MediaException e) {
                // e.g. if begin() failed, persisted is false and the result has no session; if
                // licensing failed after begin(), it is true and the session is attached.
                setResult(Downloadable.DownloadableState.ERRORED, contentSessionPersisted);
            }

            /* Await onDownloadComplete (COMPLETED)
             * or onFatalError (ERRORED).
             */
            while (mResult == null) {
                // wait() releases mMonitor so callback threads can call setResult; the loop also
                // covers spurious wakeups, since only a non-null mResult ends it.
                try {
                    mMonitor.wait();
                } catch (InterruptedException ex) {
                    // Interrupt indicates failure.
                    setResult(Downloadable.DownloadableState.ERRORED, true);
                }
            }

            // Listeners are detached once the result is fixed, so later session callbacks no
            // longer reach this task or QoS.
            qosEventManager.releaseListeners();
            mContentSession.setListener(null);

            // Live sessions kept in LiveCache are left running here; they are ended later through
            // handleClosePlayerEvent.
            if (shouldEndCachedContentSession()) {
                mContentSession.end(true);
            }
            // Re-applies the current key because mResult may have been built by an earlier
            // setResult, e.g. cancel, before licensing replaced mOfflineKeyId.
            return mResult.updateOfflineKeyId(Optional.fromNullable(mOfflineKeyId));
        }
    }


    /**
     * Pops this title's session from LiveCache, unregisters from its dispatcher and ends it; if
     * the cache holds no session for the title, the event is still marked handled.
     */
    @Subscribe
    public void handleClosePlayerEvent(@Nonnull final ClosePlayerEvent closePlayerEvent) {
        // Must not be null, and only handle the close event if this class has not handled one previously.
        Preconditions.checkNotNull(closePlayerEvent, "closePlayerEvent");
        if (!mHasHandledClosePlayerEvent) {
            final ContentSession contentSession = mLiveCache.popFromCache(mItem.getSpecification().getTitleId());
            if (contentSession != null) {
                contentSession.getEventDispatcher().unregisterEventBusHandler(this);
                DLog.logf("Shutting down LIVE_CACHE ContentSession for title: %s", mItem.getSpecification().getTitleId());
                contentSession.end(true);
            }
            mHasHandledClosePlayerEvent = true;
        }
    }

    // ContentSessionEventListener

    @Override
    public void onAuxiliaryDownloadEligibilityStateChanged(final boolean isEligible) {
    }

    /**
     * Progress callbacks are ignored; only completion and fatal errors affect the task's result.
     */
    @Override
    public void onContentFragmentDownloaded(@Nonnull final SampleType sampleType, final long streamPosition, final long sampleDurationMs) {
    }

    @Override
    public void onContentMetadataAcquired(@Nonnull final String string) {
    }

    @Override
    public void onDownloadComplete() {
        // Wakes execute() with COMPLETED and the session attached.
        setResult(Downloadable.DownloadableState.COMPLETED, true);
    }

    @Override
    public void onDownloadStart(final long startPlaybackTimeMs) {

    }

    // Error condition is fatal.
    @Override
    public void onFatalError(@Nonnull final ContentException e) {
        // Any fatal session error ends the task as ERRORED, keeping the session in the result.
        setResult(Downloadable.DownloadableState.ERRORED, true);
    }

    @Override
    public void onSessionEnding() {
        // Do nothing so we don't release the result by accident.
    }
}
