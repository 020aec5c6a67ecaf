/*
 * Chooses one track selection per renderer each time the player asks. An override stored under a
 * renderer's index and its current track groups wins. Otherwise the first renderer of each type is
 * served from parameters read once at the start: video takes the group with the most playable
 * tracks, while audio, text and other types are chosen by language. Later renderers of a type
 * already served get nothing. Each chosen definition then goes to its factory, fixed or adaptive,
 * to build the selection, and changing the parameters or an override calls invalidate so that the
 * player selects again.
 */
package com.google.android.exoplayer2.trackselection;

import android.text.TextUtils;
import android.util.Pair;
import android.util.SparseArray;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.RendererCapabilities;
import com.google.android.exoplayer2.RendererConfiguration;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.upstream.BandwidthMeter;
import com.google.android.exoplayer2.util.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import androidx.annotation.Nullable;

/**
 * The player's track selector. Video goes to the adaptive factory given, over the tracks of one
 * group that the renderer can play within the size and bitrate limits of the {@link Parameters};
 * audio and text go to the track of the preferred language. Overrides set for a renderer replace
 * its choice. Tiles of a 360 stream may be larger than the decoder reports it can handle; while
 * {@link #lanriraAllowExceedsCapabilities} is set, such tracks count as playable.
 */
public final class PixvanaTrackSelector extends MappingTrackSelector {

    /**
     * Whether tracks that exceed the renderer's reported capabilities are selected like handled
     * ones. Read at each selection.
     */
    public static volatile boolean lanriraAllowExceedsCapabilities = false;

    /**
     * Constraint parameters for track selection.
     */
    public static final class Parameters {
        /**
         * Matched against each track's language after both are normalized; null means no
         * preference, which for text means no text track.
         */
        @Nullable public final String preferredAudioLanguage;
        @Nullable public final String preferredTextLanguage;
        public final boolean allowMixedMimeAdaptiveness;
        public final boolean allowNonSeamlessAdaptiveness;
        /**
         * Upper bounds checked in the first video pass; a track whose width, height or bitrate is
         * unknown passes that bound.
         */
        public final int maxVideoWidth;
        public final int maxVideoHeight;
        public final int maxVideoBitrate;
        /**
         * Lets video fall back to tracks outside the size and bitrate limits when none within them
         * is playable.
         */
        public final boolean exceedVideoConstraintsIfNecessary;
        /**
         * Lets every type fall back to tracks the renderer reports as exceeding its capabilities
         * when no handled track suits.
         */
        public final boolean exceedRendererCapabilitiesIfNecessary;
        public final int viewportWidth;
        public final int viewportHeight;
        public final boolean orientationMayChange;

        /**
         * No language preference, adaptiveness between seamless and non-seamless tracks of one MIME
         * type, no size, bitrate or viewport limits, and constraints exceeded when nothing else
         * plays.
         */
        public Parameters() {
            // Integer.MAX_VALUE limits let every known width, height or bitrate through, since no
            // int is larger; for example, a 3840-pixel width passes maxVideoWidth.
            this(null, null, false, true, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, true, true,
                    Integer.MAX_VALUE, Integer.MAX_VALUE, true);
        }

        public Parameters(@Nullable String preferredAudioLanguage, @Nullable String preferredTextLanguage,
                boolean allowMixedMimeAdaptiveness, boolean allowNonSeamlessAdaptiveness, int maxVideoWidth,
                int maxVideoHeight, int maxVideoBitrate, boolean exceedVideoConstraintsIfNecessary,
                boolean exceedRendererCapabilitiesIfNecessary, int viewportWidth, int viewportHeight,
                boolean orientationMayChange) {
            this.preferredAudioLanguage = preferredAudioLanguage;
            this.preferredTextLanguage = preferredTextLanguage;
            this.allowMixedMimeAdaptiveness = allowMixedMimeAdaptiveness;
            this.allowNonSeamlessAdaptiveness = allowNonSeamlessAdaptiveness;
            this.maxVideoWidth = maxVideoWidth;
            this.maxVideoHeight = maxVideoHeight;
            this.maxVideoBitrate = maxVideoBitrate;
            this.exceedVideoConstraintsIfNecessary = exceedVideoConstraintsIfNecessary;
            this.exceedRendererCapabilitiesIfNecessary = exceedRendererCapabilitiesIfNecessary;
            this.viewportWidth = viewportWidth;
            this.viewportHeight = viewportHeight;
            this.orientationMayChange = orientationMayChange;
        }

        @Override
        public boolean equals(@Nullable Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null || getClass() != obj.getClass()) {
                return false;
            }
            final Parameters other = (Parameters) obj;
            // Compares all twelve fields, and TextUtils.equals counts two null languages as equal;
            // setParameters relies on this to skip needless reselection.
            return allowMixedMimeAdaptiveness == other.allowMixedMimeAdaptiveness
                    && allowNonSeamlessAdaptiveness == other.allowNonSeamlessAdaptiveness
                    && maxVideoWidth == other.maxVideoWidth && maxVideoHeight == other.maxVideoHeight
                    && maxVideoBitrate == other.maxVideoBitrate
                    && exceedVideoConstraintsIfNecessary == other.exceedVideoConstraintsIfNecessary
                    && exceedRendererCapabilitiesIfNecessary == other.exceedRendererCapabilitiesIfNecessary
                    && viewportWidth == other.viewportWidth && viewportHeight == other.viewportHeight
                    && orientationMayChange == other.orientationMayChange
                    && TextUtils.equals(preferredAudioLanguage, other.preferredAudioLanguage)
                    && TextUtils.equals(preferredTextLanguage, other.preferredTextLanguage);
        }

        @Override
        public int hashCode() {
            // Hashes the same twelve fields that equals compares, boxed into one array, so equal
            // parameters hash alike.
            return Arrays.hashCode(new Object[] {preferredAudioLanguage, preferredTextLanguage,
                    allowMixedMimeAdaptiveness, allowNonSeamlessAdaptiveness, maxVideoWidth, maxVideoHeight,
                    maxVideoBitrate, exceedVideoConstraintsIfNecessary, exceedRendererCapabilitiesIfNecessary,
                    viewportWidth, viewportHeight, orientationMayChange});
        }
    }

    /**
     * A choice of tracks within one group, made by the factory given.
     */
    public static final class SelectionOverride {
        public final ExoTrackSelection.Factory factory;
        public final int groupIndex;
        /**
         * Indices into the group at groupIndex; the array is kept as passed, not copied, so later
         * changes to it reach the next selection.
         */
        public final int[] tracks;
        public final int length;

        /**
         * groupIndex is resolved against the TrackGroupArray the override is stored under, at the
         * next selection.
         */
        public SelectionOverride(ExoTrackSelection.Factory factory, int groupIndex, int... tracks) {
            this.factory = factory;
            this.groupIndex = groupIndex;
            this.tracks = tracks;
            this.length = tracks.length;
        }
    }

    /**
     * Makes a fixed selection of the first track of each definition.
     */
    public static final class FixedFactory implements ExoTrackSelection.Factory {
        @Override
        public ExoTrackSelection[] createTrackSelections(ExoTrackSelection.Definition[] definitions,
                BandwidthMeter bandwidthMeter, MediaSource.MediaPeriodId mediaPeriodId, Timeline timeline) {
            // Entries for null or empty definitions stay null, so the result lines up index for
            // index with the input.
            final ExoTrackSelection[] selections = new ExoTrackSelection[definitions.length];
            for (int i = 0; i < definitions.length; i++) {
                final ExoTrackSelection.Definition definition = definitions[i];
                if (definition != null && definition.tracks.length > 0) {
                    // Only the first track is used; a definition of tracks 2 and 5 gives a fixed
                    // selection of track 2.
                    selections[i] = new FixedTrackSelection(definition.group, definition.tracks[0], definition.type);
                }
            }
            return selections;
        }
    }

    @Nullable private final ExoTrackSelection.Factory adaptiveVideoTrackSelectionFactory;
    /**
     * Maps each renderer index to a map from that renderer's track groups to its override, so an
     * override applies only while the same groups are offered; every access locks this array.
     */
    private final SparseArray<Map<TrackGroupArray, SelectionOverride>> selectionOverrides = new SparseArray<>();
    /**
     * Volatile so that a value set on one thread is seen by a selection running on another;
     * selectTracks reads it once.
     */
    private volatile Parameters parameters = new Parameters();

    /**
     * @param adaptiveVideoTrackSelectionFactory makes the video selection over several tracks;
     *     null for a fixed video track
     */
    public PixvanaTrackSelector(@Nullable ExoTrackSelection.Factory adaptiveVideoTrackSelectionFactory) {
        this.adaptiveVideoTrackSelectionFactory = adaptiveVideoTrackSelectionFactory;
    }

    public Parameters getParameters() {
        return parameters;
    }

    /**
     * Selections are made again when the parameters change.
     */
    public void setParameters(Parameters parameters) {
        // Equal parameters leave the current selection alone; invalidate asks the player to run
        // selectTracks again.
        if (!this.parameters.equals(parameters)) {
            this.parameters = parameters;
            invalidate();
        }
    }

    public void setSelectionOverride(int rendererIndex, TrackGroupArray groups, SelectionOverride override) {
        synchronized (selectionOverrides) {
            // The per-renderer map is made on first use, and a second override for the same groups
            // replaces the first.
            Map<TrackGroupArray, SelectionOverride> overrides = selectionOverrides.get(rendererIndex);
            if (overrides == null) {
                overrides = new HashMap<>();
                selectionOverrides.put(rendererIndex, overrides);
            }
            overrides.put(groups, override);
        }
        invalidate();
    }

    public void clearSelectionOverride(int rendererIndex, TrackGroupArray groups) {
        synchronized (selectionOverrides) {
            final Map<TrackGroupArray, SelectionOverride> overrides = selectionOverrides.get(rendererIndex);
            // Nothing was removed, so the current selection stays and no reselection is asked for.
            if (overrides == null || overrides.remove(groups) == null) {
                return;
            }
            // Empty maps are dropped so that the array only holds renderers that still have
            // overrides.
            if (overrides.isEmpty()) {
                selectionOverrides.remove(rendererIndex);
            }
        }
        invalidate();
    }

    @Nullable
    private SelectionOverride getSelectionOverride(int rendererIndex, TrackGroupArray groups) {
        synchronized (selectionOverrides) {
            final Map<TrackGroupArray, SelectionOverride> overrides = selectionOverrides.get(rendererIndex);
            return overrides == null ? null : overrides.get(groups);
        }
    }

    @Override
    protected Pair<RendererConfiguration[], ExoTrackSelection[]> selectTracks(MappedTrackInfo mappedTrackInfo,
            int[][][] rendererFormatSupports, int[] rendererMixedMimeTypeAdaptationSupports,
            MediaSource.MediaPeriodId mediaPeriodId, Timeline timeline) throws ExoPlaybackException {
        // The volatile field is read once, so every renderer in this pass sees the same parameters
        // even if setParameters runs meanwhile.
        final Parameters params = parameters;
        final int rendererCount = mappedTrackInfo.getRendererCount();
        final ExoTrackSelection.Definition[] definitions = new ExoTrackSelection.Definition[rendererCount];
        final ExoTrackSelection.Factory[] factories = new ExoTrackSelection.Factory[rendererCount];
        final ExoTrackSelection.Factory fixedFactory = new FixedFactory();
        // Types already served; only the first renderer of each type that gets a definition is
        // filled, so with two audio renderers the second gets nothing once the first has a track.
        final List<Integer> typesSelected = new ArrayList<>();

        for (int i = 0; i < rendererCount; i++) {
            final TrackGroupArray groups = mappedTrackInfo.getTrackGroups(i);
            final SelectionOverride override = getSelectionOverride(i, groups);
            // An override bypasses the type check and is not added to typesSelected, so a later
            // renderer of the same type still gets its own selection.
            if (override != null) {
                definitions[i] = new ExoTrackSelection.Definition(groups.get(override.groupIndex), override.tracks);
                factories[i] = override.factory;
                continue;
            }
            final int type = mappedTrackInfo.getRendererType(i);
            if (typesSelected.contains(type)) {
                continue;
            }
            final ExoTrackSelection.Definition definition;
            switch (type) {
                case C.TRACK_TYPE_VIDEO:
                    definition = selectVideoTracks(groups, rendererFormatSupports[i], params);
                    // Adaptive only for two or more tracks and when a factory was given; for
                    // example, three tracks in the group go to the adaptive factory and one goes
                    // to the fixed one.
                    factories[i] = definition != null && definition.tracks.length > 1
                            && adaptiveVideoTrackSelectionFactory != null
                            ? adaptiveVideoTrackSelectionFactory : fixedFactory;
                    break;
                case C.TRACK_TYPE_AUDIO:
                    definition = selectTrackByLanguage(groups, rendererFormatSupports[i], params.preferredAudioLanguage,
                            params, false);
                    factories[i] = fixedFactory;
                    break;
                case C.TRACK_TYPE_TEXT:
                    // Text asks for a language match only, so with no match, or no preferred text
                    // language, no text track is selected.
                    definition = selectTrackByLanguage(groups, rendererFormatSupports[i], params.preferredTextLanguage,
                            params, true);
                    factories[i] = fixedFactory;
                    break;
                default:
                    // Other types have no language preference and take the first handled track,
                    // else the first playable one.
                    definition = selectTrackByLanguage(groups, rendererFormatSupports[i], null, params, false);
                    factories[i] = fixedFactory;
                    break;
            }
            definitions[i] = definition;
            // Only a non-null definition marks the type as served, so when the first video
            // renderer finds no track the next one is still tried.
            if (definition != null) {
                typesSelected.add(type);
            }
        }

        final ExoTrackSelection[] selections = new ExoTrackSelection[rendererCount];
        final RendererConfiguration[] configurations = new RendererConfiguration[rendererCount];
        final BandwidthMeter bandwidthMeter = getBandwidthMeter();
        for (int i = 0; i < rendererCount; i++) {
            if (definitions[i] == null) {
                continue;
            }
            // Each renderer's definition is passed alone in a one-element array, and element 0 is
            // taken; renderers without a definition keep a null selection.
            selections[i] = factories[i].createTrackSelections(new ExoTrackSelection.Definition[] {definitions[i]},
                    bandwidthMeter, mediaPeriodId, timeline)[0];
            // A renderer with no selection, such as one whose override has no tracks and goes to
            // the fixed factory, gets a null configuration.
            configurations[i] = selections[i] == null ? null : RendererConfiguration.DEFAULT;
        }
        return Pair.create(configurations, selections);
    }

    /**
     * The group with the most playable tracks within the video limits. When there is none and
     * the parameters allow, the limits are dropped, and then tracks exceeding the renderer's
     * capabilities are taken too.
     */
    @Nullable
    private static ExoTrackSelection.Definition selectVideoTracks(TrackGroupArray groups, int[][] formatSupports,
            Parameters params) {
        // The flag is read once so that all passes of this selection agree even if it changes
        // meanwhile.
        final boolean allowExceeds = lanriraAllowExceedsCapabilities;
        ExoTrackSelection.Definition best = selectVideoTracks(groups, formatSupports, params, true, allowExceeds);
        // The second pass drops the size and bitrate limits but still takes handled tracks only.
        if (best == null && params.exceedVideoConstraintsIfNecessary) {
            best = selectVideoTracks(groups, formatSupports, params, false, allowExceeds);
        }
        // The third pass is skipped when the flag already allowed exceeding tracks; it admits them
        // and keeps the limits unless the second pass dropped them. With
        // exceedVideoConstraintsIfNecessary false, the passes are limited and handled, then
        // limited and exceeding. With it true, they are limited and handled, unlimited and
        // handled, then unlimited and exceeding.
        if (best == null && !allowExceeds && params.exceedRendererCapabilitiesIfNecessary) {
            best = selectVideoTracks(groups, formatSupports, params, !params.exceedVideoConstraintsIfNecessary, true);
        }
        return best;
    }

    @Nullable
    private static ExoTrackSelection.Definition selectVideoTracks(TrackGroupArray groups, int[][] formatSupports,
            Parameters params, boolean withinLimits, boolean allowExceeds) {
        TrackGroup bestGroup = null;
        int[] bestTracks = null;
        // Groups are compared by how many tracks pass, and a strictly larger count wins, so on a
        // tie the earlier group stays; counts of 2, 2 and 3 pick the third group, while 3, 2 and 3
        // pick the first.
        for (int groupIndex = 0; groupIndex < groups.length; groupIndex++) {
            final TrackGroup group = groups.get(groupIndex);
            final int[] tracks = new int[group.length];
            int count = 0;
            for (int trackIndex = 0; trackIndex < group.length; trackIndex++) {
                final Format format = group.getFormat(trackIndex);
                if (isPlayable(formatSupports[groupIndex][trackIndex], allowExceeds)
                        && (!withinLimits || isWithinVideoLimits(format, params))) {
                    tracks[count++] = trackIndex;
                }
            }
            if (count > 0 && (bestTracks == null || count > bestTracks.length)) {
                bestGroup = group;
                bestTracks = Arrays.copyOf(tracks, count);
            }
        }
        return bestGroup == null ? null : new ExoTrackSelection.Definition(bestGroup, bestTracks);
    }

    private static boolean isWithinVideoLimits(Format format, Parameters params) {
        // Format.NO_VALUE means unknown and passes the bound; for example, width 1920 with
        // maxVideoWidth 1280 fails, while a width of NO_VALUE passes.
        return (format.width == Format.NO_VALUE || format.width <= params.maxVideoWidth)
                && (format.height == Format.NO_VALUE || format.height <= params.maxVideoHeight)
                && (format.bitrate == Format.NO_VALUE || format.bitrate <= params.maxVideoBitrate);
    }

    /**
     * The playable track whose language matches the preferred one; else, unless only a language
     * match counts, the first playable track. When nothing is playable and the parameters allow,
     * tracks exceeding the renderer's capabilities are taken too.
     */
    @Nullable
    private static ExoTrackSelection.Definition selectTrackByLanguage(TrackGroupArray groups, int[][] formatSupports,
            @Nullable String preferredLanguage, Parameters params, boolean languageMatchOnly) {
        final boolean allowExceeds = lanriraAllowExceedsCapabilities;
        ExoTrackSelection.Definition definition =
                selectTrackByLanguage(groups, formatSupports, preferredLanguage, languageMatchOnly, allowExceeds);
        // The retry admits exceeding tracks only if the first pass found nothing and had not
        // already admitted them.
        if (definition == null && !allowExceeds && params.exceedRendererCapabilitiesIfNecessary) {
            definition = selectTrackByLanguage(groups, formatSupports, preferredLanguage, languageMatchOnly, true);
        }
        return definition;
    }

    @Nullable
    private static ExoTrackSelection.Definition selectTrackByLanguage(TrackGroupArray groups, int[][] formatSupports,
            @Nullable String preferredLanguage, boolean languageMatchOnly, boolean allowExceeds) {
        // The preference and each track's language go through the same normalization before they
        // are compared; a null preference stays null and matches no track.
        final String normalizedLanguage = Util.normalizeLanguageCode(preferredLanguage);
        ExoTrackSelection.Definition firstHandled = null;
        ExoTrackSelection.Definition firstPlayable = null;
        for (int groupIndex = 0; groupIndex < groups.length; groupIndex++) {
            final TrackGroup group = groups.get(groupIndex);
            for (int trackIndex = 0; trackIndex < group.length; trackIndex++) {
                final int support = formatSupports[groupIndex][trackIndex];
                if (!isPlayable(support, allowExceeds)) {
                    continue;
                }
                final Format format = group.getFormat(trackIndex);
                // The first playable track in the preferred language, scanning groups and then
                // tracks, returns at once, ahead of any earlier fallback.
                if (normalizedLanguage != null
                        && TextUtils.equals(normalizedLanguage, Util.normalizeLanguageCode(format.language))) {
                    return new ExoTrackSelection.Definition(group, trackIndex);
                }
                // A handled track is kept apart from the first playable one, because the first
                // playable track may exceed the capabilities once exceeding tracks are admitted;
                // with track 0 exceeding and track 1 handled, the result is track 1.
                if (firstHandled == null
                        && RendererCapabilities.getFormatSupport(support) == C.FORMAT_HANDLED) {
                    firstHandled = new ExoTrackSelection.Definition(group, trackIndex);
                }
                if (firstPlayable == null) {
                    firstPlayable = new ExoTrackSelection.Definition(group, trackIndex);
                }
            }
        }
        // Fallbacks are still gathered but are dropped when only a language match counts.
        if (languageMatchOnly) {
            return null;
        }
        return firstHandled != null ? firstHandled : firstPlayable;
    }

    private static boolean isPlayable(int formatSupport, boolean allowExceeds) {
        // getFormatSupport takes the format part of the packed support value; handled tracks
        // always play, exceeding ones only when allowed, and any other level never.
        final int support = RendererCapabilities.getFormatSupport(formatSupport);
        return support == C.FORMAT_HANDLED || (allowExceeds && support == C.FORMAT_EXCEEDS_CAPABILITIES);
    }
}
