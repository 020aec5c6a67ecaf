/*
 * Supplies SyeAloysiusReporters.Factory instances to the dependency graph. It keeps one provider
 * per constructor argument, and each get() resolves six of them at once and builds a new factory.
 * The periodic scheduler provider is handed over unresolved, so schedulers are only created when
 * that factory's create() runs.
 */
package com.amazon.avod.media.playback.reporting.aloysius;

import android.content.Context;

import com.amazon.avod.media.events.AloysiusBootstrapLoader;
import com.amazon.avod.media.events.BatchDispatcherListener;
import com.amazon.avod.media.events.MediaEventDispatcher;
import com.amazon.avod.media.events.MediaEventProducer;
import com.amazon.avod.media.events.MediaEventQueue;
import com.amazon.avod.media.events.PeriodicMediaEventScheduler;

import dagger.internal.Factory;

import java.util.Set;

import javax.inject.Provider;

public final class SyeAloysiusReporters_Factory_Factory implements Factory<SyeAloysiusReporters.Factory> {
   private final Provider<MediaEventQueue> eventQueueProvider;
   private final Provider<MediaEventDispatcher> mediaEventDispatcherProvider;
   /**
    * Kept as a Provider and never resolved in this class; SyeAloysiusReporters.Factory calls get()
    * on it once per create().
    */
   private final Provider<PeriodicMediaEventScheduler> periodicSchedulerProvider;
   private final Provider<Set<MediaEventProducer>> producersProvider;
   private final Provider<AloysiusBootstrapLoader> aloysiusBootstrapLoaderProvider;
   private final Provider<Context> contextProvider;
   private final Provider<BatchDispatcherListener> batchDispatcherListenerProvider;

   public SyeAloysiusReporters_Factory_Factory(Provider<MediaEventQueue> eventQueueProvider, Provider<MediaEventDispatcher> mediaEventDispatcherProvider, Provider<PeriodicMediaEventScheduler> periodicSchedulerProvider, Provider<Set<MediaEventProducer>> producersProvider, Provider<AloysiusBootstrapLoader> aloysiusBootstrapLoaderProvider, Provider<Context> contextProvider, Provider<BatchDispatcherListener> batchDispatcherListenerProvider) {
      this.eventQueueProvider = eventQueueProvider;
      this.mediaEventDispatcherProvider = mediaEventDispatcherProvider;
      this.periodicSchedulerProvider = periodicSchedulerProvider;
      this.producersProvider = producersProvider;
      this.aloysiusBootstrapLoaderProvider = aloysiusBootstrapLoaderProvider;
      this.contextProvider = contextProvider;
      this.batchDispatcherListenerProvider = batchDispatcherListenerProvider;
   }

   @Override
   public SyeAloysiusReporters.Factory get() {
      // No caching: two get() calls yield two factories, each holding whatever the providers
      // return at that moment, which is the same object for singleton bindings.
      return new SyeAloysiusReporters.Factory(this.eventQueueProvider.get(), this.mediaEventDispatcherProvider.get(), this.periodicSchedulerProvider, this.producersProvider.get(), this.aloysiusBootstrapLoaderProvider.get(), this.contextProvider.get(), this.batchDispatcherListenerProvider.get());
   }

   /**
    * Static entry point that only wraps the providers; nothing is resolved until get() is called.
    */
   public static Factory<SyeAloysiusReporters.Factory> create(Provider<MediaEventQueue> eventQueueProvider, Provider<MediaEventDispatcher> mediaEventDispatcherProvider, Provider<PeriodicMediaEventScheduler> periodicSchedulerProvider, Provider<Set<MediaEventProducer>> producersProvider, Provider<AloysiusBootstrapLoader> aloysiusBootstrapLoaderProvider, Provider<Context> contextProvider, Provider<BatchDispatcherListener> batchDispatcherListenerProvider) {
      return new SyeAloysiusReporters_Factory_Factory(eventQueueProvider, mediaEventDispatcherProvider, periodicSchedulerProvider, producersProvider, aloysiusBootstrapLoaderProvider, contextProvider, batchDispatcherListenerProvider);
   }
}
