package com.lanrira.player;

import android.os.Handler;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.chunk.MediaChunk;
import com.google.android.exoplayer2.source.chunk.MediaChunkIterator;
import com.google.android.exoplayer2.trackselection.BaseTrackSelection;
import com.google.android.exoplayer2.trackselection.ExoTrackSelection;
import com.google.android.exoplayer2.trackselection.FixedTrackSelection;
import com.google.android.exoplayer2.upstream.BandwidthMeter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Selects the video format of a tiled (OPF) stream: the tile the {@link OPFSelector} names, in the
 * quality group it names, or, while it names none, in the best group the measured bandwidth
 * affords. The quality groups found among the formats are reported once, when the selection is
 * made.
 */
@SuppressWarnings("WeakerAccess")
public class OPFTrackSelection extends BaseTrackSelection {

    /**
     * Told of the quality groups a stream offers and of selections that can't be made.
     */
    public interface EventListener {
        void onQualityGroupsChanged(ArrayList<QualityGroup> qualityGroups);

        void onTrackSelectionError(String errorMessage);
    }

    /**
     * Creates OPF selections for groups of several tracks, fixed selections for single tracks.
     */
    public static final class Factory implements ExoTrackSelection.Factory {
        private final OPFSelector selector;
        private final BandwidthMeter bandwidthMeter;
        private final int maxInitialBitrate;
        private final int minDurationForQualityIncreaseMs;
        private final int maxDurationForQualityDecreaseMs;
        private final int minDurationToRetainAfterDiscardMs;
        private final float bandwidthFraction;
        private final EventListener eventListener;
        /** The events go to the thread that made the factory, the player's, as it expects them. */
        private final Handler eventHandler = new Handler();

        public Factory(OPFSelector selector, BandwidthMeter bandwidthMeter, int maxInitialBitrate,
                int minDurationForQualityIncreaseMs, int maxDurationForQualityDecreaseMs,
                int minDurationToRetainAfterDiscardMs, float bandwidthFraction, EventListener eventListener) {
            this.selector = selector;
            this.bandwidthMeter = bandwidthMeter;
            this.maxInitialBitrate = maxInitialBitrate;
            this.minDurationForQualityIncreaseMs = minDurationForQualityIncreaseMs;
            this.maxDurationForQualityDecreaseMs = maxDurationForQualityDecreaseMs;
            this.minDurationToRetainAfterDiscardMs = minDurationToRetainAfterDiscardMs;
            this.bandwidthFraction = bandwidthFraction;
            this.eventListener = eventListener;
        }

        @Override
        public ExoTrackSelection[] createTrackSelections(ExoTrackSelection.Definition[] definitions,
                BandwidthMeter unusedBandwidthMeter, MediaSource.MediaPeriodId mediaPeriodId, Timeline timeline) {
            final ExoTrackSelection[] selections = new ExoTrackSelection[definitions.length];
            for (int i = 0; i < definitions.length; i++) {
                final ExoTrackSelection.Definition definition = definitions[i];
                if (definition == null || definition.tracks.length == 0) {
                    continue;
                }
                selections[i] = definition.tracks.length == 1
                        ? new FixedTrackSelection(definition.group, definition.tracks[0], definition.type)
                        : new OPFTrackSelection(definition.group, definition.tracks, this);
            }
            return selections;
        }
    }

    private final Factory config;
    /** Quality group names in order of decreasing bandwidth; empty for a stream without tiles. */
    private final List<String> groupNames = new ArrayList<>();
    private final Map<String, Integer> groupBandwidths = new LinkedHashMap<>();

    private int selectedIndex;
    private int reason;
    private String reportedError = null;

    public OPFTrackSelection(TrackGroup group, int[] tracks, Factory config) {
        super(group, tracks);
        this.config = config;
        final ArrayList<QualityGroup> qualityGroups = findQualityGroups();
        for (QualityGroup qualityGroup : qualityGroups) {
            groupNames.add(qualityGroup.name);
            groupBandwidths.put(qualityGroup.name, qualityGroup.bandwidth);
        }
        final int initialIndex = chooseIndex(chooseGroupByBandwidth(null, C.TIME_UNSET), null);
        // A tile the stream lacks is reported by the first update; until then the first format stands.
        selectedIndex = initialIndex == C.INDEX_UNSET ? 0 : initialIndex;
        reason = C.SELECTION_REASON_INITIAL;
        if (!qualityGroups.isEmpty() && config.eventListener != null) {
            config.eventHandler.post(() -> config.eventListener.onQualityGroupsChanged(qualityGroups));
        }
    }

    /**
     * One group per quality group name, in order of decreasing bandwidth (formats come sorted so),
     * counting its tiles.
     */
    private ArrayList<QualityGroup> findQualityGroups() {
        final Map<String, QualityGroup> groups = new LinkedHashMap<>();
        for (int i = 0; i < length; i++) {
            final Format format = getFormat(i);
            final String name = OPFHelper.getQualityGroupName(format);
            if (name.isEmpty()) {
                continue;
            }
            QualityGroup qualityGroup = groups.get(name);
            if (qualityGroup == null) {
                qualityGroup = new QualityGroup();
                qualityGroup.name = name;
                qualityGroup.videoWidth = format.width;
                qualityGroup.videoHeight = format.height;
                final RationalNumber fps = OPFHelper.getFpsRationalNumber(format.frameRate);
                qualityGroup.frameRateNumerator = fps.numerator;
                qualityGroup.frameRateDenominator = fps.denominator;
                qualityGroup.bandwidth = format.bitrate == Format.NO_VALUE ? 0 : format.bitrate;
                qualityGroup.instances = 0;
                qualityGroup.formatIndex = getIndexInTrackGroup(i);
                groups.put(name, qualityGroup);
            }
            qualityGroup.instances++;
        }
        return new ArrayList<>(groups.values());
    }

    @Override
    public void updateSelectedTrack(long playbackPositionUs, long bufferedDurationUs, long availableDurationUs,
            List<? extends MediaChunk> queue, MediaChunkIterator[] mediaChunkIterators) {
        final String requestedGroup = config.selector.getQualityGroupName();
        final String currentGroup = OPFHelper.getQualityGroupName(getFormat(selectedIndex));
        final String groupName = requestedGroup != null
                ? requestedGroup
                : chooseGroupByBandwidth(currentGroup, bufferedDurationUs);
        final int newIndex = chooseIndex(groupName, OPFHelper.getTileId(getFormat(selectedIndex)));
        if (newIndex == C.INDEX_UNSET) {
            final String message = "No format for quality group " + groupName + " and tile " + config.selector.getTileId();
            if (!message.equals(reportedError) && config.eventListener != null) {
                reportedError = message;
                config.eventHandler.post(() -> config.eventListener.onTrackSelectionError(message));
            }
            return;
        }
        reportedError = null;
        if (newIndex != selectedIndex) {
            selectedIndex = newIndex;
            reason = requestedGroup != null ? C.SELECTION_REASON_MANUAL : C.SELECTION_REASON_ADAPTIVE;
        }
    }

    /**
     * The best group the bandwidth affords. A move up waits until enough is buffered, and a move
     * down is skipped while plenty is buffered. Null for a stream without tiles.
     */
    private String chooseGroupByBandwidth(String currentGroup, long bufferedDurationUs) {
        if (groupNames.isEmpty()) {
            return null;
        }
        final long estimate = config.bandwidthMeter.getBitrateEstimate();
        final long allowedBitrate = estimate <= 0 ? config.maxInitialBitrate : (long) (estimate * config.bandwidthFraction);
        String ideal = groupNames.get(groupNames.size() - 1);
        for (String name : groupNames) {
            if (groupBandwidths.get(name) <= allowedBitrate) {
                ideal = name;
                break;
            }
        }
        if (currentGroup == null || currentGroup.isEmpty() || !groupBandwidths.containsKey(currentGroup)
                || bufferedDurationUs == C.TIME_UNSET) {
            return ideal;
        }
        final int idealBandwidth = groupBandwidths.get(ideal);
        final int currentBandwidth = groupBandwidths.get(currentGroup);
        if (idealBandwidth > currentBandwidth && bufferedDurationUs < config.minDurationForQualityIncreaseMs * 1000L) {
            return currentGroup;
        }
        if (idealBandwidth < currentBandwidth && bufferedDurationUs >= config.maxDurationForQualityDecreaseMs * 1000L) {
            return currentGroup;
        }
        return ideal;
    }

    /**
     * The format of the selector's tile in the group; without a tile asked for, the current tile,
     * then the group's first. For a stream without tiles (null group), the first format.
     */
    private int chooseIndex(String groupName, String currentTileId) {
        if (groupName == null) {
            return 0;
        }
        final String requestedTile = config.selector.getTileId();
        int firstInGroup = C.INDEX_UNSET;
        int currentTileInGroup = C.INDEX_UNSET;
        for (int i = 0; i < length; i++) {
            final Format format = getFormat(i);
            if (!groupName.equals(OPFHelper.getQualityGroupName(format))) {
                continue;
            }
            final String tileId = OPFHelper.getTileId(format);
            if (requestedTile != null && requestedTile.equals(tileId)) {
                return i;
            }
            if (firstInGroup == C.INDEX_UNSET) {
                firstInGroup = i;
            }
            if (tileId.equals(currentTileId)) {
                currentTileInGroup = i;
            }
        }
        if (requestedTile != null && !requestedTile.isEmpty()) {
            return C.INDEX_UNSET;
        }
        return currentTileInGroup != C.INDEX_UNSET ? currentTileInGroup : firstInGroup;
    }

    /**
     * When the selection has moved on, chunks of other formats further ahead than the retain
     * duration are discarded, so the new tile shows sooner.
     */
    @Override
    public int evaluateQueueSize(long playbackPositionUs, List<? extends MediaChunk> queue) {
        final int queueSize = queue.size();
        if (queueSize == 0) {
            return 0;
        }
        final Format selectedFormat = getFormat(selectedIndex);
        if (queue.get(queueSize - 1).trackFormat.equals(selectedFormat)) {
            return queueSize;
        }
        final long retainUs = config.minDurationToRetainAfterDiscardMs * 1000L;
        for (int i = 0; i < queueSize; i++) {
            final MediaChunk chunk = queue.get(i);
            if (chunk.startTimeUs - playbackPositionUs >= retainUs && !chunk.trackFormat.equals(selectedFormat)) {
                return i;
            }
        }
        return queueSize;
    }

    @Override
    public int getSelectedIndex() {
        return selectedIndex;
    }

    @Override
    public int getSelectionReason() {
        return reason;
    }

    @Override
    public Object getSelectionData() {
        return null;
    }
}
