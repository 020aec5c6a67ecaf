package com.amazon.avod.core.parser;

import com.amazon.avod.core.AudioLanguageAsset;
import com.amazon.avod.media.AudioFormat;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.IETFUtils;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableListMultimap;
import com.google.common.collect.ImmutableSetMultimap;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Parses {@link AudioLanguageAsset}s from a JSON response.
 */
public class AudioTrackJSONParser {
    /**
     * Shared immutable result for a null input. It is safe to hand out because it cannot be
     * modified.
     */
    public static final ImmutableListMultimap<String, AudioLanguageAsset> EMPTY_MAP = ImmutableListMultimap.of();
    private static final ImmutableList<AudioLanguageAsset> EMPTY_LIST = ImmutableList.of();

    /**
     * Static helpers only, so the class is never instantiated.
     */
    private AudioTrackJSONParser() {}

    /**
     * Transforms an AudioTrackLists response to a map of {@link AudioLanguageAsset}s keyed by language code.
     *
     * @param audioTrackLists JSONArray of audio track objects
     * @return non-null map of {@link AudioLanguageAsset}s
     */
    @Nonnull
    public static ImmutableListMultimap<String, AudioLanguageAsset> parseAudioLanguages(
            @Nullable final JSONArray audioTrackLists) {
        if (audioTrackLists == null) {
            return EMPTY_MAP;
        }

        List<AudioLanguageAsset> audioLanguageAssetList = Lists.newArrayList();
        // A malformed track entry contributes nothing instead of aborting the parse.
        for (int i = 0; i < audioTrackLists.length(); i++) {
            final JSONObject audioTrackAsset = audioTrackLists.optJSONObject(i);
            audioLanguageAssetList.addAll(assetListForTrack(audioTrackAsset));
        }

        return audioAssetListToMap(audioLanguageAssetList);
    }

    /**
     * Returns the list of assets for a given audio track type.
     *
     * @param audioTrackAsset JSON object holding the audio track and its language list
     * @return non-null list of assets
     */
    @Nonnull
    private static List<AudioLanguageAsset> assetListForTrack(@Nullable final JSONObject audioTrackAsset) {
        if (audioTrackAsset == null) {
            return EMPTY_LIST;
        }

        final JSONObject audioTrackObject = audioTrackAsset.optJSONObject("audioTrack");
        if (audioTrackObject == null) {
            return EMPTY_LIST;
        }

        // The track type is read before the language list so that it can be stamped on every asset
        // of this track.
        final String type = audioTrackObject.optString("type", null);

        final JSONObject audioLanguageListObject = audioTrackAsset.optJSONObject("audioLanguageList");
        if (audioLanguageListObject == null) {
            return EMPTY_LIST;
        }
        final JSONArray audioLanguages = audioLanguageListObject.optJSONArray("audioLanguage");

        // Both the track type and its language array are required. If either is missing, the whole
        // track is skipped.
        if (type == null || audioLanguages == null) {
            return EMPTY_LIST;
        }

        return parseAudioLanguageList(audioLanguages, type);
    }

    /**
     * Parses the list of audio languages of a single audio track.
     *
     * @param audioTrackAssetList JSONArray of audio language objects
     * @param type entry denoting audio type (eg "dialog", "audio description", etc)
     * @return non-null list of assets
     */
    @Nonnull
    private static List<AudioLanguageAsset> parseAudioLanguageList(
            @Nullable final JSONArray audioTrackAssetList, @Nonnull final String type) {
        if (audioTrackAssetList == null) {
            return EMPTY_LIST;
        }
        List<AudioLanguageAsset> audioTrackAssets = Lists.newArrayList();
        for (int i = 0; i < audioTrackAssetList.length(); i++) {
            final JSONObject audioAsset = audioTrackAssetList.optJSONObject(i);
            audioTrackAssets.addAll(assetListForLanguage(audioAsset, type));
        }
        return audioTrackAssets;
    }

    /**
     * Returns the list of assets for a single audio language with a given type.
     *
     * @param audioTrackObject audio language object holding the language and its format assets
     * @param type entry denoting audio type (eg "dialog", "audio description", etc)
     * @return non-null list of assets
     */
    @Nonnull
    private static List<AudioLanguageAsset> assetListForLanguage(@Nullable final JSONObject audioTrackObject,
                                                          @Nonnull final String type) {
        if (audioTrackObject == null) {
            return EMPTY_LIST;
        }

        final JSONObject audioFormatAssetList = audioTrackObject.optJSONObject("audioFormatAssetList");
        if (audioFormatAssetList == null) {
            return EMPTY_LIST;
        }

        final JSONObject audioLanguage = audioTrackObject.optJSONObject("language");
        final JSONArray audioTrackAssets = audioFormatAssetList.optJSONArray("audioFormatAsset");

        // A language entry with no language object or no format array is skipped with a warning,
        // and sibling languages still parse.
        if (audioLanguage == null || audioTrackAssets == null) {
            DLog.warnf("Guaranteed field in audioLangauge type missing during parsing");
            return EMPTY_LIST;
        }

        // The language code and display name are shared by every format asset under this language.
        final String languageCode = audioLanguage.optString("languageCode", null);
        final String displayName = audioLanguage.optString("displayName", null);

        if (languageCode == null || displayName == null) {
            DLog.warnf("Required Language field was null in parsing AudioLanguageAsset");
            return EMPTY_LIST;
        }

        // Each format asset becomes a separate AudioLanguageAsset. One language with three formats
        // yields three assets with the same language code.
        List<AudioLanguageAsset> audioTrackAssetList = Lists.newArrayList();
        for (int i = 0; i < audioTrackAssets.length(); i++) {
            final JSONObject audioFormatAsset = audioTrackAssets.optJSONObject(i);
            AudioLanguageAsset asset = audioAssetFromJSON(audioFormatAsset, languageCode, displayName, type);
            if (asset != null) {
                audioTrackAssetList.add(asset);
            }
        }
        return audioTrackAssetList;
    }

    /**
     * Returns null for a missing asset or a missing track id or format, and the caller drops it.
     */
    @Nullable
    private static AudioLanguageAsset audioAssetFromJSON(@Nullable final JSONObject audioTrackAsset,
                                                  @Nonnull final String languageCode,
                                                  @Nonnull final String displayName,
                                                  @Nonnull final String type) {
        if (audioTrackAsset == null) {
            return null;
        }

        final String audioTrackId = audioTrackAsset.optString("audioTrackId", null);
        final String audioFormat = audioTrackAsset.optString("audioFormat", null);

        if (audioTrackId == null || audioFormat == null) {
            DLog.warnf("Required Asset field was null in parsing AudioLanguageAsset");
            return null;
        }

        // The asset keeps the language code as given. Only the map keys are sanitized.
        return AudioLanguageAsset.newBuilder().setTrackId(audioTrackId).setAudioFormat(AudioFormat.fromString(audioFormat))
                .setDisplayName(displayName).setLanguageCode(languageCode).setTrackType(type).build();
    }


    /**
     * Takes in a list of audio track assets and separates them into a map of assets against Locale code.
     *
     * @param audioTrackAssetList list of assets
     * @return map of assets, keyed against Locale code
     */
    @Nonnull
    public static ImmutableListMultimap<String, AudioLanguageAsset> audioAssetListToMap(
            @Nullable final List<AudioLanguageAsset> audioTrackAssetList) {
        if (audioTrackAssetList == null) {
            DLog.warnf("Tried to convert a null AudioLanguageAsset list to map");
            return EMPTY_MAP;
        }
        final ImmutableListMultimap.Builder<String, AudioLanguageAsset> mapBuilder = ImmutableListMultimap.builder();
        for (AudioLanguageAsset asset : audioTrackAssetList) {
            // Keys are sanitized, so codes that sanitize to the same string share one key. The
            // list multimap keeps duplicates and insertion order.
            mapBuilder.put(IETFUtils.sanitize(asset.getLanguageCode()), asset);
        }
        return mapBuilder.build();
    }

    /**
     * Same keying as audioAssetListToMap, but equal assets under one key are kept only once.
     */
    @Nonnull
    public static ImmutableSetMultimap<String, AudioLanguageAsset> audioAssetListToSetMultimap(
            @Nullable final List<AudioLanguageAsset> audioTrackAssetList) {
        if (audioTrackAssetList == null) {
            DLog.warnf("Tried to convert a null AudioLanguageAsset list to map");
            return ImmutableSetMultimap.of();
        }
        final ImmutableSetMultimap.Builder<String, AudioLanguageAsset> mapBuilder = ImmutableSetMultimap.builder();
        for (AudioLanguageAsset asset : audioTrackAssetList) {
            mapBuilder.put(IETFUtils.sanitize(asset.getLanguageCode()), asset);
        }
        return mapBuilder.build();
    }

    /**
     * Flattens a multimap back to a list, grouped by key rather than in original order.
     */
    @Nonnull
    public static ImmutableList<AudioLanguageAsset> audioAssetMapToList(
            @Nullable final ListMultimap<String, AudioLanguageAsset> mapOfAudioTrackAssets) {

        if (mapOfAudioTrackAssets == null) {
            DLog.warnf("Tried to convert a null AudioLanguageAsset map to list");
            return EMPTY_LIST;
        }
        final ImmutableList.Builder<AudioLanguageAsset> listBuilder = ImmutableList.builder();
        // Values are emitted key by key. For an ImmutableListMultimap built from [en:a, fr:b,
        // en:c], the result is [a, c, b].
        for (Collection<AudioLanguageAsset> assets : mapOfAudioTrackAssets.asMap().values()) {
            listBuilder.addAll(assets);
        }
        return listBuilder.build();
    }
}
