/*
 * Static helpers shared by the response parsers: composing an encode id from a content id and a
 * cache key, extracting playback settings, and parsing an audio-track array into
 * AudioTrackMetadata with a default-track flag. The settings and audio-track helpers contain JSON
 * errors instead of propagating them. A malformed settings section yields an empty map after a
 * logged warning and a reported error, and a malformed track list yields whatever tracks were
 * parsed before the failure. Each parsed track is checked for empty display name, language,
 * subtype or index, and one error report per track lists every missing field.
 */
package com.amazon.avod.media.service;

import com.amazon.avod.content.urlvending.AudioTrackMetadata;
import com.amazon.avod.media.service.playbackoptimizationservice.PlaybackSettingsResponseParser;
import com.amazon.avod.playback.PlaybackEventReporter;
import com.amazon.avod.service.GetPlaybackResourcesException;
import com.amazon.avod.util.DLog;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.Collections;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Provides extra utility methods for the response parsers.
 */
@Deprecated
public class ParsingUtils {

    private static final String PLAYBACK_SETTINGS_KEY = "playbackSettings";

    private static final String DEFAULT_AUDIO_TRACK_ID_KEY = "defaultAudioTrackId";
    private static final String AUDIO_TRACK_ID_KEY = "audioTrackId";
    private static final String LANGUAGE_CODE_KEY = "languageCode";
    private static final String DISPLAY_NAME_KEY = "displayName";
    private static final String TRACK_GROUP_ID_KEY = "trackGroupId";
    /**
     * The missing-field report names this field "subtype" rather than by this key.
     */
    private static final String TRACK_SUBTYPE_KEY = "audioSubtype";
    private static final String TRACK_INDEX_KEY = "index";


    /* Separates the content id and the cache key in the encode id */
    private static final String SEPARATOR = "_";

    /**
     * Builds a comma-separated list across calls on one builder. For example, missing displayName
     * and index give "displayName, index".
     */
    private static void appendFieldName(@Nonnull final StringBuilder builder, @Nonnull final String fieldName) {
        // Prepend ", " if not the first field name added to the message.
        if (builder.length() != 0) {
            builder.append(", ");
        }

        builder.append(fieldName);
    }

    /**
     * Either part may be absent. ("c1", null) gives "c1", (null, "k9") gives "_k9", and both null
     * give null.
     */
    public static String constructEncodeId(@Nullable final String contentId, @Nullable final String cacheKey) {
        if (contentId == null && cacheKey == null) {
            return null;
        }

        return String.format("%s%s",
                             (contentId == null ? "" : contentId),
                             (cacheKey == null ? "" : SEPARATOR + cacheKey));
    }


    /**
     * Never returns null: a missing or failing settings section becomes an empty map.
     */
    public static Map<String, String> getPlaybackSettings(
            @Nonnull final JSONObject body,
            @Nonnull final PlaybackSettingsResponseParser playbackSettingsResponseParser,
            @Nonnull final PlaybackEventReporter eventReporter) throws GetPlaybackResourcesException {

        Preconditions.checkNotNull(body, "body");
        Preconditions.checkNotNull(playbackSettingsResponseParser, "playbackSettingsResponseParser");
        Preconditions.checkNotNull(eventReporter, "eventReporter");

        Map<String, String> playbackSettings = null;
        // Parse playbackSettings section
        final JSONObject playbackSettingsJson = body.optJSONObject(PLAYBACK_SETTINGS_KEY);
        // optJSONObject returns null both when the key is missing and when the value is not an
        // object, so both cases give an empty map.
        if (playbackSettingsJson == null) {
            playbackSettings = Collections.emptyMap();
        } else {
            try {
                // Only JSONException is caught; any other exception from the settings parser
                // reaches the caller.
                playbackSettings = playbackSettingsResponseParser.parseJsonBody(playbackSettingsJson);
            } catch (final JSONException ex) {
                DLog.warnf(ex.getMessage());
                // The report includes the raw settings JSON so the failing input can be seen
                // alongside the message.
                eventReporter.reportError("SettingsParseError",
                                          String.format("Cannot parse | error: %s | playback settings: %s",
                                                        ex.getMessage(), playbackSettingsJson.toString()), null);
                playbackSettings = Collections.emptyMap();
            }
        }

        return playbackSettings;
    }

    /* Default track condition is broken into 2 conditions
    * 1/ if only one track is available assume default
    * 2/ otherwise the track is default if both ids are present and its id matches the default id */
    @VisibleForTesting
    public static boolean isDefaultAudioTrack(final String defaultAudioTrackId, final String audioTrackId,
                                              final int trackCount) {

        // A single track is the default whatever its ids are, even when both are empty.
        if (trackCount == 1) {
            return true;
        } else if (defaultAudioTrackId.isEmpty() || audioTrackId.isEmpty()) {
            return false;
        } else {
            return audioTrackId.equals(defaultAudioTrackId);
        }
    }

    @Nonnull
    @VisibleForTesting
    public static ImmutableList<AudioTrackMetadata> parseAudioTrackMetadata(
            @Nonnull final JSONObject playbackUrls,
            @Nonnull final String titleId,
            @Nonnull final String audioTracksKey,
            @Nonnull final PlaybackEventReporter eventReporter) {
        Preconditions.checkNotNull(playbackUrls, "playbackUrls");
        Preconditions.checkNotNull(titleId, "titleId");
        Preconditions.checkNotNull(audioTracksKey, "audioTracksKey");
        Preconditions.checkNotNull(eventReporter, "eventReporter");
        final ImmutableList.Builder<AudioTrackMetadata> audioTrackMetadata = ImmutableList.builder();
        try {
            // Read from the same object as the tracks; "" when absent, which leaves only the
            // single-track rule able to mark a default.
            final String defaultAudioTrackId = playbackUrls.optString(DEFAULT_AUDIO_TRACK_ID_KEY);
            // An absent key gives an empty list and a warning rather than an error.
            if (playbackUrls.has(audioTracksKey)) {
                final JSONArray audioTracks = playbackUrls.getJSONArray(audioTracksKey);
                final int audioTrackCount = audioTracks.length();
                for (int i = 0; i < audioTrackCount; i++) {
                    // The try encloses the whole loop, so a non-object entry ends parsing there,
                    // and the tracks already added are still returned.
                    final JSONObject isoAudioTrack = audioTracks.getJSONObject(i);
                    final String audioTrackId = isoAudioTrack.optString(AUDIO_TRACK_ID_KEY);
                    final String audioTrackGroupId = isoAudioTrack.optString(TRACK_GROUP_ID_KEY);
                    final String displayName = isoAudioTrack.optString(DISPLAY_NAME_KEY);
                    final String languageCode = isoAudioTrack.optString(LANGUAGE_CODE_KEY);
                    // The total array length is passed, so a one-element array always marks its
                    // track as default.
                    final boolean isDefaultAudioTrack = isDefaultAudioTrack(defaultAudioTrackId, audioTrackId, audioTrackCount);
                    final String subType = isoAudioTrack.optString(TRACK_SUBTYPE_KEY);
                    final String index = isoAudioTrack.optString(TRACK_INDEX_KEY);

                    // Missing fields are only reported; the track is still built and added.
                    reportMissingMetadataIfNecessary(
                            isoAudioTrack,
                            titleId,
                            displayName,
                            languageCode,
                            subType,
                            index,
                            eventReporter);

                    final AudioTrackMetadata audioTrack = new AudioTrackMetadata(
                            audioTrackId,
                            audioTrackGroupId,
                            displayName,
                            languageCode,
                            isDefaultAudioTrack,
                            subType,
                            index);
                    DLog.logf("MLFv2. audioTrackMetadata %s", audioTrack);
                    audioTrackMetadata.add(audioTrack);
                }
            } else {
                DLog.warnf("MLFv2. audioTrackMetadata not exists in AudioVideoUrl response");
            }
        } catch (final JSONException e) {
            DLog.warnf("Error Parsing MLFv2 response");
        }
        return audioTrackMetadata.build();
    }

    /**
     * Reports nothing when all four values are non-empty.
     */
    private static void reportMissingMetadataIfNecessary(
            @Nonnull final JSONObject isoAudioTrack,
            @Nonnull final String titleId,
            @Nonnull final String displayName,
            @Nonnull final String languageCode,
            @Nonnull final String subType,
            @Nonnull final String index,
            @Nonnull final PlaybackEventReporter eventReporter) {
        // Stays empty unless a field is missing, which is what the length check below relies on.
        final StringBuilder missingFieldsBuilder = new StringBuilder();

        if (displayName.isEmpty()) {
            appendFieldName(missingFieldsBuilder, DISPLAY_NAME_KEY);
        }
        if (languageCode.isEmpty()) {
            appendFieldName(missingFieldsBuilder, LANGUAGE_CODE_KEY);
        }
        if (subType.isEmpty()) {
            appendFieldName(missingFieldsBuilder, "subtype");
        }
        if (index.isEmpty()) {
            appendFieldName(missingFieldsBuilder, TRACK_INDEX_KEY);
        }

        // See if metadata is missing at all, and report it if necessary.
        if (missingFieldsBuilder.length() != 0) {

            // One report covers every missing field of this track and includes the track JSON and
            // the title id.
            eventReporter.reportError("AudioTrackMetadataError",
                    String.format("AudioTrackMetadata missing %s", missingFieldsBuilder.toString()),
                    isoAudioTrack.toString(),
                    titleId, false);
        }
    }

}
