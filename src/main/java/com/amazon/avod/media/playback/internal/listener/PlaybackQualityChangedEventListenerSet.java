package com.amazon.avod.media.playback.internal.listener;

import com.amazon.avod.media.AudioFormat;
import com.amazon.avod.media.VideoResolution;
import com.amazon.avod.media.framework.event.EventListenerSet;
import com.amazon.avod.playback.PlaybackEventContext;
import com.amazon.avod.playback.PlaybackQualityChangedEventListener;

import java.util.Set;

import javax.annotation.concurrent.ThreadSafe;

/**
 * Listener set and dispatcher for {@link PlaybackQualityChangedEventListener} instances.
 *
 * <em>Warning:</em> Listeners in {@link Set}s must:
 *   <lu>
 *     <li>Implement and override {@link Object#hashCode()} and {@link Object#equals(Object)}</li>
 *     <li>Hold a reference <em>weakly</em>, or risk a reference cycle with the session and resources leaking.</li>
 *   </lu>
 */
@ThreadSafe
public class PlaybackQualityChangedEventListenerSet extends EventListenerSet<PlaybackQualityChangedEventListener>
    implements PlaybackQualityChangedEventListener {

    /**
     * Every listener gets the same format and eventContext objects, called in the set's iteration
     * order on the caller's thread, with the set's lock held for the whole loop.
     */
    @Override
    public void onAudioQualityChanged(final int constraintQuality, final AudioFormat format, final PlaybackEventContext eventContext) {
        /*
         * We synchronize inside the callback, as it is okay for the Set to be modified during iteration as
         * long as a synchronized block isn't currently iterating.
         */
        @SuppressWarnings("checkstyle:AvoidNestedBlocks")
        final Set<PlaybackQualityChangedEventListener> listeners = getListeners();
        // Iteration and lock-guarded changes to the set cannot interleave. An exception from one
        // listener stops delivery to the listeners after it.
        synchronized (listeners) {
            for (final PlaybackQualityChangedEventListener listener : listeners) {
                listener.onAudioQualityChanged(constraintQuality, format, eventContext);
            }
        }
    }

    /**
     * Same locking and ordering rules as onAudioQualityChanged.
     */
    @Override
    public void onDynamicRangeChange(final boolean isHDR) {
        /*
         * We synchronize inside the callback, as it is okay for the Set to be modified during iteration as
         * long as a synchronized block isn't currently iterating.
         */
        @SuppressWarnings("checkstyle:AvoidNestedBlocks")
        final Set<PlaybackQualityChangedEventListener> listeners = getListeners();
        synchronized (listeners) {
            for (final PlaybackQualityChangedEventListener listener : listeners) {
                listener.onDynamicRangeChange(isHDR);
            }
        }
    }

    /**
     * The downloadableResolutions array is passed by reference to every listener. A listener that
     * writes into it changes what later listeners see.
     */
    @Override
    public void onVideoQualityChanged(final int constraintQuality, final VideoResolution resolution, final VideoResolution[] downloadableResolutions,
        final PlaybackEventContext eventContext) {
        /*
         * We synchronize inside the callback, as it is okay for the Set to be modified during iteration as
         * long as a synchronized block isn't currently iterating.
         */
        @SuppressWarnings("checkstyle:AvoidNestedBlocks")
        final Set<PlaybackQualityChangedEventListener> listeners = getListeners();
        // Same locking rule as onAudioQualityChanged.
        synchronized (listeners) {
            for (final PlaybackQualityChangedEventListener listener : listeners) {
                listener.onVideoQualityChanged(constraintQuality, resolution, downloadableResolutions, eventContext);
            }
        }
    }
}
