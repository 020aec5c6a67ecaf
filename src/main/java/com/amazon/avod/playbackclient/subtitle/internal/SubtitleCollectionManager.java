package com.amazon.avod.playbackclient.subtitle.internal;

import com.google.common.base.Optional;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Keeps the subtitles parsed for each language and finds the ones to show at a playback time.
 */
public interface SubtitleCollectionManager {
    void clear();

    CompositeSubtitleElement getForcedNarratives(@Nullable String languageCode, long currentPlaybackTime);

    CompositeSubtitleElement getForcedNarratives(@Nullable SubtitleLanguage language, long currentPlaybackTime);

    CompositeSubtitleElement getSubtitles(@Nullable SubtitleLanguage language, long currentPlaybackTime);

    void updateSubtitles(@Nonnull SubtitleLanguage language, @Nonnull SubtitleCollection subtitleCollection, @Nonnull Optional<Long> startTime, @Nonnull Optional<Long> endTime);
}
