/*
 * Supplies the device-reporter producer by calling the module's provide method with a freshly
 * resolved event queue and context on each get(), and rejects a null result.
 */
package com.amazon.avod.media.playback.reporting.aloysius.dagger;

import android.content.Context;

import com.amazon.avod.media.events.MediaEventProducer;
import com.amazon.avod.media.events.MediaEventQueue;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class AloysiusReporterModule_Dagger_ProvideAloysiusDeviceReporterEventProducerFactory implements Factory<MediaEventProducer> {
   private final AloysiusReporterModule_Dagger module;
   private final Provider<MediaEventQueue> mediaEventQueueProvider;
   private final Provider<Context> contextProvider;

   public AloysiusReporterModule_Dagger_ProvideAloysiusDeviceReporterEventProducerFactory(AloysiusReporterModule_Dagger module, Provider<MediaEventQueue> mediaEventQueueProvider, Provider<Context> contextProvider) {
      this.module = module;
      this.mediaEventQueueProvider = mediaEventQueueProvider;
      this.contextProvider = contextProvider;
   }

   @Override
   public MediaEventProducer get() {
      // No caching: every get() builds a new AloysiusDeviceReporter. A null from the module method
      // makes checkNotNull throw a NullPointerException with this message instead of letting null
      // into the producer set.
      return Preconditions.checkNotNull(this.module.provideAloysiusDeviceReporterEventProducer(this.mediaEventQueueProvider.get(), this.contextProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
   }

   /**
    * Only stores the module and providers; nothing is resolved until get() is called.
    */
   public static Factory<MediaEventProducer> create(AloysiusReporterModule_Dagger module, Provider<MediaEventQueue> mediaEventQueueProvider, Provider<Context> contextProvider) {
      return new AloysiusReporterModule_Dagger_ProvideAloysiusDeviceReporterEventProducerFactory(module, mediaEventQueueProvider, contextProvider);
   }
}
