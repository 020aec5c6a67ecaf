/*
 * Runs a single download job for one item and returns its final state and optional error code.
 * execute first checks that the storage location can be written and creates the download
 * directory. It then works out the DRM and renderer schemes and gets audio/video URLs, either from
 * the item or from the URL fetcher. It starts a content session with this object as its listener,
 * starts the fetcher plugins and acquires a license when the item is licensable. It then blocks
 * until a session callback or cancel sets the shared result future. The first value set on that
 * future becomes the result, and execute returns it after tearing down listeners and the session.
 */
package com.amazon.avod.download;

import com.amazon.avod.acos.StorageHelper;
import com.amazon.avod.acos.StorageHelper.StorageLocation;
import com.amazon.avod.content.ContentException;
import com.amazon.avod.content.ContentSession;
import com.amazon.avod.content.ContentSessionEventListener;
import com.amazon.avod.content.ContentSessionFactory;
import com.amazon.avod.content.DownloadStoreType;
import com.amazon.avod.content.event.ContentManagementEventBus;
import com.amazon.avod.content.urlvending.AudioTrackMetadata;
import com.amazon.avod.content.urlvending.AudioTrackUtils;
import com.amazon.avod.content.urlvending.AudioVideoUrls;
import com.amazon.avod.content.urlvending.ContentUrl;
import com.amazon.avod.content.urlvending.ContentUrlFetcher;
import com.amazon.avod.drm.BaseDrmSystem;
import com.amazon.avod.fileio.DiskUtils;
import com.amazon.avod.media.download.error.DownloadErrorCode;
import com.amazon.avod.media.download.plugin.ContentFetcherPlugin;
import com.amazon.avod.media.download.plugin.ContentFetcherPluginContext;
import com.amazon.avod.media.download.plugin.ContentFetcherPluginExecutor;
import com.amazon.avod.media.drm.DrmLicenseAcquirer;
import com.amazon.avod.media.error.MediaErrorCode;
import com.amazon.avod.media.error.StandardErrorCode;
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
import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.SettableFuture;
import com.google.common.util.concurrent.Uninterruptibles;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.util.concurrent.ExecutionException;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.inject.Provider;

/**
 * Drives the end-to-end metadata fetch, media download and license acquisition process for a given {@link Downloadable}. Handles
 * file writability checks, error processing and progress callback updates. Implements {@link
 * ContentSessionEventListener} so it can receive callbacks on progress, completion and error.
 */
class DownloadTask<E extends Downloadable> implements DownloadExecutorTask<E>, ContentSessionEventListener {

    /*
     * Change this to specify whether content source wants to play local or remote assets.
     */
    private static final boolean IS_LOCAL_PLAYBACK = true;

    /**
     * Lock held for the whole of execute, so two execute calls on one task run one after the
     * other; cancel and the session callbacks do not take it.
     */
    private final Object mMonitor = new Object();
    /* Not set until the task completes. */
    private final SettableFuture<DownloadExecutorTask.Result> mResult = SettableFuture.create();
    /**
     * The item being downloaded; every listener update and log line is keyed on it.
     */
    private final E mItem;
    private final ContentSessionFactory mContentSessionFactory;
    private final DrmLicenseAcquirer mLicenseAcquirer;
    private final QoSEventManagerFactory mQoSEventManagerFactory;
    private final ContentUrlFetcher mUrlFetcher;
    private final RendererSchemeController mRendererSchemeController;
    private final ImmutableList<Provider<? extends ContentFetcherPlugin>> mPluginProviders;
    private final DownloadListenerInternal<E> mDownloadProgressListener;
    private final StorageHelper mStorageHelper;
    /**
     * Created in execute only after the session begins successfully; null until then, which is why
     * cancelExecutorTask checks for null.
     */
    private ContentFetcherPluginExecutor mContentFetcherPluginExecutor;
    /**
     * Assigned in execute before begin is called; onContentFragmentDownloaded passes it to the
     * progress listener, so fragment callbacks are expected only after it is assigned.
     */
    private ContentSession mContentSession;

    /**
     * Production constructor: wraps the DRM system in a new DrmLicenseAcquirer and uses the shared
     * StorageHelper instance.
     */
    public DownloadTask(@Nonnull final BaseDrmSystem drmSystem,
                        @Nonnull final ContentSessionFactory contentSessionFactory,
                        @Nonnull final E workItem,
                        @Nonnull final QoSEventManagerFactory qosEventManagerFactory,
                        @Nonnull final ContentUrlFetcher urlFetcher,
                        @Nonnull final RendererSchemeController rendererSchemeController,
                        @Nonnull final ImmutableList<Provider<? extends ContentFetcherPlugin>> pluginProviders,
                        @Nonnull final DownloadListenerInternal<E> downloadProgressListener) {
        // Delegates to the full constructor so all null checks live in one place.
        this(contentSessionFactory,
                workItem,
                new DrmLicenseAcquirer(drmSystem),
                qosEventManagerFactory,
                urlFetcher,
                rendererSchemeController,
                pluginProviders,
                downloadProgressListener,
                StorageHelper.getInstance());
    }

    /**
     * Takes the license acquirer and storage helper directly so they can be substituted.
     */
    @VisibleForTesting
    DownloadTask(@Nonnull final ContentSessionFactory contentSessionFactory,
                 @Nonnull final E workItem,
                 @Nonnull final DrmLicenseAcquirer drmLicenseAcquirer,
                 @Nonnull final QoSEventManagerFactory qosEventManagerFactory,
                 @Nonnull final ContentUrlFetcher urlFetcher,
                 @Nonnull final RendererSchemeController rendererSchemeController,
                 @Nonnull final ImmutableList<Provider<? extends ContentFetcherPlugin>> pluginProviders,
                 @Nonnull final DownloadListenerInternal<E> downloadProgressListener,
                 @Nonnull final StorageHelper storageHelper) {
        // Each dependency is checked for null here, so the rest of the class never null-checks
        // these fields.
        mContentSessionFactory = Preconditions.checkNotNull(contentSessionFactory, "sessionFactory");
        mItem = Preconditions.checkNotNull(workItem, "workItem");
        mLicenseAcquirer = Preconditions.checkNotNull(drmLicenseAcquirer, "licenseAcquirer");
        mQoSEventManagerFactory = Preconditions.checkNotNull(qosEventManagerFactory, "qosEventManagerFactory");
        mUrlFetcher = Preconditions.checkNotNull(urlFetcher, "urlFetcher");
        mRendererSchemeController = Preconditions.checkNotNull(rendererSchemeController, "rendererSchemeController");
        mPluginProviders = Preconditions.checkNotNull(pluginProviders, "pluginProviders");
        mDownloadProgressListener = Preconditions.checkNotNull(downloadProgressListener, "downloadProgressListener");
        mStorageHelper = Preconditions.checkNotNull(storageHelper, "storageHelper");
    }

    /**
     * Stops the running plugin executor, if any; doing nothing before the first executor exists
     * lets cancel and onFatalError be called at any point.
     */
    private void cancelExecutorTask() {
        if (mContentFetcherPluginExecutor != null) {
            mContentFetcherPluginExecutor.cancel();
        }
    }

    /**
     * If the storage location of the input file can be inferred, return it. Otherwise, make a best effort by checking whether
     * its parent is the app's internal download directory. Worst case, say it's from external storage.
     */
    private StorageLocation getBestEffortForStorageLocation(@Nonnull final File downloadRoot) {
        Preconditions.checkNotNull(downloadRoot, "downloadRoot");
        // Asks the storage helper first; the parent-directory comparison below is only a fallback
        // when it cannot tell.
        final Optional<StorageLocation> location = mStorageHelper.inferStorageLocationForFile(downloadRoot);

        // Fallback example: if the internal download dir is D and downloadRoot is D/item, the
        // parent paths match and INTERNAL_STORAGE is returned; a root under any other parent
        // yields SD_CARD.
        if (location.isPresent()) {
            return location.get();
        } else {
            // If the parent of downloadRoot is the app's internal download directory, report as "Internal Storage".
            // Otherwise assume that it's from external storage.
            return mStorageHelper.getInternalDownloadDir().getAbsolutePath()
                    .equals(downloadRoot.getParentFile().getAbsolutePath()) ? StorageLocation.INTERNAL_STORAGE : StorageLocation.SD_CARD;
        }
    }

    /**
     * Blocks until mResult is set, ignoring thread interrupts. This class completes the future
     * only through set, never setException, so ExecutionException is treated as impossible.
     */
    private DownloadExecutorTask.Result getResultUninterruptibly() {
        try {
            return Uninterruptibles.getUninterruptibly(mResult);
        } catch (final ExecutionException e) {
            throw new IllegalStateException("Future cannot throw!", e);
        }
    }

    /**
     * @return true if the download path location is writable, false otherwise
     */
    private boolean isDownloadPathLocationWritable(@Nonnull final File downloadRoot) {
        // The probe goes in the parent of downloadRoot, not in downloadRoot itself, because the
        // root may not exist yet.
        Preconditions.checkNotNull(downloadRoot, "downloadRootDirectory");
        // The probe file is named "test"; a file of that name that already exists is reused and
        // then deleted by the cleanup below.
        final File currentFile = new File(downloadRoot.getParentFile(), "test");
        try {
            // mkdirs returns false both when the directories already exist and when it fails, so a
            // false result is not treated as an error here; the createNewFile check below catches
            // a directory that cannot be written.
            if (downloadRoot.getParentFile().mkdirs()) {
                DLog.logf("DWNLD Created Download test directory");
            }
            // Returns false only when the probe is missing and cannot be created; an existing
            // probe skips creation.
            if (!currentFile.exists() && !currentFile.createNewFile()) {
                DLog.errorf("DWNLD Could not write test file to download directory");
                return false;
            }
            // Lock the test file to verify that we still have write access.
            try {
                // Opening in "rw" mode and taking an exclusive channel lock checks real write
                // access beyond mere file existence. Any IOException here reaches the outer catch
                // and yields false.
                final RandomAccessFile f = new RandomAccessFile(currentFile, "rw");
                try {
                    final FileChannel channel = f.getChannel();
                    try {
                        channel.lock().release();
                    } finally {
                        channel.close();
                    }
                } finally {
                    f.close();
                }
            } finally {
                // Clean up afterwards.
                if (!currentFile.delete()) {
                    // A failed delete is only logged; the location is still reported writable.
                    DLog.warnf("DWNLD Unable to delete test download file");
                }
            }
            // Reached only when the probe was created or found and the lock succeeded.
            return true;
        } catch (final IOException ex) {
            DLog.errorf("DWNLD Cannot write to download directory due to error: %s", ex.getMessage());
            return false;
        }
    }

    /**
     * SettableFuture.set only succeeds on the first call; later calls are ignored. So whichever of
     * cancel, a callback or execute sets a state first decides the task result.
     */
    private void setResult(@Nonnull final Downloadable.DownloadableState newState, @Nullable final MediaErrorCode errorCode) {
        DLog.devf("DWNLD setResult(state=%s, err=%s, item=%s)", newState, errorCode, mItem);
        mResult.set(new DownloadExecutorTask.Result(newState, Optional.fromNullable(errorCode)));
    }

    /**
     * Forwards the audio track list from the resolved URLs so the listener has it before the
     * session starts.
     */
    private void updateAudioTrackMetadata(@Nonnull ImmutableList<AudioTrackMetadata> _audioTrackMetadataList) {
        DLog.logf("DWNLD listener.updateAudioTrackMetadataList(numTracks=%d, item=%s)", _audioTrackMetadataList.size(), mItem);
        mDownloadProgressListener.updateAudioTrackMetadataList(mItem, _audioTrackMetadataList);
    }

    /**
     * May run on another thread while execute is blocked waiting for the result. Setting QUEUED
     * releases that wait unless a result was already set.
     */
    @Override
    public void cancel() {
        cancelExecutorTask();
        // If task cancelled, just put it back into the queue in QUEUED state, without an error
        setResult(Downloadable.DownloadableState.QUEUED, null);
    }

    /**
     * Every early-exit branch sets mResult before reading it, so those reads return at once. Only
     * the path where begin succeeds actually waits for a callback or cancel.
     */
    @Override
    public DownloadExecutorTask.Result execute() {
        synchronized (mMonitor) {
            DLog.logf("DWNLD listener.onJobStarted(item=%s)", mItem);
            // The listener is told the job started before any checks, so it also sees the start of
            // jobs that fail the storage checks.
            mDownloadProgressListener.onJobStarted(mItem);
            final File downloadRootDirectory = mItem.getStoragePath();

            // A storage failure is reported as an internal or external not-writable error, chosen
            // by the best-effort location below.
            if (!isDownloadPathLocationWritable(downloadRootDirectory)) {
                final StorageLocation storageLocation = getBestEffortForStorageLocation(downloadRootDirectory);
                // If necessary, maybe we should add another download error to allow us to report a "user removed a
                // storage location" scenario
                final MediaErrorCode errorCode;
                if (storageLocation == StorageLocation.INTERNAL_STORAGE) {
                    errorCode = DownloadErrorCode.INTERNAL_STORAGE_NOT_WRITABLE;
                } else {
                    errorCode = DownloadErrorCode.EXTERNAL_STORAGE_NOT_WRITABLE;
                }

                setResult(Downloadable.DownloadableState.ERRORED, errorCode);
                return getResultUninterruptibly();
            } else if (!downloadRootDirectory.exists() && !downloadRootDirectory.mkdirs()) {
                setResult(Downloadable.DownloadableState.ERRORED, StandardErrorCode.DISK_IO_ERROR);
                return getResultUninterruptibly();
            } else {
                // Runs on the root directory before any content is written to it.
                mStorageHelper.shareFile(downloadRootDirectory);
                mStorageHelper.disableMediaScanning(downloadRootDirectory);

                final VideoSpecification videoSpecification = mItem.getSpecification();
                final QoSEventManager qosEventManager = mQoSEventManagerFactory.newQoSEventManager(videoSpecification);

                // Passing nulls asks the controller for its default scheme; it is used only where
                // the item leaves DRM scheme or renderer type unset.
                final RendererScheme defaultRendererScheme = mRendererSchemeController.getRendererScheme(null, null);
                // Not final because it may be switched to PlayReady below for non-DASH content.
                DrmScheme drmScheme = (mItem.getDrmScheme() == null) ? defaultRendererScheme.getDrmFramework().getCurrentDrmScheme() :
                    mItem.getDrmScheme();
                final RendererSchemeType rendererSchemeType = (mItem.getRendererSchemeType() == null) ? defaultRendererScheme.getSchemeType() :
                    mItem.getRendererSchemeType();

                AudioVideoUrls avUrls = null;
                // URLs carried on the item are used as they are; the fetcher is called only when
                // the item has none.
                if (mItem.getAudioVideoUrls() != null) {
                    avUrls = mItem.getAudioVideoUrls();
                } else {
                    try {
                        avUrls = mUrlFetcher.getAudioVideoUrls(
                                videoSpecification, mItem.getSessionType(),
                                null, qosEventManager.getPlaybackEventReporter(),
                                rendererSchemeType);
                    } catch (final ContentException exception) {
                        // A load-shed service response means the item is marked NOT_DOWNLOADABLE
                        // rather than ERRORED; both carry the exception's external error code.
                        MediaErrorCode errorCode = exception.getErrorCode().getExternalCode();
                        Downloadable.DownloadableState state = Downloadable.DownloadableState.ERRORED;
                        if (exception.getErrorCode() == ContentException.ContentError.SERVICE_CALL_LOAD_SHED) {
                            state = Downloadable.DownloadableState.NOT_DOWNLOADABLE;
                        }
                        setResult(state, errorCode);
                        // The result is set before the QoS report, and the method returns without
                        // creating a session.
                        qosEventManager.reportErrorFetchingContentUrls(exception, false);
                        return getResultUninterruptibly();
                    }
                }

                // Called with the URLs from either source.
                updateAudioTrackMetadata(avUrls.getAudioTrackMetadataList());

                DLog.logf("DWNLD Starting download ContentSession for %s", videoSpecification);
                // Only the first content URL decides DASH versus non-DASH, so the URL list must
                // hold at least one entry.
                boolean isDash = ContentUrl.isDashUrl(avUrls.getContentUrls().get(0));

                // Widevine only works with DASH. Likely NOT a user error, no point in reporting via the listener,
                // simply switch to PlayReady
                if (!isDash && drmScheme == DrmScheme.WIDEVINE) {
                    DLog.warnf("DWNLD Cannot use Widevine DrmScheme without DASH, reverting to PlayReady!");
                    drmScheme = DrmScheme.PLAYREADY;
                }

                // SINGLE_FILE storage is honoured only for DASH; for example, a non-DASH item with
                // SINGLE_FILE still goes to the regular content session below.
                boolean isSingleFile = isDash && (mItem.getDownloadStoreType() == DownloadStoreType.SINGLE_FILE);
                if (isSingleFile) {
                    // Special Case: Using SingleFileContentSession for downloading content as a single file.
                    mContentSession = mContentSessionFactory.newSingleFileContentSession(
                            videoSpecification, mItem.getStoragePath(), mItem.getSessionType(), avUrls, drmScheme, rendererSchemeType,
                            LifecycleProfilerFactory.createLifecycleProfiler(false),
                            qosEventManager.getPlaybackEventReporter());
                } else {
                    // The regular session gets a fresh event bus per task, and null for the two
                    // optional arguments.
                    mContentSession = mContentSessionFactory.newContentSession(
                            videoSpecification, mItem.getStoragePath(), mItem.getSessionType(), avUrls, drmScheme, rendererSchemeType,
                            LifecycleProfilerFactory.createLifecycleProfiler(false),
                            null,
                            null,
                            new ContentManagementEventBus(),
                            qosEventManager.getPlaybackEventReporter());
                }

                // The listener is attached before begin, so callbacks raised during or after begin
                // reach this task and can set mResult.
                mContentSession.setListener(this);
                qosEventManager.bindListeners(mContentSession, mItem.getSessionType());

                final String defaultLanguageCode = AudioTrackUtils.getDefaultLanguageCode(
                        videoSpecification.getAudioTrackIds(), avUrls.getAudioTrackMetadataList());
                qosEventManager.setAudioLanguage(defaultLanguageCode);

                // Set only when begin returns normally; plugins and licensing are skipped
                // otherwise.
                boolean isSessionBeginSuccessful = false;
                try {
                    mContentSession.begin();
                    isSessionBeginSuccessful = true;
                } catch (final MediaException mace) {
                    // With the result already ERRORED, the wait at the end of execute returns at
                    // once.
                    setResult(Downloadable.DownloadableState.ERRORED, mace.getErrorCode().getExternalCode());
                }

                MediaErrorCode licenseError = null;

                if (isSessionBeginSuccessful) {
                    final ImmutableList.Builder<ContentFetcherPlugin> contentFetcherPlugins = ImmutableList.builder();
                    // A new plugin is taken from each provider for every execution and initialised
                    // with the item's context before the executor starts.
                    for (final Provider<? extends ContentFetcherPlugin> contentFetcherPluginProvider : mPluginProviders) {
                        final ContentFetcherPlugin contentFetcherPlugin = contentFetcherPluginProvider.get();
                        contentFetcherPlugin.init(new ContentFetcherPluginContext(
                                mItem.getSpecification(),
                                mItem.getStoragePath(),
                                Optional.of(mItem.getUser()),
                                qosEventManager.getPlaybackEventReporter(),
                                ContentFetcherPluginContext.PluginSessionType.DOWNLOAD,
                                IS_LOCAL_PLAYBACK));
                        contentFetcherPlugins.add(contentFetcherPlugin);
                    }

                    // Cancels any executor left from an earlier run before it is replaced.
                    cancelExecutorTask();
                    mContentFetcherPluginExecutor = new ContentFetcherPluginExecutor(contentFetcherPlugins.build());
                    mContentFetcherPluginExecutor.start();

                    // Licensing runs while the session is downloading, so onDownloadComplete may
                    // set COMPLETED before or after doLicensing ends.
                    if (mItem.isLicensable()) {
                        final String dtid = mItem.getUser().getAccountId();
                        try {
                            final String keyId = mItem.getOfflineKeyId();
                            // The user's account id is passed as the license identity, with the
                            // item's offline key id.
                            mLicenseAcquirer.doLicensing(mContentSession, dtid, drmScheme, rendererSchemeType, keyId);
                        } catch (final MediaException ex) {
                            licenseError = ex.getErrorCode().getExternalCode();
                            // The error is also kept in licenseError because this set is ignored
                            // when the download has already completed.
                            setResult(Downloadable.DownloadableState.ERRORED, licenseError);
                        }
                    }
                }

                // Blocks until a result exists; on the success path that is onDownloadComplete,
                // onFatalError or cancel.
                DownloadExecutorTask.Result result = getResultUninterruptibly();
                /*
                 * Get the download state set by the listener callbacks in ContentSession, (some may be set on background thread).
                 * If the result is COMPLETED but there is a license error,
                 * then ignore the COMPLETED state and report the license error instead.
                 */
                if (result.getNewState() == Downloadable.DownloadableState.COMPLETED && licenseError != null) {
                    // Example: download finishes first and mResult holds COMPLETED; doLicensing
                    // then fails with code C; the returned result becomes ERRORED with C.
                    result = new DownloadExecutorTask.Result(Downloadable.DownloadableState.ERRORED, Optional.of(licenseError));
                }

                // Teardown order: QoS listeners are released and this task is detached before the
                // session ends, so callbacks that fire while it ends no longer reach this task.
                qosEventManager.releaseListeners();
                mContentSession.setListener(null);
                mContentSession.end(true);
                return result;
            }
        }
    }

    @Override
    public E getItem() {
        return mItem;
    }

    /**
     * Reports the size announced by the session at start; onDownloadComplete replaces it with the
     * measured size on disk.
     */
    @Override
    public void onDownloadStart(final long contentSize) {
        DLog.logf("DWNLD listener.onDownloadStart(size=%d, path=%s, item=%s)", contentSize, mItem.getStoragePath().getAbsolutePath(), mItem);
        mDownloadProgressListener.updateFileSize(mItem, contentSize);
    }

    /**
     * Passes the DRM asset id from the session's metadata straight to the listener.
     */
    @Override
    public void onContentMetadataAcquired(@Nonnull final String drmAssetId) {
        DLog.logf("DWNLD listener.updateDrmAssetId(item=%s)", mItem);
        mDownloadProgressListener.updateDrmAssetId(mItem, drmAssetId);
    }

    @Override
    public void onDownloadComplete() {
        // Measures everything under the storage path recursively, so the final size covers all
        // files the session wrote.
        final long fileSize = DiskUtils.getSizeRecursiveInBytes(mItem.getStoragePath());
        DLog.logf("DWNLD listener.onDownloadComplete(size=%d, path=%s, item=%s)", fileSize, mItem.getStoragePath().getAbsolutePath(), mItem);
        mDownloadProgressListener.updateFileSize(mItem, fileSize);
        // Setting COMPLETED wakes execute, unless an error, a cancel or an earlier result was set
        // first.
        setResult(Downloadable.DownloadableState.COMPLETED, null);
    }

    /**
     * Left empty; session ending needs no action from this task.
     */
    @Override
    public void onSessionEnding() {
    }

    /**
     * Left empty; auxiliary eligibility changes are not forwarded.
     */
    @Override
    public void onAuxiliaryDownloadEligibilityStateChanged(final boolean isAuxiliaryDownloadEligible) {
    }

    @Override
    public void onContentFragmentDownloaded(
            final SampleType type,
            final long downloadedBytes,
            final long totalBytes) {
        DLog.devf("DWNLD listener.updateProgress(type=%s, item=%s)", type, mItem);
        // Progress goes straight to the listener with byte counts per sample type; the task's own
        // state does not change.
        mDownloadProgressListener.updateProgress(mItem, type, mContentSession, downloadedBytes, totalBytes);
    }

    @Override
    public void onFatalError(final ContentException ex) {
        // Stops the plugins first, then records ERRORED with the exception's external code; this
        // also wakes execute if no result was set yet.
        cancelExecutorTask();
        setResult(Downloadable.DownloadableState.ERRORED, ex.getErrorCode().getExternalCode());
    }
}
