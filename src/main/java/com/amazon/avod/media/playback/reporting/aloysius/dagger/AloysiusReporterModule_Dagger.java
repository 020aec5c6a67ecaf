/*
 * Declares the dependency bindings for Aloysius reporting. Five producers are contributed into the
 * shared Set<MediaEventProducer> that the reporter factories receive, alongside a periodic
 * scheduler and the QOS communication service. The module owns one single-threaded executor,
 * created with the module instance, and every scheduler it provides runs on that thread.
 */
package com.amazon.avod.media.playback.reporting.aloysius.dagger;

import android.content.Context;

import com.amazon.avod.connectivity.NetworkConnectionManager;
import com.amazon.avod.experiments.ExperimentManager;
import com.amazon.avod.media.MediaSystem;
import com.amazon.avod.media.events.MediaEventProducer;
import com.amazon.avod.media.events.MediaEventQueue;
import com.amazon.avod.media.events.PeriodicMediaEventScheduler;
import com.amazon.avod.media.framework.volume.VolumeManager;
import com.amazon.avod.media.playback.AloysiusCommunicationService;
import com.amazon.avod.media.playback.QOSCommunicationService;
import com.amazon.avod.media.playback.reporting.aloysius.AloysiusAudioReporter;
import com.amazon.avod.media.playback.reporting.aloysius.AloysiusDeviceReporter;
import com.amazon.avod.media.playback.reporting.aloysius.AloysiusDisplayReporter;
import com.amazon.avod.media.playback.reporting.aloysius.AloysiusNetworkReporter;
import com.amazon.avod.media.playback.reporting.aloysius.AloysiusWeblabReporter;
import com.amazon.avod.playback.perf.Profiler;
import com.amazon.avod.playback.threading.ScheduledExecutorBuilder;

import dagger.Provides;
import dagger.multibindings.IntoSet;

import java.util.concurrent.ScheduledExecutorService;

import javax.inject.Provider;
import javax.inject.Singleton;

@dagger.Module
public class AloysiusReporterModule_Dagger {
   /**
    * A pool of size one shared by all provided schedulers, so periodic work from several sessions
    * runs one task at a time on the same thread.
    */
   private final ScheduledExecutorService mPeriodicSchedulerExecutor = ScheduledExecutorBuilder.newBuilderFor("PeriodicMediaEventScheduler").withFixedThreadPoolSize(1).withProfilerTraceLevel(Profiler.TraceLevel.DEBUG).build();

   @Provides
   @IntoSet
   public MediaEventProducer provideAloysiusDeviceReporterEventProducer(MediaEventQueue mediaEventQueue, Context context) {
      // Device identity and player name are read from the process-wide MediaSystem instance at the
      // moment this producer is built.
      MediaSystem player = MediaSystem.getInstance();
      return new AloysiusDeviceReporter(mediaEventQueue, player.getDeviceIdentity(), player.getPlayerName(), context);
   }

   /**
    * This display reporter is a separate object from the one SyeAloysiusReporters.Factory.create()
    * builds for each session.
    */
   @Provides
   @IntoSet
   public MediaEventProducer provideAloysiusDisplayReporter(MediaEventQueue mediaEventQueue, Context context) {
      return new AloysiusDisplayReporter(mediaEventQueue, context);
   }

   @Provides
   @IntoSet
   public MediaEventProducer provideAloysiusNetworkReporterEventProducer(MediaEventQueue mediaEventQueue) {
      return new AloysiusNetworkReporter(mediaEventQueue, NetworkConnectionManager.getInstance());
   }

   @Provides
   @IntoSet
   public MediaEventProducer provideAloysiusWeblabReporter(MediaEventQueue mediaEventQueue) {
      return new AloysiusWeblabReporter(mediaEventQueue, ExperimentManager.getInstance());
   }

   /**
    * Scoped as a singleton, so unlike the other unscoped contributions the set always holds the
    * same audio reporter; the VolumeManager is resolved only when that instance is first built.
    */
   @Provides
   @IntoSet
   @Singleton
   public MediaEventProducer provideAloysiusAudioReporterEventProducer(MediaEventQueue mediaEventQueue, Provider<VolumeManager> volumeManagerProvider) {
      return new AloysiusAudioReporter(mediaEventQueue, volumeManagerProvider.get());
   }

   /**
    * Unscoped: each injection or Provider.get() creates a new scheduler, all backed by the
    * module's single executor.
    */
   @Provides
   public PeriodicMediaEventScheduler providePeriodicMediaEventScheduler() {
      return new PeriodicMediaEventScheduler(this.mPeriodicSchedulerExecutor);
   }

   /**
    * Binds the interface to the AloysiusCommunicationService singleton, so every injected user
    * shares that one object.
    */
   @Provides
   @Singleton
   public QOSCommunicationService provideQOSCommunicationService() {
      return AloysiusCommunicationService.getInstance();
   }
}
