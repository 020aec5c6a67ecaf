/*
 * Builds the record of one offer for a title from one of three sources: a JSON object, the fluent
 * Builder, or an Android Parcel. It then answers questions about it: offer kind, video format,
 * ownership, download rights and ad treatment. The JSON and Builder constructors follow the same
 * path. A third-party subscription without valid details stops construction early with the failure
 * flag set. Ownership then decides implied ownership, and an ad treatment is injected for
 * ad-supported offers and, when AdsConfig allows, for Prime offers. writeToParcel and the Parcel
 * constructor must write and read the fields in the same order.
 */
package com.amazon.avod.core;

import android.os.Parcel;
import android.os.Parcelable;

import com.amazon.atvplaybackdevice.types.VideoMaterialType;
import com.amazon.avod.ads.AdsConfig;
import com.amazon.avod.core.constants.ContentType;
import com.amazon.avod.core.parser.AudioTrackJSONParser;
import com.amazon.avod.util.DLog;
import com.amazon.avod.playback.util.Preconditions2;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableListMultimap;

import java.util.EnumMap;
import java.util.Map;

import javax.annotation.Nonnegative;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents information about an Offer (e.g. a "Purchase" option) for an Item (e.g. a Title).
 */
public class TitleOffer implements Parcelable {

    /**
     * Content type string that is mapped to {@link ContentType#SEASON}.
     */
    private static final String SEASON_PASS = "SEASON_PASS";

    /**
     * parseNonCaseSensitive compares the input against each constant name ignoring case, so
     * "DOWNLOAD" or "download" both give Download.
     */
    public enum ConsumptionType { Download, Streaming; public static ConsumptionType parseNonCaseSensitive(final String name) {
        for (final ConsumptionType val : ConsumptionType.values()) {
            if (val.name().equalsIgnoreCase(name)) {
                return val;
            }
        }
        // An unknown name gives null, and so does a null name, because equalsIgnoreCase(null) is
        // false; callers treat null as "could not parse".
        return null;
    }
    }

    /**
     * Represents the part of a third-party offer that describes the offer itself: its sort key, offer id,
     * display name and optional description.
     */
    public static class ThirdPartyOfferDetails implements Parcelable {
        /**
         * Built only through the private Builder, so the three-argument constructor is where the
         * sort key and strings are checked; the Parcel path copies whatever values it reads
         * without rechecking them.
         */
        public final int mSortKey;
        public final String mOfferId;
        public final String mDisplayName;
        public final Optional<String> mDescription;

        /**
         * Private, so only TitleOffer's own parsing code and the CREATOR can create details
         * instances.
         */
        private static class Builder {
            private final int mSortKey;
            private final String mOfferId;
            private final String mDisplayName;
            private Optional<String> mDescription = Optional.absent();

            /**
             * Guava's checkNotNull throws NullPointerException for a null id or name; the sort key
             * goes through Preconditions2's non-negative check.
             */
            private Builder(@Nonnegative final int sortKey, @Nonnull final String offerId, @Nonnull final String displayName) {
                mSortKey = Preconditions2.checkNonNegative(sortKey, "sortKey");
                mOfferId = Preconditions.checkNotNull(offerId, "offerId");
                mDisplayName = Preconditions.checkNotNull(displayName, "displayName");
            }

            private Builder setDescription(@Nonnull final Optional<String> description) {
                mDescription = description;
                return this;
            }

            /**
             * Reads the fields in the exact order writeToParcel writes them; a null description
             * string becomes an absent Optional.
             */
            private Builder(final Parcel source) {
                mSortKey = source.readInt();
                mOfferId = source.readString();
                mDisplayName = source.readString();
                mDescription = Optional.fromNullable(source.readString());
            }

            private ThirdPartyOfferDetails build() {
                return new ThirdPartyOfferDetails(this);
            }
        }

        private ThirdPartyOfferDetails(final Builder builder) {
            mSortKey = builder.mSortKey;
            mOfferId = builder.mOfferId;
            mDisplayName = builder.mDisplayName;
            mDescription = builder.mDescription;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(final Parcel dest, final int flags) {
            // Field order here must match Builder(Parcel): sort key, offer id, display name, then
            // description, with an absent description written as null.
            dest.writeInt(mSortKey);
            dest.writeString(mOfferId);
            dest.writeString(mDisplayName);
            dest.writeString(mDescription.orNull());
        }

        /**
         * Unparcels through the Builder so that the Parcel path and the parsing path share one
         * constructor.
         */
        public static final Parcelable.Creator<ThirdPartyOfferDetails> CREATOR = new Parcelable.Creator<ThirdPartyOfferDetails>() {
            @Override
            public ThirdPartyOfferDetails createFromParcel(final Parcel source) {
                return new Builder(source).build();
            }

            @Override
            public ThirdPartyOfferDetails[] newArray(final int size) {
                return new ThirdPartyOfferDetails[size];
            }
        };

    }

    /**
     * Starts a Builder whose build() returns null until both an offer type and a video quality are
     * set.
     */
    public static Builder newBuilder() {
        return new Builder();
    }


    /**
     * Captured from the singleton when the instance is created; consulted only to decide whether
     * Prime offers get a PrimePreRoll ad treatment.
     */
    private final AdsConfig mAdsConfig = AdsConfig.getInstance();

    /**
     * Neither the JSON nor the Builder constructor sets this field, so it stays null until
     * setTitleId is called, unless it came from a Parcel or the test constructor.
     */
    private String mTitleId                             = null;
    private String mOfferType                           = null;
    private String mOfferId                             = null;

    private boolean mBuyable                            = false;
    private Optional<String> mPurchaseButtonText        = Optional.absent();
    private Optional<String> mPurchaseButtonDescription = Optional.absent();
    /**
     * -1 means no expiry term was given; the JSON constructor keeps -1 when the term object or its
     * valueMillis key is missing.
     */
    private long mExpiryFromPurchase                    = -1;
    private long mExpiryFromStart                       = -1;
    /**
     * -1.0 unless a price arrives through the Builder or a Parcel; the JSON constructor never sets
     * it.
     */
    private double mPrice                               = -1.0;
    private boolean mIsImpliedOwned                     = false;
    private Optional<String> mCurrencyCode              = Optional.absent();
    private Optional<String> mLogoUrl                   = Optional.absent();

    /**
     * True whenever the JSON carried a consumptionTypes array, even if every entry was skipped.
     * For example, "consumptionTypes": [] gives true with an empty terms map.
     */
    private boolean mHasConsumptionTypes        = false;
    private boolean mIsFreeTvod                 = false;

    /**
     * If a given instance doesn't contain information for a third-party subscription, then the details
     * will be absent. If it contains information for a third-party subscription, then they will
     * contain the associated ThirdPartyOfferDetails instance.
     *
     * If a parsing error occurs, then the details will be absent, and mThirdPartyDetailsParsingFailed
     * will be set.
     */
    private boolean mThirdPartyDetailsParsingFailed = false;
    /**
     * Present only for SUBSCRIPTION_3_P offers whose details passed validation;
     * isThirdPartySubscription reads this field alone.
     */
    private Optional<ThirdPartyOfferDetails> mThirdPartyOfferDetails = Optional.absent();

    private Optional<VideoMaterialType> mVideoMaterialType = Optional.absent();


    /**
     * A restricted TitleOffer carries no ownership and is never buyable or implied owned.
     */
    private boolean mIsRestricted                       = false;
    /**
     * An EnumMap iterates in enum declaration order, so writeToParcel always emits Download before
     * Streaming, and a type appears at most once.
     */
    private final Map<ConsumptionType, ConsumptionTypeTerms> mConsumptionTypeTerms 
                                                        = new EnumMap<ConsumptionType, ConsumptionTypeTerms>(ConsumptionType.class);

    /**
     * -1 when the JSON has no offerEnd key or the Builder's date was left at its default.
     */
    private long mOfferEnd                              = -1;
    private TitleFormat mTitleFormat                    = null;
    private ItemOwnership mItemOwnership                = null;
    private Optional<String> mAdTreatment               = Optional.absent();
    private Optional<ContentType> mContentType          = Optional.absent();


    /**
     * Mirror of writeToParcel; every read must stay in the same position as its matching write, or
     * later fields will decode from the wrong bytes.
     */
    private TitleOffer(@Nonnull final Parcel in) {
        mTitleId        = in.readString();
        mIsRestricted   = in.readInt() == 1;
        mOfferType      = in.readString();
        mOfferId        = in.readString();

        mBuyable                    = in.readInt() == 1;
        mPurchaseButtonText         = Optional.fromNullable(in.readString());
        mPurchaseButtonDescription  = Optional.fromNullable(in.readString());
        mPrice                      = in.readDouble();
        mCurrencyCode               = Optional.fromNullable(in.readString());
        mExpiryFromPurchase         = in.readLong();
        mExpiryFromStart            = in.readLong();
        mIsImpliedOwned             = in.readInt() == 1;

        mHasConsumptionTypes        = in.readInt() == 1;

        // The map is stored as a count followed by that many name/terms pairs.
        int consumptMapSize = in.readInt();
        for (int ii = 0; ii < consumptMapSize; ii++) {
            final String rightString = in.readString();
            final ConsumptionTypeTerms rightDetails =
                                        in.readParcelable(ConsumptionTypeTerms.class.getClassLoader());

            // valueOf needs the exact constant name, which is what writeToParcel writes via
            // name().
            mConsumptionTypeTerms.put(ConsumptionType.valueOf(rightString), rightDetails);
        }

        mOfferEnd         = in.readLong();
        mAdTreatment      = Optional.fromNullable(in.readString());
        mTitleFormat      = in.readParcelable(TitleFormat.class.getClassLoader());
        mItemOwnership    = in.readParcelable(ItemOwnership.class.getClassLoader());
        // A null written for absent details reads back as null and becomes absent again, so
        // isThirdPartySubscription survives the round trip.
        mThirdPartyOfferDetails = Optional.fromNullable(in.readParcelable(ThirdPartyOfferDetails.class.getClassLoader()));
        mLogoUrl          = Optional.fromNullable(in.readString());
        final String videoMaterialTypeValue = in.readString();
        // A null string means no material type; otherwise forValue reverses the getValue string
        // that writeToParcel wrote.
        mVideoMaterialType = Optional.fromNullable(videoMaterialTypeValue == null ? null : VideoMaterialType.forValue(videoMaterialTypeValue));
        final String contentTypeName = in.readString();
        // ContentType is restored by valueOf from the name() string written, with null meaning
        // absent.
        mContentType = Optional.fromNullable(contentTypeName == null ? null : ContentType.valueOf(contentTypeName));
        mIsFreeTvod = in.readInt() == 1;
    }

    /**
     * Same as the three-argument form with isRestricted false.
     */
    public TitleOffer(final TitleFormat titleFormat, final JSONObject json) {
        this(titleFormat, json, false);
    }

    /**
     * This constructor will parse an offer from a JSON object.<br>
     * If the parameter isRestricted=true, then this TitleOffer object will carry no ownership
     * and will not be buyable.
     */
    public TitleOffer(final TitleFormat titleFormat, final JSONObject json, final boolean isRestricted) {
        // Set first so the buyable and ownership steps below can read isRestricted.
        mIsRestricted = isRestricted;
        mTitleFormat = titleFormat;

        // A missing offerType key leaves the type null, and none of the offer-kind checks below
        // match it.
        mOfferType  = json.optString("offerType", null);

        // Process AD_SUPPORTED offer type. Replace it with "FREE" for free ads.
        if ("AD_SUPPORTED".equals(mOfferType)) {
            // When isFVOD is true the type becomes FREE. isFvod then returns true, isAvod returns
            // false, and the FirstEpisodeFree injection below no longer applies.
            if (json.optBoolean("isFVOD", false)) {
                mOfferType = "FREE";
            }
        } else if ("SUBSCRIPTION_3_P".equals(mOfferType)) {
            // Stores the result even when it is absent, so isThirdPartySubscription reflects the
            // parse outcome.
            final Optional<ThirdPartyOfferDetails> parsedDetails = parseThirdPartyOfferDetails(json);
            mThirdPartyOfferDetails = parsedDetails;

            if (!mThirdPartyOfferDetails.isPresent()) {
                mThirdPartyDetailsParsingFailed = true;
                // The early return leaves the offer id null, the offer not buyable, no ownership
                // and no ad treatment; only the type, the title format, the restriction flag and
                // possibly the logo URL are set.
                return;
            }
        }

        mOfferId = json.optString("asin", null);
        // Enforces that only third-party subscriptions may lack an asin; how a failed check is
        // reported is up to Preconditions2.
        Preconditions2.checkArgumentWeakly(mOfferId != null || isThirdPartySubscription(),
                "Non-3p-subs must have an offer identifier, got asin %s and 3p sub %b",
                mOfferId, isThirdPartySubscription());

        // A restricted offer is never buyable, whatever the JSON says.
        mBuyable                    = !isRestricted && json.optBoolean("buyable", false);
        mPurchaseButtonText         = Optional.fromNullable(json.optString("purchaseButtonText", null));
        mPurchaseButtonDescription  = Optional.fromNullable(json.optString("purchaseButtonDescription", null));

        final JSONObject expiryFromPurchase = json.optJSONObject("rentalExpiryTermFromPurchase");
        if (expiryFromPurchase != null) {
            mExpiryFromPurchase = expiryFromPurchase.optLong("valueMillis", -1);
        }

        final JSONObject expiryFromStart = json.optJSONObject("rentalExpiryTermFromStart");
        if (expiryFromStart != null) {
            mExpiryFromStart = expiryFromStart.optLong("valueMillis", -1);
        }

        final JSONObject itemOwnership = json.optJSONObject("ownership");
        if (itemOwnership != null) {
            // A restricted offer drops any ownership in the JSON, which also makes isOwned and the
            // implied-owned flag false.
            mItemOwnership = isRestricted ? null : new ItemOwnership(itemOwnership);
        }
        // Must come after the ownership assignment, because isOwned only checks whether
        // mItemOwnership is non-null.
        mIsImpliedOwned = isOwned();

        final JSONArray consumptionTypes = json.optJSONArray("consumptionTypes");
        if (consumptionTypes != null) {
            mHasConsumptionTypes = true;
            // Entries go into mConsumptionTypeTerms one by one; bad entries are skipped rather
            // than failing the whole offer.
            parseConsumptionTypes(consumptionTypes);
        }

        mOfferEnd = json.optLong("offerEnd", -1);

        // Strings.emptyToNull turns an empty adTreatment string into absent, and only an absent
        // treatment lets the injection below apply.
        mAdTreatment = Optional.fromNullable(Strings.emptyToNull(
                json.optString("adTreatment", CoreConstants.AD_TREATMENT_NONE)));

        // Inject ad treatments for AVOD offers and, if configured, for Prime offers.
        if (Objects.equal("AD_SUPPORTED", mOfferType) && !mAdTreatment.isPresent()) {
            // This step runs after mOfferId is assigned because isPrimeSubscription reads the
            // offer id.
            mAdTreatment = Optional.of("FirstEpisodeFree");

        } else if(isPrimeSubscription() && !mAdTreatment.isPresent()){
            // A Prime offer gets PrimePreRoll only when AdsConfig enables it; otherwise its
            // treatment stays absent.
            if (mAdsConfig.shouldIncludePrimePrerollAdsOnAllPrimeOffers()) {
                mAdTreatment = Optional.of("PrimePreRoll");
            }
        }

        // On parsed instances, contentType is never present.
        mContentType = Optional.absent();
    }

    /**
     * Construct an instance of {@code TitleOffer} from a {@code TitleOffer.Builder}.
     */
    public TitleOffer(@Nonnull final Builder builder) {
        // Guava throws NullPointerException here, and again for a missing offer type or video
        // quality. Builder.build() already returns null in those cases, so they are reached only
        // through direct construction.
        Preconditions.checkNotNull(builder, "builder");

        // Required parameters
        mOfferType = Preconditions.checkNotNull(builder.mOfferType, "offerType");
        final String videoQuality = Preconditions.checkNotNull(builder.mVideoQuality, "videoQuality");

        // Optional text
        mPurchaseButtonText = builder.mPurchaseButtonText;
        mPurchaseButtonDescription = builder.mPurchaseButtonDescription;

        // Only third-party subscriptions copy the details; for any other type the details stay
        // absent even if they were set on the Builder.
        if ("SUBSCRIPTION_3_P".equals(mOfferType)) {
            mThirdPartyOfferDetails = builder.mThirdPartyOfferDetails;
            mThirdPartyDetailsParsingFailed = builder.mThirdPartyDetailsParsingFailed;

            // The Builder's failure flag starts as true. So a SUBSCRIPTION_3_P Builder without
            // setThirdPartyOfferDetails(present) returns here, with only the type and purchase
            // button text set.
            if (mThirdPartyDetailsParsingFailed) {
                // Without third-party details the remaining fields can't be constructed
                return;
            }
        }

        // EMPTY_AUDIO_LANGUAGE_MAP is a static field, initialized when the class loads and before
        // any instance exists, so its position lower in the file does not matter.
        mTitleFormat = new TitleFormat(videoQuality, EMPTY_AUDIO_LANGUAGE_MAP);

        // The Builder defaults the offer id to DEFAULT_STRING rather than absent, so this is null
        // only after setOfferId(null).
        mOfferId = builder.mOfferId.orNull();
        Preconditions2.checkArgumentWeakly(mOfferId != null || isThirdPartySubscription(),
                "Non-3p-subs must have an offer identifier, got offerId %s and 3p sub %b",
                mOfferId, isThirdPartySubscription());

        mExpiryFromPurchase = builder.mRentalDurationFromPurchase;
        mExpiryFromStart    = builder.mRentalDurationFromFirstPlay;

        // Ownership is taken only when the Builder marks the item owned and names a consumption
        // type. The terms map gets that single type with ANY terms, and only if an ownership
        // object was supplied.
        if (builder.mIsItemOwned && builder.mConsumptionType.isPresent()) {
            mItemOwnership = builder.mItemOwnership.orNull();

            if(mItemOwnership != null) {
                mHasConsumptionTypes = true;
                mConsumptionTypeTerms.put(builder.mConsumptionType.get(), ConsumptionTypeTerms.ANY);
            }
        }

        mContentType = builder.mContentType;
        mIsFreeTvod = builder.mIsFreeTvod;

        // Inject ad treatments for AVOD offers and, if configured, for Prime offers.
        mAdTreatment = Optional.absent();
        // mAdTreatment was just reset to absent, so an AD_SUPPORTED type always gets
        // FirstEpisodeFree and a Prime subscription gets PrimePreRoll only when AdsConfig allows.
        if (Objects.equal("AD_SUPPORTED", mOfferType) && !mAdTreatment.isPresent()) {
            mAdTreatment = Optional.of("FirstEpisodeFree");
        } else if(isPrimeSubscription() && !mAdTreatment.isPresent() &&
                mAdsConfig.shouldIncludePrimePrerollAdsOnAllPrimeOffers()){
            mAdTreatment = Optional.of("PrimePreRoll");
        }

        mBuyable = builder.mIsBuyable;
        // Follows the ownership step above, so implied ownership is true exactly when the Builder
        // supplied ownership together with a consumption type.
        mIsImpliedOwned = isOwned();
        mOfferEnd = builder.mOfferEndDate;
        mLogoUrl = builder.mLogoUrl;
        mVideoMaterialType = builder.mVideoMaterialType;
        mPrice = builder.mPrice;
        mCurrencyCode = builder.mCurrencyCode;
        // Builder-made offers are never restricted.
        mIsRestricted = false;
    }

    /**
     * A package-private convenience constructor for tests. Prefer {@code TitleOffer.Builder}.
     */
    @VisibleForTesting
    TitleOffer(@Nonnull final String titleId, @Nonnull final String offerType,
            @Nonnull final String offerId, final boolean isBuyable,
            @Nonnull final String purchaseButtonText, @Nonnull final String purchaseButtonDescription,
            final long durationFromPurchase, final long durationFromFirstPlay,
            final long offerEndDate, @Nonnull final String logoUrl) {

        // The test constructor sets only these fields; title format, ownership, ad treatment and
        // consumption terms keep their defaults, so format checks such as isHD return false.
        mTitleId = Preconditions.checkNotNull(titleId, "titleId");
        mOfferType = Preconditions.checkNotNull(offerType, "offerType");

        mOfferId = Preconditions.checkNotNull(offerId, "offerId");
        mBuyable = isBuyable;
        mPurchaseButtonText = Optional.of(Preconditions.checkNotNull(purchaseButtonText, "purchaseButtonText"));
        mPurchaseButtonDescription = Optional.of(Preconditions.checkNotNull(purchaseButtonDescription, "purchaseButtonDescription"));
        mExpiryFromPurchase = durationFromPurchase;
        mExpiryFromStart = durationFromFirstPlay;
        mOfferEnd = offerEndDate;
        mLogoUrl = Optional.of(Preconditions.checkNotNull(logoUrl, "logoUrl"));
    }

    /**
     * Converts the provided values into a {@code ThirdPartyOfferDetails} if possible.
     */
    public static @Nonnull Optional<ThirdPartyOfferDetails> createThirdPartyOfferDetailsFromParsedContent(
            @Nonnull final String parsedId, @Nonnull final String parsedName, @Nonnegative final int sortKey,
            @Nullable final String description){
        // The non-negative check and the null checks run first; after them, an empty id or name
        // still yields absent instead of throwing.
        Preconditions2.checkNonNegative(sortKey, "sortKey");
        final String id = Preconditions.checkNotNull(parsedId, "parsedId");
        final String name = Preconditions.checkNotNull(parsedName, "parsedName");
        final Optional<String> desc = Optional.fromNullable(description);

        if (Strings.isNullOrEmpty(id) || Strings.isNullOrEmpty(name) || sortKey < 0) {
            DLog.errorf("Third party offer lacks an offerId, displayName, or non-negative sortKey.");
            return Optional.absent();
        } else {
            // A null description becomes an absent Optional inside the details.
            return Optional.of(new ThirdPartyOfferDetails.Builder(sortKey, id, name).setDescription(desc).build());
        }
    }

    /**
     * Parses each entry of the consumptionTypes array into the consumption type terms map. Entries that
     * can't be parsed are logged and skipped.
     */
    private void parseConsumptionTypes (final JSONArray consumptionTypes) {
        // Called only from the JSON constructor after mHasConsumptionTypes is set, so the flag is
        // true even if this loop adds nothing.
        for (int jj = 0; jj < consumptionTypes.length(); jj++) {
            // optJSONObject returns null for entries that are not objects, and those entries are
            // skipped without logging.
            final JSONObject jsonRight = consumptionTypes.optJSONObject(jj);
            if (jsonRight != null) {
                final ConsumptionType rightType;
                final ConsumptionTypeTerms rightTerms;
                try {
                    rightType = parseConsumptionType(jsonRight);
                    // An unrecognized type name, for example "rent", gives null from
                    // parseNonCaseSensitive and is logged and skipped.
                    if (rightType == null) {
                        DLog.errorf("JSON parsing error: can't parse [" + jsonRight + "], absorbing");
                        continue;
                    }
                    rightTerms = parseConsumptionTermsTerms(jsonRight);
                    // A repeated type overwrites the earlier entry. For example,
                    // [{"type":"Download"},{"type":"download","terms":{...}}] keeps the second
                    // entry's terms.
                    mConsumptionTypeTerms.put(rightType, rightTerms);
                } catch (final JSONException e) {
                    // A missing "type" key makes getString throw JSONException, which is logged
                    // here. The loop then continues with the next entry.
                    DLog.exceptionf(e, "JSON parsing error when reading consumptionTypes, absorbing");
                }
            }
        }
    }

    private ConsumptionType parseConsumptionType(final JSONObject jObj) throws JSONException {
        // getString throws for a missing key, unlike the opt methods, and that is what sends such
        // entries to the catch block.
        return ConsumptionType.parseNonCaseSensitive(jObj.getString("type"));
    }

    private ConsumptionTypeTerms parseConsumptionTermsTerms(final JSONObject jObj) throws JSONException {
        final JSONObject jTerms = jObj.optJSONObject("terms");
        // An entry without a terms object gets ConsumptionTypeTerms.ANY.
        return jTerms == null ? ConsumptionTypeTerms.ANY : new ConsumptionTypeTerms(jTerms);
    }

    /**
     * Does the parsing work of building a {@code ThirdPartyOfferDetails} instance.
     *
     * @return an Optional containing a ThirdPartyOfferDetails instance if parsing was successful
     * or an absent Optional if any errors were encountered.
     */
    private @Nonnull Optional<ThirdPartyOfferDetails> parseThirdPartyOfferDetails(@Nonnull final JSONObject json){
        // The Integer.MIN_VALUE fallback makes a missing or non-numeric sortKey fail the sortKey <
        // 0 check below.
        final int sortKey = json.optInt("sortKey", Integer.MIN_VALUE);
        // emptyToNull makes a missing or empty offerId absent, and displayName is handled the same
        // way; the description and logo do not pass through emptyToNull.
        final Optional<String> offerId = Optional.fromNullable(Strings.emptyToNull(json.optString("offerId")));
        final Optional<String> description = Optional.fromNullable(json.optString("description"));
        final Optional<String> displayName = Optional.fromNullable(Strings.emptyToNull(json.optString("displayName")));
        // The logo URL is set as a side effect before validation, so it is kept even when this
        // method returns absent.
        mLogoUrl = Optional.fromNullable(json.optString("logo"));

        // For example, sortKey 3 with offerId "x" and displayName "y" succeeds, while sortKey -1
        // or an empty displayName logs the error and returns absent.
        if(!offerId.isPresent() || !displayName.isPresent() || sortKey < 0) {
            DLog.errorf("Third party offer lacks an offerId, displayName, or non-negative sortKey.");
            return Optional.absent();
        } else {
            return Optional.of(new ThirdPartyOfferDetails.Builder(
                    sortKey, offerId.get(), displayName.get()).setDescription(description).build());
        }
    }

    public boolean canConsumeDownloads() {
        // Answers only from the parsed or built consumption types, independent of ownership or
        // remaining download rights.
        return mConsumptionTypeTerms.containsKey(ConsumptionType.Download);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Nonnull
    public Optional<String> getAdTreatment() {
        return mAdTreatment;
    }

    /**
     * @return the available download rights of the current offer. See {@link ItemOwnership#getAvailableDownloadRights},
     * or 0 if there is no {@link ItemOwnership}.
     */
    public int getAvailableDownloadRights() {
        // A null ownership, as for restricted or unowned offers, counts as zero rights.
        return mItemOwnership != null ? mItemOwnership.getAvailableDownloadRights() : 0;
    }

    /**
     * @return the available offer level download rights of the current offer. See {@link ItemOwnership#getAvailableOfferLevelDownloadRights},
     * or 0 if there is no {@link ItemOwnership}.
     */
    public int getAvailableOfferLevelDownloadRights() {
        return mItemOwnership != null ? mItemOwnership.getAvailableOfferLevelDownloadRights() : 0;
    }

    @VisibleForTesting
    ConsumptionTypeTerms getConsumptionTypeTerm(final ConsumptionType consumptionType) {
        return mConsumptionTypeTerms.get(consumptionType);
    }

    @Nonnull
    public Optional<ContentType> getContentType() {
        return mContentType;
    }

    @Nonnull
    public Optional<String> getCurrencyCode() {
        return mCurrencyCode;
    }

    public long getExpiryFromPurchase() {
        return mExpiryFromPurchase;
    }

    public long getExpiryFromStart() {
        return mExpiryFromStart;
    }

    @Nullable
    public String getFormatType() {
        // Null when there is no title format, as with the test constructor or a failed third-party
        // parse; the isHD-style checks then all return false.
        return mTitleFormat == null ? null : mTitleFormat.getFormatType();
    }

    /**
     * @return the ItemOwnership. Can be null.
     */
    @Nullable
    public ItemOwnership getItemOwnership() {
        return mItemOwnership;
    }

    @Nonnull
    public Optional<String> getLogoUrl() {
        return mLogoUrl;
    }

    public long getOfferEnd() {
        return mOfferEnd;
    }

    /**
     * @return the associated offer ID. Can be null, e.g. for a third-party subscription.
     * @see #isThirdPartySubscription()
     */
    @Nullable
    public String getOfferId() {
        return mOfferId;
    }

    @Nonnull
    public String getOfferType() {
        return mOfferType;
    }

    public double getPrice() {
        return mPrice;
    }

    @Nonnull
    public Optional<String> getPurchaseButtonDescription() {
        return mPurchaseButtonDescription;
    }

    @Nonnull
    public Optional<String> getPurchaseButtonText() {
        return mPurchaseButtonText;
    }

    /** @return the details about the associated third-party offer. If this object is not a third-party
     * offer, this will be absent. If this is a third-party offer, this will be the object containing
     * our third party information.
     */
    @Nonnull
    public Optional<ThirdPartyOfferDetails> getThirdPartyOfferDetails() {
        return mThirdPartyOfferDetails;
    }

    @Nullable
    public TitleFormat getTitleFormat() {
        return mTitleFormat;
    }

    @Nullable
    public String getTitleId() {
        return mTitleId;
    }

    /**
     * @return if exists, information describing the associated video material type (as represented by an Optional).
     */
    @Nonnull
    public Optional<VideoMaterialType> getVideoMaterialType() {
        return mVideoMaterialType;
    }

    /**
     * @return {@code true} if this Offer has available download rights ({@link ItemOwnership#hasAvailableDownloadRights()}).
     */
    public boolean hasAvailableDownloadRights() {
        // Without ownership there are no download rights.
        return mItemOwnership != null ? mItemOwnership.hasAvailableDownloadRights() : false;
    }

    public boolean hasConsumptionTypes() {
        return mHasConsumptionTypes;
    }

    /**
     * @return {@code true} if this Offer has offer level download rights ({@link ItemOwnership#hasOfferLevelDownloadRights()}).
     */
    public boolean hasOfferLevelDownloadRights() {
        return mItemOwnership != null ? mItemOwnership.hasOfferLevelDownloadRights() : false;
    }

    public boolean isAvod() {
        // Reflects the stored type, so an ad-supported JSON offer flagged isFVOD reports false
        // here and true from isFvod.
        return "AD_SUPPORTED".equals(mOfferType);
    }

    public boolean isBuyable() {
        return mBuyable;
    }

    public boolean isFreeTvod() { return mIsFreeTvod; }

    public boolean isFvod() {
        return "FREE".equals(mOfferType);
    }

    public boolean isHD() {
        return "HD".equals(getFormatType());
    }

    public boolean isImpliedOwned() {
        // The restriction check is repeated here because setIsImpliedOwned can set the flag to
        // true on a restricted offer after construction.
        return !mIsRestricted && mIsImpliedOwned;
    }

    public boolean isOwned() {
        return mItemOwnership != null;
    }

    public boolean isPrimeSubscription() {
        // Together with isTahoeSubscription, this splits SUBSCRIPTION offers by one fixed offer
        // id. The two never both return true, and each SUBSCRIPTION offer satisfies exactly one of
        // them.
        return "SUBSCRIPTION".equals(mOfferType) &&
                !"B009XF0J9A".equals(mOfferId);
    }

    public boolean isPurchase() {
        return "PURCHASE".equals(mOfferType) ||
               "SEASON_PURCHASE".equals(mOfferType);
    }

    public boolean isRental() {
        return "RENTAL".equals(mOfferType) ||
               "SEASON_RENTAL".equals(mOfferType);
    }

    public boolean isSD() {
        return "SD".equals(getFormatType());
    }

    public boolean isSubscription() {
        return "SUBSCRIPTION".equals(mOfferType);
    }

    public boolean isTVPass() {
        return "TV_PASS".equals(mOfferType);
    }

    public boolean isTahoeSubscription() {
        return "SUBSCRIPTION".equals(mOfferType)
                && "B009XF0J9A".equals(mOfferId);
    }

    /**
     * This method returns true, if this object represents a valid third-party subscription, and false otherwise.
     */
    public boolean isThirdPartySubscription(){
        // After a failed third-party parse the details are absent, so a SUBSCRIPTION_3_P offer
        // reports false here; check thirdPartyDetailsParsingFailed for that case.
        return mThirdPartyOfferDetails.isPresent();
    }

    public boolean isUHD() {
        return "UHD".equals(getFormatType());
    }

    public boolean isUHD_HDR() {
        return "UHD_HDR".equals(getFormatType());
    }

    public void setIsImpliedOwned(final boolean isImpliedOwned) {
        // Overrides the value derived from ownership, but isImpliedOwned still returns false for
        // restricted offers.
        mIsImpliedOwned = isImpliedOwned;
    }

    public void setTitleId(@Nonnull final String titleId) {
        // Guava throws NullPointerException for a null id.
        mTitleId = Preconditions.checkNotNull(titleId);
    }

    /**
     * This method should be called to check if there was a problem in the parsing or construction
     * of a third party offer. A TitleOffer instance for which this returns true will have most of
     * its fields left at their defaults.
     *
     * @return true if the third party offer details couldn't be parsed or constructed,
     * false otherwise.
     */
    public boolean thirdPartyDetailsParsingFailed() {
        return mThirdPartyDetailsParsingFailed;
    }

    @Override
    public String toString() {
        // Reports the download-rights counts and ownership through their accessors, so a missing
        // ownership shows as zero and false.
        return MoreObjects.toStringHelper(getClass().getSimpleName())
            .add("titleId", mTitleId)
            .add("offerId", mOfferId)
            .add("availableDownloadRights", getAvailableDownloadRights())
            .add("availableOfferLevelDownloadRights", getAvailableOfferLevelDownloadRights())
            .add("expiryFromPurchase", mExpiryFromPurchase)
            .add("expiryFromStart", mExpiryFromStart)
            .add("formatType", getFormatType())
            .add("isOwned", isOwned())
            .add("isImpliedOwned", isImpliedOwned())
            .toString();
    }

    @Override
    public void writeToParcel(@Nonnull final Parcel dest, final int flags) {
        // Each write here has a matching read at the same position in the Parcel constructor;
        // adding a field means adding it to both in the same place.
        dest.writeString(mTitleId);
        dest.writeInt(mIsRestricted ? 1 : 0);
        dest.writeString(mOfferType);
        dest.writeString(mOfferId);

        dest.writeInt(mBuyable ? 1 : 0);
        dest.writeString(mPurchaseButtonText.orNull());
        dest.writeString(mPurchaseButtonDescription.orNull());
        dest.writeDouble(mPrice);
        dest.writeString(mCurrencyCode.orNull());
        dest.writeLong(mExpiryFromPurchase);
        dest.writeLong(mExpiryFromStart);
        dest.writeInt(mIsImpliedOwned ? 1 : 0);

        dest.writeInt(mHasConsumptionTypes ? 1 : 0);

        // The count written here tells the reader how many name/terms pairs follow.
        dest.writeInt(mConsumptionTypeTerms.size());
        for (final Map.Entry<ConsumptionType, ConsumptionTypeTerms> aRight : mConsumptionTypeTerms.entrySet()) {
            dest.writeString(aRight.getKey().name());
            dest.writeParcelable(aRight.getValue(), 0);
        }

        dest.writeLong(mOfferEnd);
        dest.writeString(mAdTreatment.orNull());
        dest.writeParcelable(mTitleFormat, 0);
        dest.writeParcelable(mItemOwnership, 0);
        // Writing null for absent details lets the reader restore them as absent.
        dest.writeParcelable(mThirdPartyOfferDetails.orNull(), 0);
        dest.writeString(mLogoUrl.orNull());
        // The material type is written as its getValue string and the content type as its enum
        // name, with null for absent; the reader reverses each one.
        dest.writeString(mVideoMaterialType.isPresent() ? mVideoMaterialType.get().getValue() : null);
        dest.writeString(mContentType.isPresent() ? mContentType.get().name() : null);
        dest.writeInt(mIsFreeTvod ? 1 : 0);
    }

    /**
     * Unparcels through the private Parcel constructor.
     */
    public static final Creator<TitleOffer> CREATOR = new Creator<TitleOffer>() {
        @Override
        public TitleOffer createFromParcel(final Parcel in) {
            return new TitleOffer(in);
        }

        @Override
        public TitleOffer[] newArray(final int size) {
            return new TitleOffer[size];
        }
    };

    /**
     * Empty audio language map used when creating a TitleOffer instance from the builder.
     */
    private static final ImmutableListMultimap<String, AudioLanguageAsset> EMPTY_AUDIO_LANGUAGE_MAP =
            AudioTrackJSONParser.EMPTY_MAP;

    /**
     * A simple builder class for {@code TitleOffer}, providing a fluent interface and
     * default values for all parameters.
     */
    public static class Builder {

        // The following fields are the required params for the TitleOffer.
        @Nullable
        private String mOfferType = null;
        /**
         * Required together with mOfferType: build() returns null if either is null or empty, and
         * the constructor uses it to create the TitleFormat.
         */
        private String mVideoQuality = null;

        // These are the initial default values for TitleOffer builder parameters.
        private static final String DEFAULT_STRING = "";
        private static final long DEFAULT_LONG = -1;

        private boolean mIsBuyable = false;
        /**
         * Starts as true so that a SUBSCRIPTION_3_P offer counts as failed until present details
         * are supplied.
         */
        private boolean mThirdPartyDetailsParsingFailed = true;

        private boolean mIsItemOwned = false;
        private boolean mIsFreeTvod = false;

        /**
         * Absent unless third-party offer details have been set; until then the built offer counts
         * as failed third-party parsing if it is a third-party subscription.
         */
        private Optional<ThirdPartyOfferDetails> mThirdPartyOfferDetails = Optional.absent();
        private Optional<ItemOwnership> mItemOwnership        = Optional.absent();

        private Optional<ContentType> mContentType            = Optional.absent();
        private Optional<ConsumptionType> mConsumptionType    = Optional.absent();
        private Optional<VideoMaterialType> mVideoMaterialType = Optional.absent();

        /**
         * These default to DEFAULT_STRING rather than absent, so a built offer has present values
         * unless the setters are passed null.
         */
        private Optional<String> mOfferId                     = Optional.of(DEFAULT_STRING);
        private Optional<String> mPurchaseButtonText          = Optional.of(DEFAULT_STRING);

        private Optional<String> mCurrencyCode                 = Optional.of(DEFAULT_STRING);
        private Optional<String> mPurchaseButtonDescription = Optional.of(DEFAULT_STRING);
        private Optional<String> mLogoUrl                = Optional.absent();

        private long mOfferEndDate = DEFAULT_LONG;
        private long mRentalDurationFromFirstPlay = DEFAULT_LONG;
        private long mRentalDurationFromPurchase = DEFAULT_LONG;

        // the price defaults to DEFAULT_LONG as well
        private double mPrice = DEFAULT_LONG;

        /**
         * Returns a new instance of {@code TitleOffer} configured with the parameters set by this {@code Builder},
         * or null if the offer type or video quality is missing.
         */
        @Nullable
        public TitleOffer build() {
            // For example, a Builder with an offer type but no setVideoQuality call returns null
            // rather than an offer.
            if (Strings.isNullOrEmpty(mOfferType) || Strings.isNullOrEmpty(mVideoQuality)) {
                return null;
            }

            return new TitleOffer(this);
        }

        @Nonnull
        public Builder setConsumptionType(@Nonnull final ConsumptionType consumptionType) {
            mConsumptionType = Optional.of(Preconditions.checkNotNull(consumptionType, "consumptionType"));
            return this;
        }

        @Nonnull
        public Builder setContentType(@Nullable final String contentType) {
            // SEASON_PASS is mapped to SEASON here; any other string, including null, goes to
            // ContentType.lookup, and a null result becomes absent.
            mContentType = SEASON_PASS.equals(contentType)
                    ? Optional.of(ContentType.SEASON)
                    : Optional.fromNullable(ContentType.lookup(contentType));
            return this;
        }

        @Nonnull
        public Builder setCurrencyCode(@Nullable final String currencyCode) {
            mCurrencyCode = Optional.fromNullable(currencyCode);
            return this;
        }

        @Nonnull
        public Builder setIsBuyable(final boolean isBuyable) {
            mIsBuyable = isBuyable;
            return this;
        }

        @Nonnull
        public Builder setIsFreeTvod(final boolean isFreeTvod) {
            mIsFreeTvod = isFreeTvod;
            return this;
        }

        @Nonnull
        public Builder setIsItemOwned(final boolean isItemOwned) {
            mIsItemOwned = isItemOwned;
            return this;
        }

        @Nonnull
        public Builder setItemOwnership(@Nonnull final Optional<ItemOwnership> itemOwnership) {
            // Guava throws NullPointerException for a null Optional; an absent Optional is allowed
            // and leaves the built offer unowned.
            mItemOwnership = Preconditions.checkNotNull(itemOwnership, "itemOwnership");
            return this;
        }

        @Nonnull
        public Builder setLogoUrl(@Nullable final String logoUrl) {
            mLogoUrl = Optional.fromNullable(logoUrl);
            return this;
        }

        @Nonnull
        public Builder setOfferEndDate(final long endDate) {
            mOfferEndDate = endDate;
            return this;
        }

        @Nonnull
        public Builder setOfferId(@Nullable final String offerId) {
            mOfferId = Optional.fromNullable(offerId);
            return this;
        }

        @Nonnull
        public Builder setOfferType(@Nonnull final String offerType) {
            Preconditions.checkNotNull(offerType, "offerType");
            mOfferType = offerType;
            return this;
        }

        @Nonnull
        public Builder setPrice(final double price) {
            mPrice = price;
            return this;
        }

        @Nonnull
        public Builder setPurchaseButtonDescription(@Nullable final String purchaseButtonDescription) {
            mPurchaseButtonDescription = Optional.fromNullable(purchaseButtonDescription);
            return this;
        }

        @Nonnull
        public Builder setPurchaseButtonText(@Nullable final String purchaseButtonText) {
            mPurchaseButtonText = Optional.fromNullable(purchaseButtonText);
            return this;
        }

        @Nonnull
        public Builder setRentalDurationFromFirstPlay(final long rentalDurationFromFirstPlay) {
            mRentalDurationFromFirstPlay = rentalDurationFromFirstPlay;
            return this;
        }

        @Nonnull
        public Builder setRentalDurationFromPurchase(final long rentalDurationFromPurchase) {
            mRentalDurationFromPurchase = rentalDurationFromPurchase;
            return this;
        }

        /**
         * Setting a present `Optional` marks the third-party details as successfully parsed.
         */
        @Nonnull
        public Builder setThirdPartyOfferDetails(@Nonnull final Optional<ThirdPartyOfferDetails> details){
            // An absent value replaces any earlier details but leaves the failure flag unchanged.
            // So setting present details and then absent ones gives no details with the flag
            // false, and the constructor continues past the third-party branch.
            mThirdPartyOfferDetails = Preconditions.checkNotNull(details, "thirdPartyOfferDetails");
            if (mThirdPartyOfferDetails.isPresent()) {
                mThirdPartyDetailsParsingFailed = false;
            }
            return this;
        }
        @Nonnull
        public Builder setVideoMaterialType(@Nullable final String videoMaterialType) {
            // Mapped through VideoMaterialType.forValue, the same conversion the Parcel path uses,
            // with null meaning absent.
            mVideoMaterialType = Optional.fromNullable(videoMaterialType == null ? null : VideoMaterialType.forValue(videoMaterialType));
            return this;
        }

        @Nonnull
        public Builder setVideoQuality(@Nonnull final String videoQuality) {
            Preconditions.checkNotNull(videoQuality, "videoQuality");
            mVideoQuality = videoQuality;
            return this;
        }
    }
}
