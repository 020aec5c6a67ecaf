/*
 * Models one video title, built from a JSON object, from an Android Parcel, or through the
 * deprecated Builder. The JSON path reads scalar fields and resolves season and series ancestors.
 * It then passes each "formats" entry through processTitleFormatObject, which fills mTitleFormats
 * and the filtered offer list, and finally picks the display image and derives emblem flags from
 * what was collected. writeToParcel and the Parcel constructor must write and read the same values
 * in the same order, because a Parcel carries no field names. Of the item's own fields, only the
 * watchlist state, the watchlist-data flag, the ownership validity flag and the series title are
 * changed by setters after construction.
 */
package com.amazon.avod.core;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.amazon.avod.ads.AdsConfig;
import com.amazon.avod.contentrestriction.Restrictions;
import com.amazon.avod.contentrestriction.RestrictionsParser;
import com.amazon.avod.contentrestriction.RestrictionsUtils;
import com.amazon.avod.core.constants.ContentType;
import com.amazon.avod.core.constants.ImageTypePreference;
import com.amazon.avod.core.constants.RestrictionType;
import com.amazon.avod.core.constants.WatchOptionType;
import com.amazon.avod.core.parser.AudioTrackJSONParser;
import com.amazon.avod.core.parser.PreferredImageJsonParser;
import com.amazon.avod.core.parser.TitleFormatJsonParser;
import com.amazon.avod.core.util.TitleFormatBetterImageComparator;
import com.amazon.avod.userdownload.DownloadAction;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.JSONUtils;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableListMultimap;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.annotation.Nonnegative;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A piece of video content. This could be a movie, season, TV episode, trailer etc.
 */
public class Item implements Parcelable {
    /**
     * Matches a single ';' or ',', so "A;B" and "A,B" both split into two names; whitespace around
     * each name is removed by trimResults in parseDirectors, not by this pattern.
     */
    private static final Pattern DIRECTOR_DELIMITER_PATTERN = Pattern.compile("[;,]");

    /**
     * Parcelable creator
     */
    public static final Parcelable.Creator<Item> CREATOR = new Parcelable.Creator<Item>() {
        @Override
        public Item createFromParcel(final Parcel source) {
            return new Item(source);
        }

        @Override
        public Item[] newArray(final int size) {
            return new Item[size];
        }
    };

    /**
     * Offers that survived filtering in processTitleFormatObject; the ownership getters such as
     * getIsBought ask it for a best owned offer, and in the JSON and Builder paths mEntitlement
     * wraps this same instance.
     */
    private final TitleOffers mRestrictedTitleOffers;
    /**
     * Title formats keyed by format type; the JSON path adds one per parsed "formats" entry, and
     * the presence of the "HD" key sets mShowHdEmblem.
     */
    private final TitleFormats mTitleFormats;
    private final Entitlement mEntitlement;
    private final Restrictions mRestrictions;

    /**
     * Per-instance helpers; mRestrictionsUtils decides from the playback restriction whether
     * offers need filtering, both while parsing formats and in areOffersFiltered.
     */
    private final RestrictionsParser mRestrictionsParser = new RestrictionsParser();
    private final RestrictionsUtils mRestrictionsUtils = new RestrictionsUtils();

    private final Optional<DownloadAction> mDownloadAction;

    private final ContentType mContentType;
    private final String mTitle;

    private final String mTitleId;
    private final Optional<String> mSynopsis;
    private final String mMpaaRating;
    private final String mAmazonMaturityRating;
    private final Optional<String> mSeasonTitleId;
    /**
     * In the JSON path this is absent when neither the item itself nor any ancestor is a series,
     * or when the series ancestor's id is an empty string.
     */
    private Optional<String> mSeriesTitleId;
    private final String mStudio;
    private final String mStarringCast;
    private final List<String> mDirectors;
    private final ImmutableList<String> mGenres;
    /**
     * Milliseconds per getRuntime; 0 when the JSON has no "runtime" object.
     */
    private final long mRuntime;
    private final long mReleaseDate;
    private final int mSeasonNumber;
    private final int mEpisodeNumber;
    private final long mCreditsStartTimeMillis;
    private final int mAmazonCustomerRatingsCount;
    /**
     * Customer rating times ten, truncated to an int by the cast in the JSON constructor: a rating
     * of 4.57 is stored as 45.
     */
    private final int mAmazonCustomerRatings;
    private final String mImageUrl;
    private final String mImageUrl16x9;
    private final int mImageWidth;
    private final int mImageHeight;
    private final String mIMDbDataUrl;
    private final String mHeroImageUrl;
    private final String mXRayUrl;
    /**
     * True only when mXRayUrl is neither null nor empty; the Parcel path recomputes it from the
     * URL instead of reading a stored flag.
     */
    private final boolean mHasXray;
    private final Subtitles mSubtitles;
    private final boolean mIsAdultContent;
    private final String mContractID;
    private final long mClientCreationTime;

    private final boolean mShowHdEmblem;
    private final boolean mShowSurroundSoundEmblem;
    private final boolean mShowPrimeEmblem;
    private final boolean mHasHdr;
    private final boolean mHasUHD;

    /**
     * True whenever mEpisodeNumber is 0; in the JSON constructor only episodes read a number into
     * mEpisodeNumber, so every non-episode type ends up true.
     */
    private final boolean mIsVAM;

    private final boolean mIsSelectedEpisode;
    private final boolean mHasCaptions;
    private final boolean mIsPrimaryItem;
    private final int mImdbRatingCount;
    private final double mImdbRating;
    /**
     * Filled only by the Parcel constructor; the JSON and Builder paths leave it empty, and
     * getAudioLanguageAssetMap then falls back to the offers.
     */
    private final ImmutableListMultimap<String, AudioLanguageAsset> mAudioTracks;
    private final boolean mTrailerAvailable;

    private final boolean mWatched;
    private final boolean mWatchedToCredits;
    /**
     * Clamped to at least 0 in the JSON path, while the Builder path stores -1.
     */
    private final long mWatchedPositionMillis;

    /**
     * Starts true in the JSON path, is read from the Parcel in the Parcel path, and is false for
     * Builder items; setOwnershipInfoValid can change it afterwards.
     */
    private boolean mIsOwnershipInfoValid;
    private boolean mHasWatchlistData;
    /**
     * Defaults to NotIn; the JSON and Parcel constructors switch it to In based on the user list
     * metadata they find.
     */
    private WatchlistState mWatchlistState = WatchlistState.NotIn;
    private UserListMetadata mUserListMetadata;
    private final Optional<TapsNotifications> mTapsNotifications;
    private final Optional<CharSequence> mTvodFrom;

    private final AdsConfig mAdsConfig;

    private final Optional<String> mDisplayText;
    private final ImmutableMap<WatchOptionType, CharSequence> mPlaybackLabels;
    private final Optional<String> mDescriptiveAccessibilityText;
    private final boolean mAreLocationServicesRequired;
    private String mSeasonTitle = "";
    private String mSeriesTitle = "";
    /**
     * Title ids returned by getAllTitleIds; only the Parcel path fills it, so JSON and Builder
     * items hold an empty set.
     */
    private final ImmutableSet<String> mTitleIdAliases;

    /**
     * Must read every value with the same type and in the same position as writeToParcel writes
     * it; one misplaced read shifts every later read onto the wrong bytes.
     */
    private Item(final Parcel source) {
        mIsOwnershipInfoValid = true;
        mRestrictedTitleOffers = (TitleOffers) source.readParcelable(TitleOffers.class.getClassLoader());
        // The offers are normalized as soon as they are read; their title id is attached further
        // down, once mTitleId has been read.
        mRestrictedTitleOffers.normalize();
        mTitleFormats = new TitleFormats();
        mEntitlement = (Entitlement) source.readParcelable(Entitlement.class.getClassLoader());
        mRestrictions = (Restrictions) source.readParcelable(Restrictions.class.getClassLoader());
        mDownloadAction = Optional.fromNullable(source.readParcelable(DownloadAction.class.getClassLoader()));
        // Formats travel as two parallel lists, keys then values, because writeToParcel splits the
        // map; the loop stops at the shorter list, so a length mismatch cannot index past either
        // end.
        final ArrayList<String> keys = new ArrayList<>();
        final ArrayList<TitleFormat> values = new ArrayList<>();
        source.readStringList(keys);
        source.readTypedList(values, TitleFormat.CREATOR);
        for (int i = 0; i < keys.size() && i < values.size(); i++) {
            mTitleFormats.put(keys.get(i), values.get(i));
        }

        // writeToParcel stores the enum name or null, and lookup maps that string back to a
        // ContentType.
        final String contentTypeString = source.readString();
        mContentType = ContentType.lookup(contentTypeString);

        mTitle = source.readString();
        mSeasonTitle = source.readString();
        mSeriesTitle = source.readString();
        mTitleId = source.readString();
        mSynopsis = Optional.fromNullable(source.readString());
        mMpaaRating = source.readString();
        mAmazonMaturityRating = source.readString();
        mSeasonTitleId = Optional.fromNullable(source.readString());
        mSeriesTitleId = Optional.fromNullable(source.readString());
        mStudio = source.readString();
        mStarringCast = source.readString();
        mDirectors = Lists.newArrayList();
        source.readStringList(mDirectors);
        ArrayList<String> tempGenres = Lists.newArrayList();
        source.readStringList(tempGenres);
        mGenres = ImmutableList.copyOf(tempGenres);
        final ArrayList<String> tempTitleIdAliases = Lists.newArrayList();
        source.readStringList(tempTitleIdAliases);
        mTitleIdAliases = ImmutableSet.copyOf(tempTitleIdAliases);
        final ArrayList<AudioLanguageAsset> tempAudioTracks = Lists.newArrayList();
        source.readTypedList(tempAudioTracks, AudioLanguageAsset.CREATOR);
        // The flat track list is regrouped into a multimap; writeToParcel flattens it again with
        // the matching audioAssetMapToList.
        mAudioTracks = AudioTrackJSONParser.audioAssetListToMap(tempAudioTracks);
        // Booleans travel as ints written as 1 or 0, and only 1 reads back as true.
        mTrailerAvailable = source.readInt() == 1;
        mReleaseDate = source.readLong();
        mRuntime = source.readLong();
        mCreditsStartTimeMillis = source.readLong();
        mClientCreationTime = source.readLong();
        mSeasonNumber = source.readInt();
        mAmazonCustomerRatings = source.readInt();
        mAmazonCustomerRatingsCount = source.readInt();
        mEpisodeNumber = source.readInt();
        mImageUrl = source.readString();
        mImageUrl16x9 = source.readString();
        mImageWidth = source.readInt();
        mImageHeight = source.readInt();
        mIMDbDataUrl = source.readString();
        mHeroImageUrl = source.readString();
        mXRayUrl = source.readString();
        // Derived from the URL just read, matching how the JSON constructor computes it.
        mHasXray = !Strings.isNullOrEmpty(mXRayUrl);
        mSubtitles = (Subtitles) source.readParcelable(Subtitles.class.getClassLoader());
        mIsAdultContent = source.readInt() == 1;
        mContractID = source.readString();
        mShowHdEmblem = source.readInt() == 1;
        mShowSurroundSoundEmblem = source.readInt() == 1;
        mShowPrimeEmblem = source.readInt() == 1;
        mHasHdr = source.readInt() == 1;
        mHasUHD = source.readInt() == 1;
        mIsVAM = source.readInt() == 1;
        mIsSelectedEpisode = source.readInt() == 1;
        mHasCaptions = source.readInt() == 1;
        mIsPrimaryItem = source.readInt() == 1;
        mImdbRatingCount = source.readInt();
        mImdbRating = source.readDouble();
        mWatched = source.readInt() == 1;
        mWatchedToCredits = source.readInt() == 1;
        mWatchedPositionMillis = source.readLong();
        // Unlike the other flags, any non-zero int counts as true here; writeToParcel only ever
        // writes 1 or 0, so the result is the same.
        mIsOwnershipInfoValid = source.readInt() != 0;
        mHasWatchlistData = source.readInt() == 1;
        mUserListMetadata = (UserListMetadata) source.readParcelable(UserListMetadata.class.getClassLoader());
        mTapsNotifications = Optional.fromNullable(source.readParcelable(TapsNotifications.class.getClassLoader()));
        // TextUtils carries the CharSequence with its styling; writeToParcel passes orNull(), and
        // fromNullable turns a null back into absent.
        mTvodFrom = Optional.fromNullable(TextUtils.CHAR_SEQUENCE_CREATOR.createFromParcel(source));

        // Metadata that is present but a dummy list leaves the state at its NotIn default.
        if (mUserListMetadata != null && !mUserListMetadata.isDummyList()) {
            mWatchlistState = WatchlistState.In;
        }

        // Runs after the offers are read, so their audio maps are built before anything asks for
        // them.
        buildMultiTrackAudioMaps();

        // The title id is attached here only because mTitleId is now known.
        mRestrictedTitleOffers.setTitleId(mTitleId);
        // The ads config is not stored in the Parcel; the current instance is fetched instead.
        mAdsConfig = AdsConfig.getInstance();

        // The last four values also sit after mTvodFrom in writeToParcel, so these reads must stay
        // at the end and in this order.
        mDisplayText = Optional.fromNullable(source.readString());

        final Map<WatchOptionType, CharSequence> tempPlaybackLabels = Maps.newHashMap();
        source.readMap(tempPlaybackLabels, HashMap.class.getClassLoader());
        // ImmutableMap.copyOf rejects null keys or values, so every label in the Parcel must be
        // non-null.
        mPlaybackLabels = ImmutableMap.copyOf(tempPlaybackLabels);
        mDescriptiveAccessibilityText = Optional.fromNullable(source.readString());
        mAreLocationServicesRequired = source.readInt() == 1;
    }

    /**
     * Called only by Builder.build; every field the Builder cannot supply gets a fixed default, no
     * offers or formats are parsed, and ownership info is marked invalid.
     */
    @Deprecated
    private Item(@Nonnull final String titleId,
                 @Nonnull final ContentType contentType,
                 @Nullable final String seasonAsin,
                 @Nullable final String seriesAsin,
                 @Nonnull final String title,
                 @Nullable final String seasonTitle,
                 @Nullable final String seriesTitle,
                 @Nullable final String imageUrl,
                 @Nullable final String imageUrl16x9,
                 @Nullable final String heroImageUrl,
                 @Nonnull final String synopsis,
                 @Nullable final String mpaaRating,
                 @Nonnull final ImmutableList<String> directors,
                 final boolean isAdultContent,
                 final int episodeNumber,
                 final int seasonNumber,
                 final long runtime,
                 final long creditsStartTimeMillis,
                 final long releaseDate,
                 final int amazonCustomerRatings,
                 final int amazonCustomerRatingsCount,
                 @Nonnull final AdsConfig adsConfig,
                 final boolean hasCaptions) {
        // Empty offers, which mEntitlement wraps as the same instance.
        mRestrictedTitleOffers = new TitleOffers();
        mTitleFormats = new TitleFormats();

        // No restriction data exists in this path, so the undetermined constant is used and the
        // pin and restriction getters report its values.
        mRestrictions = Restrictions.UNDETERMINED_RESTRICTIONS;
        mEntitlement = new Entitlement(mRestrictedTitleOffers);
        mStudio = null;
        mStarringCast = null;
        mGenres = ImmutableList.of();
        mAudioTracks = ImmutableListMultimap.of();
        mTrailerAvailable = false;
        mShowHdEmblem = false;
        mShowPrimeEmblem = false;
        mWatchedToCredits = false;
        mWatched = false;
        // This path uses -1 here and for mClientCreationTime, where the JSON path would store 0
        // and the current time.
        mWatchedPositionMillis = -1;
        mImageWidth = 0;
        mImageHeight = 0;
        mIMDbDataUrl = null;
        mXRayUrl = null;
        mHasXray = false;
        mSubtitles = null;
        mContractID = null;
        mClientCreationTime = -1;
        mHasHdr = false;
        mHasUHD = false;
        mIsSelectedEpisode = false;
        mHasCaptions = hasCaptions;
        mIsPrimaryItem = false;
        mImdbRatingCount = 0;
        mImdbRating = 0f;
        mTapsNotifications = Optional.absent();
        mTvodFrom = Optional.absent();

        mTitleId = titleId;
        mContentType = contentType;
        mSeasonTitleId = Optional.fromNullable(seasonAsin);
        mSeriesTitleId = Optional.fromNullable(seriesAsin);
        mTitle = title;
        mSeriesTitle = seriesTitle;
        mSeasonTitle = seasonTitle;
        mSynopsis = Optional.fromNullable(synopsis);
        mReleaseDate = releaseDate;
        mAmazonCustomerRatings = amazonCustomerRatings;
        mAmazonCustomerRatingsCount = amazonCustomerRatingsCount;
        mMpaaRating = mpaaRating;
        mAmazonMaturityRating = null;
        mDirectors = Lists.newArrayList(directors);
        mSeasonNumber = seasonNumber;
        mImageUrl = imageUrl;
        mImageUrl16x9 = imageUrl16x9;
        mHeroImageUrl = heroImageUrl;
        mRuntime = runtime;
        mCreditsStartTimeMillis = creditsStartTimeMillis;
        mEpisodeNumber = episodeNumber;
        // With the Builder default episode number of 0, this is true unless setEpisodeNumber
        // supplied another value.
        mIsVAM = mEpisodeNumber == 0;
        mIsAdultContent = isAdultContent;
        mShowSurroundSoundEmblem = false;
        mPlaybackLabels = ImmutableMap.of();
        mDisplayText = Optional.absent();
        mDescriptiveAccessibilityText = Optional.absent();
        mIsOwnershipInfoValid = false;
        mAreLocationServicesRequired = false;
        // Each constructor runs this once, after its offers are in place.
        buildMultiTrackAudioMaps();
        mDownloadAction = Optional.absent();
        mTitleIdAliases = ImmutableSet.of();

        // Throws NullPointerException with the message "adsConfig" when null; Builder.build always
        // passes AdsConfig.getInstance().
        mAdsConfig = Preconditions.checkNotNull(adsConfig, "adsConfig");
    }

    /**
     * Uses the current ads config; the package-private overload lets tests pass their own.
     */
    public Item(final JSONObject jsonItem) throws JSONException {
        this(jsonItem, AdsConfig.getInstance());
    }

    @VisibleForTesting
    Item(final JSONObject jsonItem, @Nonnull final AdsConfig adsConfig) throws JSONException {
        mIsOwnershipInfoValid = true;
        mAdsConfig = Preconditions.checkNotNull(adsConfig, "adsConfig");
        JSONUtils.removeNullValuesFromJSONObject(jsonItem);

        // Stamped with the device clock at parse time; the Parcel path carries the original stamp
        // across instead of taking a new one.
        mClientCreationTime = System.currentTimeMillis();

        // optString returns an empty string when "contentType" is missing, so lookup always
        // receives a non-null argument.
        mContentType = ContentType.lookup(jsonItem.optString("contentType"));

        mRestrictedTitleOffers = new TitleOffers();

        mEntitlement = new Entitlement(mRestrictedTitleOffers);

        mTitleFormats = new TitleFormats();

        mTitle = jsonItem.optString("title");
        mTitleId = jsonItem.getString("titleId");
        mAreLocationServicesRequired = jsonItem.optBoolean("locationServicesRequired");

        mMpaaRating = jsonItem.optString("regulatoryRating");

        mWatched = jsonItem.optBoolean("watched");
        mWatchedToCredits = jsonItem.optBoolean("watchCompleted");

        mStudio = jsonItem.optString("studioOrNetwork");
        mStarringCast = jsonItem.optString("starringCast");
        // optString returns an empty string when "director" is missing, and parseDirectors turns
        // that into an empty list.
        mDirectors = parseDirectors(jsonItem.optString("director"));

        // optString never returns null, so this Optional is present even without a "synopsis" key,
        // holding an empty string.
        mSynopsis = Optional.fromNullable(jsonItem.optString("synopsis"));

        mTrailerAvailable = jsonItem.optBoolean("trailerAvailable", false);
        mSubtitles = new Subtitles(jsonItem.optJSONObject("subtitles"));
        // Captions are inferred from whether the parsed subtitles include any content subtitles.
        mHasCaptions = !mSubtitles.getContentSubtitles().isEmpty();

        mIsAdultContent = jsonItem.optBoolean("adult", false);

        mContractID = jsonItem.optString("contractID");
        mCreditsStartTimeMillis = jsonItem.optLong("creditsStartTimeMillis");

        String seasonAsin = null, seriesAsin = null;
        int seasonNumber = 0, episodeNumber = 0;

        // "number" means the season number for a season and the episode number for an episode;
        // other types ignore it. A season ancestor found below can replace the season number.
        if (ContentType.isSeason(mContentType)) {
            seasonNumber = jsonItem.optInt("number");
        } else if (ContentType.isEpisode(mContentType)) {
            episodeNumber = jsonItem.optInt("number");
        }

        // Runtime arrives as an object whose "valueMillis" is used; without the object the runtime
        // is 0.
        final JSONObject jsonRuntime = jsonItem.optJSONObject("runtime");
        if (jsonRuntime != null) {
            mRuntime = jsonRuntime.optLong("valueMillis");
        } else {
            mRuntime = 0;
        }

        // Parsed before the formats loop, because processTitleFormatObject filters offers on the
        // playback restriction.
        mRestrictions = mRestrictionsParser.parse(jsonItem.optJSONArray("restrictions"));

        final JSONObject jsonWatchedPosMillis = jsonItem.optJSONObject("watchedPositionMillis");

        if (jsonWatchedPosMillis != null) {
            // Negative positions are clamped to 0, so -500 becomes 0; a missing object also gives
            // 0.
            mWatchedPositionMillis = Math.max(0, jsonWatchedPosMillis.optLong("valueMillis"));
        } else {
            mWatchedPositionMillis = 0;
        }

        final JSONObject jsonReleaseDate = jsonItem.optJSONObject("releaseOrFirstAiringDate");
        if (null != jsonReleaseDate) {
            mReleaseDate = jsonReleaseDate.optLong("valueDate");
        } else {
            mReleaseDate = 0;
        }

        final JSONObject jsonAmazonRating = jsonItem.optJSONObject("amazonRating");

        if (null != jsonAmazonRating) {
          // optDouble returns NaN when "rating" is missing, and (int) NaN is 0. Otherwise the cast
          // truncates, so 3.96 becomes 39 (from 39.6).
          mAmazonCustomerRatings = (int) (10 * jsonAmazonRating.optDouble("rating"));
          mAmazonCustomerRatingsCount = jsonAmazonRating.optInt("count");
        } else {
          mAmazonCustomerRatings = 0;
          mAmazonCustomerRatingsCount = 0;
        }

        mIMDbDataUrl = jsonItem.optString("imdbUrl");

        mHeroImageUrl = jsonItem.optString("heroUrl");

        mXRayUrl = jsonItem.optString("drakeUrl");
        mHasHdr = jsonItem.optBoolean("isHdr", false);

        // Walks ancestors in array order; a later season or series entry overwrites an earlier one
        // of the same kind, and non-object entries or other content types are skipped.
        final JSONArray ancestorTitles = jsonItem.optJSONArray("ancestorTitles");
        if (ancestorTitles != null) {
            for (int i = 0; i < ancestorTitles.length(); i++) {
                final JSONObject ancestorTitleObject = ancestorTitles.optJSONObject(i);
                if (ancestorTitleObject != null) {
                    final ContentType contentType = ContentType.lookup(ancestorTitleObject.optString("contentType"));
                    if (ContentType.isSeason(contentType)) {
                        seasonAsin = ancestorTitleObject.optString("titleId");
                        seasonNumber = ancestorTitleObject.optInt("number");
                        mSeasonTitle = ancestorTitleObject.optString("title");
                    } else if (ContentType.isSeries(contentType)) {
                        seriesAsin = ancestorTitleObject.optString("titleId");
                        mSeriesTitle = ancestorTitleObject.optString("title");
                    }
                }
            }
        }

        // A season item is its own season id and a series item is its own series id; otherwise the
        // ancestor id is used, and an empty string counts as absent.
        mSeasonTitleId = ContentType.isSeason(mContentType) ? Optional.of(mTitleId) :
                Optional.fromNullable(Strings.emptyToNull(seasonAsin));
        mSeriesTitleId = ContentType.isSeries(mContentType) ? Optional.of(mTitleId) :
                Optional.fromNullable(Strings.emptyToNull(seriesAsin));

        mSeasonNumber = seasonNumber;
        mEpisodeNumber = episodeNumber;
        mIsVAM = mEpisodeNumber == 0;

        String imageUrl;
        final int imageWidth, imageHeight;
        // Every format entry adds its title format and accepted offers first; only then is the
        // preferred image chosen across all collected formats.
        final JSONArray jsonTileFormats = jsonItem.optJSONArray("formats");
        if (null != jsonTileFormats) {
            for (int i = 0; i < jsonTileFormats.length(); i++) {
                processTitleFormatObject(jsonTileFormats.optJSONObject(i));
            }
            final ImageLink preferredImage = getPreferredImageLink();
            // A preferred link without a URL is treated like no image, so the URL stays null and
            // both dimensions stay 0.
            if (preferredImage != null && preferredImage.mImageUrl != null) {
                imageUrl = preferredImage.mImageUrl;
                imageHeight = preferredImage.mImageHeightPx;
                imageWidth = preferredImage.mImageWidthPx;
            } else {
                imageUrl = null;
                imageHeight = 0;
                imageWidth = 0;
            }
        } else {
            imageUrl = null;
            imageHeight = 0;
            imageWidth = 0;
        }
        mImageUrl = imageUrl;
        // This path never sets a 16x9 image, so getImageUrl16x9 returns null for JSON items.
        mImageUrl16x9 = null;
        mImageHeight = imageHeight;
        mImageWidth = imageWidth;

        final JSONArray jsonListInfo = jsonItem.optJSONArray("listInfo");

        if (jsonListInfo != null) {
            // Only the first list entry is read; a missing array or a non-object first entry gives
            // the empty user list and leaves the state at NotIn.
            final JSONObject listInfoObject = jsonListInfo.optJSONObject(0);
            if (listInfoObject != null) {
                // Initialize user's watchlist state
                mUserListMetadata = UserListMetadata.fromJSON(listInfoObject);
                mWatchlistState = WatchlistState.In;
            } else {
                mUserListMetadata = UserListMetadata.getUserEmptyList();
            }
        } else {
            mUserListMetadata = UserListMetadata.getUserEmptyList();
        }

        // The title id and normalization are applied after every offer has been added, so
        // normalize sees the complete set.
        mRestrictedTitleOffers.setTitleId(mTitleId);
        mRestrictedTitleOffers.normalize();

        final JSONArray jsonGenres = jsonItem.optJSONArray("genres");
        final ImmutableList.Builder<String> genresBuilder = ImmutableList.builder();

        if (null != jsonGenres) {
            for (int i = 0; i < jsonGenres.length(); i++) {
                // Non-string genre entries are stored in their string form.
                genresBuilder.add(jsonGenres.optString(i));
            }
        }
        mGenres = genresBuilder.build();

        // Both emblem flags depend on the formats and offers that the loop above collected, so
        // they cannot move earlier.
        mShowHdEmblem = mTitleFormats.get("HD") != null;
        mShowPrimeEmblem = mRestrictedTitleOffers.hasValidPrimeSubscriptionOffer();

        // Display text is the title itself in this path, present even when the title is an empty
        // string.
        mDisplayText = Optional.of(mTitle);

        mAmazonMaturityRating = null;
        mShowSurroundSoundEmblem = false;
        mIsSelectedEpisode = false;
        mHasUHD = false;
        mImdbRating = 0f;
        mImdbRatingCount = 0;

        mHasXray = !Strings.isNullOrEmpty(mXRayUrl);
        mDownloadAction = Optional.absent();
        mTitleIdAliases = ImmutableSet.of();
        mAudioTracks = ImmutableListMultimap.of();
        mTapsNotifications = Optional.absent();
        mTvodFrom = Optional.absent();
        mIsPrimaryItem = false;
        mPlaybackLabels = ImmutableMap.of();
        mDescriptiveAccessibilityText = Optional.absent();

        // Runs last, after the formats loop has added every offer.
        buildMultiTrackAudioMaps();
    }

    /*
     * Lets the title offers build their multi-track audio maps.
     */
    private void buildMultiTrackAudioMaps() {
        mRestrictedTitleOffers.buildMultiTrackAudioMaps();
    }

    /**
     * Selects the preferred image among the item's title formats.
     * @return the preferred ImageLink, or null if there is none
     */
    @Nullable
    private ImageLink getPreferredImageLink() {
        // copy the collection of title formats to a list
        final List<TitleFormat> formats = Lists.newArrayList(mTitleFormats.values());
        // if it's not empty, ...
        if (!formats.isEmpty()) {
            // select the smallest / "best" image url from the title format
            final TitleFormat chosenTitleFormat = Collections.min(formats, new TitleFormatBetterImageComparator());
            // and return the ImageLink from the preferred image of this title format
            // please note that this method can also return null
            if (chosenTitleFormat != null) {
                // The chosen format may have no preferred image; the null then reaches the
                // constructor, which leaves the image URL unset and the size at 0x0.
                return chosenTitleFormat.getPreferredImage();
            }
        }
        // Reached when no format was parsed, for example when "formats" was missing or every entry
        // failed.
        return null;
    }

    /**
     * Parse a director string into list of individual directors by:
     * <ol>
     *     <li>Permitting ';' or ',' to be a directory delimiter</li>
     *     <li>Trimming leading and trailing empty space around individual names</li>
     *     <li>Omits {@code null} or empty director names</li>
     * </ol>
     *
     * @param directorString
     *
     * @return
     *      List of individual directors
     */
    @Nonnull
    private List<String> parseDirectors(@Nullable final String directorString) {
        // Example: " Lead ; Co ,," gives [Lead, Co]. A null input returns the immutable
        // Collections.emptyList, while any other input returns a new mutable ArrayList, empty for
        // an empty string.
        if (directorString == null) {
            return Collections.emptyList();
        }

        return Lists.newArrayList( Splitter.on( DIRECTOR_DELIMITER_PATTERN ).trimResults().omitEmptyStrings().split(directorString));
    }

    /**
     * Builds a fresh parser pair on each call; the image parser ranks image types in the
     * preference order ImageTypePreference gives for the item's content type.
     */
    private static class TitleFormatJsonParserProvider {
        public static TitleFormatJsonParser forContentType(final ContentType contentType) {
            final PreferredImageJsonParser imageParser = new PreferredImageJsonParser();
            imageParser.setImageTypePreferenceOrder(ImageTypePreference.getPreferenceOrder(contentType));
            return new TitleFormatJsonParser(imageParser);
        }
    }

    /*
     * Process a JSONObject representing any title type and adds its title formats
     */
    private void processTitleFormatObject(final JSONObject jsonFormat) {
        // optJSONObject yields null for non-object array entries, and those are skipped.
        if (null == jsonFormat) {
            return;
        }

        final TitleFormatJsonParser titleFormatJsonParser = TitleFormatJsonParserProvider.forContentType(mContentType);
        final TitleFormat newFormat;

        // A format that fails to parse is logged and skipped whole, so none of its offers are
        // added either.
        try {
            newFormat = titleFormatJsonParser.parseJsonObject(jsonFormat);
        } catch (final JSONException jse) {
            DLog.warnf("Could not parse title format");
            return;
        }

        // The format is stored before its offers are read, and each TitleOffer is built with a
        // reference to it.
        mTitleFormats.put(newFormat.getFormatType(), newFormat);

        final JSONArray jsonOffers = jsonFormat.optJSONArray("offers");
        if (null != jsonOffers) {
            for (int i = 0; i < jsonOffers.length(); i++) {
                final JSONObject currentOffer = jsonOffers.optJSONObject(i);
                if (null != currentOffer) {
                    // Depends only on the item's playback restriction, so it has the same value
                    // for every offer of every format.
                    final boolean isOfferFiltered = mRestrictionsUtils.needsRestrictionsAppliedToOffers(mRestrictions.getPlaybackRestriction());
                    final TitleOffer offer = new TitleOffer(newFormat, currentOffer, isOfferFiltered);
                    final boolean thirdPartyDetailsFailedParsing = offer.thirdPartyDetailsParsingFailed();

                    // AVOD offers are skipped while AVOD is disabled
                    final boolean isAVODOfferAndAVODDisabled = !mAdsConfig.isAVODEnabled() && offer.isAvod();

                    final boolean isRentOrBuy = offer.isRental() || offer.isPurchase();

                    // Filtering spares rentals and purchases: under a restriction that needs
                    // filtering, a subscription offer is dropped while a rental in the same format
                    // is kept.
                    final boolean isOfferStillFiltered = (isOfferFiltered && !isRentOrBuy);

                    // An offer is kept only when its third-party details parsed, it is not an AVOD
                    // offer while AVOD is disabled, and filtering does not apply to it.
                    if (!thirdPartyDetailsFailedParsing && !isAVODOfferAndAVODDisabled && !isOfferStillFiltered) {
                        mRestrictedTitleOffers.add(offer);
                    }
                }
            }
        }
    }

    public boolean areLocationServicesRequired() {
        return mAreLocationServicesRequired;
    }

    @Nonnull
    public boolean areOffersFiltered() {
        // Applies the same test processTitleFormatObject used while parsing, so for JSON items a
        // true result means offers other than rentals and purchases were dropped.
        return mRestrictionsUtils.needsRestrictionsAppliedToOffers(mRestrictions.getPlaybackRestriction());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Check if the ASIN is either the title id of this item or one of the parent
     * ASINs related to this item. ASIN matching is case sensitive.
     *
     * @param asin
     * @return true if the asin given matches the title Id of this item or one of
     *         it's related ASINs.
     */
    public boolean equalsAsin(final String asin) {
        // Membership is case-sensitive and checked in both sets; a null argument returns false.
        // getAllTitleIds is empty unless the item came from a Parcel, so for other items only
        // getRelatedAsins can produce a match.
        return null != asin && (getAllTitleIds().contains(asin) || getRelatedAsins().contains(asin));
    }

    @Nonnull
    public ImmutableSet<String> getAllTitleIds() {
        return mTitleIdAliases;
    }

    /**
     * @return the Amazon customer rating multiplied by ten
     */
    @Nonnegative
    public int getAmazonCustomerRatings() {
        return mAmazonCustomerRatings;
    }

    /**
     * @return the amazon maturity rating
     */
    @Nullable
    public String getAmazonMaturityRating() {
        return mAmazonMaturityRating;
    }

    /**
     * @return the number of Amazon ratings
     */
    @Nonnegative
    public int getAmazonRatingsCount() {
        return mAmazonCustomerRatingsCount;
    }

    @Nonnull
    public String getAsin() {
        return mTitleId;
    }

    @Nonnull
    public ImmutableListMultimap<String, AudioLanguageAsset> getAudioLanguageAssetMap(final String format) {
        // Item-level tracks, filled only from a Parcel, take priority and ignore the format
        // argument; otherwise the offers answer for the given format.
        if (mAudioTracks.size() > 0) {
            return mAudioTracks;
        }

        return mRestrictedTitleOffers.getAudioLanguageAssetMap(format);
    }

    public long getClientCreationTime() {
        return mClientCreationTime;
    }

    /**
     * @return the content type of this item
     */
    @Nullable
    public ContentType getContentType() {
        return mContentType;
    }

    @Nullable
    public String getContractId() {
        return mContractID;
    }

    /**
     * @return the start time of the credits scene for the VOD title.
     */
    @Nonnegative
    public long getCreditsStartTimeMillis() {
        return mCreditsStartTimeMillis;
    }

    /**
     * @return the descriptive accessibility text, if any
     */
    @Nonnull
    public Optional<String> getDescriptiveAccessibilityText() {
        return mDescriptiveAccessibilityText;
    }

    /**
     * @return The names of the title's directors, empty if none exist.
     */
    @Nonnull
    public List<String> getDirectors() {
        return mDirectors;
    }

    /**
     * @return text to display to the user on any interface
     */
    @Nonnull
    public Optional<String> getDisplayText() {
        return mDisplayText;
    }

    /**
     * @return the download action, if any
     */
    @Nonnull
    public Optional<DownloadAction> getDownloadAction() {
        return mDownloadAction;
    }

    public Entitlement getEntitlement() {
        return mEntitlement;
    }

    @Nonnegative
    public int getEpisodeNumber() {
        return mEpisodeNumber;
    }

    @Nonnull
    public ImmutableList<String> getGenres() {
        return mGenres;
    }

    public String getHeroImageUrl() {
        return mHeroImageUrl;
    }

    public double getIMDBRating() {
        return mImdbRating;
    }

    public int getIMDBRatingCount() {
        return mImdbRatingCount;
    }

    public String getIMDbDataUrl() {
        return mIMDbDataUrl;
    }

    /**
     * @return The height in pixels of the image of this item.
     */
    public int getImageHeight() {
        return mImageHeight;
    }

    public String getImageUrl() {
        return mImageUrl;
    }

    public String getImageUrl16x9() {
        return mImageUrl16x9;
    }

    public int getImageWidth() {
        return mImageWidth;
    }

    /**
     * @return true if the content is bought.
     */
    public boolean getIsBought() {
        // Each ownership getter reduces to whether the offers report a best owned offer of that
        // kind; a null offer means false.
        return mRestrictedTitleOffers.getBestOwnedBoughtOffer() != null;
    }

    /**
     * @return true if the content is owned via AVOD.
     */
    public boolean getIsOwnedViaAVOD() {
        return mRestrictedTitleOffers.getBestOwnedViaAvodOffer() != null;
    }

    /**
     * @return true if the content is owned via FVOD.
     */
    public boolean getIsOwnedViaFVOD() {
        return mRestrictedTitleOffers.getBestOwnedViaFvodOffer() != null;
    }

    /**
     * @return true if the content is Amazon subscribable and subscribed.
     */
    public boolean getIsSubscribed() {
        return mRestrictedTitleOffers.getBestOwnedViaAmazonSubsOffer() != null;
    }

    /**
     * @return true if the content belongs to a user via third-party subscription.
     */
    public boolean getIsSubscribedViaThirdParty() {
        return mRestrictedTitleOffers.getBestOwnedThirdPartySubscriptionOffer() != null;
    }

    /**
     * @return the MPAA rating.
     */
    @Nullable
    public String getMPAARating() {
        return mMpaaRating;
    }

    /**
     * @return labels that represent the playback modes (ex: SD, HD) for this item
     */
    @Nonnull
    public ImmutableMap<WatchOptionType, CharSequence> getPlaybackLabels() {
        return mPlaybackLabels;
    }

    public int getPlaybackPinLength() {
        // Pin lengths and restriction types come straight from mRestrictions, which is the
        // undetermined constant for Builder items.
        return mRestrictions.getPlaybackPinLength();
    }

    @Nonnull
    public RestrictionType getPlaybackRestriction() {
        return mRestrictions.getPlaybackRestriction();
    }

    public int getPurchasePinLength() {
        return mRestrictions.getPurchasePinLength();
    }

    @Nonnull
    public RestrictionType getPurchaseRestriction() {
        return mRestrictions.getPurchaseRestriction();
    }

    /**
     * Gets a list of different ASINs that can be used to represent this item.
     *
     * @return list of related ASINs. Maybe empty if there are none.
     * @deprecated replaced by {@link #getAllTitleIds()}
     */
    @Deprecated
    @Nonnull
    public ImmutableSet<String> getRelatedAsins() {
        // Collects the item id, every non-empty ownership title id, and the title and offer ids of
        // offers that are neither subscription nor third-party subscription. The set drops
        // duplicates and keeps insertion order: item id T plus one rental with title id T and
        // offer id O gives {T, O}.
        ImmutableSet.Builder<String> builder = ImmutableSet.builder();

        if (!Strings.isNullOrEmpty(mTitleId)) {
            builder.add(mTitleId);
        }

        for (final TitleOffer offer : mRestrictedTitleOffers) {
            if (offer.getItemOwnership() != null && !Strings.isNullOrEmpty(offer.getItemOwnership().getTitleId())) {
                builder.add(offer.getItemOwnership().getTitleId());
            }
            if (!offer.isSubscription() && !offer.isThirdPartySubscription() && !Strings.isNullOrEmpty(offer.getTitleId())) {
                builder.add(offer.getTitleId());
            }
            if (!offer.isSubscription() && !offer.isThirdPartySubscription() && !Strings.isNullOrEmpty(offer.getOfferId())) {
                builder.add(offer.getOfferId());
            }
        }

        return builder.build();
    }

    @Nonnegative
    public long getReleaseDateEpochMicros() {
        return mReleaseDate;
    }

    public Restrictions getRestrictions() {
        return mRestrictions;
    }

    /**
     * @return the duration or runtime of a VOD title in milliseconds.
     */
    @Nonnegative
    public long getRuntime() {
        return mRuntime;
    }

    /**
     * @return The seasons's ASIN or none if there's no season
     */
    @Nonnull
    public Optional<String> getSeasonAsin() {
        return mSeasonTitleId;
    }

    /**
     * @Deprecated
     * @see getSeasonAsin
     */
    @Deprecated
    @Nullable
    public String getSeasonAsinOrNull() {
        return getSeasonAsin().orNull();
    }

    /**
     * @return The numerical position of the season in its series, or 0 if unknown.
     */
    @Nonnegative
    public int getSeasonNumber() {
        return mSeasonNumber;
    }

    /**
     * Gets the seasons's title or empty string if there's no season
     */
    @Nonnull
    public String getSeasonTitle() {
        return mSeasonTitle;
    }

    /**
     * @return The series's ASIN or empty if there's no series
     */
    @Nonnull
    public Optional<String> getSeriesAsin() {
        return mSeriesTitleId;
    }

    /**
     * @Deprecated Use Optional-based getSeriesAsin
     */
    @Deprecated
    @Nullable
    public String getSeriesAsinOrNull() {
        return getSeriesAsin().orNull();
    }

    /**
     * Gets the series's title or empty string if there's no series
     */
    @Nonnull
    public String getSeriesTitle() {
        return mSeriesTitle;
    }

    /**
     * @return the starring cast or array of stars.
     */
    @Nullable
    public String getStarringCast() {
        return mStarringCast;
    }

    /**
     * @return the studio or network.
     */
    @Nullable
    public String getStudio() {
        return mStudio;
    }

    public Subtitles getSubtitles() {
        return mSubtitles;
    }

    @Nonnull
    public Optional<String> getSynopsis() {
        return mSynopsis;
    }

    /**
     * Get the taps notifications related to this item.
     */
    @Nonnull
    public Optional<TapsNotifications> getTapsNotifications() {
        return mTapsNotifications;
    }

    @Nonnull
    public String getTitle() {
        return mTitle;
    }

    /**
     * @deprecated Item should be opaque with respect to TitleFormats.
     */
    @Deprecated
    @Nonnull
    public TitleFormats getTitleFormats() {
        return mTitleFormats;
    }

    @Nonnull
    public String getTitleId() {
        return mTitleId;
    }

    @Nonnull
    public TitleOffers getTitleOffers() {
        return mRestrictedTitleOffers;
    }

    /**
     * Get the string representation of TVOD pricing of this item.
     *
     *@return an optional CharSequence to display the pricing of this title.
     */
    @Nonnull
    public Optional<CharSequence> getTvodFrom() {
        return mTvodFrom;
    }

    public boolean getWatched() {
        return mWatched;
    }

    public long getWatchedPosition() {
        return mWatchedPositionMillis;
    }

    public boolean getWatchedToCredits() {
        return mWatchedToCredits;
    }

    public Optional<String> getWatchlistAsin() {
        // For an episode the season id is returned, which is absent when no season was known;
        // every other type uses its own title id.
        return ContentType.isEpisode(mContentType) ? getSeasonAsin() : Optional.fromNullable(getAsin());
    }

    public WatchlistState getWatchlistState() {
        return mWatchlistState;
    }

    public String getXRayUrl() {
        return mXRayUrl;
    }

    public boolean hasCaptions() {
        return mHasCaptions;
    }

    public boolean hasDolbySurround() {
        return mShowSurroundSoundEmblem;
    }

    public boolean hasHD() {
        // UHD also counts as HD, so an item with mHasUHD reports true even without the HD emblem.
        return mShowHdEmblem || mHasUHD;
    }

    public boolean hasHdr() {
        return mHasHdr;
    }

    public boolean hasUHD() {
        return mHasUHD;
    }

    public boolean hasWatchlistData() {
        return mHasWatchlistData;
    }

    public boolean hasXRay() {
        return mHasXray;
    }

    public boolean isAdultContent() {
        final RestrictionType detailsPageRestriction = mRestrictions.getDetailsPageRestriction();

        // True when the adult flag is set or when the details-page restriction requires the user
        // to confirm their age, so a restriction alone can mark an item as adult.
        return mIsAdultContent || RestrictionType.needsUserAgeConfirmation(detailsPageRestriction);
    }

    /**
     * @return True if the item is a featurette/Clip of a Series title. A VAM does not have an episode number associated with it.
     */
    public boolean isFeaturette() {
        // Returns mIsVAM, which is true whenever the episode number is 0, so movies and seasons
        // also report true here.
        return mIsVAM;
    }

    public boolean isOwnershipInfoValid() {
        return mIsOwnershipInfoValid;
    }

    /**
     * @return Whether the entity is a primary entity
     */
    public boolean isPrimaryItem() {
        return mIsPrimaryItem;
    }

    /**
     * @return true if the episode is the selected episode in the season.
     */
    public boolean isSelectedEpisode() {
        return mIsSelectedEpisode;
    }

    public boolean isTrailerAvailable() {
        return mTrailerAvailable;
    }

    public void setHasWatchlistData(final boolean exists) {
        mHasWatchlistData = exists;
    }

    /**
     * Allows one to set the ownership validity flag
     *
     * @param bValid
     *      True if ownership resolution was performed successfully
     */
    public void setOwnershipInfoValid(final boolean bValid) {
        mIsOwnershipInfoValid = bValid;
    }

    /**
     * Set the item's series title.
     *
     * @param seriesTitle Series title
     */
    public void setSeriesTitle(@Nonnull final String seriesTitle) {
        // Rejects null, so getSeriesTitle keeps its non-null return after this setter runs.
        mSeriesTitle = Preconditions.checkNotNull(seriesTitle, "seriesTitle");
    }

    public void setWatchlistState(WatchlistState watchlistState) {
        mWatchlistState = watchlistState;
    }

    /**
     * @return true if the "HD" emblem should be displayed.
     */
    public boolean showHdEmblem() {
        return mShowHdEmblem;
    }

    /**
     * @return true if the "Prime" emblem should be displayed.
     */
    public boolean showPrimeEmblem() {
        return mShowPrimeEmblem;
    }

    @Override
    public String toString() {
        final StringBuilder stringRepresentation = new StringBuilder();
        // The title id and content type joined by a space; a null content type prints as "null".
        stringRepresentation.append(mTitleId).append(" ").append(mContentType);
        return stringRepresentation.toString();
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        // The order of writes here is the wire format the Parcel constructor reads back, so any
        // value added or moved must change in both places together. Nested parcelables are written
        // with flags 0, and absent Optionals are written as null.
        dest.writeParcelable(mRestrictedTitleOffers, 0);
        dest.writeParcelable(mEntitlement, 0);
        dest.writeParcelable(mRestrictions, 0);
        dest.writeParcelable(mDownloadAction.orNull(), 0);
        final ArrayList<String> keys = new ArrayList<>(mTitleFormats.size());
        final ArrayList<TitleFormat> values = new ArrayList<>(mTitleFormats.size());
        // Keys and values come from one pass over the entries, so index i in both lists still
        // pairs the same key and format when read back.
        for (final Map.Entry<String, TitleFormat> e : mTitleFormats.entrySet()) {
            keys.add(e.getKey());
            values.add(e.getValue());
        }
        dest.writeStringList(keys);
        dest.writeTypedList(values);
        // Stores the enum name so lookup can restore it; a null type is written as null.
        dest.writeString(null == mContentType ? null : mContentType.name());
        dest.writeString(mTitle);
        dest.writeString(mSeasonTitle);
        dest.writeString(mSeriesTitle);
        dest.writeString(mTitleId);
        dest.writeString(mSynopsis.orNull());
        dest.writeString(mMpaaRating);
        dest.writeString(mAmazonMaturityRating);
        dest.writeString(mSeasonTitleId.orNull());
        dest.writeString(mSeriesTitleId.orNull());
        dest.writeString(mStudio);
        dest.writeString(mStarringCast);
        dest.writeStringList(mDirectors);
        dest.writeStringList(mGenres);
        // The set is copied into a list because writeStringList takes a List; the reader turns it
        // back into a set.
        dest.writeStringList(ImmutableList.copyOf(mTitleIdAliases));
        dest.writeTypedList(AudioTrackJSONParser.audioAssetMapToList(mAudioTracks));
        dest.writeInt(mTrailerAvailable ? 1 : 0);
        dest.writeLong(mReleaseDate);
        dest.writeLong(mRuntime);
        dest.writeLong(mCreditsStartTimeMillis);
        dest.writeLong(mClientCreationTime);
        dest.writeInt(mSeasonNumber);
        dest.writeInt(mAmazonCustomerRatings);
        dest.writeInt(mAmazonCustomerRatingsCount);
        dest.writeInt(mEpisodeNumber);
        dest.writeString(mImageUrl);
        dest.writeString(mImageUrl16x9);
        dest.writeInt(mImageWidth);
        dest.writeInt(mImageHeight);
        dest.writeString(mIMDbDataUrl);
        dest.writeString(mHeroImageUrl);
        dest.writeString(mXRayUrl);
        dest.writeParcelable(mSubtitles, 0);
        dest.writeInt(mIsAdultContent ? 1 : 0);
        dest.writeString(mContractID);
        dest.writeInt(mShowHdEmblem ? 1 : 0);
        dest.writeInt(mShowSurroundSoundEmblem ? 1 : 0);
        dest.writeInt(mShowPrimeEmblem ? 1 : 0);
        dest.writeInt(mHasHdr ? 1 : 0);
        dest.writeInt(mHasUHD ? 1 : 0);
        dest.writeInt(mIsVAM ? 1 : 0);
        dest.writeInt(mIsSelectedEpisode ? 1 : 0);
        dest.writeInt(mHasCaptions ? 1 : 0);
        dest.writeInt(mIsPrimaryItem ? 1 : 0);
        dest.writeInt(mImdbRatingCount);
        dest.writeDouble(mImdbRating);
        dest.writeInt(mWatched ? 1 : 0);
        dest.writeInt(mWatchedToCredits ? 1 : 0);
        dest.writeLong(mWatchedPositionMillis);
        dest.writeInt(mIsOwnershipInfoValid ? 1 : 0);
        dest.writeInt(mHasWatchlistData ? 1 : 0);
        dest.writeParcelable(mUserListMetadata, 0);
        dest.writeParcelable(mTapsNotifications.orNull(), 0);
        // Only this value passes the caller's flags rather than 0.
        TextUtils.writeToParcel(mTvodFrom.orNull(), dest, flags);
        dest.writeString(mDisplayText.orNull());
        // Written as a generic map; the reader copies it back into an ImmutableMap.
        dest.writeMap(mPlaybackLabels);
        dest.writeString(mDescriptiveAccessibilityText.orNull());
        dest.writeInt(mAreLocationServicesRequired ? 1 : 0);
    }

    /**
     * @deprecated Items created with this class are not fully initialized;
     *             in particular their ownership information is marked invalid.
     * @see Item
     */
    @Deprecated
    public static class Builder {
        /**
         * Defaults are an empty director list, zero for every number and false for every flag;
         * build requires an asin, a content type, a title and a synopsis.
         */
        ImmutableList<String> mDirectors = ImmutableList.of();
        String mAsin;
        String mSeasonAsin;
        String mSeriesAsin;
        String mTitle;
        String mSeriesTitle;
        String mSeasonTitle;
        String mImageUrl;
        String mImageUrl16x9;
        String mHeroImageUrl;
        String mSynopsis;
        ContentType mContentType;
        String mMpaaRating;
        boolean mIsAdultContent;
        int mEpisodeNumber;
        int mSeasonNumber;
        int mAmazonCustomerRating;
        int mAmazonCustomerRatingCount;
        long mRuntime;
        long mCreditsStartTime;
        long mReleaseDate;
        boolean mHasCaptions;

        /**
         * Creates an {@link Item}.
         */
        @Nonnull
        public Item build() {
            // Each failed check throws NullPointerException with the given message; the asin check
            // reports "mTitleId".
            Preconditions.checkNotNull(mAsin, "mTitleId");
            Preconditions.checkNotNull(mContentType, "mContentType");
            Preconditions.checkNotNull(mTitle, "mTitle");
            Preconditions.checkNotNull(mSynopsis, "mSynopsis");

            // Arguments are passed by position, and several neighbors share a type (String, int,
            // long), so swapping two would still compile; the order must match the private
            // constructor's parameter list exactly.
            return new Item(mAsin,
                    mContentType,
                    mSeasonAsin,
                    mSeriesAsin,
                    mTitle,
                    mSeasonTitle,
                    mSeriesTitle,
                    mImageUrl,
                    mImageUrl16x9,
                    mHeroImageUrl,
                    mSynopsis,
                    mMpaaRating,
                    mDirectors,
                    mIsAdultContent,
                    mEpisodeNumber,
                    mSeasonNumber,
                    mRuntime,
                    mCreditsStartTime,
                    mReleaseDate,
                    mAmazonCustomerRating,
                    mAmazonCustomerRatingCount,
                    AdsConfig.getInstance(),
                    mHasCaptions
                   );
        }

        /**
         *
         * @param amazonCustomerRating
         * @return This builder instance
         */
        @Nonnull
        public Builder setAmazonCustomerRating(final int amazonCustomerRating) {
            mAmazonCustomerRating = amazonCustomerRating;
            return this;
        }

        /**
         *
         * @param amazonCustomerRatingCount
         * @return This builder instance
         */
        @Nonnull
        public Builder setAmazonRatingCount(final int amazonCustomerRatingCount) {
            mAmazonCustomerRatingCount = amazonCustomerRatingCount;
            return this;
        }

        /**
         *
         * @param asin
         * @return This builder instance
         */
        @Nonnull
        public Builder setAsin(@Nonnull final String asin) {
            // Null is rejected here as well as in build, so a null asin fails at the call that
            // supplied it.
            mAsin = Preconditions.checkNotNull(asin, "asin");
            return this;
        }

        /**
         *
         * @param contentType
         * @return This builder instance
         */
        @Nonnull
        public Builder setContentType(@Nonnull final ContentType contentType) {
            mContentType = Preconditions.checkNotNull(contentType, "contentType");
            return this;
        }

        /**
         *
         * @param creditsStartTime
         * @return This builder instance
         */
        @Nonnull
        public Builder setCreditsStartTime(final long creditsStartTime) {
            mCreditsStartTime = creditsStartTime;
            return this;
        }

        /**
         * Set the director name(s)
         *
         * @param directors
         *      Item's directors
         *
         * @return This builder instance
         */
        @Nonnull
        public Builder setDirectors(@Nonnull final ImmutableList<String> directors) {
            mDirectors = Preconditions.checkNotNull(directors, "directors");
            return this;
        }

        /**
         *
         * @param episodeNumber
         * @return This builder instance
         */
        @Nonnull
        public Builder setEpisodeNumber(final int episodeNumber) {
            // The default of 0 makes the built item report isFeaturette as true.
            mEpisodeNumber = episodeNumber;
            return this;
        }

        @Nonnull
        public Builder setHasCaptions(boolean hasCaptions) {
            mHasCaptions = hasCaptions;
            return this;
        }

        /**
         *
         * @param heroImageUrl
         * @return This builder instance
         */
        @Nonnull
        public Builder setHeroImageUrl(@Nullable final String heroImageUrl) {
            mHeroImageUrl = heroImageUrl;
            return this;
        }

        /**
         *
         * @param imageUrl
         * @return This builder instance
         */
        @Nonnull
        public Builder setImageUrl(@Nullable final String imageUrl) {
            mImageUrl = imageUrl;
            return this;
        }

        /**
         *
         * @param imageUrl16x9
         * @return This builder instance
         */
        @Nonnull
        public Builder setImageUrl16x9(@Nullable final String imageUrl16x9) {
            mImageUrl16x9 = imageUrl16x9;
            return this;
        }

        /**
         *
         * @param isAdultContent
         * @return This builder instance
         */
        @Nonnull
        public Builder setIsAdultContent(final boolean isAdultContent) {
            mIsAdultContent = isAdultContent;
            return this;
        }

        /**
         *
         * @param mpaaRating
         * @return This builder instance
         */
        @Nonnull
        public Builder setMpaaRating(@Nullable final String mpaaRating) {
            mMpaaRating = mpaaRating;
            return this;
        }

        /**
         *
         * @param releaseDate
         * @return This builder instance
         */
        @Nonnull
        public Builder setReleaseDate(final long releaseDate) {
            mReleaseDate = releaseDate;
            return this;
        }

        /**
         *
         * @param runtime
         * @return This builder instance
         */
        @Nonnull
        public Builder setRuntime(final long runtime) {
            mRuntime = runtime;
            return this;
        }

        /**
         *
         * @param seasonAsin
         * @return This builder instance
         */
        @Nonnull
        public Builder setSeasonAsin(@Nullable final String seasonAsin) {
            mSeasonAsin = seasonAsin;
            return this;
        }

        /**
         *
         * @param seasonNumber
         */
        @Nonnull
        public Builder setSeasonNumber(final int seasonNumber) {
            mSeasonNumber = seasonNumber;
            return this;
        }

        /**
         * Sets the season title
         *
         * @param seasonTitle Season title
         */
        @Nonnull
        public Builder setSeasonTitle(@Nullable final String seasonTitle) {
          mSeasonTitle = seasonTitle;
          return this;
        }

        /**
         *
         * @param seriesAsin
         * @return This builder instance
         */
        @Nonnull
        public Builder setSeriesAsin(@Nullable final String seriesAsin) {
            mSeriesAsin = seriesAsin;
            return this;
        }

        /**
         * Sets the series title
         *
         * @param seriesTitle Series title
         */
        @Nonnull
        public Builder setSeriesTitle(@Nullable final String seriesTitle) {
          mSeriesTitle = seriesTitle;
          return this;
        }

        /**
         *
         * @param synopsis
         * @return This builder instance
         */
        @Nonnull
        public Builder setSynopsis(@Nonnull final String synopsis) {
            // Required by build, so null is rejected at this call as well.
            mSynopsis = Preconditions.checkNotNull(synopsis, "synopsis");
            return this;
        }

        /**
         *
         * @param title
         * @return This builder instance
         */
        @Nonnull
        public Builder setTitle(@Nonnull final String title) {
            mTitle = Preconditions.checkNotNull(title, "title");
            return this;
        }
    }
}
