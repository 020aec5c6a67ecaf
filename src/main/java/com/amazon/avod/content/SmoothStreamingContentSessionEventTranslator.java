/*
 * Forwards a content session's events to an optional listener, from begin() to end(). begin()
 * registers this object with the event bus and end() unregisters it, and the bus delivers each
 * posted event to the @Subscribe method that takes that event type. Each handler reads the
 * volatile listener once into a local and drops the event when no listener is set. setListener()
 * may be called at any time; a listener set later only sees events delivered after that.
 */
package com.amazon.avod.content;

import com.amazon.avod.content.event.ContentEventDownloaded;
import com.amazon.avod.content.event.ContentEventFragmentDownloaded;
import com.amazon.avod.content.event.ContentEventSecondaryDownloadEligibilityStateChanged;
import com.amazon.avod.content.event.ContentEventSessionEnding;
import com.amazon.avod.content.event.ContentEventSessionStarting;
import com.amazon.avod.content.event.ContentManagementEventBus;
import com.amazon.avod.content.event.ContentMetadataAcquiredEvent;
import com.amazon.avod.content.event.FatalContentEventError;
import com.amazon.avod.content.event.FragmentInformationHolder;
import com.amazon.avod.playback.sampling.SampleType;
import com.google.common.base.Preconditions;
import com.google.common.eventbus.Subscribe;

import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Turns the events a content session posts on its {@link ContentManagementEventBus} into calls
 * on the session's {@link ContentSessionEventListener}, between begin() and end().
 */
public class SmoothStreamingContentSessionEventTranslator {
    private final ContentManagementEventBus mEventBus;
    /**
     * Volatile so that a listener set on one thread is seen by the thread delivering events,
     * without locking; null means events are dropped.
     */
    @Nullable
    private volatile ContentSessionEventListener mListener;

    public SmoothStreamingContentSessionEventTranslator(@Nonnull final ContentManagementEventBus eventBus) {
        // A null bus fails here with a NullPointerException naming "eventBus", not later in
        // begin() or end().
        mEventBus = Preconditions.checkNotNull(eventBus, "eventBus");
    }

    /**
     * @param listener the listener to call, or null to call none.
     */
    public void setListener(@Nullable final ContentSessionEventListener listener) {
        // Events delivered before this call are not replayed to the new listener.
        mListener = listener;
    }

    public void begin() {
        // No handler below runs until this registration.
        mEventBus.registerEventBusHandler(this);
    }

    public void end() {
        // The listener field is kept, so calling begin() again resumes forwarding to the same
        // listener.
        mEventBus.unregisterEventBusHandler(this);
    }

    @Subscribe
    public void handleSessionStarting(@Nonnull final ContentEventSessionStarting event) {
        // The field is read once because another thread could clear it between the null check and
        // the call.
        final ContentSessionEventListener listener = mListener;
        if (listener != null) {
            // The session specification's start time is passed in milliseconds.
            listener.onDownloadStart(event.getContext().getSpecification().getStartTime().getTotalMilliseconds());
        }
    }

    @Subscribe
    public void handleFragmentDownloaded(@Nonnull final ContentEventFragmentDownloaded event) {
        final ContentSessionEventListener listener = mListener;
        final FragmentInformationHolder fragment = event.getFragmentInformationHolder();
        // Holders that are null or init fragments are skipped, so only media fragments reach the
        // listener.
        if (listener != null && fragment != null && !fragment.isInitFragment()) {
            // Any fragment that is neither video nor audio is reported as subtitle. The nanosecond
            // times are cut down to whole milliseconds, e.g. 1,999,999 ns gives 1 ms.
            final SampleType sampleType = fragment.isVideo() ? SampleType.VIDEO_SAMPLE
                    : fragment.isAudio() ? SampleType.AUDIO_SAMPLE : SampleType.SUBTITLE_SAMPLE;
            // Both the position and the duration go to the listener in milliseconds.
            listener.onContentFragmentDownloaded(sampleType,
                    TimeUnit.NANOSECONDS.toMillis(fragment.getPresentationTimeInNanos()),
                    TimeUnit.NANOSECONDS.toMillis(fragment.getDurationInNanos()));
        }
    }

    @Subscribe
    public void handleMetadataAcquired(@Nonnull final ContentMetadataAcquiredEvent event) {
        final ContentSessionEventListener listener = mListener;
        if (listener != null) {
            listener.onContentMetadataAcquired(event.getEncodedProtectionHeader());
        }
    }

    @Subscribe
    public void handleSecondaryDownloadEligibility(@Nonnull final ContentEventSecondaryDownloadEligibilityStateChanged event) {
        final ContentSessionEventListener listener = mListener;
        if (listener != null) {
            // The flag is passed as given, whether it allows or forbids secondary downloads.
            listener.onAuxiliaryDownloadEligibilityStateChanged(event.areSecondaryDownloadsAllowed());
        }
    }

    @Subscribe
    public void handleDownloaded(@Nonnull final ContentEventDownloaded event) {
        final ContentSessionEventListener listener = mListener;
        if (listener != null) {
            listener.onDownloadComplete();
        }
    }

    @Subscribe
    public void handleFatalError(@Nonnull final FatalContentEventError event) {
        final ContentSessionEventListener listener = mListener;
        if (listener != null) {
            // Only the exception is passed on; the translator stays registered until end() is
            // called.
            listener.onFatalError(event.getException());
        }
    }

    @Subscribe
    public void handleSessionEnding(@Nonnull final ContentEventSessionEnding event) {
        final ContentSessionEventListener listener = mListener;
        if (listener != null) {
            // This does not unregister the translator; its owner must still call end().
            listener.onSessionEnding();
        }
    }
}
