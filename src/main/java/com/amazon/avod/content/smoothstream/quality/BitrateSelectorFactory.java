/*
 * Builds per-stream bitrate selectors and their selection component sets. The public constructor
 * wraps the configs into a FragmentTimeoutSelectorFactory and a
 * ConfigurableStreamingBitrateSelectionComponentFactory, and the second constructor takes both
 * directly. newComponentSet chooses a streaming or download component set from the session type,
 * then picks the video or audio variant, and initializes the set with the context before returning
 * it. newBitrateSelector puts a new ComponentizedStreamingBitrateSelector together with a fresh
 * component set and a timeout selector for the same context and stream.
 */
package com.amazon.avod.content.smoothstream.quality;

import com.amazon.avod.content.ContentSessionConfiguration;
import com.amazon.avod.content.ContentSessionContext;
import com.amazon.avod.content.config.SmoothStreamingHeuristicConfig;
import com.amazon.avod.content.config.SmoothStreamingPlaybackConfig;
import com.amazon.avod.content.smoothstream.manifest.StreamIndex;
import com.amazon.avod.content.smoothstream.quality.defaults.DefaultQualityConfiguration;
import com.amazon.avod.content.smoothstream.quality.timeout.FragmentTimeoutSelectorFactory;
import com.amazon.avod.content.smoothstream.storage.SmoothStreamingContentStore;
import com.amazon.avod.media.framework.network.NetworkHistoryManager;
import com.amazon.avod.media.playback.internal.config.MediaQualityConfig;
import com.amazon.avod.playback.capability.DeviceCapability;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;

/**
 * Factory responsible for building {@link StreamingBitrateSelector}.
 */
public class BitrateSelectorFactory {
    
    /**
     * Passed to each selector, which asks it for the starting quality level.
     */
    private final DefaultQualityConfiguration mQualityConfig;
    /**
     * Passed to each selector, which reads its lookup factor.
     */
    private final SmoothStreamingHeuristicConfig mHeuristicConfig;
    /**
     * Creates a timeout selector for each new bitrate selector.
     */
    private final FragmentTimeoutSelectorFactory mFragmentTimeoutSelectorFactory;
    /**
     * Supplies the video and audio component sets, in both streaming and download forms.
     */
    private final StreamingBitrateSelectionComponentFactory mStreamingComponentsFactory;

    public BitrateSelectorFactory(
            final DefaultQualityConfiguration config,
            final ContentSessionConfiguration sessionConfig,
            final SmoothStreamingHeuristicConfig streamingHeuristicConfig,
            final SmoothStreamingPlaybackConfig smoothStreamingPlaybackConfig,
            final NetworkHistoryManager networkHistoryManager,
            final MediaQualityConfig mediaQualityConfig,
            final SmoothStreamingContentStore smoothPlaybackStore,
            final DeviceCapability deviceCapability) {
        // The session config, network history, media quality config, content store and device
        // capability go only to the component factory. The playback config goes to both the
        // timeout factory and the component factory.
        this(config, streamingHeuristicConfig,
                new FragmentTimeoutSelectorFactory(smoothStreamingPlaybackConfig),
                new ConfigurableStreamingBitrateSelectionComponentFactory(
                        config,
                        streamingHeuristicConfig,
                        smoothStreamingPlaybackConfig,
                        networkHistoryManager,
                        mediaQualityConfig,
                        smoothPlaybackStore,
                        deviceCapability,
                        sessionConfig
                )
        );
    }

    /*
     * TEST ONLY constructor. This allows us to inject mock StreamingBitrateSelectionComponentFactory
     * into unit test
     */
    @VisibleForTesting
    BitrateSelectorFactory(
            final DefaultQualityConfiguration config,
            final SmoothStreamingHeuristicConfig streamingHeuristicConfig,
            final FragmentTimeoutSelectorFactory timeoutSelectorFactory,
            final StreamingBitrateSelectionComponentFactory streamingComponentsFactory) {
        this.mQualityConfig = config;
        this.mHeuristicConfig = streamingHeuristicConfig;
        this.mFragmentTimeoutSelectorFactory = timeoutSelectorFactory;
        this.mStreamingComponentsFactory = streamingComponentsFactory;
    }

    private StreamingBitrateSelectionComponentSet newComponentSet(
            final ContentSessionContext context,
            final StreamIndex stream,
            final boolean clearCapOnPlayerBind) {
        final StreamingBitrateSelectionComponentSet set; 
        // LIVE_CACHE and STREAMING use the streaming sets. CONTENT_CACHE, DOWNLOAD and
        // PROGRESSIVE_PLAYBACK use the download sets. Any other session type throws.
        switch (context.getSessionType()) {
            case LIVE_CACHE:
            case STREAMING:
                // Video is tested before audio, so a stream that reports both gets the video set.
                if (stream.isVideo()) {
                    set = this.mStreamingComponentsFactory.newVideoComponentSet(clearCapOnPlayerBind);
                } else if (stream.isAudio()) {
                    set = this.mStreamingComponentsFactory.newAudioComponentSet(clearCapOnPlayerBind);
                } else { 
                	// A stream that is neither video nor audio gets the shared EMPTY_SET, and that
                	// set is still initialized below.
                	set = StreamingBitrateSelectionComponentSet.EMPTY_SET;
                }
                break;
            case CONTENT_CACHE:
            case DOWNLOAD:
            case PROGRESSIVE_PLAYBACK:
                // The nested ternary applies the same video, then audio, then empty order to the
                // download sets.
                set = (stream.isVideo())
                    ? this.mStreamingComponentsFactory.newDownloadVideoComponentSet(clearCapOnPlayerBind)
                    : (stream.isAudio())
                        ? this.mStreamingComponentsFactory.newDownloadAudioComponentSet(clearCapOnPlayerBind)
                        : StreamingBitrateSelectionComponentSet.EMPTY_SET;
                break;
            default:
                throw new IllegalStateException(String.format("Unsupported session type %s for bitrate selection", context.getSessionType()));
        }

        // Every case above either assigns set or throws. This check only catches a null returned
        // by the component factory.
        Preconditions.checkNotNull(set, "smoothStreamingComponentSet should not be null here, please check assignment logic above.");
        // Initialization happens here, so callers and newBitrateSelector always receive a set
        // already bound to the context.
        set.initialize(context);
        
        return set; 
    }
    
    /**
     * Creates {@link StreamingBitrateSelectionComponentSet} for the given session and stream. 
     */
    public StreamingBitrateSelectionComponentSet newBitrateSelectionComponentSet(final ContentSessionContext context, 
            final StreamIndex stream, 
            final boolean clearCapOnPlayerBind) {
        // Unlike newBitrateSelector, this lets the caller choose the clearCapOnPlayerBind flag.
        return newComponentSet(context, stream, clearCapOnPlayerBind);
    }
    
    /**
     * Creates {@link ComponentizedStreamingBitrateSelector} for the given session and stream. The selector is composed by 
     * the {@link StreamingBitrateSelectionComponentSet} initialized by the factory, and the fragment timeout provider.
     */
    public StreamingBitrateSelector newBitrateSelector(final ContentSessionContext context,
                                                       final StreamIndex stream) {
        // The selector is given SmoothStreamingPlaybackConfig.INSTANCE, not the playback config
        // passed to the public constructor.
        final ComponentizedStreamingBitrateSelector selector = new ComponentizedStreamingBitrateSelector(
            this.mQualityConfig,
            this.mHeuristicConfig,
            SmoothStreamingPlaybackConfig.INSTANCE);
        // Each call creates a new component set, with clearCapOnPlayerBind fixed to false, and a
        // new timeout selector. initialize must run before the selector gives download parameters,
        // since it sets the stream, the components and the starting quality.
        selector.initialize(
            context, 
            stream, 
            this.newComponentSet(context, stream, false),
            this.mFragmentTimeoutSelectorFactory.newTimeoutSelector(context, stream));
        return selector;
    }
}
