/*
 * Builds DownloadExecutor instances. The public method creates a task factory from the injected
 * DRM, storage, session, QoS, URL and renderer dependencies plus the given plugin providers, and
 * asks for two executors, one for downloads and one for deletions, each with a pool size of one.
 * The protected methods are the steps that method goes through, and tests can override them to
 * supply their own executors or task factories.
 */
package com.amazon.avod.download;

import com.amazon.avod.connectivity.NetworkConnectionManager;
import com.amazon.avod.content.ContentSessionFactory;
import com.amazon.avod.content.ContentStore;
import com.amazon.avod.content.urlvending.ContentUrlFetcher;
import com.amazon.avod.drm.BaseDrmSystem;
import com.amazon.avod.media.MediaApi;
import com.amazon.avod.media.download.plugin.ContentFetcherPlugin;
import com.amazon.avod.media.playback.support.RendererSchemeController;
import com.amazon.avod.perf.Profiler;
import com.amazon.avod.qos.listeners.QoSEventManagerFactory;
import com.amazon.avod.threading.ExecutorBuilder;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableList;

import java.util.concurrent.ExecutorService;

import javax.annotation.Nonnull;
import javax.inject.Inject;
import javax.inject.Provider;

@MediaApi
public class DownloadExecutorFactory {
    private final BaseDrmSystem mBaseDrmSystem;
    private final ContentStore mContentStore;
    private final ContentSessionFactory mContentSessionFactory;
    private final QoSEventManagerFactory mQoSEventManagerFactory;
    private final ContentUrlFetcher mContentUrlFetcher;
    private final RendererSchemeController mRendererSchemeController;

    /**
     * Stores the dependencies without null checks; a null one surfaces only when newTaskFactory
     * builds a DownloadExecutorTaskFactory, whose constructor rejects it.
     */
    @Inject
    public DownloadExecutorFactory(
            @Nonnull final BaseDrmSystem baseDrmSystem,
            @Nonnull final ContentStore contentStore,
            @Nonnull final ContentSessionFactory contentSessionFactory,
            @Nonnull final QoSEventManagerFactory qosEventManagerFactory,
            @Nonnull final ContentUrlFetcher contentUrlFetcher,
            @Nonnull final RendererSchemeController rendererSchemeController
    ) {
        mBaseDrmSystem = baseDrmSystem;
        mContentStore = contentStore;
        mContentSessionFactory = contentSessionFactory;
        mQoSEventManagerFactory = qosEventManagerFactory;
        mContentUrlFetcher = contentUrlFetcher;
        mRendererSchemeController = rendererSchemeController;
    }

    @VisibleForTesting
    protected <E extends Downloadable> DownloadExecutor<E> newDownloadExecutor(
            @Nonnull final DownloadExecutorTaskFactory<E> taskFactory,
            @Nonnull final DownloadQueue<E> downloadQueue,
            @Nonnull final DownloadListenerInternal<E> downloadListener,
            @Nonnull final ExecutorService downloadExecutor,
            @Nonnull final ExecutorService deleteExecutor) {
        // Passes its arguments straight to DownloadExecutor's constructor, which null-checks each
        // one and creates the download and deletion runners.
        return new DownloadExecutor<>(taskFactory, downloadQueue, downloadListener, downloadExecutor, deleteExecutor);
    }

    /**
     * Create a DownloadExecutor with its own download and delete executors.
     */
    public <E extends Downloadable> DownloadExecutor<E> newDownloadExecutor(
            @Nonnull final String storeName,
            @Nonnull final DownloadQueue<E> downloadQueue,
            @Nonnull final DownloadListenerInternal<E> downloadListener,
            @Nonnull final ImmutableList<Provider<? extends ContentFetcherPlugin>> pluginProviders) {
        // Each call builds a new task factory and two new executors, so no executor is shared
        // between DownloadExecutors; the store name is paired with Download or Delete when each
        // executor is built.
        return newDownloadExecutor(newTaskFactory(pluginProviders),
                downloadQueue,
                downloadListener,
                newExecutorBuilder(storeName, "Download").build(),
                newExecutorBuilder(storeName, "Delete").build());
    }

    @VisibleForTesting
    protected ExecutorBuilder newExecutorBuilder(@Nonnull final String storeName,
                                                 @Nonnull final String threadName) {
        // Requests a fixed pool of one thread, so on each executor only one submitted runner
        // executes at a time and later submissions from refreshCurrentTask wait behind it.
        return ExecutorBuilder.newBuilder(storeName, threadName).withFixedThreadPoolSize(1).withProfilerTraceLevel(Profiler.TraceLevel.DEBUG);
    }

    @VisibleForTesting
    protected <E extends Downloadable> DownloadExecutorTaskFactory<E> newTaskFactory(
            @Nonnull final ImmutableList<Provider<? extends ContentFetcherPlugin>> pluginProviders) {
        // Takes the network manager from its global instance rather than through injection; the
        // task factory consults it to withhold download tasks while there is no data connection.
        return new DownloadExecutorTaskFactory<>(NetworkConnectionManager.getInstance(),
                mBaseDrmSystem,
                mContentSessionFactory,
                mContentStore,
                mQoSEventManagerFactory,
                mContentUrlFetcher,
                mRendererSchemeController,
                pluginProviders);
    }
}
