/*
 * Creates the tasks that DownloadExecutor's runners execute: deletion tasks that need only the
 * content store, and download tasks that receive the DRM system, session factory, QoS factory, URL
 * fetcher, renderer controller and plugin providers. A download task is built only while the
 * network manager reports a data connection; otherwise absent is returned, which makes the
 * download runner's loop stop.
 */
package com.amazon.avod.download;

import com.amazon.avod.connectivity.NetworkConnectionManager;
import com.amazon.avod.content.ContentSessionFactory;
import com.amazon.avod.content.ContentStore;
import com.amazon.avod.content.urlvending.ContentUrlFetcher;
import com.amazon.avod.drm.BaseDrmSystem;
import com.amazon.avod.media.download.plugin.ContentFetcherPlugin;
import com.amazon.avod.media.playback.support.RendererSchemeController;
import com.amazon.avod.qos.listeners.QoSEventManagerFactory;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import javax.annotation.Nonnull;
import javax.inject.Provider;

/**
 * Download task factory for an item.
 */
public class DownloadExecutorTaskFactory<E extends Downloadable> {
    /**
     * Queried on every download-task request and never used for deletions.
     */
    private final NetworkConnectionManager mNetworkConnectionManager;
    private final BaseDrmSystem mDrmSystem;
    private final ContentSessionFactory mContentSessionFactory;
    private final ContentStore mContentStore;
    private final QoSEventManagerFactory mQoSEventManagerFactory;
    private final ContentUrlFetcher mUrlFetcher;
    private final RendererSchemeController mRendererSchemeController;
    /**
     * Passed unchanged to every DownloadTask, so all tasks from this factory share the same list.
     */
    private final ImmutableList<Provider<? extends ContentFetcherPlugin>> mPluginProviders;

    /**
     * Every dependency is null-checked here, so a missing one fails at construction rather than
     * when a task is later built.
     */
    @VisibleForTesting
    protected DownloadExecutorTaskFactory(
            @Nonnull final NetworkConnectionManager networkConnectionManager,
            @Nonnull final BaseDrmSystem drmSystem,
            @Nonnull final ContentSessionFactory contentSessionFactory,
            @Nonnull final ContentStore contentStore,
            @Nonnull final QoSEventManagerFactory qosEventManagerFactory,
            @Nonnull final ContentUrlFetcher contentUrlFetcher,
            @Nonnull final RendererSchemeController rendererSchemeController,
            @Nonnull final ImmutableList<Provider<? extends ContentFetcherPlugin>> pluginProviders) {
        mNetworkConnectionManager = Preconditions.checkNotNull(networkConnectionManager, "networkConnectionManager");
        mDrmSystem = Preconditions.checkNotNull(drmSystem, "drmSystem");
        mContentSessionFactory = Preconditions.checkNotNull(contentSessionFactory, "sessionFactory");
        mContentStore = Preconditions.checkNotNull(contentStore, "contentStore");
        mQoSEventManagerFactory = Preconditions.checkNotNull(qosEventManagerFactory, "qosEventManagerFactory");
        mUrlFetcher = Preconditions.checkNotNull(contentUrlFetcher, "urlFetcher");
        mRendererSchemeController = Preconditions.checkNotNull(rendererSchemeController, "rendererSchemeController");
        mPluginProviders = Preconditions.checkNotNull(pluginProviders, "pluginProviders");
    }

    /**
     * Always returns a present task regardless of connectivity, so deletions proceed without a
     * data connection.
     */
    public Optional<DownloadExecutorTask<E>> newDeleteTaskForItem(
            @Nonnull final E downloadableItem,
            @Nonnull final DownloadListenerInternal<E> deletionProgressListener) {
        return Optional.<DownloadExecutorTask<E>>of(
                new DeletionTask<>(mContentStore, downloadableItem, deletionProgressListener));
    }

    /**
     *  @param downloadableItem An item to wrap in a DownloadExecutorTask
     *  @param downloadListener Listener handed to the created task
     *  @return the task, or absent when there is no data connection
     */
    public Optional<DownloadExecutorTask<E>> newDownloadTaskForItem(
            @Nonnull final E downloadableItem,
            @Nonnull final DownloadListenerInternal<E> downloadListener)
    {
         // Checked each time the runner asks for work: if the connection drops mid-loop, the next
         // request yields absent, the runner records no executing task and returns, and the next
         // refreshCurrentTask call submits it again.
         if (!mNetworkConnectionManager.hasDataConnection()) {
            return Optional.absent();
        }
        return newDownloadTaskForItemInner(downloadableItem, downloadListener);
    }

    /**
     * Skips the connection check; tests can override it to return their own task.
     */
    @VisibleForTesting
    protected Optional<DownloadExecutorTask<E>> newDownloadTaskForItemInner(
            @Nonnull final E downloadableItem,
            @Nonnull final DownloadListenerInternal<E> downloadListener) {
        // The listener given here is the executor's own DownloadListenerInternal, the same one
        // that later receives updateState with this task's result.
        return Optional.<DownloadExecutorTask<E>>of(new DownloadTask<>(mDrmSystem,
                mContentSessionFactory,
                downloadableItem,
                mQoSEventManagerFactory,
                mUrlFetcher,
                mRendererSchemeController,
                mPluginProviders,
                downloadListener));
    }
}
