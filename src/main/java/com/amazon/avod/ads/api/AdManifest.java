package com.amazon.avod.ads.api;

import com.amazon.avod.ads.http.AdHttpClient;
import com.amazon.avod.ads.parser.vast.VastDocument;
import com.amazon.avod.ads.parser.vmap.VmapAdBreak;
import com.amazon.avod.ads.parser.vmap.VmapAdSource;
import com.amazon.avod.ads.parser.vmap.VmapVastAdData;
import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * This class is the root class for the Ad presentation API. This is the base level
 * that is roughly equivalent to the VMAP specification. It has the list of {@link AdBreakInfo}
 * objects contained within that act as branch points for the rest of the object structure.
 *
 */
public class AdManifest {

    // The list of adBreaks to display.
    private final List<AdBreakInfo> mAdBreaks;

    /**
     * This initializes the adBreaks within the object. It cannot use the standard rule of
     * null means broken due to the fact empty ad breaks is valid.
     *
     * @param adBreaks the list of ad breaks that can be display.
     */
    private AdManifest(final List<AdBreakInfo> adBreaks) {
        // Stored as given, with no copy. For the empty manifest this is an immutable list.
        mAdBreaks = adBreaks;
    }

    /**
     * This method parses the VMAP document into a usable object hierarchy. It does this by first
     * filtering out all of the ad break data that does not have a stored VAST document with ads.
     *
     * After that this method will take all the ad break data and wrap it in the new object
     * hierarchy.
     *
     * @param adBreaks the list of ad breaks to display to the user.
     * @param httpClient the httpClient to use for making network calls.
     * @return the instance of this object (if valid data is provided)
     */
    @Nonnull
    public static AdManifest createAdManifest(
            @Nonnull final List<VmapAdBreak> adBreaks,
            @Nonnull final AdHttpClient httpClient) {
        // Validate that we have been given a valid reference to an http client.
        Preconditions.checkNotNull(httpClient);
        // Validate we have been given a reference to a valid ad break list.
        Preconditions.checkNotNull(adBreaks);

        // Initialize the list with the same capacity as the input list.
        final List<AdBreakInfo> outputList = Lists.newArrayListWithCapacity(adBreaks.size());

        // Iterate through the AdBreaks creating the equivalent ad break information.
        for (final VmapAdBreak vmapAdBreak : adBreaks) {
            // A valid AdSource is required to be considered valid.
            final VmapAdSource adSource = vmapAdBreak.getAdSource();
            // A break is kept only when it has inline VAST data whose document has at least one
            // ad. A break carrying only an AdTagURI is dropped here, even though AdBreakInfo could
            // resolve it. A null element in adBreaks throws here.
            if (adSource != null) {
                // Stored VastData is required to be considered valid.
                final VmapVastAdData vastData = adSource.getVastData();
                if (vastData != null) {
                    // There needs to be a valid VastDocument that has ads as well.
                    final VastDocument document = vastData.getVastDocument();
                    // Input order is preserved, so the output keeps the VMAP break order minus the
                    // filtered breaks.
                    if (document != null && !document.getAds().isEmpty()) {
                        outputList.add(new AdBreakInfo(vmapAdBreak, httpClient));
                    }
                }
            }
        }
        // May be empty when no break qualifies, but never null.
        return new AdManifest(outputList);
    }

    /**
     * This method returns an empty ad manifest.
     *
     * @return an empty manifest.
     */
    @Nonnull
    public static AdManifest createEmtpyAdManifest() {
        // Collections.emptyList is shared and immutable, so adding to getAdBreaks() on this
        // manifest throws UnsupportedOperationException.
        return new AdManifest(Collections.<AdBreakInfo>emptyList());
    }

    /**
     * Gets the list of adbreakable objects that reside within this VMAP document.
     *
     * @return the list of ad breaks. Will not be null but can be empty.
     */
    @Nonnull
    public List<AdBreakInfo> getAdBreaks() {
        // The internal list itself is returned, so changes made by a caller are visible to every
        // other user.
        return mAdBreaks;
    }

    /**
     * Returns the debug string representation of the {@code AdManifest} object. It is not
     * reliable to parse this string for information about the current ad breaks.
     *
     * @return the string representation of the AdManifest object
     */
    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this.getClass())
                .add("Ad Break Count", mAdBreaks.size())
                .toString();
    }
}
