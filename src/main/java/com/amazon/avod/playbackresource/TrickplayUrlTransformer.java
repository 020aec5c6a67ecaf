/*
 * Turns an optional TrickplayUrls response into an immutable multimap from resolution to URL.
 * transform walks the CDN sets in list order, parseCdnSet walks each set's URL info list, and
 * parseUrlInfo adds an entry only when both fields are present. All three methods write into one
 * builder that transform creates and passes down. A resolution listed by several CDN sets maps to
 * several URLs, in the order the sets appear, and the list multimap Guava builds keeps duplicate
 * pairs.
 */
package com.amazon.avod.playbackresource;

import com.amazon.atvplaybackresource.TrickplayUrlInfo;
import com.amazon.atvplaybackresource.TrickplayUrls;
import com.amazon.atvplaybackresource.TrickplayUrlsCdnSet;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMultimap;

import javax.annotation.Nonnull;

public class TrickplayUrlTransformer {

    private void parseUrlInfo(@Nonnull ImmutableMultimap.Builder<String, String> resolutionToUrlsMap,
            @Nonnull TrickplayUrlInfo trickplayUrlInfo) {
        // An entry lacking either the resolution or the URL is skipped without error, so
        // incomplete info never reaches the map.
        if (trickplayUrlInfo.resolution.isPresent() && trickplayUrlInfo.url.isPresent()) {
            resolutionToUrlsMap.put(trickplayUrlInfo.resolution.get(), trickplayUrlInfo.url.get());
        }
    }

    private void parseCdnSet(@Nonnull ImmutableMultimap.Builder<String, String> resolutionToUrlsMap,
            @Nonnull TrickplayUrlsCdnSet trickplayUrlsCdnSet) {
        // A CDN set with no info list adds nothing and does not stop the other sets.
        if (trickplayUrlsCdnSet.trickplayUrlInfoList.isPresent()) {
            for (TrickplayUrlInfo trickplayUrlInfo : trickplayUrlsCdnSet.trickplayUrlInfoList.get()) {
                parseUrlInfo(resolutionToUrlsMap, trickplayUrlInfo);
            }
        }
    }

    /**
     * Returns an empty multimap when the argument is absent or carries no CDN set list. The
     * argument itself must be an Optional, not null, because isPresent is called on it.
     */
    public ImmutableMultimap<String, String> transform(Optional<TrickplayUrls> trickplayUrlsOpt) {
        // Null merges the absent-response and absent-list cases so a single check can return the
        // empty result.
        ImmutableList<TrickplayUrlsCdnSet> trickplayUrlsCdnSets = null;
        if (trickplayUrlsOpt.isPresent()) {
            trickplayUrlsCdnSets = trickplayUrlsOpt.get().trickplayUrlsCdnSets.orNull();
        }
        if (trickplayUrlsCdnSets == null) {
            return ImmutableMultimap.of();
        }

        final ImmutableMultimap.Builder<String, String> resolutionToUrlsMap = ImmutableMultimap.builder();
        
        for (final TrickplayUrlsCdnSet trickplayUrlsCdnSet : trickplayUrlsCdnSets) {
            parseCdnSet(resolutionToUrlsMap, trickplayUrlsCdnSet);
        }
        
        // Example: sets [{"1080p"→a}, {"1080p"→b, "480p"→c}] build "1080p"→[a, b] and "480p"→[c].
        return resolutionToUrlsMap.build();
    }
}
