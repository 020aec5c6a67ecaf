/*
 * Builds the Aloysius media-event reporters for a Sye playback session. The injected Factory holds
 * the shared pieces: the event queue, dispatcher, context, producer set, bootstrap loader, batch
 * listener and scheduler provider. Its create() builds one reporter of each kind over that queue
 * and collects most of them in a list. It also registers the Sye playback reporter with a
 * scheduler taken from the provider and hands everything to the PlaybackMediaEventReporters
 * constructor. The outer class only forwards its constructor arguments to the base class.
 */
package com.amazon.avod.media.playback.reporting.aloysius;

import android.content.Context;

import com.amazon.avod.event.PlaybackEventTransport;
import com.amazon.avod.media.events.AloysiusBootstrapLoader;
import com.amazon.avod.media.events.AloysiusConfig;
import com.amazon.avod.media.events.BatchDispatcherListener;
import com.amazon.avod.media.events.MediaEventDispatcher;
import com.amazon.avod.media.events.MediaEventProducer;
import com.amazon.avod.media.events.MediaEventQueue;
import com.amazon.avod.media.events.MediaEventReporter;
import com.amazon.avod.media.events.PeriodicMediaEventScheduler;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.inject.Inject;
import javax.inject.Provider;

public class SyeAloysiusReporters extends PlaybackMediaEventReporters {
   public SyeAloysiusReporters(@Nonnull final AloysiusConfig config, @Nonnull final List<MediaEventReporter> reporters, @Nonnull final Set<MediaEventProducer> producers, @Nonnull final MediaEventDispatcher mediaEventDispatcher, @Nonnull final PeriodicMediaEventScheduler periodicMediaEventScheduler, @Nonnull final AloysiusBootstrapLoader aloysiusBootstrapLoader, @Nonnull final AloysiusInterfaceReporter interfaceReporter, @Nonnull final AloysiusTimedTextReporter timedTextReporter, @Nonnull final AloysiusPlaybackReporter playbackReporter, @Nonnull final AloysiusDiagnosticsReporter diagnosticsReporter, @Nonnull final AloysiusInteractionReporter interactionReporter, @Nonnull final AloysiusAdIdentifierReporter adIdentifierReporter, @Nonnull final BatchDispatcherListener batchDispatcherListener) {
      super(config, reporters, producers, mediaEventDispatcher, periodicMediaEventScheduler, aloysiusBootstrapLoader, interfaceReporter, timedTextReporter, playbackReporter, diagnosticsReporter, interactionReporter, adIdentifierReporter, batchDispatcherListener);
   }

   /**
    * Holds the session-independent dependencies in the base factory's fields, which create() reads
    * for every playback it sets up.
    */
   public static class Factory extends PlaybackMediaEventReporters.Factory {
      @Inject
      public Factory(@Nonnull final MediaEventQueue queue, @Nonnull final MediaEventDispatcher mediaEventDispatcher, @Nonnull final Provider<PeriodicMediaEventScheduler> periodicSchedulerProvider, @Nonnull final Set<MediaEventProducer> producers, @Nonnull final AloysiusBootstrapLoader aloysiusBootstrapLoader, @Nonnull final Context context, @Nonnull final BatchDispatcherListener batchDispatcherListener) {
         super(queue, mediaEventDispatcher, periodicSchedulerProvider, producers, aloysiusBootstrapLoader, context, batchDispatcherListener);
      }

      /**
       * Each call builds new reporter instances bound to the given transport and playback system
       * name and takes its own scheduler from the provider, so no reporter object is shared
       * between two sessions.
       */
      public PlaybackMediaEventReporters create(@Nonnull PlaybackEventTransport transport, @Nonnull String playbackSystemName) {
         List<MediaEventReporter> reporters = Lists.newLinkedList();
         AloysiusInterfaceReporterImpl interfaceReporter = new AloysiusInterfaceReporterImpl(this.mEventQueue, true);
         AloysiusDisplayReporter displayReporter = new AloysiusDisplayReporter(this.mEventQueue, this.mContext);
         AloysiusTimedTextReporter timedTextReporter = new AloysiusTimedTextReporter(this.mEventQueue);
         SyeAloysiusPlaybackReporter playbackReporter = new SyeAloysiusPlaybackReporter(this.mEventQueue, transport, playbackSystemName);
         // The interaction reporter gets no playback state tracker and is not put in the reporters
         // list; it reaches the result only through its own constructor argument below.
         AloysiusInteractionReporter interactionReporter = new AloysiusInteractionReporter(this.mEventQueue, (AloysiusPlaybackStateTracker)null);
         AloysiusDiagnosticsReporter diagnosticsReporter = new AloysiusDiagnosticsReporter(this.mEventQueue, null, transport);
         AloysiusAudioTrackReporter audioTrackReporter = new AloysiusAudioTrackReporter(this.mEventQueue, transport);
         SyeAloysiusErrorEventReporter errorEventReporter = new SyeAloysiusErrorEventReporter(this.mEventQueue, transport);
         AloysiusAdIdentifierReporterImpl adIdentifierReporter = new AloysiusAdIdentifierReporterImpl(this.mEventQueue);
         // The display, audio-track and error reporters reach the result only through this list,
         // while the interface, timed-text, playback, diagnostics and ad-identifier reporters are
         // both listed and passed individually.
         reporters.add(displayReporter);
         reporters.add(interfaceReporter);
         reporters.add(timedTextReporter);
         reporters.add(playbackReporter);
         reporters.add(diagnosticsReporter);
         reporters.add(audioTrackReporter);
         reporters.add(errorEventReporter);
         reporters.add(adIdentifierReporter);
         // The scheduler is fetched here rather than at injection time; with the module's unscoped
         // binding each call gets a new scheduler, though all of them run on the module's single
         // executor thread.
         PeriodicMediaEventScheduler scheduler = this.mPeriodicSchedulerProvider.get();
         // Only the playback reporter is added to the scheduler here; the other reporters in this
         // session are not registered with it.
         scheduler.addMediaEventProducer(playbackReporter);
         // The result is a PlaybackMediaEventReporters built from the base factory's shared fields
         // plus the reporters and scheduler created above.
         return new PlaybackMediaEventReporters(this.mAloysiusConfig, reporters, this.mProducers, this.mMediaEventDispatcher, scheduler, this.mAloysiusBootstrapLoader, interfaceReporter, timedTextReporter, playbackReporter, diagnosticsReporter, interactionReporter, adIdentifierReporter, this.mBatchDispatcherListener);
      }
   }
}
