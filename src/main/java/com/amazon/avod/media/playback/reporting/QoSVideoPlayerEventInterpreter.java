/*
 * Translates player and presentation callbacks into calls on a QoS PlaybackEventReporter.
 * initialize makes this object the presentation's listener, stores its VideoSpecification and
 * reports the start bitrate, resolution and player start. onPrepared then reports content metadata
 * and the first CDN URL, and subscribes this object to the player's playback-state and buffer
 * events. Most of those callbacks turn the context's play head in milliseconds into a TimeSpan and
 * pass it, with TimeSpan.now(), to the matching reporter method. initialize must run before
 * onStart, which reads the stored specification.
 */
package com.amazon.avod.media.playback.reporting;

import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.error.MediaErrorCode;
import com.amazon.avod.media.playback.PlaybackDataSource;
import com.amazon.avod.media.playback.VideoAttributes;
import com.amazon.avod.media.playback.VideoPlayer;
import com.amazon.avod.media.playback.VideoPresentation;
import com.amazon.avod.media.playback.VideoPresentationEventListener;
import com.amazon.avod.media.playback.VideoSpecification;
import com.amazon.avod.playback.PlaybackBufferEventType;
import com.amazon.avod.playback.PlaybackEventContext;
import com.amazon.avod.playback.PlaybackSessionBufferEventListener;
import com.amazon.avod.playback.PlaybackStateEventListener;
import com.amazon.avod.playback.drm.DrmScheme;
import com.amazon.avod.qos.metadata.DeliveryType;
import com.amazon.avod.qos.model.internal.AudioAdaptationSetSwitchContext;
import com.amazon.avod.qos.reporter.PlaybackEventReporter;
import com.google.common.base.Preconditions;

import javax.annotation.Nullable;

/**
 * Interprets the incoming broadcast of Media System events from the player and delegates them
 * into the QoS system.
 */
public class QoSVideoPlayerEventInterpreter implements 
        PlaybackStateEventListener, VideoPresentationEventListener, PlaybackSessionBufferEventListener {
    
    /**
     * Target of every QoS call made by this interpreter.
     */
    private final PlaybackEventReporter mReporter;
    /**
     * Set by initialize and read by onStart for the reporting tag; it stays null until initialize
     * has run.
     */
    private VideoSpecification mVideoSpec;
    
    public QoSVideoPlayerEventInterpreter(PlaybackEventReporter reporter) {
        mReporter = reporter;
    }
    
    /**
     * A null presentation throws NullPointerException before anything is reported. Registering as
     * listener first lets later presentation callbacks such as onPrepared and onError reach this
     * object.
     */
    public void initialize(VideoPresentation videoPresentation) {
        
        Preconditions.checkNotNull(videoPresentation).setListener(this);
        mVideoSpec = videoPresentation.getSpecification();
        final VideoAttributes videoAttributes = mVideoSpec.getAttributes();
        
        // Send initial bitrate and resolution as start playback events.
        mReporter.onBitrateChange(videoAttributes.getBitrate());
        mReporter.onResolutionChanged(videoAttributes.getResolution());
        
        // Send media player start event
        mReporter.onMediaPlayerStart(videoPresentation.getSpecification().getStartTime(), TimeSpan.now());
    }

    /**
     * The buffer type is not passed on, so every kind of buffer end is reported alike.
     */
    @Override
    public void onBufferEnd(PlaybackBufferEventType bufferType, PlaybackEventContext context) {
        // Example: a play head of 90500 ms becomes a TimeSpan of 90.5 seconds, reported together
        // with TimeSpan.now() as the event time.
        TimeSpan playHead = TimeSpan.fromMilliseconds(context.getPlayHeadPositionInMillis());
        mReporter.reportBufferEnd(playHead, TimeSpan.now());
    }

    @Override
    public void onBufferProgress(float completionFraction) {
        // IgnoredEvent.
    }

    @Override
    public void onBufferStart(PlaybackBufferEventType bufferType,
            PlaybackEventContext context, @Nullable String errorMessage) {
        TimeSpan playHead = TimeSpan.fromMilliseconds(context.getPlayHeadPositionInMillis());
        // errorMessage may be null and is forwarded unchanged.
        mReporter.reportBufferStart(playHead, TimeSpan.now(), errorMessage);
    }

    @Override
    public void onCompletion(VideoPresentation videoPresentation) {
        // Ignored event.
    }

    @Override
    public void onError(VideoPresentation videoPresentation, MediaErrorCode error) {
        // The error code enters the description through its string form after the word Error; the
        // other arguments are fixed values.
        String errorDescription = String.format("Error %s", error);
        mReporter.onPlaybackError(TimeSpan.now(), 3, errorDescription, null, null);
    }

    @Override
    public void onPause(PlaybackEventContext context) {
        TimeSpan playHead = TimeSpan.fromMilliseconds(context.getPlayHeadPositionInMillis());
        mReporter.onPause(playHead, TimeSpan.now());
    }

    /**
     * This object adds itself to the player only here, so pause, resume, seek, buffer, start and
     * stop reports can follow only after the presentation is prepared.
     */
    @Override
    public void onPrepared(VideoPresentation videoPresentation, PlaybackDataSource playbackDataSource) {
        
        final VideoPlayer videoPlayer = videoPresentation.getPlayer();
        final long contentDurationInMs = videoPlayer.getDuration();
        final TimeSpan duration = TimeSpan.fromMilliseconds(contentDurationInMs);
        final VideoSpecification videoSpec = videoPresentation.getSpecification();
        
        // Setting content metadata
        DeliveryType type = playbackDataSource == PlaybackDataSource.DOWNLOADED ?
                DeliveryType.DOWNLOAD : DeliveryType.STREAMING;
        // Only DOWNLOADED maps to DOWNLOAD; any other data source is reported as STREAMING.
        mReporter.setContentMetadata(type, duration);

        // Setting initial CDN connection
        mReporter.setInitialCdnConnection(null, null, videoSpec.getUrl(), null);

        // Register for Playback and Buffer event
        videoPlayer.addListener((PlaybackStateEventListener)this);
        // The casts select the addListener overload for each interface, since this class
        // implements both.
        videoPlayer.addListener((PlaybackSessionBufferEventListener)this);
    }

    @Override
    public void onResume(PlaybackEventContext context) {
        TimeSpan playHead = TimeSpan.fromMilliseconds(context.getPlayHeadPositionInMillis());
        // A resume is reported to QoS as play.
        mReporter.onPlay(playHead, TimeSpan.now());
    }

    @Override
    public void onSeekEnd(PlaybackEventContext context) {

        TimeSpan playHead = TimeSpan.fromMilliseconds(context.getPlayHeadPositionInMillis());
        mReporter.reportSeekEnd(playHead, TimeSpan.now());
    }

    @Override
    
    public void onSeekStart(TimeSpan seekTargetTime, PlaybackEventContext context) {
        TimeSpan playHead = TimeSpan.fromMilliseconds(context.getPlayHeadPositionInMillis());
        
        // Seeking to is not relevant with QoS DataReporting Seek Event
        mReporter.reportSeekStart(playHead, TimeSpan.now());
    }
    
    /** 
     * Reports the initial playback index and the playback start, based on the given PlaybackEventContext.
     */
    @Override
    public void onStart(PlaybackEventContext context) {
        // TODO: Need to get startIndex correct for playing from a given timecode.
        TimeSpan playHead = TimeSpan.fromMilliseconds(context.getPlayHeadPositionInMillis());
        
        
        // The start index is given in seconds; for example, a play head of 120000 ms gives 120.
        mReporter.onInitialPlaybackIndex(playHead.getTotalSeconds());
        
        // The player type's enum name fills two playback-start fields. DRM is always reported as
        // NONE, and the audio switch context is built from empty strings and zero.
        String playbackType = context.getPlayerType().name();
        mReporter.onPlaybackStart(playHead, TimeSpan.now(), mVideoSpec.getReportingTag(), null, 
                playbackType, playbackType, DrmScheme.NONE.toString(), null, 
                new AudioAdaptationSetSwitchContext("", 0, "", ""));
    }

    @Override
    public void onStarted(VideoPresentation videoPresentation, PlaybackDataSource playbackDataSource) {
        // Ignored event.
    }

    @Override
    public void onStop(PlaybackEventContext context) {       
        // One timestamp is shared, so the stop and the session report carry the same time; the
        // stop is reported first.
        TimeSpan eventTimeSpan = TimeSpan.now();
        mReporter.onPlaybackStop(eventTimeSpan);
        mReporter.reportSession(eventTimeSpan);
    }

    @Override
    public void onTerminated() {
        // Ignored event.
    }

}
