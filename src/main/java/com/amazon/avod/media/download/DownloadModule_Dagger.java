/*
 * Declares Dagger bindings for download work through two @Singleton provider methods. One builds a
 * DownloadExecutorFactory from the DRM system, content store, session factory, QoS event manager
 * factory, URL fetcher and renderer scheme controller. The other builds the download license
 * manager from the DRM system and a QoS event reporter factory. Dagger fills each parameter from
 * the object graph and, because of @Singleton, keeps one instance per component.
 */
package com.amazon.avod.media.download;

import com.amazon.avod.content.ContentSessionFactory;
import com.amazon.avod.content.ContentStore;
import com.amazon.avod.content.urlvending.ContentUrlFetcher;
import com.amazon.avod.download.DownloadExecutorFactory;
import com.amazon.avod.download.DownloadLicenseManager;
import com.amazon.avod.drm.BaseDrmSystem;
import com.amazon.avod.media.playback.support.RendererSchemeController;
import com.amazon.avod.qos.listeners.QoSEventManagerFactory;
import com.amazon.avod.qos.reporter.QosEventReporterFactory;
import com.amazon.avod.userdownload.UserDownloadPlayreadyManager;

import dagger.Provides;

import javax.inject.Singleton;

/**
 * A Dagger Module for downloads.
 */
@dagger.Module
public class DownloadModule_Dagger {

    /**
     * @return The {@link DownloadExecutorFactory}.
     */
    @Provides
    @Singleton
    DownloadExecutorFactory provideDownloadExecutorFactory(final BaseDrmSystem drmSystem,
            final ContentStore contentStore, final ContentSessionFactory contentSessionFactory,
            final QoSEventManagerFactory qosEventManagerFactory, final ContentUrlFetcher urlFetcher,
            final RendererSchemeController rendererSchemeController) {
        // Hands the six dependencies to the constructor unchanged and in the same order; this
        // method checks none of them for null.
        return new DownloadExecutorFactory(drmSystem, contentStore, contentSessionFactory,
                qosEventManagerFactory, urlFetcher, rendererSchemeController);
    }

    /**
     * @return The {@link DownloadLicenseManager} to manage download licenses.
     */
    @Provides
    @Singleton
    DownloadLicenseManager provideDownloadLicenseManager(final BaseDrmSystem drmSystem,
            final QosEventReporterFactory qosEventReporterFactory) {
        // The binding is keyed by DownloadLicenseManager, so any injection site asking for that
        // type receives this UserDownloadPlayreadyManager.
        return new UserDownloadPlayreadyManager(drmSystem, qosEventReporterFactory);
    }
}
