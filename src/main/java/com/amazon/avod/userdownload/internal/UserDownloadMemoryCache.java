/*
 * Keeps two pieces of state in step: a map from offer asins to master asins, and the cached
 * downloads, held both as an immutable set and as a lookup map keyed by download equality. Adding
 * a download first assigns master asins to its offers, then rebuilds cached downloads of the same
 * title or season with the new metadata, and only then stores the download. The order matters
 * because title and season matching compare master asins through the map. Removal and update
 * replace the set with a rebuilt copy and keep the lookup map in step.
 */
package com.amazon.avod.userdownload.internal;

import com.amazon.avod.core.constants.ContentType;
import com.amazon.avod.userdownload.UserDownload;
import com.amazon.avod.userdownload.UserDownloadMetadata;
import com.amazon.avod.util.DLog;
import com.amazon.avod.playback.util.Preconditions2;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableCollection;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.concurrent.NotThreadSafe;

/**
 * In-memory cache of UserDownloads and of the mapping from offer asins to master asins.
 * Specifically:
 *     master asins for offer asins, so related offers resolve to the same master asin.
 *     user downloads, so a download can be looked up.
 *     user download objects whose metadata needs updating when a related download is added.
 *
 * Important: this class is not thread safe; callers must synchronize.
 */
@NotThreadSafe
public class UserDownloadMemoryCache {

    /**
     * Maps each known offer asin to its master asin; two ids count as aliases of one title when
     * both map to the same value.
     */
    private final Map<String, String> mMasterAsinMemoryCache = Maps.newHashMap();
    /**
     * Keyed and valued by the same download so that an equal key can fetch the stored instance,
     * which update then replaces.
     */
    private final Map<UserDownload, UserDownload> mDownloadsLookupMemoryCache = Maps.newHashMap();
    // Set of UserDownloads has no ordering requirement
    private ImmutableSet<UserDownload> mDownloadsMemoryCache = ImmutableSet.of();

    /**
     * The given set becomes the cache directly, while the map entries are copied into the mutable
     * master asin map.
     */
    public UserDownloadMemoryCache(@Nonnull final ImmutableMap<String, String> offerAsinToMasterAsinMap,
                                   @Nonnull final ImmutableSet<UserDownload> downloads) {
        Preconditions.checkNotNull(offerAsinToMasterAsinMap, "offerAsinToMasterAsinMap");
        Preconditions.checkNotNull(downloads, "downloads");

        mDownloadsMemoryCache = downloads;
        mMasterAsinMemoryCache.putAll(offerAsinToMasterAsinMap);
        for (final UserDownload u : downloads) {
            mDownloadsLookupMemoryCache.put(u, u);
        }
    }

    private boolean isSameSeason(@Nonnull final UserDownload download,
                                 @Nonnull final UserDownload otherDownload) {
        // Both downloads have season metadata whose season asins share a master asin
        final Optional<UserDownloadMetadata.SeasonMetadata> setSeason = download.getTitleMetadata().getSeasonMetadata();
        final Optional<UserDownloadMetadata.SeasonMetadata> hasSeason = otherDownload.getTitleMetadata().getSeasonMetadata();
        // Objects.equal treats two null lookups as equal, so two season asins that are both
        // missing from the map also count as the same season.
        return setSeason.isPresent() && hasSeason.isPresent() && Objects.equal(mMasterAsinMemoryCache.get(
            setSeason.get().getSeasonAsin()),
                                mMasterAsinMemoryCache.get(hasSeason.get().getSeasonAsin()));
    }

    /**
     * Two asins missing from the map also match here, because both lookups return null.
     */
    private boolean isSameTitle(@Nonnull final UserDownload download,
                                @Nonnull final UserDownload otherDownload) {
        // is title asin to title asin match
        return Objects.equal(mMasterAsinMemoryCache.get(download.getAsin()),
                mMasterAsinMemoryCache.get(otherDownload.getAsin()));
    }

    /**
     * Resolves the master ASIN for each {@link ContentType} and its offers.
     * @return the offer index with the resolved master asin for each {@link ContentType}.
     */
    @Nonnull
    private ImmutableMap<ContentType, OfferIndex> resolveMasterAsinsForDownload(@Nonnull final UserDownload download,
        @Nonnull final ImmutableMultimap<ContentType, OfferId> offerIdsByType) {

        ImmutableMap.Builder<ContentType, OfferIndex> map = ImmutableMap.builder();

        // Each content type yields one master asin shared by all of its offers; multimap keys
        // always carry at least one value, so the set is never empty.
        for (final ContentType type : offerIdsByType.keySet()) {
            final ImmutableSet<OfferId> setOffers = ImmutableSet.copyOf(offerIdsByType.get(type));
            // Reusing a master asin already known for any offer keeps related downloads under one
            // master; for example, if offer B already maps to M, offers A and B of this type both
            // map to M.
            final Optional<String> existingMasterAsin = getExistingMasterAsin(setOffers);

            final String masterAsin;
            if (existingMasterAsin.isPresent()) {
                masterAsin = existingMasterAsin.get();
            } else {
                // Use the first preferred offer id, falling back to the first offer id
                final String firstOfferId = setOffers.iterator().next().getOfferId();
                String preferredOfferId = null;
                for (final OfferId offer : setOffers) {
                    if (offer.isPreferredId()) {
                        preferredOfferId = offer.getOfferId();
                        break;
                    }
                }
                // For example, offers {A, B}, neither mapped and only B preferred, give master B;
                // with no preferred offer, the master is A, the first in iteration order.
                masterAsin = preferredOfferId != null ? preferredOfferId : firstOfferId;
            }
            // Overwrites every offer of the type, including any that earlier mapped to a different
            // master.
            for (final OfferId offer : setOffers) {
                mMasterAsinMemoryCache.put(offer.getOfferId(), masterAsin);
            }
            map.put(type, new OfferIndex(setOffers, masterAsin));
        }

        // The download's own asin must appear among its offers or be mapped already; otherwise
        // this throws, and the map keeps the entries written above.
        Preconditions.checkState(mMasterAsinMemoryCache.containsKey(download.getAsin()),
                "No master asin specified for download: %s", download);

        return map.build();
    }

    @Nonnull
    ImmutableMap<ContentType, OfferIndex> addAndResolve(@Nonnull final UserDownload download,
                                @Nonnull final ImmutableMultimap<ContentType, OfferId> offerIdsByType) {
        // Must run before getDownloadsToUpdate, whose title and season checks read the master
        // asins written here.
        final ImmutableMap<ContentType, OfferIndex> offerIds =
                resolveMasterAsinsForDownload(download, offerIdsByType);

        // Downloads of the same title or season get this download's metadata
        final ImmutableSet<UserDownload> toUpdate = getDownloadsToUpdate(download);
        // update finds each entry through the lookup map, so a rebuilt copy changes the cache only
        // when it equals the cached download.
        for (final UserDownload updatedDownload : toUpdate) {
            update(updatedDownload);
        }
        // Copies the whole set to add one download, so each add costs time linear in the cache
        // size.
        mDownloadsMemoryCache = ImmutableSet.<UserDownload>builder().addAll(mDownloadsMemoryCache).add(download).build();
        mDownloadsLookupMemoryCache.put(download, download);
        return offerIds;
    }

    @Nonnull
    ImmutableSet<UserDownload> getAllDownloads() {
        // The returned set is never mutated; later changes swap the field, so a caller's snapshot
        // stays as it was.
        return mDownloadsMemoryCache;
    }

    // Cached downloads of the same title or season, rebuilt with the given download's metadata
    ImmutableSet<UserDownload> getDownloadsToUpdate(final UserDownload download) {
        final ImmutableSet.Builder<UserDownload> updateToDownloadsBuilder = ImmutableSet.builder();

        // A title match takes precedence: it replaces all title metadata, while a season match
        // keeps the cached download's metadata and swaps in only the season part.
        for (final UserDownload cachedDownload : mDownloadsMemoryCache) {
            if (isSameTitle(download, cachedDownload)) {
                updateToDownloadsBuilder.add(UserDownload.newBuilder(cachedDownload)
                        .setTitleMetadata(download.getTitleMetadata()).build());
            } else if (isSameSeason(download, cachedDownload)) {
                final UserDownloadMetadata cachedDownloadMetadata =
                        UserDownloadMetadata.newBuilder(cachedDownload.getTitleMetadata())
                                .setSeasonMetadata(download.getTitleMetadata().getSeasonMetadata()).build();
                updateToDownloadsBuilder.add(UserDownload.newBuilder(cachedDownload)
                        .setTitleMetadata(cachedDownloadMetadata).build());
            }
        }
        return updateToDownloadsBuilder.build();
    }

    @Nonnull
    Optional<String> getExistingMasterAsin(@Nonnull final ImmutableCollection<OfferId> offerIds) {
        Preconditions.checkNotNull(offerIds, "offerIds");
        // Returns the first mapped offer in iteration order; if offers map to different masters,
        // only that first one is returned.
        for (final OfferId offer : offerIds) {
            final String masterAsin = mMasterAsinMemoryCache.get(offer.getOfferId());
            if (masterAsin != null) {
                return Optional.of(masterAsin);
            }
        }
        return Optional.absent();
    }

    @Nonnull
    Optional<UserDownload> getIfPresent(@Nonnull final UserDownload download) {
        // Returns the stored instance, which can differ from the argument in fields that equality
        // ignores.
        return Optional.fromNullable(mDownloadsLookupMemoryCache.get(download));
    }

    @Nullable
    String getMasterAsin(@Nonnull final String asin) {
        return mMasterAsinMemoryCache.get(asin);
    }

    /**
     * @return true if both title ids are cached and map to the same master asin.
     */
    boolean isAliasTitleIdentifier(@Nonnull final String titleId1,
                                @Nonnull final String titleId2) {
        Preconditions.checkNotNull(titleId1, "titleId1");
        Preconditions.checkNotNull(titleId2, "titleId2");
        // The containsKey checks come first so that the get on titleId1 cannot return null before
        // equals is called.
        return mMasterAsinMemoryCache.containsKey(titleId1)
                && mMasterAsinMemoryCache.containsKey(titleId2)
                && mMasterAsinMemoryCache.get(titleId1).equals(mMasterAsinMemoryCache.get(titleId2));
    }

    /**
     * Returns true even when no equal download was cached.
     */
    boolean remove(@Nonnull final UserDownload download) {
        final ImmutableSet.Builder<UserDownload> updatedDownloadsBuilder = ImmutableSet.builder();
        for (final UserDownload cachedDownload : mDownloadsMemoryCache) {
            // Removal matches by equality, unlike update, which skips the stored instance by
            // reference.
            if (!Objects.equal(cachedDownload, download)) {
                // Keep every download other than the one being removed
                updatedDownloadsBuilder.add(cachedDownload);
            } else {
                DLog.logf("DWNLD Removing %s from memory cache", download.toString());
            }
        }
        mDownloadsMemoryCache = updatedDownloadsBuilder.build();
        mDownloadsLookupMemoryCache.remove(download);
        return true;
    }

    void update(@Nonnull final UserDownload download) {
        final Optional<UserDownload> previousDownload = getIfPresent(download);
        Preconditions2.checkStateWeakly(previousDownload.isPresent(),
                "DWNLD Update cannot add a new download: %s", download);
        // A download with no cached equal is not added here; only existing entries are replaced.
        if (previousDownload.isPresent()) {
            final UserDownload existingDownload = previousDownload.get();

            final ImmutableSet.Builder<UserDownload> updateableDownloadsBuilder = ImmutableSet.builder();
            // The new copy goes in first, so it is the instance kept in the rebuilt set.
            updateableDownloadsBuilder.add(download);
            for (final UserDownload cachedDownload : mDownloadsMemoryCache) {
                // Reference comparison: the incoming download equals the cached one, so this skips
                // exactly the stored instance and keeps the rest.
                if (cachedDownload != existingDownload) {
                    updateableDownloadsBuilder.add(cachedDownload);
                }
            }

            mDownloadsMemoryCache = updateableDownloadsBuilder.build();
            mDownloadsLookupMemoryCache.put(download, download);
        }
    }

    void updateMasterAsinMap(@Nonnull final ImmutableCollection<OfferId> offerIds) {
        /*
         * Fills in missing entries of the asin->master asin map for the given offers, using the master asin
         * already known for any of them.
         */
        Preconditions.checkNotNull(offerIds, "offerIds");
        final Set<String> setMissingMasterAsinOffers = Sets.newHashSet();
        String masterAsin = null;
        for (final OfferId offerId : offerIds) {
            final String offer = offerId.getOfferId();
            final String existingMasterAsin = mMasterAsinMemoryCache.get(offer);
            // The first known master asin wins; for example, offers A→M, B unmapped and C→M leave
            // B mapped to M, and a different value for C only triggers the weak check.
            if (masterAsin == null) {
                masterAsin = existingMasterAsin;
            } else if (existingMasterAsin != null) {
                Preconditions2.checkStateWeakly(masterAsin.equals(existingMasterAsin),
                        "DWNLD Download has two different existing master ASINs in database: %s vs. %s",
                        masterAsin, existingMasterAsin);
            }
            if (existingMasterAsin == null) {
                setMissingMasterAsinOffers.add(offer);
            }
        }
        // When no offer has a known master asin, the map is left unchanged.
        if (masterAsin != null) {
            for (final String missing : setMissingMasterAsinOffers) {
                mMasterAsinMemoryCache.put(missing, masterAsin);
            }
        }
    }
}
