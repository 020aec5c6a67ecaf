package com.amazon.avod.media.events.dagger;

import android.content.Context;

import com.amazon.avod.connectivity.NetworkConnectionManager;
import com.amazon.avod.db.DBOpenHelperSupplier;
import com.amazon.avod.http.ServiceClient;
import com.amazon.avod.json.JacksonCache;
import com.amazon.avod.json.JacksonJsonFactoryCache;
import com.amazon.avod.media.events.AloysiusBootstrapLoader;
import com.amazon.avod.media.events.AloysiusConfig;
import com.amazon.avod.media.events.MediaEventDispatcher;
import com.amazon.avod.media.events.MediaEventQueue;
import com.amazon.avod.media.events.MediaReportDispatcherServices;
import com.amazon.avod.media.events.PersistentMediaEventQueue;
import com.amazon.avod.media.events.clientapi.BoltMediaReportClient;
import com.amazon.avod.media.events.clientapi.MediaReportClient;
import com.amazon.avod.media.events.dao.MediaEventDAO;
import com.amazon.avod.media.events.dao.MediaEventTable;
import com.amazon.avod.media.events.dao.MediaEventsDatabase;
import com.amazon.avod.media.events.dao.MediaReportDAO;
import com.amazon.avod.media.events.dao.SQLiteMediaEventDAO;
import com.amazon.avod.media.events.dao.SQLiteMediaReportDAO;
import com.amazon.avod.qos.reporter.QosEventReporterFactory;

import dagger.Module;
import dagger.Provides;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import javax.inject.Singleton;

/**
 * A Dagger module for the Media Event library. This provides services that the Media Event library
 * module requires, such as the implementation of {@link com.amazon.avod.media.events.clientapi.MediaReportClient}.
 */
@Module
public class MediaEventModule_Dagger {
    /**
     * @return a {@link AloysiusBootstrapLoader} for media events.
     **/
    @Provides
    @Singleton
    public AloysiusBootstrapLoader provideAppBootstrapLoader(
            final MediaReportClient client,
            final MediaEventQueue queue,
            final MediaEventDispatcher dispatcher,
            final MediaReportDispatcherServices services,
            final ScheduledExecutorService executorService) {
        // The loader receives the same singleton client, queue, dispatcher, services and executor
        // that the dispatcher is built with. Its two configs come from process-wide getInstance()
        // calls rather than from the graph.
        return new AloysiusBootstrapLoader(client, queue, dispatcher, services,
                AloysiusConfig.getInstance(), AloysiusBootstrapLoader.AloysiusBootstrapLoaderConfig.getInstance(),
                executorService);
    }

    /**
     * @return the shared {@link DBOpenHelperSupplier} for use with the DAO.
     */
    @Provides @Singleton
    public DBOpenHelperSupplier provideDBOpenHelperSupplier(final Context context) {
        // The application context is taken so that this singleton never holds on to an Activity
        // context passed in. Both DAOs share the one supplier, so both tables live in the single
        // mediaEvents database.
        return new DBOpenHelperSupplier(context.getApplicationContext(),
                new MediaEventTable.MediaEventUpgradeManager(), MediaEventsDatabase.getInstance());
    }

    /**
     * @return a {@link MediaEventDAO} for use with the persistent media event queue.
     */
    @Provides @Singleton
    public MediaEventDAO provideMediaEventDAO(final DBOpenHelperSupplier dbOpenHelperSupplier) {
        // This DAO and the media report DAO get the same supplier instance, so they open the same
        // database.
        return new SQLiteMediaEventDAO(dbOpenHelperSupplier);
    }

    /**
     * @return a {@link com.amazon.avod.media.events.MediaEventDispatcher} for use in dispatching media events.
     */
    @Provides @Singleton
    public MediaEventDispatcher provideMediaEventDispatcher(
            final MediaEventQueue queue,
            final MediaReportDAO mediaReportDAO, final MediaReportDispatcherServices mediaReportDispatcherServices,
            final ScheduledExecutorService scheduledExecutorService,
            final QosEventReporterFactory factory) {
        return new MediaEventDispatcher(queue, mediaReportDAO, mediaReportDispatcherServices,
                scheduledExecutorService, factory);
    }

    /**
     * @return a {@link MediaEventQueue} for use with media events.
     */
    @Provides @Singleton
    public MediaEventQueue provideMediaEventQueue(final MediaEventDAO dao) {
        // The queue is given the shared OBJECT_MAPPER instead of building a mapper of its own.
        return new PersistentMediaEventQueue(dao, JacksonCache.OBJECT_MAPPER);
    }

    /**
     * @return a {@link com.amazon.avod.media.events.clientapi.MediaReportClient} for use with media events.
     */
    @Provides @Singleton
    public MediaReportClient provideMediaReportClient() {
        BoltMediaReportClient.MediaReportClientConfig config = new BoltMediaReportClient.MediaReportClientConfig();
        // The request builder factory and config are created fresh here, but the JSON factory and
        // service client are the process-wide shared instances.
        return new BoltMediaReportClient(new BoltMediaReportClient.BoltATVRequestBuilderFactory(),
                JacksonJsonFactoryCache.JSON_FACTORY, ServiceClient.getInstance(), config);
    }

    /**
     * @return a {@link MediaReportDAO} for use with media report client.
     */
    @Provides @Singleton
    public MediaReportDAO provideMediaReportDAO(final DBOpenHelperSupplier dbOpenHelperSupplier) {
        return new SQLiteMediaReportDAO(dbOpenHelperSupplier);
    }

    /**
     * @return the {@link MediaReportDispatcherServices} used by the
     *         {@link com.amazon.avod.media.events.MediaEventDispatcher}.
     */
    @Provides @Singleton
    public MediaReportDispatcherServices provideMediaReportDispatcherServices(final MediaReportClient client) {
        // Network state comes from the NetworkConnectionManager singleton, not from the graph, so
        // it cannot be replaced through this module.
        return new MediaReportDispatcherServices(client, new MediaReportDispatcherServices.Configs(),
                NetworkConnectionManager.getInstance());
    }

    /**
     * @return a shared {@link ScheduledExecutorService} for the media event components.
     */
    @Provides @Singleton
    public ScheduledExecutorService provideScheduledExecutorService() {
      // Two core threads serve every scheduled task from both the loader and the dispatcher. A
      // long task on one side delays the other.
      return Executors.newScheduledThreadPool(2);
    }
}
