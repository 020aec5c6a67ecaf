/*
 * Builds the ordered lists of bitrate selection components for streaming audio, streaming video,
 * download audio and download video, and wraps each list in a
 * StreamingBitrateSelectionComponentSet. Before wrapping, it drops any component whose simple
 * class name is on the heuristic config's blacklist. Each public method reads the session
 * configuration when it is called. For video, any override ABR mode other than HEURISTIC replaces
 * the whole default list with a single override picker; otherwise the isDashStream flag picks the
 * DASH or the Smooth Streaming list. DASH streaming audio honours an audio override mode, while
 * Smooth Streaming audio and all download audio ignore it.
 */
package com.amazon.avod.content.smoothstream.quality;

import android.widget.Spinner;

import com.amazon.avod.content.ContentSessionConfiguration;
import com.amazon.avod.content.config.LiveStreamingPlaybackConfig;
import com.amazon.avod.content.config.SmoothStreamingHeuristicConfig;
import com.amazon.avod.content.config.SmoothStreamingPlaybackConfig;
import com.amazon.avod.content.smoothstream.quality.defaults.DefaultQualityConfiguration;
import com.amazon.avod.content.smoothstream.quality.override.HighestQualityPicker;
import com.amazon.avod.content.smoothstream.quality.override.LowestHighestQualityPicker;
import com.amazon.avod.content.smoothstream.quality.override.LowestQualityPicker;
import com.amazon.avod.content.smoothstream.quality.override.OscillatingAudioQualityPicker;
import com.amazon.avod.content.smoothstream.quality.override.OscillatingQualityPicker;
import com.amazon.avod.content.smoothstream.quality.override.OverrideQualityPickerBase;
import com.amazon.avod.content.smoothstream.quality.override.RandomQualityPicker;
import com.amazon.avod.content.smoothstream.quality.override.UserControlledQualityPicker;
import com.amazon.avod.content.smoothstream.storage.SmoothStreamingContentStore;
import com.amazon.avod.media.framework.network.NetworkHistoryManager;
import com.amazon.avod.media.playback.internal.config.MediaQualityConfig;
import com.amazon.avod.playback.capability.DeviceCapability;
import com.amazon.avod.util.DLog;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Lists;

import java.util.Iterator;
import java.util.List;

import javax.annotation.Nonnull;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * This is the concrete factory for creating StreamingBitrateSelectionComponent sets based on configuration.
 */
public class ConfigurableStreamingBitrateSelectionComponentFactory implements StreamingBitrateSelectionComponentFactory {
    /**
     * Given to the fixed-bitrate component that starts the Smooth Streaming audio list, the DASH
     * legacy audio list and every download list.
     */
    private final DefaultQualityConfiguration mQualityConfig;
    /**
     * Feeds the streaming heuristic components and also supplies the class-name blacklist that
     * newComponentSet applies to every list built here.
     */
    private final SmoothStreamingHeuristicConfig mHeuristicConfig;
    private final SmoothStreamingPlaybackConfig mPlaybackConfig;
    private final NetworkHistoryManager mNetworkHistoryManager;
    private final MediaQualityConfig mMediaQualityConfig;
    /**
     * One instance is shared by every device-capability component and every override picker this
     * factory creates.
     */
    private final QualityLevelClamperFactory mClamperFactory;
    private final SmoothStreamingContentStore mContentStore;
    private final DeviceCapability mDeviceCapability;
    /**
     * Queried on each public call for the override ABR modes, and for the override interval and
     * user selector when an override picker is built, rather than read once at construction.
     */
    private final ContentSessionConfiguration mSessionConfig;
    private final HighFrameRateQualityHolderInterface mHighFrameRateQualityHolder;

    /**
     * Derives the clamper factory from the session configuration, uses the shared high-frame-rate
     * holder instance, and then delegates to the injectable constructor, which rejects nulls.
     */
    public ConfigurableStreamingBitrateSelectionComponentFactory(final DefaultQualityConfiguration qualityConfig,
                                                                 final SmoothStreamingHeuristicConfig heuristicConfig,
                                                                 final SmoothStreamingPlaybackConfig playbackConfig,
                                                                 final NetworkHistoryManager networkHistoryManager,
                                                                 final MediaQualityConfig mediaQualityConfig,
                                                                 final SmoothStreamingContentStore contentStore,
                                                                 final DeviceCapability deviceCapability,
                                                                 final ContentSessionConfiguration sessionConfig) {
        this(qualityConfig,
             heuristicConfig,
             playbackConfig,
             networkHistoryManager,
             mediaQualityConfig,
             new QualityLevelClamperFactory(sessionConfig),
             contentStore,
             deviceCapability,
             sessionConfig,
             HighFrameRateQualityHolder.INSTANCE);
    }

    /**
     * Lets tests inject the clamper factory and the high-frame-rate holder. Every argument goes
     * through checkNotNull, so a null fails here with a NullPointerException naming the argument
     * instead of failing later inside a component.
     */
    @VisibleForTesting
    ConfigurableStreamingBitrateSelectionComponentFactory(@Nonnull final DefaultQualityConfiguration qualityConfig,
                                                          @Nonnull final SmoothStreamingHeuristicConfig heuristicConfig,
                                                          @Nonnull final SmoothStreamingPlaybackConfig playbackConfig,
                                                          @Nonnull final NetworkHistoryManager networkHistoryManager,
                                                          @Nonnull final MediaQualityConfig mediaQualityConfig,
                                                          @Nonnull final QualityLevelClamperFactory clamperFactory,
                                                          @Nonnull final SmoothStreamingContentStore contentStore,
                                                          @Nonnull final DeviceCapability deviceCapability,
                                                          @Nonnull final ContentSessionConfiguration sessionConfig,
                                                          @Nonnull final HighFrameRateQualityHolderInterface highFrameRateQualityHolder) {
        this.mQualityConfig = checkNotNull(qualityConfig, "qualityConfig");
        this.mHeuristicConfig = checkNotNull(heuristicConfig, "heuristicConfig");
        this.mPlaybackConfig = checkNotNull(playbackConfig, "playbackConfig");
        this.mNetworkHistoryManager = checkNotNull(networkHistoryManager, "networkHistoryManager");
        this.mMediaQualityConfig = checkNotNull(mediaQualityConfig, "mediaQualityConfig");
        this.mClamperFactory = checkNotNull(clamperFactory, "clamperFactory");
        this.mContentStore = checkNotNull(contentStore, "contentStore");
        this.mDeviceCapability = checkNotNull(deviceCapability, "deviceCapability");
        this.mSessionConfig = checkNotNull(sessionConfig, "sessionConfiguration");
        mHighFrameRateQualityHolder = checkNotNull(highFrameRateQualityHolder, "highFrameRateQualityHolder");
    }

    /**
     * Smooth Streaming streaming audio uses a single fixed-bitrate component, and the DASH legacy
     * audio mode reuses this same list.
     */
    private List<StreamingBitrateSelectionComponent> getDefaultAudioComponents() {
        List<StreamingBitrateSelectionComponent> components = Lists.newArrayListWithCapacity(1);
        components.add(new FixedBitrateSelectionComponent(mQualityConfig));
        return components;
    }

    /**
     * With no audio override, the mode defaults to LEGACY_FIXED_AUDIO_BIRATE. ZIGZAG gives a
     * single oscillating audio picker, and any other ABR mode, for example LOWEST or HEURISTIC,
     * throws IllegalStateException when the audio set is built.
     */
    private List<StreamingBitrateSelectionComponent> getDefaultDashAudioComponents() {
        final ContentSessionConfiguration.ABRMode overrideAudioAbrMode = mSessionConfig
                .getOverrideAudioAbrMode()
                .or(ContentSessionConfiguration.ABRMode.LEGACY_FIXED_AUDIO_BIRATE);

        List<StreamingBitrateSelectionComponent> components =
                Lists.newArrayList();

        switch (overrideAudioAbrMode) {
            case ZIGZAG:
                components.add(new OscillatingAudioQualityPicker());
                break;
            case LEGACY_FIXED_AUDIO_BIRATE:
                // Replaces the empty list built above rather than adding to it.
                components = getDefaultAudioComponents();
                break;
            default:
                throw new IllegalStateException("Unrecognized Audio ABR Mode: " + overrideAudioAbrMode);
        }

        return components;
    }

    /**
     * DASH downloads use the same lists as Smooth Streaming downloads.
     */
    private List<StreamingBitrateSelectionComponent> getDefaultDashDownloadAudioComponents() {
        return getDefaultDownloadAudioComponents();
    }

    private List<StreamingBitrateSelectionComponent> getDefaultDashDownloadVideoComponents() {
        return getDefaultDownloadVideoComponents();
    }

    /**
     * DASH streaming video has no throughput heuristics in this list. It holds only caps: media
     * quality, the live-stream client-side limit, runtime and static device capability, playback
     * performance, and high frame rate.
     */
    private List<StreamingBitrateSelectionComponent> getDefaultDashVideoComponents() {
        final List<StreamingBitrateSelectionComponent> components = Lists.newArrayListWithCapacity(5);
        components.add(new CappedQualityBitrateSelectionComponent(mMediaQualityConfig));
        // Fetches the live streaming config singleton for the live-cap component, which leaves
        // selections unchanged for content that is not a live stream.
        components.add(new LiveStreamingCappedQualityBitrateSelectionComponent(mMediaQualityConfig, LiveStreamingPlaybackConfig.getInstance()));
        components.add(new RuntimeDeviceCapabilityBitrateSelectionComponent(mClamperFactory, mDeviceCapability));
        components.add(new DeviceCapabilityBitrateSelectionComponent(mClamperFactory));
        components.add(new PlaybackPerformanceBitrateSelectionComponent());
        components.add(new HighFrameRateCappedQualitySelectionComponent(mHighFrameRateQualityHolder));
        return components;
    }

    /**
     * Download audio adds the previous-session component, built from the content store, after the
     * fixed-bitrate one.
     */
    private List<StreamingBitrateSelectionComponent> getDefaultDownloadAudioComponents() {
        final List<StreamingBitrateSelectionComponent> components = Lists.newArrayListWithCapacity(2);
        components.add(new FixedBitrateSelectionComponent(mQualityConfig));
        components.add(new PreviousSessionBitrateSelectionComponent(mContentStore));
        return components;
    }

    /**
     * Download video runs fixed bitrate, then previous session, then a runtime device-capability
     * check. Unlike streaming video, it has no static device-capability, performance or
     * high-frame-rate components.
     */
    private List<StreamingBitrateSelectionComponent> getDefaultDownloadVideoComponents() {
        final List<StreamingBitrateSelectionComponent> components = Lists.newArrayListWithCapacity(3);
        components.add(new FixedBitrateSelectionComponent(mQualityConfig));
        components.add(new PreviousSessionBitrateSelectionComponent(mContentStore));
        //check the device capability at runtime
        components.add(new RuntimeDeviceCapabilityBitrateSelectionComponent(mClamperFactory, mDeviceCapability));

        return components;
    }

    /**
     * Smooth Streaming streaming video puts the heuristic components built from the heuristic
     * config first. The capping components follow in the same order as the DASH list, minus the
     * live-streaming cap.
     */
    private List<StreamingBitrateSelectionComponent> getDefaultVideoComponents() {
        final List<StreamingBitrateSelectionComponent> components = Lists.newArrayListWithCapacity(11);
        components.add(new DownshiftBitrateSelectionComponent(mHeuristicConfig));
        components.add(new LowBufferBitrateSelectionComponent(mHeuristicConfig, mPlaybackConfig, mNetworkHistoryManager));
        components.add(new PanicModeBitrateSelectionComponent(mHeuristicConfig));
        components.add(new StabilizingBitrateSelectionComponent(mHeuristicConfig));

        components.add(new ControlledHDBitrateSelectionComponent(mHeuristicConfig));
        components.add(new RetryBitrateSelectionComponent(mHeuristicConfig));
        components.add(new MinimalizingBitrateSelectionComponent(mHeuristicConfig));

        components.add(new CappedQualityBitrateSelectionComponent(mMediaQualityConfig));
        //check the device capability at runtime
        components.add(new RuntimeDeviceCapabilityBitrateSelectionComponent(mClamperFactory, mDeviceCapability));
        components.add(new DeviceCapabilityBitrateSelectionComponent(mClamperFactory));
        components.add(new PlaybackPerformanceBitrateSelectionComponent());
        components.add(new HighFrameRateCappedQualitySelectionComponent(mHighFrameRateQualityHolder));
        return components;
    }

    /**
     * Returns a one-element list holding the picker for the given override mode, so none of the
     * default heuristic or capping components are included. The LOWESTHIGHEST, RANDOM and ZIGZAG
     * pickers also read the override interval from the session config. Callers never pass
     * HEURISTIC, which would reach the default branch and throw.
     */
    private List<StreamingBitrateSelectionComponent> getOverrideVideoComponents(final ContentSessionConfiguration.ABRMode overrideVideoAbrMode) {
        OverrideQualityPickerBase overrideQualityPickerBase;

        switch (overrideVideoAbrMode) {
            case LOWEST:
                overrideQualityPickerBase = new LowestQualityPicker(mClamperFactory);
                break;
            case HIGHEST:
                overrideQualityPickerBase = new HighestQualityPicker(mClamperFactory);
                break;
            case LOWESTHIGHEST:
                overrideQualityPickerBase = new LowestHighestQualityPicker(mClamperFactory, mSessionConfig.getOverrideVideoAbrInterval());
                break;
            case RANDOM:
                overrideQualityPickerBase = new RandomQualityPicker(mClamperFactory, mSessionConfig.getOverrideVideoAbrInterval());
                break;
            case ZIGZAG:
                overrideQualityPickerBase = new OscillatingQualityPicker(mClamperFactory, mSessionConfig.getOverrideVideoAbrInterval());
                break;
            // Requires a user quality level selector in the session config, because get() on an
            // absent value throws here.
            case USER_SELECTED:
            {
                overrideQualityPickerBase = new UserControlledQualityPicker(mClamperFactory,
                                                                            mSessionConfig.getUserQualityLevelSelector().get());
                break;
            }
            default:
                throw new IllegalStateException("Unrecognized ABR Mode: " + overrideVideoAbrMode);
        }

        final List<StreamingBitrateSelectionComponent> components = Lists.newArrayListWithCapacity(1);
        components.add(overrideQualityPickerBase);
        return components;
    }

    /**
     * Filters the list in place before wrapping it, so the list must be mutable; every list built
     * in this class comes from a Lists factory method. Matching is by exact simple class name. For
     * example, a blacklist containing PanicModeBitrateSelectionComponent removes that entry from
     * the Smooth Streaming video list and keeps the rest in order. If every entry is blacklisted,
     * an empty list is wrapped.
     */
    private StreamingBitrateSelectionComponentSet newComponentSet(final List<StreamingBitrateSelectionComponent> components) {
        final Iterator<StreamingBitrateSelectionComponent> iterator = components.iterator();

        while (iterator.hasNext()) {
            final String className = iterator.next().getClass().getSimpleName();

            if (mHeuristicConfig.getBlacklistedComponentClassNames().contains(className)) {
                DLog.logf("Not using bitrate selection component of class %s because is it blacklisted. Blacklist: %s",
                        className,
                        mHeuristicConfig.getBlacklistedComponentClassNames());
                // Removing through the iterator avoids the ConcurrentModificationException that
                // calling remove on the list during this loop would cause.
                iterator.remove();
            }
        }
        return new StreamingBitrateSelectionComponentSet(components);
    }

    /**
     * For streaming audio, DASH consults the audio override mode, while Smooth Streaming always
     * gets the fixed-bitrate list.
     */
    @Override
    public StreamingBitrateSelectionComponentSet newAudioComponentSet(final boolean isDashStream) {
        return newComponentSet(isDashStream ? getDefaultDashAudioComponents() : getDefaultAudioComponents());
    }

    /**
     * Download audio ignores both the audio and the video override modes.
     */
    @Override
    public StreamingBitrateSelectionComponentSet newDownloadAudioComponentSet(final boolean isDashStream) {
        return newComponentSet(isDashStream ? getDefaultDashDownloadAudioComponents() : getDefaultDownloadAudioComponents());
    }

    /**
     * A video override other than HEURISTIC takes precedence over the stream type, so downloads
     * get the same single override picker as streaming.
     */
    @Override
    public StreamingBitrateSelectionComponentSet newDownloadVideoComponentSet(final boolean isDashStream) {
        final ContentSessionConfiguration.ABRMode overrideVideoAbrMode = mSessionConfig
                .getOverrideVideoAbrMode()
                .or(ContentSessionConfiguration.ABRMode.HEURISTIC);

        return newComponentSet(overrideVideoAbrMode != ContentSessionConfiguration.ABRMode.HEURISTIC
                ? getOverrideVideoComponents(overrideVideoAbrMode)
                : isDashStream
                    ? getDefaultDashDownloadVideoComponents()
                    : getDefaultDownloadVideoComponents());
    }

    /**
     * An absent override defaults to HEURISTIC, which selects the default list for the stream
     * type. For example, an override of LOWEST yields only a LowestQualityPicker for both DASH and
     * Smooth Streaming.
     */
    @Override
    public StreamingBitrateSelectionComponentSet newVideoComponentSet(final boolean isDashStream) {

        final ContentSessionConfiguration.ABRMode overrideVideoAbrMode = mSessionConfig
                .getOverrideVideoAbrMode()
                .or(ContentSessionConfiguration.ABRMode.HEURISTIC);

        return newComponentSet(overrideVideoAbrMode != ContentSessionConfiguration.ABRMode.HEURISTIC
                ? getOverrideVideoComponents(overrideVideoAbrMode)
                : isDashStream ? getDefaultDashVideoComponents() : getDefaultVideoComponents());
    }
}
