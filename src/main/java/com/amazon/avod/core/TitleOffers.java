package com.amazon.avod.core;

import android.os.Parcel;
import android.os.Parcelable;

import com.amazon.atvplaybackdevice.types.VideoMaterialType;
import com.amazon.avod.core.parser.AudioTrackJSONParser;
import com.amazon.avod.core.purchase.ContentOffer;
import com.amazon.avod.core.util.TitleOfferBetterOfferComparator;
import com.amazon.avod.core.util.TitleOfferFormatTypeComparator;
import com.amazon.avod.core.util.TitleOfferOfferTypeComparatorForPlayback;
import com.amazon.avod.util.DLog;
import com.google.common.base.Function;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableListMultimap;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Ordering;
import com.google.common.primitives.Ints;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * This class holds and organizes a list of Offers corresponding to a Title. 
 */
public class TitleOffers implements Iterable<TitleOffer>, Parcelable {
    /**
     * Offer types and formats that can be bought.
     */
    public static final ImmutableSet<ContentOffer.Type> BUYABLE_TYPES = ImmutableSet.of(
            ContentOffer.Type.PURCHASE,
            ContentOffer.Type.RENTAL);
    
    public static final ImmutableSet<ContentOffer.Format> BUYABLE_FORMATS = ImmutableSet.of(
            ContentOffer.Format.SD,
            ContentOffer.Format.HD,
            ContentOffer.Format.UHD,
            ContentOffer.Format.UHD_HDR);
    
    /**
     * A resolver instance used to resolve Title Offers.
     */
    private static final TitleOfferResolver TITLE_OFFER_RESOLVER = new TitleOfferResolver();
    
    /**
     * Creates {@link TitleOffers} instances from a {@link Parcel}.
     */
    public static final Parcelable.Creator<TitleOffers> CREATOR = new Parcelable.Creator<TitleOffers>() {
        @Override
        @Nonnull
        public TitleOffers createFromParcel(final Parcel in) {
            return new TitleOffers(in);
        }
        
        @Override
        @Nonnull
        public TitleOffers[] newArray(final int size) {
            return new TitleOffers[size];
        }
    };
    
    /**
     * Concrete implementation of {@link Predicate}, which is used for filtering out third party
     * subscriptions that the user does not own.
     */
    private static final Predicate<TitleOffer> IS_UNOWNED_THIRD_PARTY_SUBSCRIPTION = 
            new UnownedThirdPartySubscriptionPredicate();
    
    /**
     * This comparator is used to sort third party subscription offers by their sort keys.
     */
    private static final Ordering<ThirdPartyTitleOffer> THIRD_PARTY_SORT_KEY_ORDERING = new ThirdPartySortKeyOrdering();
    
    /**
     * Mapping of audio group ASINs to the audio languages present in that audio group.
     * Built by {@link #buildMultiTrackAudioMaps()}.
     */
    private ImmutableMap<String, ImmutableListMultimap<String, AudioLanguageAsset>> mAudioAsinAssetMap  = 
            ImmutableMap.of();
    
    /**
     * A list of Title Offers that are available for this Title
     */
    private final List<TitleOffer> mTitleOfferList;
    
    /**
     * Reference to a list of 3P Subscription offers sorted by the server provided sort key. This
     * does not contain owned 3P subscriptions.
     */
    private ImmutableList<ThirdPartyTitleOffer> mSortedUnownedThirdPartySubscriptions;
    
    /**
     * References to some of the Title Offers in the offers list to be later consumed.
     */
    private TitleOffer mBestOwnedBoughtOffer;
    private TitleOffer mBestOwnedViaAmazonSubsOffer;
    private TitleOffer mBestOwnedViaPrimeSubsOffer;
    private TitleOffer mBestOwnedViaAvodOffer;
    private TitleOffer mBestOwnedViaFvodOffer;
    private TitleOffer mBestOwnedOffer;
    private TitleOffer mPlaybackOffer;
    private TitleOffer mDownloadableOffer;
    private String mDownloadASIN;
    private TitleOffer mDownloadOffer;
    private TitleOffer mUnownedPrimeOffer;
    private ThirdPartyTitleOffer mBestOwnedThirdPartySubscriptionOffer;
    
    /**
     * Constructor: simply instantiates 'titleOffersList' that is to be built.
     */
    public TitleOffers() {
        mTitleOfferList = new ArrayList<TitleOffer>();
        mSortedUnownedThirdPartySubscriptions = ImmutableList.of();
    }
    
    /**
     * Create a construction using  a list of offers
     * @param offers a list of offers
     */
    public TitleOffers(@Nonnull final ImmutableList<TitleOffer> offers) {
        // The caller's list is copied into a mutable list so that add can extend it later.
        // normalize then fills every derived field before the instance is used.
        mTitleOfferList = Lists.newArrayList(Preconditions.checkNotNull(offers, "offers"));
        normalize();
    }
    
    /**
     * Constructor: restores the state written by {@link #writeToParcel(Parcel, int)}.
     * 
     * {@link Parcel}
     */
    private TitleOffers(final Parcel in) {
        // this() sets the empty offer list that readTypedList fills, and an empty third party
        // list.
        this();
        // Fields are read in exactly the order writeToParcel writes them; reordering either method
        // without the other corrupts every later field.
        in.readTypedList(mTitleOfferList, TitleOffer.CREATOR);
        mBestOwnedBoughtOffer = in.readParcelable(TitleOffer.class.getClassLoader());
        mBestOwnedViaAmazonSubsOffer = in.readParcelable(TitleOffer.class.getClassLoader());
        mBestOwnedViaPrimeSubsOffer = in.readParcelable(TitleOffer.class.getClassLoader());
        mBestOwnedViaAvodOffer = in.readParcelable(TitleOffer.class.getClassLoader());
        mBestOwnedViaFvodOffer = in.readParcelable(TitleOffer.class.getClassLoader());
        mBestOwnedOffer = in.readParcelable(TitleOffer.class.getClassLoader());
        mPlaybackOffer = in.readParcelable(TitleOffer.class.getClassLoader());
        mDownloadableOffer = in.readParcelable(TitleOffer.class.getClassLoader());
        mDownloadASIN = in.readString();
        mDownloadOffer = in.readParcelable(TitleOffer.class.getClassLoader());
        mBestOwnedThirdPartySubscriptionOffer = 
                in.readParcelable(ThirdPartyTitleOffer.class.getClassLoader());
        mUnownedPrimeOffer = in.readParcelable(TitleOffer.class.getClassLoader());
        final ArrayList<ThirdPartyTitleOffer> sortedThirdPartyTitleOffers = Lists.newArrayList();
        in.readTypedList(sortedThirdPartyTitleOffers, ThirdPartyTitleOffer.CREATOR);
        mSortedUnownedThirdPartySubscriptions = ImmutableList.copyOf(sortedThirdPartyTitleOffers);
    }
    
    
    /**
     * Find the titleId if provided by this offer.
     * @return null if the offer is not valid or if the titleId isn't present, else the titleId
     */
    @Nullable
    private static String getContentAsinIfAvailable(@Nullable final TitleOffer offer) {
        String titleAsin = null;
        
        // Offers that are not implied owned yield no ASIN. Implied ownership is only set by
        // normalize.
        if (offer != null && offer.isImpliedOwned()) {
            if (offer.getItemOwnership() != null) {
                titleAsin = offer.getItemOwnership().getTitleId();
            } else if (offer.isSubscription() || offer.isThirdPartySubscription()) {
                // Subscription offers without an ownership yield no title ASIN.
                titleAsin = null;
            } else {
                // A non-subscription offer without an ownership uses its own offer id as the title
                // ASIN.
                titleAsin = offer.getOfferId();
            }
        }
        
        return titleAsin;
    }
    
    /**
     * Get the Asin of the offer if it is a real ASIN
     */
    @Nullable
    private static String getRealOfferAsin(final TitleOffer offer) {
        String realOfferAsin = offer.getOfferId();
        // Third party subscriptions and these special offer ids don't name the title itself,
        // so the title id is taken from the item ownership instead.
        if (offer.isThirdPartySubscription()
                || Objects.equal(realOfferAsin, "B0043YVHMY")
                || Objects.equal(realOfferAsin, "B009XF0J9A")) {
            // For these offers the result is null when there is no item ownership, and never the
            // offer id.
            final ItemOwnership ownership = offer.getItemOwnership();
            realOfferAsin = null;
            
            if (ownership != null) {
                realOfferAsin = ownership.getTitleId();
            }
        }
        return realOfferAsin;
    }
    
    /**
     * Detects and store off references to the best Avod and subscription and purchase offers for this
     * title, so that they may be consumed later.
     */
    private void populateBestOwnedOfferReferences() {
        // nullsFirst makes a null rank lowest, so max(offer, null) returns the offer and the first
        // owned offer of each kind seeds its field.
        final Ordering<TitleOffer> titleOffersNullsFirst = 
                Ordering.from(new TitleOfferBetterOfferComparator()).nullsFirst();
        // Every reference is cleared first so that a repeated normalize, for example after add,
        // leaves nothing from an earlier offer list.
        mBestOwnedViaAvodOffer = null;
        mBestOwnedViaAmazonSubsOffer = null;
        mBestOwnedBoughtOffer = null;
        mBestOwnedThirdPartySubscriptionOffer = null;
        mBestOwnedOffer = null;
        mBestOwnedViaFvodOffer = null;
        mBestOwnedViaPrimeSubsOffer = null;
        mPlaybackOffer = TITLE_OFFER_RESOLVER.getContentPlaybackOffer(mTitleOfferList);
        mDownloadableOffer = TITLE_OFFER_RESOLVER.getContentDownloadableOffer(mTitleOfferList);
        
        for (final TitleOffer offer : mTitleOfferList) {
            
            // Only owned offers are considered.
            if (offer.isOwned()) {
                if (offer.isAvod()) {
                    // Ordering.max returns its first argument when both are equal, so among
                    // equally ranked offers the later one in the list wins.
                    mBestOwnedViaAvodOffer = titleOffersNullsFirst.max(offer, mBestOwnedViaAvodOffer);
                } else if (offer.isFvod()) {
                    mBestOwnedViaFvodOffer = titleOffersNullsFirst.max(offer, mBestOwnedViaFvodOffer);
                } else if (offer.isSubscription()) {
                    mBestOwnedViaAmazonSubsOffer = 
                            titleOffersNullsFirst.max(offer, mBestOwnedViaAmazonSubsOffer);
                    // A Prime subscription is also counted as an Amazon subscription, so it can
                    // set both fields.
                    if (offer.isPrimeSubscription()) {
                        mBestOwnedViaPrimeSubsOffer = 
                                titleOffersNullsFirst.max(offer, mBestOwnedViaPrimeSubsOffer);
                    }
                } else if (offer.isThirdPartySubscription()) {
                    // The best third party offer is kept wrapped, so its inner TitleOffer is
                    // unwrapped to compare against the candidate.
                    final TitleOffer bestThirdPartyOffer = mBestOwnedThirdPartySubscriptionOffer != null
                            ? titleOffersNullsFirst.max(offer, mBestOwnedThirdPartySubscriptionOffer.mTitleOffer)
                            : offer;
                    
                    mBestOwnedThirdPartySubscriptionOffer = new ThirdPartyTitleOffer(bestThirdPartyOffer);
                } else {
                    // Any other owned offer is treated as bought.
                    mBestOwnedBoughtOffer = titleOffersNullsFirst.max(offer, mBestOwnedBoughtOffer);
                }
                // Every owned offer, whatever its kind, competes for the best overall offer.
                mBestOwnedOffer = titleOffersNullsFirst.max(offer, mBestOwnedOffer);
            }
        }
    }
    
    /**
     * Marks each offer as implied owned when it is owned, or when an owned offer of the same kind
     * has an equal or better format.
     */
    private void populateImpliedOwnership() {
        // Requires the best-owned references to be current, so this runs after
        // populateBestOwnedOfferReferences.
        final Comparator<TitleOffer> betterFormatComparator = new TitleOfferFormatTypeComparator();
        final Comparator<TitleOffer> betterPlaybackOfferComparator =
                new TitleOfferOfferTypeComparatorForPlayback.TitleOfferOfferTypeComparatorForStreamingPlayback();
        
        for (final TitleOffer offer : mTitleOfferList) {
            if (offer.isOwned()) {
                offer.setIsImpliedOwned(true);
            } else {
                TitleOffer betterOwnedOfferType = null;
                // Pick the best owned offer of the same kind to compare against.
                if (offer.isAvod()) {
                    betterOwnedOfferType = mBestOwnedViaAvodOffer;
                } else if (offer.isFvod()) {
                    betterOwnedOfferType = mBestOwnedViaFvodOffer;
                } else if (offer.isPrimeSubscription()) {
                    // Unowned Prime offers are measured against the best owned Amazon subscription
                    // of any kind, not only Prime.
                    betterOwnedOfferType = mBestOwnedViaAmazonSubsOffer;
                } else if (offer.isThirdPartySubscription()) {
                    betterOwnedOfferType = mBestOwnedThirdPartySubscriptionOffer != null
                            ? mBestOwnedThirdPartySubscriptionOffer.mTitleOffer
                            : null;
                } else {
                    // Remaining offers are compared against the best owned bought offer; offers whose
                    // type ranks above it for playback are left unchanged.
                    if (betterPlaybackOfferComparator.compare(mBestOwnedBoughtOffer, offer) < 0) {
                        // Skipping leaves the offer's implied ownership flag as it was before this
                        // call, not cleared.
                        continue;
                    }
                    betterOwnedOfferType = mBestOwnedBoughtOffer;
                }
                
                // An owned offer whose format ranks equal to this offer's is enough to mark it
                // implied owned, because the test is >= 0.
                offer.setIsImpliedOwned(betterFormatComparator.compare(betterOwnedOfferType, offer) >= 0);
            }
        }
    }

    /**
     * Build the sorted list of third party subscription offers, using the unsorted list as input.
     */
    private void populateSortedThirdPartySubscriptions() {
        mSortedUnownedThirdPartySubscriptions = sortedUnownedThirdPartySubscriptionOffers(mTitleOfferList);
    }

    /**
     * Identifies and caches the unowned Prime offer, if present.
     */
    private void populateUnownedPrimeOffer() {
        for (TitleOffer offer : mTitleOfferList) {
            if (offer.isPrimeSubscription() && !offer.isOwned()) {
                mUnownedPrimeOffer = offer;
                break;
            }
        }
    }

    /**
     * Sorts a given list of {@link TitleOffer} objects into a sorted list of {@link ThirdPartyTitleOffer} objects.
     *
     * @param unsorted Title offers whose items are going to be sorted.
     * @return - a list of sorted third party subscription title offers without owned offers
     */
    private static ImmutableList<ThirdPartyTitleOffer> sortedUnownedThirdPartySubscriptionOffers(
            @Nonnull final List<TitleOffer> unsorted) {
        // toSortedSet keeps only one offer for each comparator value, so among offers with equal
        // sort keys only the first one encountered remains.
        return FluentIterable.from(unsorted)
                .filter(IS_UNOWNED_THIRD_PARTY_SUBSCRIPTION)
                .transform(new ThirdPartyTitleOfferFromTitleOffer())
                .toSortedSet(THIRD_PARTY_SORT_KEY_ORDERING)
                .asList();
    }
    
    /**
     * It adds the offer to the offer list.
     * 
     * NOTE: It is the caller's responsibility to call {@link #normalize()} after the set finishes;
     * this is required to ensure that data is consistent before attempting to operate on it.
     */ 
    public void add(final TitleOffer offer) {
        // Duplicates are not checked. Derived fields stay stale until normalize is called.
        mTitleOfferList.add(offer);
    }
    
    /**
     * Generates the map chain of AudioGroup -> AudioLanguage -> AudioAsset to do asset lookups
     * and language selection.
     */
    public void buildMultiTrackAudioMaps() {
        Map<String, ImmutableListMultimap<String, AudioLanguageAsset>> audioAsinAssetMap =
                Maps.newHashMap();
        for (TitleOffer offer : mTitleOfferList) {
            String titleAsin = getRealOfferAsin(offer);
            if (titleAsin == null) {
                continue;
            }
            
            TitleFormat titleFormat = offer.getTitleFormat();
            // Only the first offer with a title format is stored for each ASIN. Offers without a
            // real ASIN or without a format add nothing.
            if (titleFormat != null && !audioAsinAssetMap.containsKey(titleAsin)) {
                audioAsinAssetMap.put(titleAsin, titleFormat.getAudioLanguageAssetMap());
            }
        }
        
        // Until this method runs, the map is empty and every audio group lookup falls back to the
        // empty map.
        mAudioAsinAssetMap = ImmutableMap.copyOf(audioAsinAssetMap);
    }
    
    public int describeContents() {
        return 0;
    }
    
    /**
     * @return - the offer present in the index specified.
     * NOTE: Caller is responsible for ensuring that the index is valid (i.e., not greater than the 
     *       total number of elements in the list.
     */
    public TitleOffer get(final int index) {
        return mTitleOfferList.get(index);
    }
    
    /**
     * Allows extraction of a language to audio track ASIN mapping for a given audio group.
     * @param audioGroupAsin shared ASIN denoting terminal node in the asset tree for mezzanine 
     *                       assets which should be related to the same underlying audio content.
     * @return non-null mapping of Language -> AudioLanguageAsset infomration.
     */
    @Nonnull
    public ImmutableListMultimap<String, AudioLanguageAsset> getAudioLanguageAssetMap(
            final String audioGroupAsin) {
        // Unknown or null group ASINs return the shared empty map instead of null.
        return MoreObjects.firstNonNull(mAudioAsinAssetMap.get(audioGroupAsin),
                AudioTrackJSONParser.EMPTY_MAP);
    }
    
    /**
     * Sums the available download rights of all offers of this title.
     * @return - the total number of available download rights.
     */
    public int getAvailableDownloadRights() {
        // Each offer's rights are added as an int. For example, offers with 2 and 3 rights give 5.
        int numberAvailableRentals = 0;
        
        for (TitleOffer offer : mTitleOfferList) {
            numberAvailableRentals += offer.getAvailableDownloadRights();
        }
        return numberAvailableRentals;
    }
    
    /**
     * @return best owned bought offer. Could be null if the current user does not own the offer.
     */
    public TitleOffer getBestOwnedBoughtOffer() {
        return mBestOwnedBoughtOffer;
    }
    
    /**
     * @return the highest ranking owned offer, or null if no offer is owned.
     */
    @Nullable
    public TitleOffer getBestOwnedOffer() {
        return mBestOwnedOffer;
    }

    /**
     * @return the highest ranking third party subscription offer, or null if none is owned.
     */
    @Nullable
    public ThirdPartyTitleOffer getBestOwnedThirdPartySubscriptionOffer() {
        return mBestOwnedThirdPartySubscriptionOffer;
    }
    
    /**
     * @return best owned subscription offer. Could be null if the current user does not own the offer.
     */
    public TitleOffer getBestOwnedViaAmazonSubsOffer() {
        return mBestOwnedViaAmazonSubsOffer;
    }
    
    /**
     * @return best owned Avod offer. Could be null if the current user does not own the offer.
     */
    public TitleOffer getBestOwnedViaAvodOffer() {
        return mBestOwnedViaAvodOffer;
    }
    
    public TitleOffer getBestOwnedViaFvodOffer() {
        return mBestOwnedViaFvodOffer;
    }
    
    /**
     * @return the best owned Prime subscription offer. If none is owned, returns null.
     */
    public TitleOffer getBestOwnedViaPrimeSubsOffer() {
        return mBestOwnedViaPrimeSubsOffer;
    }

    public ArrayList<TitleOffer> getBuyableUnownedOffers() {
        return Lists.newArrayList(Collections2.filter(mTitleOfferList, new BuyableUnownedPredicate(this)));
    }
    
    /**
     * @return the stored download ASIN if present, otherwise the ASIN of the content download offer,
     * or null if none is available.
     */
    @Nullable
    public String getContentDownloadASIN() {
        // The stored download ASIN takes precedence. Otherwise the ASIN comes from the download
        // offer only if it is implied owned.
        if (mDownloadASIN != null) {
            return mDownloadASIN;
        }
        TitleOffer downloadableOffer = getContentDownloadOffer();
        return downloadableOffer == null ? null : getContentAsinIfAvailable(downloadableOffer);
    }
    
    /**
     * Consumers must still check the number remaining of the offer to decide which offer is best to use.
     * @return the stored download offer if present, otherwise the resolved downloadable offer, or null.
     */
    @Nullable
    public TitleOffer getContentDownloadOffer() {
        TitleOffer offer;
        if (mDownloadOffer != null) {
            offer = mDownloadOffer;
        } else if (mDownloadableOffer == null) {
            DLog.devf("Download offer not present");
            offer = null;
        } else {
            offer = mDownloadableOffer;
        }
        
        return offer;
    }
    
    @Nullable
    public String getContentPlaybackASIN() {
        // A download offer is preferred over the streaming offer. The result is still null if the
        // chosen offer is not implied owned.
        return getContentAsinIfAvailable(getDownloadOffer().or(getStreamingOffer()).orNull());
    }
    
    /**
     * It finds and returns the time stamp of the latest (in terms of order date) offer among the
     * non-subscription offers that have an item ownership with an order date.
     * @return : if a valid latest order date could be found
     *           -1 if not. 
     */
    public long getLatestOrderDate() {
        // -1 is returned when no qualifying offer exists. Order dates of zero or below are
        // ignored, so -1 can never be confused with a real date.
        long latestOrderDate = -1L;
        
        for (TitleOffer offer : mTitleOfferList) {
            final ItemOwnership ownership = offer.getItemOwnership();
            // Subscription and third party subscription orders are excluded even when they carry
            // an ownership with a date.
            if (!offer.isSubscription() && !offer.isThirdPartySubscription() && ownership != null
                    && ownership.getOrderDate() > 0L && ownership.getOrderDate() > latestOrderDate) {
                latestOrderDate = ownership.getOrderDate();
            }
        }
        
        return latestOrderDate;
    }
    
    /**
     * @return the offer level download rights of the first Prime subscription offer, or 0 if there
     * is no Prime subscription offer.
     */
    public int getPrimeAvailableDownloadRights() {
        // Only the first Prime subscription offer in list order is used, whether or not it is
        // owned.
        for (final TitleOffer offer : mTitleOfferList) {
            if (offer.isPrimeSubscription()) {
                return offer.getAvailableOfferLevelDownloadRights();
            }
        }
        return 0;
    }

    /**
     * @return - a list of third party subscription title offers sorted by the server provided sort keys.
     */
    @Nonnull
    public ImmutableList<ThirdPartyTitleOffer> getSortedUnownedThirdPartySubscriptions() {
        return mSortedUnownedThirdPartySubscriptions;
    }

    @Nonnull
    public Optional<TitleOffer> getStreamingOffer() {
        return Optional.fromNullable(mPlaybackOffer);
    }

    @Nonnull
    public Optional<TitleOffer> getDownloadOffer() {
        return Optional.fromNullable(mDownloadOffer);
    }

    @Nonnull
    public Optional<TitleOffer> getUnownedPrimeOffer() {
        return Optional.fromNullable(mUnownedPrimeOffer);
    }

    
    /**
     * @return The Video Material Type of the streaming offer, or absent if there is none.
     */
    @Nonnull 
    public Optional<VideoMaterialType> getVideoMaterialType() {
        Optional<TitleOffer> titleOffer = getStreamingOffer();
        // Absent both when there is no streaming offer and when that offer has no material type.
        return titleOffer.isPresent() ? titleOffer.get().getVideoMaterialType() : Optional.<VideoMaterialType>absent();
    }

    /**
     * @return true if there exists a valid purchase, rental, avod or subscription offer
     */
    public boolean hasOwnableOffers() {
        return hasValidBuyableOffer() || hasValidSubscriptionOffer() || hasValidAvodOffer();
    }
    
    /**
     * @return - true, if there exists at least one Valid Avod offer; else false.
     */
    public boolean hasValidAvodOffer() {
        for (final TitleOffer offer : mTitleOfferList) {
            if (offer.isAvod()) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * @return true if there exists a valid purchase or rental offer; else return false.
     */
    public boolean hasValidBuyableOffer() {
        return hasValidPurchaseOffer() || hasValidRentalOffer();
    }

    /**
     * @return - true, if the current user owns a Prime subscription offer for the title
     *         - false, if not
     */
    public boolean hasValidOwnedPrimeSubscriptionOffer() {
        // Reflects state only as of the last normalize.
        return mBestOwnedViaPrimeSubsOffer != null;
    }
    
    /**
     * It checks whether there is an offer for Prime subscription. Please note that this
     * does not take into account whether the offer has an ownership attached to it.
     * @return - true, if there exists at least one Prime subscription offer else false.
     */
    public boolean hasValidPrimeSubscriptionOffer() {
        for (TitleOffer offer : mTitleOfferList) {
            if (offer.isPrimeSubscription()) {
                return true;
            }
        }
        
        return false;
    }
    
    /**
     * @return - true, if at least one buyable puchase offer is available; else return false.
     */
    public boolean hasValidPurchaseOffer() {
        for (TitleOffer offer : mTitleOfferList) {
            if (offer.isBuyable() && offer.isPurchase()) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * @return - true, if at least one buyable rental offer is available; else return false.
     */
    public boolean hasValidRentalOffer() {
        for (TitleOffer offer : mTitleOfferList) {
            if (offer.isBuyable() && offer.isRental()) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * @return - true, if at least one subscription offer is available; else return false.
     */
    public boolean hasValidSubscriptionOffer() {
        for (TitleOffer offer : mTitleOfferList) {
            if (offer.isSubscription()) {
                return true;
            }
        }
        return false;
    }

    public boolean hasValidThirdPartySubscriptionOffer() {
        for (TitleOffer offer : mTitleOfferList) {
            if (offer.isThirdPartySubscription()) {
                return true;
            }
        }
        return false;
    }
    
    @Override
    public Iterator<TitleOffer> iterator() {
        // The iterator cannot remove items; remove throws UnsupportedOperationException.
        return Collections.unmodifiableCollection(mTitleOfferList).iterator();
    }
    
    /**
     * Recomputes the best owned offers, implied ownership, the sorted unowned third party
     * subscriptions and the unowned Prime offer.
     */
    public void normalize() {
        // Order matters. populateImpliedOwnership reads the best-owned references set by
        // populateBestOwnedOfferReferences, so it must run after it.
        populateBestOwnedOfferReferences();
        populateImpliedOwnership();
        populateSortedThirdPartySubscriptions();
        populateUnownedPrimeOffer();
    }
    
    /**
     * Removes the download offer and the download ASIN so that they are no longer used.
     */
    public void removeContentDownloadOffer() {
        // getContentDownloadOffer then falls back to the resolved downloadable offer, which is
        // left unchanged.
        mDownloadOffer = null;
        mDownloadASIN = null;
    }
    
    /**
     * It fills the title asin id for all the different TitleOffer objects held by this object.
     * @param asin: asin to be filled
     */
    public void setTitleId(@Nonnull final String asin) {
        // The null check runs first, so no offer is changed when asin is null. An empty list makes
        // this a no-op.
        Preconditions.checkNotNull(asin, "titleId");
        for (TitleOffer offer : mTitleOfferList) {
            offer.setTitleId(asin);
        }        
    }
    
    /**
     * @return - the total number of title offers for a particular title.
     */ 
    public int size() {
        return mTitleOfferList.size();
    }
    
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        String bestOwnedBoughtOfferAsin = 
                getBestOwnedBoughtOffer() == null ? null : getBestOwnedBoughtOffer().getOfferId();
        
        sb.append("BestOwnedBoughtOfferAsin: ").append(bestOwnedBoughtOfferAsin);
        sb.append(", TitleOfferList: ");
        
        for (TitleOffer offer : mTitleOfferList) {
            // Offers are appended with no separator between them.
            sb.append(offer);
        }
        
        return sb.toString();
    }
    
    public void writeToParcel(final Parcel out, final int flags) {
        out.writeTypedList(mTitleOfferList);
        out.writeParcelable(mBestOwnedBoughtOffer, 0);
        out.writeParcelable(mBestOwnedViaAmazonSubsOffer, 0);
        out.writeParcelable(mBestOwnedViaPrimeSubsOffer, 0);
        out.writeParcelable(mBestOwnedViaAvodOffer, 0);
        out.writeParcelable(mBestOwnedViaFvodOffer, 0);
        out.writeParcelable(mBestOwnedOffer, 0);
        out.writeParcelable(mPlaybackOffer, 0);
        out.writeParcelable(mDownloadableOffer, 0);
        out.writeString(mDownloadASIN);
        out.writeParcelable(mDownloadOffer, 0);
        out.writeParcelable(mBestOwnedThirdPartySubscriptionOffer, 0);
        out.writeParcelable(mUnownedPrimeOffer, 0);
        // Written last, so the Parcel constructor must read it last.
        out.writeTypedList(mSortedUnownedThirdPartySubscriptions);
    }

    private static class UnownedThirdPartySubscriptionPredicate implements Predicate<TitleOffer> {
        @Override
        public boolean apply(final TitleOffer input) {
            return input.isThirdPartySubscription() && !input.isOwned();
        }
    }

    @SuppressFBWarnings(value = "SE_COMPARATOR_SHOULD_BE_SERIALIZABLE",
            justification = "No need to implement serializable here")
    private static class ThirdPartySortKeyOrdering extends Ordering<ThirdPartyTitleOffer> {
        @Override
        public int compare(@Nullable final ThirdPartyTitleOffer left,
                @Nullable final ThirdPartyTitleOffer right) {
            // A null offer gets Integer.MAX_VALUE as its key, so it sorts after every real sort
            // key.
            final int leftValue = left == null ? Integer.MAX_VALUE : left.mThirdPartyOfferDetails.mSortKey;
            final int rightValue = right == null ? Integer.MAX_VALUE : right.mThirdPartyOfferDetails.mSortKey;
            return Ints.compare(leftValue, rightValue);
        }
    }

    private static class ThirdPartyTitleOfferFromTitleOffer
            implements Function<TitleOffer, ThirdPartyTitleOffer> {
        @Override
        public ThirdPartyTitleOffer apply(@Nonnull final TitleOffer input) {
            return new ThirdPartyTitleOffer(input);
        }
    }

    public static class ThirdPartyTitleOffer implements Parcelable {
        public static final Parcelable.Creator<ThirdPartyTitleOffer> CREATOR =
                new Parcelable.Creator<ThirdPartyTitleOffer>() {
                    @Override
                    @Nonnull
                    public ThirdPartyTitleOffer createFromParcel(final Parcel in) {
                        return new ThirdPartyTitleOffer(in);
                    }

                    @Override
                    @Nonnull
                    public ThirdPartyTitleOffer[] newArray(final int size) {
                        return new ThirdPartyTitleOffer[size];
                    }
                };

        public final TitleOffer mTitleOffer;
        public final TitleOffer.ThirdPartyOfferDetails mThirdPartyOfferDetails;

        private ThirdPartyTitleOffer(@Nonnull final Parcel in) {
            this((TitleOffer)in.readParcelable(TitleOffer.class.getClassLoader()));
        }

        private ThirdPartyTitleOffer(@Nonnull final TitleOffer titleOffer) {
            mTitleOffer = titleOffer;
            // Every offer wrapped here must carry third party offer details. The sort key and the
            // offer id used for ordering and equality come from them.
            mThirdPartyOfferDetails = titleOffer.getThirdPartyOfferDetails().get();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public boolean equals(final Object other) {
            boolean isEqual;
            if (this == other) {
                isEqual = true;
            } else if (other instanceof ThirdPartyTitleOffer) {
                final ThirdPartyTitleOffer otherThirdPartyTitleOffer = (ThirdPartyTitleOffer) other;
                // Equality and hashCode both use only the third party offer id. Two wrappers
                // around different TitleOffers with the same id are equal.
                isEqual = Objects.equal(this.mThirdPartyOfferDetails.mOfferId, otherThirdPartyTitleOffer.mThirdPartyOfferDetails.mOfferId);
            } else {
                isEqual = false;
            }

            return isEqual;
        }

        @Override
        public int hashCode() {
            return mThirdPartyOfferDetails.mOfferId.hashCode();
        }

        @Override
        public void writeToParcel(final Parcel out, final int flags) {
            // Only the TitleOffer is written. The offer details are rebuilt from it when read
            // back.
            out.writeParcelable(mTitleOffer, 0);
        }
    }
}
