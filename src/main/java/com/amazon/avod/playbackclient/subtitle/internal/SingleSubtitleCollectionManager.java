/*
 * Keeps one subtitle collection per language, split by the collection's forced flag into a
 * forced-narrative map and a regular-subtitle map, both filled by updateSubtitles. Lookups by
 * language and playback time go through getCaptions, which asks the chosen collection for the
 * elements active at that time, joins their text and pairs it with the region and style of the
 * first element. The text is built in a StringBuilder held by the instance and shared by every
 * lookup, so concurrent calls on one instance would write into the same buffer. clear empties both
 * maps and the buffer.
 */
package com.amazon.avod.playbackclient.subtitle.internal;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Maps;

import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Default implementation that can manage a single subtitle collection per language.
 */
public class SingleSubtitleCollectionManager implements SubtitleCollectionManager {

    static final String NO_CAPTIONS = "";
    /**
     * Reused by concatenateSubtitles for every join, which is why each join resets its length
     * first.
     */
    private final StringBuilder mSubtitleBuilder = new StringBuilder();

    /**
     * Keyed by language, so a second update for the same language replaces the earlier collection
     * rather than merging with it.
     */
    private final Map<SubtitleLanguage, SubtitleCollection> mSubtitleDataByLanguage = Maps.newHashMap();
    private final Map<SubtitleLanguage, SubtitleCollection> mNarrativeDataByLanguage = Maps.newHashMap();

    @Override
    public void clear() {
        mSubtitleDataByLanguage.clear();
        mNarrativeDataByLanguage.clear();
        mSubtitleBuilder.setLength(0);
    }

    @Nonnull
    protected String concatenateSubtitles(@Nonnull final ImmutableList<SubtitleTextElement> subtitleElements) {
        if (subtitleElements.isEmpty()) {
            return NO_CAPTIONS;
        } else {
            // Without this reset, text left from the previous call would be prepended to this
            // result.
            mSubtitleBuilder.setLength(0);
            for (final SubtitleTextElement subtitleElement : subtitleElements) {
                mSubtitleBuilder.append(subtitleElement.getSubtitleText());
                // Each text is followed by the platform line separator, and the trim below removes
                // the trailing one, so "Hello" and "World" give "Hello\nWorld" where the separator
                // is "\n".
                mSubtitleBuilder.append(System.getProperty("line.separator"));
            }
            return mSubtitleBuilder.toString().trim();
        }
    }

    @Nonnull
    protected String findSubtitleText(final long currentPlayBackTime, @Nonnull final SubtitleCollection subtitleCollection) {
        Preconditions.checkNotNull(subtitleCollection, "subtitleCollection");
        // Returns only the joined text, without the region and style that getCaptions attaches.
        return concatenateSubtitles(subtitleCollection.subtitleSearch(currentPlayBackTime));
    }

    @Nonnull
    @Override
    public CompositeSubtitleElement getForcedNarratives(@Nullable SubtitleLanguage language, final long currentPlaybackTime) {
        return getCaptions(mNarrativeDataByLanguage, language, currentPlaybackTime);
    }

    @Deprecated
    @Nonnull
    @Override
    public CompositeSubtitleElement getForcedNarratives(@Nullable String languageCode, final long currentPlaybackTime) {
        SubtitleLanguage matchingLanguage = null;
        // Linear scan for the first narrative language whose code equals the given code; if no key
        // matches, the result is NO_CAPTION.
        for (final SubtitleLanguage language : mNarrativeDataByLanguage.keySet()) {
            if (language.getLanguageCode().equals(languageCode)) {
                matchingLanguage = language;
                break;
            }
        }

        return matchingLanguage == null ? CompositeSubtitleElement.NO_CAPTION : getCaptions(mNarrativeDataByLanguage, matchingLanguage, currentPlaybackTime);
    }

    @Nonnull
    @Override
    public CompositeSubtitleElement getSubtitles(@Nullable SubtitleLanguage language, final long currentPlaybackTime) {
        return getCaptions(mSubtitleDataByLanguage, language, currentPlaybackTime);
    }

    @Override
    public void updateSubtitles(@Nonnull SubtitleLanguage language, @Nonnull SubtitleCollection subtitleCollection,
            @Nonnull Optional<Long> startTime, @Nonnull Optional<Long> endTime) {
        Preconditions.checkNotNull(language, "language");
        Preconditions.checkNotNull(subtitleCollection, "subtitleCollection");
        Preconditions.checkNotNull(startTime, "startTime");
        Preconditions.checkNotNull(endTime, "endTime");

        // The forced flag alone decides the target map, so one language can hold both a forced and
        // a regular collection at once.
        if (subtitleCollection.isForced()) {
            mNarrativeDataByLanguage.put(language, subtitleCollection);
        } else {
            mSubtitleDataByLanguage.put(language, subtitleCollection);
        }
    }

    @Nonnull
    private CompositeSubtitleElement getCaptions(@Nonnull final Map<SubtitleLanguage, SubtitleCollection> captionData,
            @Nullable final SubtitleLanguage language, final long currentPlaybackTime) {
        // A null language always ends here, because updateSubtitles rejects a null key and the
        // HashMap therefore never holds one.
        if (!captionData.containsKey(language)) {
            return CompositeSubtitleElement.NO_CAPTION;
        }
        final SubtitleCollection subtitleCollection = captionData.get(language);
        // subtitleSearch binary-searches the collection for the time and widens to the
        // neighbouring elements whose spans also contain it.
        final ImmutableList<SubtitleTextElement> subtitles = subtitleCollection.subtitleSearch(currentPlaybackTime);

        if (subtitles.isEmpty()) {
            return CompositeSubtitleElement.NO_CAPTION;
        }

        // The region and style of the first match are applied to the whole joined text, even if
        // later elements declare others.
        final SubtitleTextElement firstSubtitle = subtitles.iterator().next();
        // May be null when neither the element's own id nor the collection's default id is in its
        // map.
        final SubtitleRegionElement subtitleRegion = subtitleCollection.getRegionForElement(firstSubtitle);
        final SubtitleStyleElement subtitleStyle = subtitleCollection.getStyleForElement(firstSubtitle);

        return new CompositeSubtitleElement(concatenateSubtitles(subtitles), subtitleRegion, subtitleStyle);
    }

}
