package com.amazon.avod.ads.api;

import com.amazon.avod.ads.api.internal.AdCreativeHolderNode;
import com.amazon.avod.ads.api.internal.AdInfoNode;
import com.amazon.avod.ads.http.AdHttpClient;
import com.amazon.avod.ads.parser.vast.VastExtension;
import com.amazon.avod.ads.parser.vast.VastExtensionSkipOffset;
import com.amazon.avod.ads.parser.vast.VastExtensionType;
import com.amazon.avod.ads.parser.vast.VastIcon;
import com.amazon.avod.ads.parser.vast.VastInlineLinear;
import com.amazon.avod.ads.parser.vast.VastMediaFile;
import com.amazon.avod.ads.parser.vast.VastVideoClickLink;
import com.amazon.avod.ads.parser.vast.VastWrapperLinear;
import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.net.URI;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A linear creative built from either a VAST wrapper linear or an inline linear. Only the inline
 * form carries duration, skip offset, media files and click through, so those stay null for a
 * wrapper and isDisplayable returns false.
 */
public class CreativeLinear extends Creative {

    // duration the linear creative represents.
    private final Duration mDuration;

    // offset that the skip button should appear in an ad.
    private final Offset mSkipOffset;

    /**
     * Taken from the last SKIPPABLE extension on the creative holder. Null when the holder has no
     * such extension.
     */
    private final AdSkipInfo mAdSkipInfo;

    // delivery mechanisms available for this creative.
    private final List<MediaFile> mMediaFiles;

    // click through URI for this creative
    private final URI mClickThrough;

    // is this creative add to watchlist enabled
    private final boolean mAddToWatchListEnabled;

    /**
     * Holds only this creative's own icons. getIcons merges these with the icons of the linear
     * creatives on parent nodes.
     */
    private final List<Icon> mIcons;

    /**
     * The object passed to create. Its click trackers are fired for both wrapper and inline
     * creatives.
     */
    private final VastWrapperLinear mWrapperLinear;

    /**
     * Non-null only when create was given a VastInlineLinear. isDisplayable depends solely on this
     * field.
     */
    private final VastInlineLinear mInlineLinear;

    /**
     * Only create calls this constructor, and it passes the same object as wrapperLinear and
     * vastWrapperLinear. The first supplies tracking events to the superclass; the second is
     * stored.
     */
    private CreativeLinear(final AdCreativeHolderNode adCreativeHolder, final AdHttpClient adHttpClient,
            final VastWrapperLinear wrapperLinear, VastWrapperLinear vastWrapperLinear,
            VastInlineLinear inlineLinear,
            final List<Icon> icons, @Nullable final Duration duration, @Nullable final Offset skipOffset,
            final AdSkipInfo adSkipInfo, final List<MediaFile> mediaFiles, final URI clickThrough,
            boolean addToWatchlistEnabled, final String id) {
        super(Preconditions.checkNotNull(adCreativeHolder),
                Preconditions.checkNotNull(adHttpClient),
                wrapperLinear.getTrackingEvents(),
                id);

        mWrapperLinear = vastWrapperLinear;
        mInlineLinear = inlineLinear;
        mIcons = icons;
        mDuration = duration;
        mSkipOffset = skipOffset;
        mAdSkipInfo = adSkipInfo;
        mMediaFiles = mediaFiles;
        mClickThrough = clickThrough;
        mAddToWatchListEnabled = addToWatchlistEnabled;
    }

    /**
     * Factory method to create an API {@code CreativeLinear} from the given
     * {@link AdCreativeHolderNode} with the given {@link AdHttpClient} and VAST {@link VastWrapperLinear}.
     */
    public static CreativeLinear create(@Nonnull final AdCreativeHolderNode adCreativeHolder,
            @Nonnull final AdHttpClient adHttpClient, @Nonnull VastWrapperLinear linear,
            @Nullable final String id) {
        Preconditions.checkNotNull(adCreativeHolder, "AdCreativeHolderNode");
        Preconditions.checkNotNull(adHttpClient, "AdHttpClient");
        // Stays empty, never null, when the VAST element lists no icons.
        final List<Icon> icons = Lists.newLinkedList();
        AdSkipInfo adSkipInfo = null;
        boolean addToWatchlistEnabled = false;

        VastWrapperLinear vastWrapperLinear = Preconditions.checkNotNull(linear);

        if (vastWrapperLinear.getIcons() != null) {
            for (final VastIcon vastIcon : vastWrapperLinear.getIcons()) {
                final Icon icon = new Icon(adHttpClient, vastIcon);
                icons.add(icon);
            }
        }

        // If several SKIPPABLE extensions are present, each replaces the previous one, so the last
        // wins. A WATCHLIST extension only needs to be present; none of its contents are read.
        for (final VastExtension ext : adCreativeHolder.getVastExtensions()) {
            if (VastExtensionType.SKIPPABLE.equals(ext.getExtensionType())) {
                final VastExtensionSkipOffset skipOffset = ext.getSkipOffset();
                // A SKIPPABLE extension without a skip offset still produces skip info, with no
                // timer and a zero offset.
                final boolean showTimer = skipOffset != null ? skipOffset.getShowTimer() : false;
                final long offset = skipOffset != null ? skipOffset.getOffsetVal().getTotalMilliseconds()
                        : 0L;
                // A missing minimum ad length becomes 0 ms.
                final long minAdLength = ext.getMinAdLength() != null ? ext.getMinAdLength()
                        .getTotalMilliseconds() : 0L;
                adSkipInfo = new AdSkipInfo(showTimer, offset, minAdLength);
            }
            if (VastExtensionType.WATCHLIST.equals(ext.getExtensionType())) {
                addToWatchlistEnabled = true;
            }
        }

        Duration duration = null;
        Offset skipOffset = null;
        List<MediaFile> mediaFiles = null;
        URI clickThrough = null;
        VastInlineLinear inlineLinear = null;

        // Only an inline element carries playable data. A wrapper leaves the five locals below
        // null, and the getters report them as null.
        if (linear instanceof VastInlineLinear) {
            inlineLinear = (VastInlineLinear) linear;

            // Duration rejects a null time span, so an inline element without a duration throws
            // NullPointerException here.
            duration = new Duration(inlineLinear.getDuration());
            if (inlineLinear.getSkipOffset() != null) {
                skipOffset = new Offset(inlineLinear.getSkipOffset());
            }

            // Keeps the VAST order of the media files, one MediaFile per VastMediaFile.
            mediaFiles = Lists.newArrayListWithCapacity(inlineLinear.getMediaFiles().size());
            for (final VastMediaFile vastMediaFile : inlineLinear.getMediaFiles()) {
                mediaFiles.add(new MediaFile(vastMediaFile));
            }

            // Both the VideoClicks element and its ClickThrough are optional. Either one missing
            // leaves the click through null.
            if (inlineLinear.getVideoClicks() != null && inlineLinear.getVideoClicks().getClickThrough() != null) {
                clickThrough = inlineLinear.getVideoClicks().getClickThrough().getUri();
            }
        }

        return new CreativeLinear(adCreativeHolder, adHttpClient,
                linear, vastWrapperLinear, inlineLinear, icons,
                duration, skipOffset, adSkipInfo, mediaFiles, clickThrough,
                addToWatchlistEnabled, id);
    }

    /**
     * Sends nothing when VideoClicks or its custom click is absent. Otherwise one beacon is sent
     * per add-to-watchlist click, in order, and an exception stops the clicks that follow.
     */
    private void internalSendAddToWatchlistClickEvent(final Duration playhead, @Nonnull final URI trackerUri)
            throws AdNetworkException {
        if (mWrapperLinear.getVideoClicks() == null || mWrapperLinear.getVideoClicks().getCustomClick() == null) {
            return;
        }
        for (final VastVideoClickLink click : mWrapperLinear.getVideoClicks().getAddToWatchlistClicks()) {
            getHttpClient().sendVastBeacon(click.getUri(), playhead, trackerUri);
        }
    }

    /**
     * Sends nothing when there are no VideoClicks or no click tracking list. Otherwise one beacon
     * is sent per entry, and an exception stops the entries that follow.
     */
    private void internalSendClickThroughEvent(final Duration playhead, final URI trackerUri)
            throws AdNetworkException {
        if (mWrapperLinear.getVideoClicks() == null || mWrapperLinear.getVideoClicks().getClickTracking() == null) {
            return;
        }
        for (final VastVideoClickLink click : mWrapperLinear.getVideoClicks().getClickTracking()) {
            getHttpClient().sendVastBeacon(click.getUri(), playhead, trackerUri);
        }
    }

    /**
     * Gets the {@code AdSkipInfo} for this {@code CreativeLinear}. The {@code AdSkipInfo} may be null if no skip
     * info was specified on this creative's parent ad.
     *
     * @return the {@code AdSkipInfo} for this {@code CreativeLinear}. May be null.
     */
    @Nullable
    public AdSkipInfo getAdSkipInfo() {
        return mAdSkipInfo;
    }

    /**
     * Gets the {@code URI} defined as the {@code ClickThrough} for this {@code CreativeLinear}. If no
     * {@code ClickThrough} is specified, then the {@code URI} will be null. It is also null if the linear creative
     * is not displayable due to a wrapper being present.
     *
     * @return the {@code URI} defined as the {@code ClickThrough} for this {@code CreativeLinear}; may be null
     */
    @Nullable
    public URI getClickThroughUri() {
        return mClickThrough;
    }

    /**
     * Gets the {@code CreativeType.linear}.
     *
     * @return the {@code CreativeType.linear}
     */
    @Override
    public CreativeType getCreativeType() {
        return CreativeType.linear;
    }

    /**
     * Gets the duration that the linear creative represents. Leaves the duration as null if not displayable.
     *
     * @return the duration {@link Duration} of this particular linear creative.
     */
    @Nullable
    public Duration getDuration() {
        return mDuration;
    }

    /**
     * Gets a copy of the list of all {@link Icon}s from all ads and waterfalls associated with this
     * {@link CreativeLinear}. The entries are unique relative to the program.
     *
     * @return a list of all {@link Icon}s associated with this {@code CreativeLinear}
     */
    @Nonnull
    public List<Icon> getIcons() {
        // Combines all the icons from each of the ads in the waterfall chain into one map relative to program.
        // The linked hash map preserves the order they were added and we only allow one entry per program resolution.
        final LinkedHashMap<String, Icon> icons = Maps.newLinkedHashMap();
        // Walks the parent nodes and keeps the first icon seen for each program. A later icon with
        // the same program is dropped, so each program appears once, in first-seen order.
        this.getAdInfoNode().callOnParents(new AdInfoNode.ParentCaller() {
            @Override
            public void call(@Nonnull final AdInfoNode adInfoNode) {
                // Parent nodes without a creative holder add no icons.
                if (adInfoNode.getCreativeHolder() != null) {
                    for (final CreativeLinear linearCreative : adInfoNode.getCreativeHolder().getLinearCreatives()) {
                        for (final Icon icon : linearCreative.mIcons) {
                            if (!icons.containsKey(icon.getProgram())) {
                                icons.put(icon.getProgram(), icon);
                            }
                        }
                    }
                }
            }
        });

        // Each call returns a new list, so changes a caller makes do not affect this creative or
        // later calls.
        return Lists.newLinkedList(icons.values());
    }

    /**
     * Gets an unmodifiable view of the list of {@link MediaFile}s defined for this {@code CreativeLinear}. Returns
     * null if the {@code CreativeLinear} is not displayable due to a wrapper being present.
     *
     * @return an unmodifiable list of {@code MediaFile}s defined for this {@code CreativeLinear}; may be null
     */
    @Nullable
    public List<MediaFile> getMediaFiles() {
        // Null for a wrapper creative. Otherwise an unmodifiable view over the stored list.
        return mMediaFiles != null ? Collections
                .unmodifiableList(mMediaFiles) : null;
    }

    /**
     * Gets the skip {@code Offset} defined for this {@code CreativeLinear}. The {@code Offset} may be null in the case
     * that skipping is not allowed for the entire ad. It may also be null if the ad is not
     * displayable due to a wrapper being present.
     *
     * @return the skip {@code Offset} defined for this {@code CreativeLinear}; may be null
     */
    @Nullable
    public Offset getSkipOffset() {
        return mSkipOffset;
    }

    /**
     * Getter for AddToWatchlistEnabled.
     *
     * @return True if media associated with this creative is eligible for addition to a watchlist.
     */
    public boolean isAddToWatchListEnabled() {
        return mAddToWatchListEnabled;
    }

    /**
     * Returns whether this {@link CreativeLinear} has enough information to be displayed. A
     * {@link CreativeLinear} is typically not displayable if there is an unresolved wrapper containing
     * additional information needed to be displayable.
     *
     * @return whether this {@code CreativeLinear} has enough information to be displayed
     */
    @Override
    public boolean isDisplayable() {
        // True only when the creative was built from an inline linear.
        return mInlineLinear != null;
    }

    /**
     * Sends an add-to-watchlist click event to the trackers of this {@code CreativeLinear} and of the linear
     * creatives of its parent ads. Each beacon is sent through the {@link AdHttpClient} together with the specified
     * {@code playhead} and {@code trackerUri}.
     *
     * @param playhead the current time of the video associated with this click event
     * @param trackerUri the URI of the tracker that {@code AdHttpClient} will relay
     *            this event to
     * @throws AdNetworkException If the {@code HttpClient} was unable to send the click event
     */
    public void sendAddToWatchlistClickEvent(final Duration playhead, @Nonnull final URI trackerUri) throws AdNetworkException {
        // Send our own tracking info.
        internalSendAddToWatchlistClickEvent(playhead, trackerUri);
        // Send sibling tracking info.
        this.getAdInfoNode().callOnParentsAndThrow(new AdInfoNode.ThrowingParentCaller<AdNetworkException>() {
            @Override
            public void call(@Nonnull final AdInfoNode node) throws AdNetworkException {
                // Skip self.
                if (node == getAdInfo() || node.getCreativeHolder() == null) {
                    // This creative's own beacons were already sent by the direct call above.
                    // Visiting its own node again would fire them twice.
                    return;
                }
                for (final CreativeLinear creative : node.getCreativeHolder().getLinearCreatives()) {
                    // Each parent creative sends its own add-to-watchlist beacons. An exception
                    // stops the walk and leaves the remaining creatives unsent.
                    creative.internalSendAddToWatchlistClickEvent(playhead, trackerUri);
                }
            }
        });
    }

    /**
     * Sends a click event to the click trackers of this {@code CreativeLinear} and of the linear creatives of its
     * parent ads. Each beacon is sent through the {@link AdHttpClient} together with the specified
     * {@code playhead} and {@code trackerUri}.
     *
     * @param playhead the current time of the video associated with this click event
     * @param trackerUri the URI of the tracker that {@code AdHttpClient} will relay
     *            this event to
     * @throws AdNetworkException If the {@code HttpClient} was unable to send the click event
     */
    public void sendClickThroughEvent(final Duration playhead, final URI trackerUri) throws AdNetworkException {
        // Send our own tracking info.
        internalSendClickThroughEvent(playhead, trackerUri);
        // Send sibling tracking info.
        this.getAdInfoNode().callOnParentsAndThrow(new AdInfoNode.ThrowingParentCaller<AdNetworkException>() {
            @Override
            public void call(final AdInfoNode node) throws AdNetworkException {
                // Skip self.
                if ((node == getAdInfo()) || (node.getCreativeHolder() == null)) {
                    // The own node is skipped because the direct call above already sent this
                    // creative's click tracking.
                    return;
                }

                for (final CreativeLinear creative : node.getCreativeHolder().getLinearCreatives()) {
                    // An AdNetworkException from any parent creative ends the walk and propagates
                    // to the caller.
                    creative.internalSendClickThroughEvent(playhead, trackerUri);
                }
            }
        });
    }

    @Override
    public String toString() {
        // Icon Count counts only this creative's own icons, not the merged list returned by
        // getIcons.
        return MoreObjects.toStringHelper(getClass())
                .add("Duration", mDuration)
                .add("Skip Offset", mSkipOffset)
                .add("Icon Count", mIcons.size())
                .toString();
    }
}
