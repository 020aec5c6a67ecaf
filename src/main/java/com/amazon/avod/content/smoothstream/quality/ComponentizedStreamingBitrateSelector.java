package com.amazon.avod.content.smoothstream.quality;

import com.amazon.avod.content.ContentSessionContext;
import com.amazon.avod.content.config.SmoothStreamingHeuristicConfig;
import com.amazon.avod.content.config.SmoothStreamingPlaybackConfig;
import com.amazon.avod.content.dash.quality.heuristic.FragmentType;
import com.amazon.avod.content.smoothstream.SmoothStreamingURI;
import com.amazon.avod.content.smoothstream.manifest.QualityLevel;
import com.amazon.avod.content.smoothstream.manifest.StreamIndex;
import com.amazon.avod.content.smoothstream.quality.defaults.DefaultQualityConfiguration;
import com.amazon.avod.content.smoothstream.quality.timeout.FragmentTimeoutSelector;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.MoreObjects;

import javax.annotation.concurrent.ThreadSafe;

/**
 * This is the standard {@link StreamingBitrateSelector} implementation that implements
 * {@link #getDownloadParameters(SmoothStreamingURI, int)} as a composition of the
 * {@link StreamingBitrateSelectionComponent} selectors and the {@link FragmentTimeoutSelector}.
 * <p>
 * It tracks stream bandwidth and state as configured, and creates an appropriate {@link StreamingBitrateSelectionState}
 * for quality selection input implementations.
 */
@ThreadSafe
public class ComponentizedStreamingBitrateSelector implements StreamingBitrateSelector {
    /**
     * Every state field below is read and written only while holding this mutex.
     */
    private final Object mMutex = new Object();

    //state fields
    private int mLastAverageBandwidthBitsPerSecond;
    /**
     * Starts at 0, so the stream stays STARTING until a buffer update exceeds the resume
     * threshold.
     */
    private long mBufferedTimeInNanoseconds = 0;
    private long mSeekingBufferTresholdInNanoseconds;
    private QualityLevel mSelectedQualityLevel;
    private StreamingState mStreamState;
    
    //external value object - this contains information that are read from elsewhere
    private final StreamingBitrateSelectionState mStreamingBitrateSelectionState;
    
    //strategy and tail objects, 
    private StreamingBitrateSelectionComponent mSelectionComponent;
    private FragmentTimeoutSelector mTimeoutSelector;
    private StreamIndex mStream;
    
    //passed config
    private final DefaultQualityConfiguration mQualityDefaults;
    private final float mBandwidthFactor;
    private final SmoothStreamingPlaybackConfig mSmoothStreamingPlaybackConfig;
    
    /**
     * Constructor for {@link ComponentizedStreamingBitrateSelector} - only uninitialized resources can be
     * initialized here.
     * @param qualityDefaults the default {@link QualityLevel} provider.
     * @param config Contains the bandwidth factor to apply when setting the initial bandwidth while updating the selected quality level
     * @param playbackConfig {@link SmoothStreamingPlaybackConfig} to determine required buffer size for resuming playback
     */
    public ComponentizedStreamingBitrateSelector(
            final DefaultQualityConfiguration qualityDefaults, 
            final SmoothStreamingHeuristicConfig config,
            final SmoothStreamingPlaybackConfig playbackConfig) {
        this(qualityDefaults, config, playbackConfig, new StreamingBitrateSelectionState());
    }

    /* TEST ONLY constructor. This DOES NOT use context, will be set in initialize instead */
    @VisibleForTesting
    ComponentizedStreamingBitrateSelector(
            final DefaultQualityConfiguration qualityDefaults,
            final SmoothStreamingHeuristicConfig config,
            final SmoothStreamingPlaybackConfig smoothStreamingPlaybackConfig,
            final StreamingBitrateSelectionState streamingBitrateSelectionState) {
            this.mBandwidthFactor = config.getLookupFactor();
            this.mQualityDefaults = qualityDefaults;
            this.mStreamingBitrateSelectionState = streamingBitrateSelectionState;
            this.mSmoothStreamingPlaybackConfig = smoothStreamingPlaybackConfig;
    }

    /**
     * initialize must have run first, or the component and timeout selector are null.
     */
    @Override
    public FragmentDownloadParameters getDownloadParameters(final SmoothStreamingURI requestedUri, final int consumptionHead) {
        synchronized (this.mMutex) {
            // The quality level of requestedUri is used when it has one; otherwise
            // mSelectedQualityLevel is used.
            final QualityLevel currentQualityLevel = MoreObjects.firstNonNull(requestedUri.getQualityLevel(), this.mSelectedQualityLevel);
            
            // One shared state object is overwritten on each call. The timeout selector below
            // reads the same snapshot the component saw.
            this.mStreamingBitrateSelectionState.set(
                this.mStream, 
                this.mBufferedTimeInNanoseconds, 
                this.mLastAverageBandwidthBitsPerSecond, 
                currentQualityLevel,
                requestedUri.getChunkIndex(),
                consumptionHead,
                this.mStreamState,
                FragmentType.DEFAULT
            );
            // Stored for the next call, so a request URI without a quality level starts from this
            // possibly capped level.
            this.mSelectedQualityLevel = this.mSelectionComponent.selectQuality(this.mStreamingBitrateSelectionState, currentQualityLevel);
            
            // The URI is rewritten to the component's choice, which may differ from the level the
            // caller requested.
            final SmoothStreamingURI qualifiedURI = requestedUri.getSmoothStreamingUriForQuality(this.mSelectedQualityLevel);
            final long timeoutInNanoseconds = this.mTimeoutSelector.getFragmentTimeoutDurationInNanos(
                this.mStreamingBitrateSelectionState, 
                this.mSelectedQualityLevel
            );
            
            return new FragmentDownloadParameters(qualifiedURI, timeoutInNanoseconds);
        }
    }

    /**
     * Returns the state of the stream. There is no public equivalent at this time.
     */
    @VisibleForTesting
    StreamingState getStreamState() {
        synchronized (this.mMutex) {
            return this.mStreamState;
        }
    }

    /**
     * Calling this again resets the buffered time and the state to STARTING. The first
     * selectQuality still sees the previous bandwidth estimate, which is 0 on the first call.
     */
    public void initialize(final ContentSessionContext context, 
            final StreamIndex stream, 
            final StreamingBitrateSelectionComponent selectionComponent, 
            final FragmentTimeoutSelector timeoutSelector) {
        synchronized (this.mMutex) {
            this.mStream = stream;
            this.mSelectionComponent = selectionComponent;
            this.mTimeoutSelector = timeoutSelector;
            
            this.mSelectedQualityLevel = this.mQualityDefaults.getDefaultQualityLevel(context, this.mStream);
            this.mBufferedTimeInNanoseconds = 0;
            this.mStreamState = StreamingState.STARTING;
            
            // A null quality, chunk index -1 and consumption head 0 describe a state in which no
            // fragment has been requested yet.
            this.mStreamingBitrateSelectionState.set(
                this.mStream, 
                this.mBufferedTimeInNanoseconds, 
                this.mLastAverageBandwidthBitsPerSecond, 
                null,
                -1,
                0,
                this.mStreamState,
                FragmentType.DEFAULT
            );
            // Lets the component cap the default level before the bandwidth estimate is derived
            // from it.
            this.mSelectedQualityLevel = this.mSelectionComponent.selectQuality(this.mStreamingBitrateSelectionState, this.mSelectedQualityLevel);
            
            // initial bandwidth estimate derived from the selected quality level, until updateBandwidth(int, int) is called
            this.mLastAverageBandwidthBitsPerSecond = (int) ((this.mSelectedQualityLevel.getBitrate() + 1) / this.mBandwidthFactor);
            // Buffered time must rise above this value before the stream state moves to NORMAL.
            this.mSeekingBufferTresholdInNanoseconds = this.mSmoothStreamingPlaybackConfig.getRequiredCacheSizeForResume(context.getHeuristics()).getTotalNanoSeconds();
        }
    }

    @Override
    public void updateBandwidth(final int totalBytesDownloaded, final int bandwidthBitsPerSecond) {
        synchronized (this.mMutex) {
            // The latest sample replaces the estimate; no averaging is done here.
            this.mLastAverageBandwidthBitsPerSecond = bandwidthBitsPerSecond;
        }
    }

    @Override
    public void updateBufferSizeInNanos(final long bufferSizeInNanoseconds) {
        synchronized (this.mMutex) {
            mBufferedTimeInNanoseconds = bufferSizeInNanoseconds;

            // Strictly greater, so a buffer exactly at the threshold stays in its current state.
            // This path only moves the stream to NORMAL, never back. Re-entering the mutex here is
            // allowed because Java monitors are reentrant.
            if (bufferSizeInNanoseconds > mSeekingBufferTresholdInNanoseconds) {
                updateStreamState(StreamingState.NORMAL);
            }
        }
    }

    @Override
    public void updateStreamState(final StreamingState streamState) {
        synchronized (this.mMutex) {
            // Callers can set any state directly, including going back to STARTING.
            this.mStreamState = streamState;
        }
    }
}
