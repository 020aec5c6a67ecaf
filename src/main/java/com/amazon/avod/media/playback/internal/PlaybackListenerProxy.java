/*
 * Fans player callbacks out to eleven listener sets, one for each listener interface this class
 * implements, so the player registers one object while clients register and unregister with the
 * proxy at any time. Every add, remove, clear and event method takes the same mMutex before
 * touching its set, which serializes registration with dispatch across threads. Each event goes
 * unchanged to the set of the matching type; for example, onSeekStart reaches only the state event
 * set. Buffer events can also be pushed in from outside through sendBufferStartEvent and
 * sendBufferEndEvent. Listener callbacks run while the lock is held.
 */
package com.amazon.avod.media.playback.internal;

import com.amazon.avod.media.AudioFormat;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.VideoResolution;
import com.amazon.avod.media.error.MediaErrorCode;
import com.amazon.avod.media.playback.PlaybackDataSource;
import com.amazon.avod.media.playback.internal.listener.AudioTrackChangeListenerSet;
import com.amazon.avod.media.playback.internal.listener.LiveEventStateListenerSet;
import com.amazon.avod.media.playback.internal.listener.LiveTimeWindowEventListenerSet;
import com.amazon.avod.media.playback.internal.listener.PlaybackAdStateChangeListenerSet;
import com.amazon.avod.media.playback.internal.listener.PlaybackContentEventListenerSet;
import com.amazon.avod.media.playback.internal.listener.PlaybackEventListenerSet;
import com.amazon.avod.media.playback.internal.listener.PlaybackPerformanceEventListenerSet;
import com.amazon.avod.media.playback.internal.listener.PlaybackQualityChangedEventListenerSet;
import com.amazon.avod.media.playback.internal.listener.PlaybackSessionBufferEventListenerSet;
import com.amazon.avod.media.playback.internal.listener.PlaybackStateEventListenerSet;
import com.amazon.avod.media.playback.internal.listener.PlaybackTimeDataChangeEventListenerSet;
import com.amazon.avod.playback.AudioTrackChangeListener;
import com.amazon.avod.playback.LiveEventStateListener;
import com.amazon.avod.playback.LiveTimeWindowEventListener;
import com.amazon.avod.playback.PlaybackAdStateChangeListener;
import com.amazon.avod.playback.PlaybackBufferEventType;
import com.amazon.avod.playback.PlaybackContentEventListener;
import com.amazon.avod.playback.PlaybackEventContext;
import com.amazon.avod.playback.PlaybackEventListener;
import com.amazon.avod.playback.PlaybackPerformanceEventListener;
import com.amazon.avod.playback.PlaybackPerformanceReport;
import com.amazon.avod.playback.PlaybackQualityChangedEventListener;
import com.amazon.avod.playback.PlaybackSessionBufferEventListener;
import com.amazon.avod.playback.PlaybackStateEventListener;
import com.amazon.avod.playback.PlaybackTimeDataEventListener;
import com.amazon.avod.util.DLog;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A proxy player listener that forwards events to its client listener sets. Allows client
 * listeners to be added/removed without changing the registration of this proxy.
 */
public class PlaybackListenerProxy
        implements AudioTrackChangeListener, PlaybackContentEventListener, PlaybackStateEventListener, PlaybackSessionBufferEventListener, PlaybackQualityChangedEventListener, PlaybackEventListener, PlaybackPerformanceEventListener, PlaybackAdStateChangeListener, LiveTimeWindowEventListener, PlaybackTimeDataEventListener, LiveEventStateListener {
    /**
     * One lock guards all eleven sets, so an event dispatched to one set also holds up
     * registration on an unrelated set until that dispatch returns. Java monitors are reentrant,
     * so a listener that adds or removes listeners from inside a callback on the same thread does
     * not block on this lock.
     */
    private final Object mMutex = new Object();

    /**
     * Each set is fixed at construction and never replaced, so the player's single registration of
     * this proxy stays valid while client listeners come and go.
     */
    private final AudioTrackChangeListenerSet mAudioTrackChangeListenerSet;
    private final PlaybackContentEventListenerSet mPlaybackContentEventListenerSet;
    private final PlaybackStateEventListenerSet mStateEventListenerSet;
    private final PlaybackQualityChangedEventListenerSet mQualityEventListenerSet;
    private final PlaybackSessionBufferEventListenerSet mBufferEventListenerSet;
    private final PlaybackEventListenerSet mPlaybackEventListenerSet;
    private final PlaybackPerformanceEventListenerSet mPerformanceEventListenerSet;
    private final PlaybackAdStateChangeListenerSet mPlaybackAdStateChangeListenerSet;
    private final LiveTimeWindowEventListenerSet mLiveTimeWindowEventListenerSet;
    private final PlaybackTimeDataChangeEventListenerSet mPlaybackTimeDataChangeEventListenerSet;
    private final LiveEventStateListenerSet mLiveEventStateListenerSet;


    /**
     * Initialize an instance of this class with an empty listener set.
     */
    public PlaybackListenerProxy() {
    	// Creates fresh sets for each instance, so two proxies never share listeners and a new
    	// proxy starts with every set empty.
    	this(new AudioTrackChangeListenerSet(),
    		new PlaybackContentEventListenerSet(),
    		new PlaybackStateEventListenerSet(),
    		new PlaybackSessionBufferEventListenerSet(),
    		new PlaybackQualityChangedEventListenerSet(),
    		new PlaybackEventListenerSet(),
    		new PlaybackPerformanceEventListenerSet(),
    		new PlaybackAdStateChangeListenerSet(),
			new LiveTimeWindowEventListenerSet(),
			new PlaybackTimeDataChangeEventListenerSet(),
			new LiveEventStateListenerSet());
    }

    /**
     * Lets tests inject their own sets and then inspect what each callback delivered. The buffer
     * set comes fourth and the quality set fifth here, the reverse of the field order. Each set
     * has a distinct type, so swapping them is a compile error.
     */
    @VisibleForTesting
    PlaybackListenerProxy(final AudioTrackChangeListenerSet audioTrackChangeListenerSet,
    					final PlaybackContentEventListenerSet contentEventListenerSet,
    					final PlaybackStateEventListenerSet stateEventListenerSet,
    					final PlaybackSessionBufferEventListenerSet bufferEventListenerSet,
    					final PlaybackQualityChangedEventListenerSet qualityChangeEventListenerSet,
    					final PlaybackEventListenerSet playbackEventListenerSet,
    					final PlaybackPerformanceEventListenerSet performanceEventListenerSet,
    					final PlaybackAdStateChangeListenerSet adStateChangeListenerSet,
						final LiveTimeWindowEventListenerSet liveTimeWindowEventListenerSet,
						final PlaybackTimeDataChangeEventListenerSet playbackTimeDataChangeEventListenerSet,
						final LiveEventStateListenerSet liveEventStateListenerSet) {
    	mAudioTrackChangeListenerSet = audioTrackChangeListenerSet;
    	mPlaybackContentEventListenerSet = contentEventListenerSet;
    	mStateEventListenerSet = stateEventListenerSet;
    	mQualityEventListenerSet = qualityChangeEventListenerSet;
    	mBufferEventListenerSet = bufferEventListenerSet;
    	mPlaybackEventListenerSet = playbackEventListenerSet;
    	mPerformanceEventListenerSet = performanceEventListenerSet;
    	mPlaybackAdStateChangeListenerSet = adStateChangeListenerSet;
		mLiveTimeWindowEventListenerSet = liveTimeWindowEventListenerSet;
		mPlaybackTimeDataChangeEventListenerSet = playbackTimeDataChangeEventListenerSet;
		mLiveEventStateListenerSet = liveEventStateListenerSet;
    }

    /**
     * Add the player listener to the set of listeners.
     */
    public void addListener(final AudioTrackChangeListener listener) {
        // Registration takes the shared lock, so it waits while an event is being dispatched on
        // another thread and never changes a set in the middle of that dispatch.
        synchronized (mMutex) {
        	mAudioTrackChangeListenerSet.addListener(listener);
        }
    }

    /**
     * Add the player listener to the set of listeners.
     */
    public void addListener(@Nonnull final LiveEventStateListener liveEventStateListener) {
        synchronized (mMutex) {
        	// This overload, unlike the others here, rejects null itself: a null listener throws
        	// NullPointerException with the message liveEventStateListener before the set is
        	// touched.
        	mLiveEventStateListenerSet.addListener(Preconditions.checkNotNull(liveEventStateListener, "liveEventStateListener"));
        }
    }

    /**
     * Registers a listener for live time window restrictions, which is reached only through
     * onTimeWindowRestricted.
     */
    public void addListener(final LiveTimeWindowEventListener listener) {
        synchronized (mMutex) {
            mLiveTimeWindowEventListenerSet.addListener(listener);
        }
    }

    /**
     * Add the player listener to the set of listeners.
     */
    public void addListener(final @Nonnull PlaybackAdStateChangeListener listener) {
        synchronized (mMutex) {
        	// The listener goes to the ad state set as given; only the annotation states the
        	// non-null contract.
        	mPlaybackAdStateChangeListenerSet.addListener(listener);
        }
    }

    /**
     * Add the player listener to the set of listeners.
     *
     */
    public void addListener(final PlaybackContentEventListener contentEventListener) {
        // Content listeners receive onContentDownloaded and onContentMetadataAvailable.
        synchronized (mMutex) {
        	mPlaybackContentEventListenerSet.addListener(contentEventListener);
        }
    }

    public void addListener(final PlaybackEventListener listener) {
        synchronized (mMutex) {
            mPlaybackEventListenerSet.addListener(listener);
        }
    }

    /**
     * Add the player listener to the set of listeners.
     */
    public void addListener(final PlaybackPerformanceEventListener listener) {
        synchronized (mMutex) {
        	mPerformanceEventListenerSet.addListener(listener);
        }
    }

    /**
     * Add the player listener to the set of listeners.
     */
    public void addListener(final PlaybackQualityChangedEventListener qualityChangeEventListener) {
        synchronized (mMutex) {
        	// Quality listeners receive audio quality, video quality and dynamic range changes.
        	mQualityEventListenerSet.addListener(qualityChangeEventListener);
        }
    }

    /**
     * Add the player listener to the set of listeners.
     */
    public void addListener(final PlaybackSessionBufferEventListener listener) {
        synchronized (mMutex) {
        	// Buffer listeners are reached both by the player's onBuffer callbacks and by the two
        	// send methods at the end.
        	mBufferEventListenerSet.addListener(listener);
        }
    }

    /**
     * Add the player listener to the set of listeners.
     */
    public void addListener(final PlaybackStateEventListener listener) {
        synchronized (mMutex) {
        	mStateEventListenerSet.addListener(listener);
        }
    }

    /**
     * Add the player listener to the set of listeners.
     */
    public void addListener(final PlaybackTimeDataEventListener listener) {
        synchronized (mMutex) {
        	// Time data listeners are held in the time data change set and are fed only by
        	// onTimeDataChange.
        	mPlaybackTimeDataChangeEventListenerSet.addListener(listener);
        }
    }

    /**
     * Removes all previously registered listeners.
     */
    public void clearAllListeners() {
    	// Clears all eleven sets under one lock acquisition, so an event from another thread never
    	// sees a partly cleared proxy. The proxy stays usable and accepts new listeners
    	// afterwards.
    	synchronized (mMutex) {
    	mAudioTrackChangeListenerSet.clear();
    	mPlaybackContentEventListenerSet.clear();
    	mStateEventListenerSet.clear();
    	mQualityEventListenerSet.clear();
    	mBufferEventListenerSet.clear();
    	mPlaybackEventListenerSet.clear();
    	mPerformanceEventListenerSet.clear();
    	mPlaybackAdStateChangeListenerSet.clear();
    	mLiveTimeWindowEventListenerSet.clear();
    	mPlaybackTimeDataChangeEventListenerSet.clear();
    	mLiveEventStateListenerSet.clear();
    	}
    }

    /**
     * Called when an Ad Playback is completed.
     */
    @Override
    public void onAdPlaybackCompleted() {
        synchronized (mMutex) {
        	// Ad state callbacks carry no arguments and are relayed only to the ad state set.
        	mPlaybackAdStateChangeListenerSet.onAdPlaybackCompleted();
        }
    }

    /**
     * Called when Ad Playback is loaded.
     */
    @Override
    public void onAdPlaybackLoaded() {
        synchronized (mMutex) {
        	mPlaybackAdStateChangeListenerSet.onAdPlaybackLoaded();
        }
    }

    /**
     * Called when Ad Playback is Paused.
     */
    @Override
    public void onAdPlaybackPaused() {
        synchronized (mMutex) {
        	mPlaybackAdStateChangeListenerSet.onAdPlaybackPaused();
        }
    }

    /**
     * Called when Ad Playback is Playing.
     */
    @Override
    public void onAdPlaybackPlaying() {
        synchronized (mMutex) {
        	mPlaybackAdStateChangeListenerSet.onAdPlaybackPlaying();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onAudioQualityChanged(final int constraintQuality, final AudioFormat audioFormat,
    		final PlaybackEventContext context) {
        synchronized (mMutex) {
        	// The constraint quality, format and context are passed on unchanged. Audio quality,
        	// video quality and dynamic range changes all share the quality set.
        	mQualityEventListenerSet.onAudioQualityChanged(constraintQuality, audioFormat, context);
        }
    }

    @Override
    public void onAudioTrackChangeCompleted(
            @Nonnull final AudioTrackChangeListener.Status status) {
        synchronized (mMutex) {
            // Both audio track callbacks go to the same set, so one listener added through the
            // AudioTrackChangeListener overload receives both the started and the completed
            // notification.
            mAudioTrackChangeListenerSet.onAudioTrackChangeCompleted(status);
        }
    }

    @Override
    public void onAudioTrackChangeStarted(
            @Nonnull final Optional<String> fromTrackId,
            @Nonnull final Optional<String> toTrackId) {
        synchronized (mMutex) {
            // Per the annotations both Optionals are non-null; a missing track id is expressed by
            // an absent Optional and is forwarded as is.
            mAudioTrackChangeListenerSet.onAudioTrackChangeStarted(fromTrackId, toTrackId);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onBufferEnd(final PlaybackBufferEventType eventType,
            final PlaybackEventContext context) {
        synchronized (mMutex) {
        	// Player-originated buffer end. sendBufferEndEvent reaches the same set with the same
        	// arguments, so listeners cannot tell the two sources apart.
        	mBufferEventListenerSet.onBufferEnd(eventType, context);
        }
    }

    /**
     * @param percentage Percentage of media buffered.
     */
    @Override
    public void onBufferProgress(final float percentage) {
        synchronized (mMutex) {
        	// The percentage is forwarded as the raw float with no range check here.
        	mBufferEventListenerSet.onBufferProgress(percentage);
        }
    }

    @Override
    public void onBufferStart(final PlaybackBufferEventType eventType,
            final PlaybackEventContext context, @Nullable final String subEventName) {
        synchronized (mMutex) {
        	// The sub-event name may be null, per the annotation, and is forwarded unchanged.
        	mBufferEventListenerSet.onBufferStart(eventType, context, subEventName);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCompletion() {
        synchronized (mMutex) {
        	// Completion, error, prepared, started and terminated events all go to the general
        	// playback event set.
        	mPlaybackEventListenerSet.onCompletion();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onContentDownloaded() {
        synchronized (mMutex) {
        	mPlaybackContentEventListenerSet.onContentDownloaded();
        }
    }

    /**
     *
     * {@inheritDoc}
     */
    @Override
    public void onContentMetadataAvailable(final VideoResolution[] availableResolutions,
    		final double maxRate) {
        synchronized (mMutex) {
        	// The resolutions array is passed by reference, not copied here, so listeners see the
        	// caller's own array.
        	mPlaybackContentEventListenerSet.onContentMetadataAvailable(availableResolutions, maxRate);
        }
    }

    /**
     * Notifies the listeners of the dynamic range of the content as known at this playback session.
     */
    @Override
    public void onDynamicRangeChange(final boolean isUsingHighDynamicRange) {
        synchronized (mMutex) {
            mQualityEventListenerSet.onDynamicRangeChange(isUsingHighDynamicRange);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onError(final MediaErrorCode errorCode) {
        synchronized (mMutex) {
        	// The error is not acted on here; its code is relayed to the playback event set like
        	// the other lifecycle callbacks.
        	mPlaybackEventListenerSet.onError(errorCode);
        }
    }

    @Override
    public void onEventEnd() {
        synchronized (mMutex) {
            // Live event end is relayed only to the live event state set.
            mLiveEventStateListenerSet.onEventEnd();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onLowPerformance(final PlaybackPerformanceReport report) {
        synchronized (mMutex) {
        	// The performance report goes only to the performance set.
        	mPerformanceEventListenerSet.onLowPerformance(report);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onPause(final PlaybackEventContext context) {
        synchronized (mMutex) {
        	// Pause, resume, seek start, seek end, start and stop all go to the state event set,
        	// each under its own lock acquisition.
        	mStateEventListenerSet.onPause(context);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onPrepared(final PlaybackDataSource dataSource) {
        synchronized (mMutex) {
        	mPlaybackEventListenerSet.onPrepared(dataSource);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onResume(final PlaybackEventContext context) {
        synchronized (mMutex) {
        	mStateEventListenerSet.onResume(context);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onSeekEnd(final PlaybackEventContext context) {
        synchronized (mMutex) {
        	mStateEventListenerSet.onSeekEnd(context);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onSeekStart(final TimeSpan position, final PlaybackEventContext context) {
        synchronized (mMutex) {
        	// The seek target position is forwarded with the context; nothing here checks it
        	// against the content's length.
        	mStateEventListenerSet.onSeekStart(position, context);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onStart(final PlaybackEventContext context) {
        synchronized (mMutex) {
        	mStateEventListenerSet.onStart(context);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onStarted(@Nonnull final PlaybackDataSource dataSource) {
        synchronized (mMutex) {
        	mPlaybackEventListenerSet.onStarted(dataSource);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onStop(final PlaybackEventContext context) {
        synchronized (mMutex) {
        	mStateEventListenerSet.onStop(context);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onTerminated() {
        synchronized (mMutex) {
        	mPlaybackEventListenerSet.onTerminated();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onTimeDataChange(long nowPlayingTime) {
        synchronized (mMutex) {
			// The now-playing time is passed through unchanged; its unit is whatever the caller
			// uses.
			mPlaybackTimeDataChangeEventListenerSet.onTimeDataChange(nowPlayingTime);
        }
    }

    @Override
    public void onTimeWindowRestricted(long durationMillis) {
        synchronized (mMutex) {
            // The restricted window duration is forwarded unchanged to the live time window set.
            mLiveTimeWindowEventListenerSet.onTimeWindowRestricted(durationMillis);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onVideoQualityChanged(final int constraintQuality,
            final VideoResolution actualResolution,
            final VideoResolution[] possibleResolutions,
            final PlaybackEventContext context) {
        synchronized (mMutex) {
        	// Both the chosen resolution and the array of possible resolutions reach the quality
        	// set unchanged.
        	mQualityEventListenerSet.onVideoQualityChanged(constraintQuality, actualResolution, possibleResolutions, context);
        }
    }

    /**
     * Removes the player listener from the set of listeners.
     */
    public void removeListener(final AudioTrackChangeListener listener) {
        synchronized (mMutex) {
        	// Removal also waits for any dispatch in progress, so after it returns, later events
        	// dispatched through this proxy find the set already updated.
        	mAudioTrackChangeListenerSet.removeListener(listener);
        }
    }

    /**
     * Removes the player listener from the set of listeners.
     */
    public void removeListener(final @Nonnull LiveEventStateListener liveEventStateListener) {
        synchronized (mMutex) {
            // As with its add counterpart, a null listener throws NullPointerException before the
            // set is changed.
            mLiveEventStateListenerSet.removeListener(Preconditions.checkNotNull(liveEventStateListener, "liveEventStateListener"));
        }
    }

    public void removeListener(final LiveTimeWindowEventListener listener) {
        synchronized (mMutex) {
            // Counterpart to the live time window add overload; it takes the same lock as
            // onTimeWindowRestricted.
            mLiveTimeWindowEventListenerSet.removeListener(listener);
        }
    }

    /**
     * Removes the player listener from the set of listeners.
     */
    public void removeListener(final @Nonnull PlaybackAdStateChangeListener playbackAdStateChangeListener) {
        synchronized (mMutex) {
        	mPlaybackAdStateChangeListenerSet.removeListener(playbackAdStateChangeListener);
        }
    }

    /**
     * Removes the player listener from the set of listeners.
     */
    public void removeListener(final PlaybackContentEventListener contentEventListener) {
        synchronized (mMutex) {
        	mPlaybackContentEventListenerSet.removeListener(contentEventListener);
        }
    }

    /**
     * Removes the player listener from the set of listeners.
     */
    public void removeListener(final PlaybackEventListener playbackEventListener) {
        synchronized (mMutex) {
        	// Detaches the listener from the general playback event set that carries completion,
        	// error, prepared, started and terminated.
        	mPlaybackEventListenerSet.removeListener(playbackEventListener);
        }
    }

    /**
     * Removes the player listener from the set of listeners.
     */
    public void removeListener(final PlaybackPerformanceEventListener listener) {
        synchronized (mMutex) {
        	mPerformanceEventListenerSet.removeListener(listener);
        }
    }

    /**
     * Removes the player listener from the set of listeners.
     */
    public void removeListener(final PlaybackQualityChangedEventListener qualityChangeEventListener) {
        synchronized (mMutex) {
        	mQualityEventListenerSet.removeListener(qualityChangeEventListener);
        }
    }

    /**
     * Removes the player listener from the set of listeners.
     */
    public void removeListener(final PlaybackSessionBufferEventListener listener) {
        synchronized (mMutex) {
        	mBufferEventListenerSet.removeListener(listener);
        }
    }

    /**
     * Removes the player listener from the set of listeners.
     */
    public void removeListener(final PlaybackStateEventListener listener) {
        synchronized (mMutex) {
        	// Detaches the listener from the state event set that carries pause, resume, seek,
        	// start and stop.
        	mStateEventListenerSet.removeListener(listener);
        }
    }

    /**
     * Removes the player listener from the set of listeners.
     */
    public void removeListener(final PlaybackTimeDataEventListener listener) {
        synchronized (mMutex) {
        	mPlaybackTimeDataChangeEventListenerSet.removeListener(listener);
        }
    }

    /**
     * Sends a Buffer end event to all {@link PlaybackSessionBufferEventListener}
     */
    public void sendBufferEndEvent(final PlaybackBufferEventType eventType,
            final PlaybackEventContext context) {
        synchronized (mMutex) {
        	// Has the same effect as onBufferEnd, under a separate name for callers that push
        	// buffer events into the proxy instead of calling it as a listener.
        	mBufferEventListenerSet.onBufferEnd(eventType, context);
        }
    }

    /**
     * Sends a Buffer start event to all {@link PlaybackSessionBufferEventListener}
     */
    public void sendBufferStartEvent(final PlaybackBufferEventType eventType,
            final PlaybackEventContext context, @Nullable final String subEventName) {
    	// The trace entry is written before the lock is taken, so it is logged even if the call
    	// then waits on a dispatch running on another thread.
    	DLog.enterf("Type: %s", eventType);
        synchronized (mMutex) {
        	// Matches onBufferStart, including a sub-event name that may be null.
        	mBufferEventListenerSet.onBufferStart(eventType, context, subEventName);
        }
    }
}
