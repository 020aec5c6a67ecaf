package com.amazon.avod.playbackclient.subtitle.internal;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The AggregatingSubtitleCollectionManager util is used to retrieve subtitle element based on timecode.
 *
 * Constraints:
 * 1. Retrieve a subtitle based on timecode from a language-indexed HashMap.
 * 2. The search runs in O(n) time worst case.
 */
public class AggregatingSubtitleCollectionManager extends SingleSubtitleCollectionManager {
    /**
     * Unset markers are null and are compared with != and ==. They must stay null for those checks
     * to hold.
     */
    private static final SubtitleFragment UNSET_FRAGMENT = null;
    private static final String UNSET_LANGUAGE = null;
    // A map that contains an aggregation of subtitle data in FIFO order based on start time.
    private final Map<String, LinkedList<SubtitleFragment>> mSubtitleFragmentDataByLanguage;
    // Last subtitle fragment used by getSubtitles, reused while the timecode stays within it
    private SubtitleFragment mLastRequestedFragment;
    private final SubtitleConfig mSubtitleConfig;
    // The last language that was requested. Provide this value in order to keep track of the if the
    // language changes from last getSubtitles call
    private String mLastRequestedLanguage;

    public AggregatingSubtitleCollectionManager() {
        this(new HashMap<String, LinkedList<SubtitleFragment>>(), SubtitleConfig.getInstance());
    }

    /**
     * This constructor is used for unit testing.
     */
    @VisibleForTesting
    public AggregatingSubtitleCollectionManager(final Map<String, LinkedList<SubtitleFragment>> subtitleFragmentDataByLanguage,
                                                final SubtitleConfig subtitleConfig) {
        // The map is stored as given, not copied. insert, the polling in
        // getSubtitleFragmentCollection and clear all mutate the caller's map and its lists.
        mSubtitleFragmentDataByLanguage = subtitleFragmentDataByLanguage;
        mSubtitleConfig = subtitleConfig;
        mLastRequestedFragment = UNSET_FRAGMENT;
        mLastRequestedLanguage = UNSET_LANGUAGE;
    }

    @Nonnull
    private CompositeSubtitleElement getCompSubtitleElementFromCollection(final SubtitleCollection subtitleCollection,
                                                                          final long currentTimeMillis) {

        final ImmutableList<SubtitleTextElement> subtitleList = subtitleCollection.subtitleSearch(currentTimeMillis);
        final CompositeSubtitleElement compSubtitleElement;

        if (subtitleList.isEmpty()) {
            compSubtitleElement = CompositeSubtitleElement.NO_CAPTION;
        } else {
            // <a> get the first subtitle element in order to grab the region/style information
            final Iterator<SubtitleTextElement> iter = subtitleList.iterator();
            // Only the first element's region and style are used, even when several elements are
            // shown together.
            final SubtitleTextElement subtitle = iter.next();
            final String subtitleContent = concatenateSubtitles(subtitleList);

            if (!mSubtitleConfig.shouldParseRegionStyle()) {
                // With region/style parsing off, both are null. CompositeSubtitleElement then
                // falls back to default extent and origin, and to TOP | CENTER_HORIZONTAL gravity.
                compSubtitleElement = new CompositeSubtitleElement(subtitleContent, null, null);
            } else {
                // <a>, <b> If there exists metadata for the subtitle, populate the composite subtitle element with
                // its Region and Style information.
                final SubtitleRegionElement region = subtitleCollection.getRegionForElement(subtitle);
                final SubtitleStyleElement style = subtitleCollection.getStyleForElement(subtitle);
                compSubtitleElement = new CompositeSubtitleElement(subtitleContent, region, style);
            }
        }
        return compSubtitleElement;
    }

    @Nonnull
    private Optional<SubtitleFragment> getSubtitleFragmentCollection(@Nonnull final String language,
                                                                     final long currentTimeMillis) {

        final Optional<SubtitleFragment> subtitleFragmentCollection;

        // <a1> Check to see if there are subtitles available
        if (!mSubtitleFragmentDataByLanguage.containsKey(language)) {
            subtitleFragmentCollection = Optional.absent();
        } else {
            final LinkedList<SubtitleFragment> subtitleFragmentData = mSubtitleFragmentDataByLanguage.get(language);

            // Run a linear search to find a SubtitleCollection that contains a subtitle matching the given timecode
            final int foundIndex = linearSearch(subtitleFragmentData, currentTimeMillis);

            // <a1>, <a2> A subtitle was found, return it. Otherwise, return an absent option
            if (foundIndex < 0) {
                subtitleFragmentCollection = Optional.absent();
            } else {
                // <a1>, <a3> A subtitle was found, remove elements before the subtitle in order to make future
                // subtitle searches faster. This is an area of interest since future subtitle search requests have a good chance
                // of containing a timestamp near the current one.
                for (int i = 0; i < foundIndex; i++) {
                    // Fragments before the match are dropped from the stored list for good. With
                    // foundIndex 2, the first two go and the match becomes the head. A later
                    // request for a timecode inside a dropped fragment finds nothing until that
                    // range is inserted again.
                    subtitleFragmentData.poll();
                }

                // After the polling the matched fragment is the head, so peek returns it.
                subtitleFragmentCollection = Optional.of(subtitleFragmentData.peek());
            }
        }
        return subtitleFragmentCollection;
    }

    /**
     * Inserts a subtitle element into this object's LinkedList in FIFO time order.
     */
    private void insert(@Nonnull final String language, @Nonnull final SubtitleFragment
            incomingSubtitleFragmentCollection) {

        Preconditions.checkNotNull(language, "languageCode");
        Preconditions.checkNotNull(incomingSubtitleFragmentCollection, "incomingSubtitleFragmentCollection");

        // <a> Check to see if the stored data has a language of the incoming subtitle fragment collection
        if (!mSubtitleFragmentDataByLanguage.containsKey(language)) {
            // <a>,<a-yes> There is no language present in storage, create new entry with language as key and the
            // new subtitle fragment collection as value
            final LinkedList<SubtitleFragment> subtitleFragmentData = Lists.newLinkedList();
            subtitleFragmentData.add(incomingSubtitleFragmentCollection);
            mSubtitleFragmentDataByLanguage.put(language, subtitleFragmentData);

        } else {
            // <a>, <a-no> Language was found, next will need to make sure to insert the subtitle fragment collection
            // in chronological order.

            final LinkedList<SubtitleFragment> subtitleFragmentData = mSubtitleFragmentDataByLanguage.get(language);
            // Only the last element is compared. This relies on each list holding fragments in
            // strictly increasing start time.
            final int subtitleFragmentDataSize = subtitleFragmentData.size();

            // <b> No subtitle fragments in storage, add the new subtitle fragment
            if (subtitleFragmentDataSize == 0) {
                subtitleFragmentData.add(incomingSubtitleFragmentCollection);
            } else {
                // <b>,<b-no> Check to see if we are adding in chronological order
                SubtitleFragment newestFragment = subtitleFragmentData.get(subtitleFragmentDataSize - 1);

                // <b>,<b-yes> All new data is older than stored data, replace the stored data with the new data.
                // This is done to avoid the case where a subtitle request is older than the current data that is
                // stored and all subsequent search results fail.
                if (incomingSubtitleFragmentCollection.getStartTimeInclusive() <= newestFragment.getStartTimeInclusive()) {
                    // An incoming start at or before the newest stored start discards the whole
                    // list. With stored starts 0 and 60000, an incoming start of 60000 leaves a
                    // list holding just that fragment. This keeps start times strictly increasing.
                    subtitleFragmentData.clear();
                    subtitleFragmentData.add(incomingSubtitleFragmentCollection);
                } else {
                    // <b>,<b-no> Data must be newer, simply add it after the newest data
                    subtitleFragmentData.add(incomingSubtitleFragmentCollection);
                }
            }
        }
    }

    /**
     * A simple linear search helper method that is used to find a subtitle collection whose
     * timecode range contains the specified timecode.
     *
     * @param subtitleFragmentData the fragments to search
     * @param timecode the timecode to look for
     * @return the index of the subtitle collection or -1 if not found
     */
    private int linearSearch(@Nonnull final LinkedList<SubtitleFragment> subtitleFragmentData,
                             final long timecode) {

        // Returns the first fragment whose range holds the timecode. If ranges overlap, the one
        // nearest the head wins.
        int searchIndex = 0;

        for (SubtitleFragment subtitleFragment: subtitleFragmentData) {

            if (subtitleFragment.isFragmentAt(timecode)) {
                return searchIndex;
            }
            searchIndex++;
        }

        return -1;
    }


    @Override
    public void clear() {
        // The parent is cleared first. Then the map and both cache markers are reset, so a cached
        // fragment is never reused after clear.
        super.clear();

        mSubtitleFragmentDataByLanguage.clear();
        mLastRequestedFragment = UNSET_FRAGMENT;
        mLastRequestedLanguage = UNSET_LANGUAGE;
    }

    @Nonnull
    @Override
    public CompositeSubtitleElement getForcedNarratives(@Nullable SubtitleLanguage language, long timecode) {
        // This manager never supplies forced narratives. Both overloads always return NO_CAPTION.
        return CompositeSubtitleElement.NO_CAPTION;
    }

    @Nonnull
    @Override
    public CompositeSubtitleElement getForcedNarratives(@Nullable String languageCode, long timecode) {
        return CompositeSubtitleElement.NO_CAPTION;
    }

    @Override
    @Nonnull
    public CompositeSubtitleElement getSubtitles(@Nonnull final SubtitleLanguage language,
                                                 final long currentTimeMillis) {
        final CompositeSubtitleElement compSubtitleElement;
        // A cached fragment is reused only when the language is the same as last time and the
        // fragment still covers the timecode. Otherwise a fresh search runs and may trim the
        // stored list.
        final String languageCode = language.getLanguageCode();

        // <a> Check to see if there are subtitles available
        if (!mSubtitleFragmentDataByLanguage.containsKey(languageCode)) {
            // The cache is dropped, but the last language is kept. The next call for that language
            // still searches anew because the fragment marker is unset.
            mLastRequestedFragment = UNSET_FRAGMENT;
            return CompositeSubtitleElement.NO_CAPTION;
        } else if (mLastRequestedLanguage != UNSET_LANGUAGE
                && mLastRequestedLanguage.equals(languageCode)
                && mLastRequestedFragment != UNSET_FRAGMENT
                && mLastRequestedFragment.isFragmentAt(currentTimeMillis)) {

            // <a1> Reuse the previously found subtitle fragment collection
            compSubtitleElement = getCompSubtitleElementFromCollection(mLastRequestedFragment.getSubtitleCollection(),
                    currentTimeMillis);
        } else {

            // <a>, <a-no> New language or timecode requested.

            // <b> remember the requested language
            mLastRequestedLanguage = languageCode;
            // <b1> Determine if there is a subtitle fragment collection for the given timecode
            final Optional<SubtitleFragment> subtitleFragmentCollection = getSubtitleFragmentCollection(languageCode,
                    currentTimeMillis);

            // <b2> Pass this subtitle fragment collection to the next step (which generates a subtitle element)
            if (!subtitleFragmentCollection.isPresent()) {
                // Clearing the cache makes the next call search again instead of reusing a
                // fragment that does not cover this time.
                mLastRequestedFragment = UNSET_FRAGMENT;
                return CompositeSubtitleElement.NO_CAPTION;
            } else {
                // Caches the fragment so later calls inside its range skip the search and the
                // trimming.
                mLastRequestedFragment = subtitleFragmentCollection.get();
                compSubtitleElement = getCompSubtitleElementFromCollection(mLastRequestedFragment.getSubtitleCollection(),
                        currentTimeMillis);
            }
        }

        return compSubtitleElement;
    }

    @Override
    public void updateSubtitles(
            @Nonnull final SubtitleLanguage language,
            @Nonnull final SubtitleCollection subtitleCollection,
            @Nonnull final Optional<Long> startTime,
            @Nonnull final Optional<Long> endTime) {

        Preconditions.checkNotNull(language, "language");
        Preconditions.checkNotNull(subtitleCollection, "subtitleCollection");
        Preconditions.checkNotNull(startTime, "startTime");
        Preconditions.checkNotNull(endTime, "endTime");

        // A collection without both a start and an end time is silently not stored. getSubtitles
        // then returns NO_CAPTION for it.
        if (startTime.isPresent() && endTime.isPresent()) {
            final SubtitleFragment subtitleFragmentCollection = new SubtitleFragment(subtitleCollection, startTime.get(),
                    endTime.get());
            insert(language.getLanguageCode(), subtitleFragmentCollection);
        }
    }
}
