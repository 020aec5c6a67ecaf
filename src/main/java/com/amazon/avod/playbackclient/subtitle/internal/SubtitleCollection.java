package com.amazon.avod.playbackclient.subtitle.internal;

import com.amazon.avod.core.subtitle.SubtitleFormat;
import com.amazon.avod.core.subtitle.SubtitleShowBackgroundStatus;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.Collections;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.concurrent.Immutable;

/**
 * Represents data parsed from a Subtitle Document. It contains all of the
 * <tt>SubtitleTextElement</tt>s, <tt>SubtitleRegionElement</tt>s and all of the <tt>SubtitleStyleElement</tt>s.
 * Given a time code, it can perform a <tt>subtitleSearch</tt> and return all
 * of the possible matches for that time code.
 * 
 * This also keeps track of the default Region and Style, which are used when an element's
 * own region or style is not found in <code>regionMap</code> or <code>styleMap</code>.
 */
@Immutable
public class SubtitleCollection {

    /**
     * Must be ordered consistently with how SubtitleTextElement compares to a playback time, since
     * subtitleSearch binary-searches this list.
     */
    private final ImmutableList<SubtitleTextElement> mSubtitleList;
    private final Map<String, SubtitleStyleElement> mStyleMap;
    private final Map<String, SubtitleRegionElement> mRegionMap;
    private final String mDefaultRegion;
    private final String mDefaultStyle;
    private final boolean mIsForced;
    private final String mFontSize;
    private final String mLineHeight;
 private final SubtitleShowBackgroundStatus mBackgroundStatus;

    /**
     * Creates a <tt>Subtitles</tt> collection.
     *
     * @param subtitleList
     *            Collection of <tt>SubtitleTextElement</tt>s to be in collection
     * @param styleMap
     *            Collection of <tt>SubtitleStyleElement</tt> to be in collection
     * @param regionMap
     *            Collection of <tt>SubtitleRegionElement</tt> to be in collection
     * @param defaultRegion
     *            Default <tt>SubtitleRegionElement</tt> for these <tt>Subtitles</tt>
     * @param defaultStyle
     *            Default <tt>SubtitleStyleElement</tt> for these <tt>Subtitles</tt>
     * @param isForced
     *            Flag that tells whether these are forced subtitles
     * @param fontSize
     *            Global subtitle font size
     * @param lineHeight
     *            Global subtitle line height
     * @param backgroundStatus
     *            Background status of the top-level tt item.
     */
    SubtitleCollection(@Nonnull final ImmutableList<SubtitleTextElement> subtitleList,
        @Nonnull final Map<String, SubtitleStyleElement> styleMap,
        @Nonnull final Map<String, SubtitleRegionElement> regionMap,
        @Nullable final String defaultRegion,
        @Nullable final String defaultStyle,
        final boolean isForced,
        @Nullable final String fontSize,
        @Nullable final String lineHeight,
        @Nonnull final SubtitleShowBackgroundStatus backgroundStatus) {
        this.mSubtitleList = Preconditions.checkNotNull(subtitleList);
        this.mStyleMap = Preconditions.checkNotNull(styleMap);
        this.mRegionMap = Preconditions.checkNotNull(regionMap);
        this.mDefaultRegion = defaultRegion;
        this.mDefaultStyle = defaultStyle;
        this.mIsForced = isForced;
        this.mFontSize = fontSize;
        this.mLineHeight = lineHeight;
        this.mBackgroundStatus = Preconditions.checkNotNull(backgroundStatus, "BackgroundStatus");
    }
    /**
     * Finds all of the captions around the search location that match the timecode.
     *
     * @param subtitlelist
     *            The list of captions to search in.
     * @param searchLocation
     *            The location of a caption matching the time code within the list.
     * @param timeCode
     *            The time code the captions should contain.
     * @return An immutable list of <code>SubtitleTextElement</code>.
     */
 private ImmutableList<SubtitleTextElement> getAllSubtitlesForTimeCode(
      @Nonnull final ImmutableList<SubtitleTextElement> subtitlelist,
      final int searchLocation, final long timeCode) {
    // Walks outward from the hit while neighbours still contain the time code and stops at the
    // first one that does not, so a matching element beyond a gap is not returned. Example: spans
    // 0–1000, 500–1500 and 1200–2000, time 800 and a hit at index 1 give indices 0 and 1.
    int startIndex = searchLocation - 1;
    int endIndex = searchLocation + 1;

    // A negative location yields an empty list.
    if (searchLocation < 0 || searchLocation > subtitlelist.size()) {
      return ImmutableList.of();
    }

    // Out-of-range indices make isContainedInTimeSpan return false, which ends both loops.
    while (this.isContainedInTimeSpan(startIndex, timeCode) && startIndex >=0) {
      startIndex--;
    }

    while (this.isContainedInTimeSpan(endIndex, timeCode) && endIndex < subtitlelist.size()) {
      endIndex++;
    }

    // Each loop stops one step past the last matching neighbour, hence the +1 on the start and the
    // exclusive end.
    return subtitlelist.subList(startIndex + 1, endIndex);
  }

    /**
     * Convenience method used to check whether we should be
     * concatenating at the given time stamp and index
     *
     * @param index
     *            The index within the <code>ImmutableList&lt;SubtitleTextElement&gt;</code>
     * @param timeStamp
     *            The time stamp we are using to match subtitles
     * @return True if we should be using captions in this time stamp
     */
    private boolean isContainedInTimeSpan(final int index, final long timeStamp) {
        if (index < 0 || index >= this.mSubtitleList.size()) {
            return false;
        }
        final SubtitleTextElement element = this.mSubtitleList.get(index);
        // Both bounds are inclusive: a cue spanning 1000 to 2000 matches at 1000 and at 2000.
        return timeStamp >= element.getBeginTimeStamp() && timeStamp <= element.getEndTimeStamp();
    }
    
    public SubtitleShowBackgroundStatus getBackgroundStatus() {
        return mBackgroundStatus;
    }
    
    @Nullable
    public String getFontSize() {
        return mFontSize;
    }
    
    public String getLineHeight() {
        return mLineHeight;
    }

    /**
     * Returns the <tt>SubtitleRegionElement</tt> associated with the given <tt>SubtitleTextElement</tt> in this <tt>SubtitleCollection</tt>.
     * If no region is defined or found then the default Region is returned.
     * @param element for which the region should be retrieved
     * @return a region for rendering or null
     */
    @Nullable
    public SubtitleRegionElement getRegionForElement(@Nonnull final SubtitleTextElement element) {
        Preconditions.checkNotNull(element, "element");
        final String regionId = element.getRegionId();
        // Falls back to the default region. Returns null when the default region is not in the map
        // either.
        return this.mRegionMap.containsKey(regionId) ? this.mRegionMap.get(regionId) : this.mRegionMap.get(this.mDefaultRegion);
    }
    
    /**
     * Returns the <tt>SubtitleStyleElement</tt> associated with the given element in this <tt>SubtitleCollection</tt>.
     * If no style is defined or found then the default Style is returned.
     * For DFXP the style is the one the region of this element is associated with,
     * for other formats it is the style declared in the content element.
     * @param element for which the style should be retrieved
     * @return a style for rendering or null
     */
    @Nullable
    public SubtitleStyleElement getStyleForElement(@Nonnull final SubtitleTextElement element) {
        Preconditions.checkNotNull(element, "element");
        //Different logic is used for DFXP and other formats
        
        String styleId = null;
        // For DFXP the style follows the element's region (or the default region), not the
        // element's own style id.
        if (element.getFormat() == SubtitleFormat.DFXP) {
           final String regionId = element.getRegionId();
           final SubtitleRegionElement region;
            if (this.mRegionMap.containsKey(regionId)) {
                //region is defined it can be used
                region = this.mRegionMap.get(regionId);
            } else {
                //fallback to the default region
                region = this.mRegionMap.get(this.mDefaultRegion);
            }
            // With no region found, styleId stays null and the lookup below normally falls back to
            // the default style.
            if (region != null) {
                styleId = region.getStyleId();
            }
        } else {
           styleId = element.getStyleId(); 
        }

        // Falls back to the default style. Returns null when that is not in the map either.
        return this.mStyleMap.containsKey(styleId) ? this.mStyleMap.get(styleId) : this.mStyleMap.get(this.mDefaultStyle);
    }
    
    /**
     * @return <tt>true</tt> if list of subtitles is empty
     */
    public boolean isEmpty() {
        return this.mSubtitleList.isEmpty();
    }

    /**
     * @return <tt>true</tt> if subtitles are forced
     */
    public boolean isForced() {
        return mIsForced;
    }

    /**
     * This method evaluates currentPlaybackTime against the subtitle element's begin and end time
     * to perform lookup.
     * 
     * @param currentPlaybackTime
     *            The playback time to find subtitles for
     */
    @Nonnull
    public ImmutableList<SubtitleTextElement> subtitleSearch(final long currentPlaybackTime) {
        Preconditions.checkNotNull(currentPlaybackTime);
 
        // When several elements match, binarySearch may return any one of them, which is why
        // getAllSubtitlesForTimeCode widens the result in both directions.
        final int searchLocation = Collections.binarySearch(this.mSubtitleList, currentPlaybackTime);

        /*
         * A negative search location means no subtitle contains the playback time.
         */
        if (searchLocation < 0) {
            DLog.devf("No subtitle could be found for current playback time: %s", currentPlaybackTime);
            return ImmutableList.of();
        } else {
           return getAllSubtitlesForTimeCode(this.mSubtitleList, searchLocation, currentPlaybackTime);
        }
    }
}
