/*
 * Converts discovery data, either a TitleCard or a decorated TitleV1, into a CoverArtTitleModel by
 * filling one builder per call. The TitleCard path requires the decorated title, merges the card's
 * analytics with the parent's, takes cascade analytics from the card alone, and records the remove
 * action. It then fills the builder from the title and, last, from the card's title actions.
 * transformDecoratedTitle is the shared core: it requires a catalog fragment whose type maps to a
 * ContentType. It then lets the accessibility, computed, images and reviews fragments each set
 * their fields only when present and of the V1 class, logging and skipping otherwise.
 */
package com.amazon.avod.servicetypes.transformers.coverarttitlemodel;

import android.support.annotation.VisibleForTesting;

import com.amazon.atv.discovery.TitleActions;
import com.amazon.atv.discovery.TitleActionsV1;
import com.amazon.atv.discovery.TitleCard;
import com.amazon.atv.title.Title;
import com.amazon.atv.title.v1.AccessibilityFragment;
import com.amazon.atv.title.v1.CatalogFragment;
import com.amazon.atv.title.v1.ComputedFragment;
import com.amazon.atv.title.v1.FamilyFragment;
import com.amazon.atv.title.v1.Fragment;
import com.amazon.atv.title.v1.ImagesFragment;
import com.amazon.atv.title.v1.ReviewsFragment;
import com.amazon.atv.title.v1.TitleV1;
import com.amazon.atv.title.v1.fragment.accessibility.v1.AccessibilityFragmentV1;
import com.amazon.atv.title.v1.fragment.catalog.v1.CatalogFragmentV1;
import com.amazon.atv.title.v1.fragment.catalog.v1.Contributors;
import com.amazon.atv.title.v1.fragment.catalog.v1.TitleType;
import com.amazon.atv.title.v1.fragment.computed.v1.ComputedFragmentV1;
import com.amazon.atv.title.v1.fragment.family.v1.FamilyFragmentV1;
import com.amazon.atv.title.v1.fragment.images.v1.ImagesFragmentV1;
import com.amazon.atv.title.v1.fragment.reviews.v1.AmazonRating;
import com.amazon.atv.title.v1.fragment.reviews.v1.ReviewsFragmentV1;
import com.amazon.avod.core.CoverArtTitleModel;
import com.amazon.avod.core.constants.ContentType;
import com.amazon.avod.core.titlemodel.TitleImageUrls;
import com.amazon.avod.discovery.collections.RemoveAction;
import com.amazon.avod.page.pagination.Analytics;
import com.amazon.avod.servicetypes.transformers.discovery.TransformException;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.MarkedUpStringFormatter;
import com.amazon.avod.playback.util.Preconditions2;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Holds no state but the formatter; every transform call starts from a fresh builder, so calls do
 * not affect one another.
 */
public class TitleDecorationTransformer {
    /**
     * Keys into the images fragment's imageUrls map: HERO is tried before TITLE_HERO for the hero
     * image, and the others each feed one TitleImageUrls slot.
     */
    private static final String HERO = "hero";
    private static final String TITLE_HERO = "title_hero";
    private static final String TITLE = "title";
    private static final String REGULAR_IMAGE = "android-1x";
    private static final String REGULAR_IMAGE_PRIME = "android-1x-prime";
    private static final String SEASON_HERO = "non-episode";
    private static final String WIDE_IMAGE = "android-169-1x";
    private static final String WIDE_IMAGE_PRIME = "android-169-1x-prime";

    /**
     * Used only by transformTitleActions to turn the offers markup into the model's offers string.
     */
    private final MarkedUpStringFormatter mMarkedUpStringFormatter;

    /**
     * The four TitleType keys here are the only catalog types transformDecoratedTitle accepts; any
     * other type makes it throw TransformException. The map is built once, when the class loads,
     * and is checked by Preconditions2 against ContentType with LIVE_EVENT as the excluded value.
     */
    private static final ImmutableMap<TitleType, ContentType> TITLE_TYPE_MAP =
            Preconditions2.checkFullValueMappingWithBlacklist(
                ContentType.class, ImmutableMap.<TitleType, ContentType>builder()
                    .put(TitleType.MOVIE, ContentType.MOVIE)
                    .put(TitleType.SHOW, ContentType.SERIES)
                    .put(TitleType.SEASON, ContentType.SEASON)
                    .put(TitleType.EPISODE, ContentType.EPISODE)
                    .build(),
                ImmutableSet.of(ContentType.LIVE_EVENT));

    /**
     * Production path; tests use the package-private constructor to supply their own formatter.
     */
    public TitleDecorationTransformer() {
        this(new MarkedUpStringFormatter());
    }

    /** Visible for testing */
    @VisibleForTesting
    TitleDecorationTransformer(@Nonnull final MarkedUpStringFormatter markedUpStringFormatter) {
        mMarkedUpStringFormatter = Preconditions.checkNotNull(markedUpStringFormatter, "markedUpStringFormatter");
    }

    /**
     * Builds a new {@link CoverArtTitleModel} based on information provided by {@link TitleCard} object.
     */
    @Nonnull
    public CoverArtTitleModel transform(@Nonnull final TitleCard titleCard,
                                        @Nonnull final Optional<Analytics> parentAnalytics) throws TransformException {
        // Same as the three-argument form, with the remove action absent.
        return transform(titleCard, parentAnalytics, Optional.<RemoveAction>absent());
    }

    /**
     * Builds a new {@link CoverArtTitleModel} based on information provided by {@link TitleCard} object.
     */
    @Nonnull
    public CoverArtTitleModel transform(@Nonnull final TitleCard titleCard,
                                        @Nonnull final Optional<Analytics> parentAnalytics,
                                        @Nonnull final Optional<RemoveAction> removeAction) throws TransformException {
        Preconditions.checkNotNull(titleCard, "titleCard");

        // Fails before any analytics work, because the model cannot be built without the decorated
        // title.
        if (!titleCard.decoratedTitle.isPresent()) {
            throw new TransformException("Required decorated title is not available in the input TitleCard");
        }

        // Kept separately because cascade analytics come only from the card's own analytics, never
        // from the parent's.
        final Optional<Analytics> titleAnalytics = Analytics.from(titleCard.analytics);
        final ImmutableMap<String, String> analytics = Analytics.combine(Analytics.from(titleCard.analytics), ImmutableList.of(parentAnalytics));
        // Falls back to an empty map when the card has no analytics or its analytics carry no
        // cascade map.
        final ImmutableMap<String, String> cascadeAnalytics =
                (titleAnalytics.isPresent() && titleAnalytics.get().mCascade.isPresent())
                    ? titleAnalytics.get().mCascade.get()
                    : ImmutableMap.<String, String>of();

        CoverArtTitleModel.Builder titleModelBuilder = CoverArtTitleModel.newBuilder();
        titleModelBuilder
                .setAnalytics(analytics)
                .setCascadeAnalytics(cascadeAnalytics);
        
        // Set even when absent, so the model always records whether a remove action applies.
        titleModelBuilder.setRemoveAction(removeAction);

        // The decorated title must be a TitleV1; any other Title subtype fails this cast with
        // ClassCastException rather than TransformException.
        transformDecoratedTitle((TitleV1) titleCard.decoratedTitle.get(), titleModelBuilder);
        transformTitleActions(titleCard.titleActions, titleModelBuilder).build();

        return titleModelBuilder.build();
    }

    /**
     * Builds a new {@link CoverArtTitleModel} based on information provided by {@link TitleV1} object.
     */
    @Nonnull
    public CoverArtTitleModel transform(@Nonnull final TitleV1 decoratedTitle) throws TransformException {
        // Both analytics maps are empty, so the model carries no analytics at all.
        return transform(decoratedTitle, Analytics.EMPTY_ANALYTICS, Analytics.EMPTY_ANALYTICS);
    }

    /**
     * Builds a new {@link CoverArtTitleModel} based on information provided by {@link TitleV1} object with the additional analytics.
     */
    @Nonnull
    public CoverArtTitleModel transform(@Nonnull final TitleV1 decoratedTitle,
                                        @Nonnull final ImmutableMap<String, String> analytics,
                                        @Nonnull final ImmutableMap<String, String> cascadeAnalytics) throws TransformException {
        Preconditions.checkNotNull(decoratedTitle, "decoratedTitle");
        Preconditions.checkNotNull(analytics, "analytics");
        Preconditions.checkNotNull(cascadeAnalytics, "cascadeAnalytics");

        final CoverArtTitleModel.Builder titleModelBuilder = CoverArtTitleModel.newBuilder();
        titleModelBuilder
                .setAnalytics(analytics)
                .setCascadeAnalytics(cascadeAnalytics);

        // This path has no title actions or remove action, so the offers string, playability and
        // remove action are never set here.
        return transformDecoratedTitle(decoratedTitle, titleModelBuilder).build();
    }

    /**
     * Builds a Map containing the Catalog fragment data for all TV ancestors of the given {@link TitleV1} object.
     */
    @Nonnull
    private ImmutableMap<TitleType, CatalogFragmentV1> getAncestorCatalogData(@Nonnull final TitleV1 decoratedTitle) {
        // Returns ancestor catalog fragments keyed by their TitleType, so an episode can look up
        // its SEASON and SHOW ancestors directly.
        final Optional<FamilyFragment> optionalFamFrag = decoratedTitle.family;

        // instanceof is false for null, so an absent family fragment and a non-V1 one both yield
        // an empty map.
        if (!(optionalFamFrag.orNull() instanceof FamilyFragmentV1)) {
            return ImmutableMap.of();
        }

        // orNull turns an absent tvAncestors list into null, which the next check treats as no
        // ancestors.
        final ImmutableList<Title> ancestors = ((FamilyFragmentV1) optionalFamFrag.orNull()).tvAncestors.orNull();

        if (ancestors == null) {
            return ImmutableMap.of();
        }

        final ImmutableMap.Builder<TitleType, CatalogFragmentV1> ancestorCatalogFrags = ImmutableMap.builder();

        // Ancestors that are not TitleV1, or whose catalog is absent or not V1, are silently
        // skipped.
        for (Title ancestor : ancestors) {
            if (!(ancestor instanceof TitleV1)) {
                continue;
            }

            final Optional<CatalogFragment> optionalCatFrag = ((TitleV1) ancestor).catalog;
            if (optionalCatFrag.orNull() instanceof CatalogFragmentV1) {
                final CatalogFragmentV1 cat = (CatalogFragmentV1)optionalCatFrag.orNull();
                ancestorCatalogFrags.put(cat.type, cat);
            }
        }

        // Guava's ImmutableMap builder throws IllegalArgumentException on build if two ancestors
        // share a TitleType, for example two SEASON entries.
        return ancestorCatalogFrags.build();
    }

    /**
     * Returns the flag stored under the given key of the computed field map, or false if it is absent.
     */
    private static boolean getComputedFragmentFlagOrFalse(@Nonnull final ImmutableMap<String, Boolean> map,
                                                                 @Nonnull final String key) {
        final Boolean value = map.get(key);
        // A missing key (null), FALSE and TRUE give false, false and true, so an absent flag never
        // sets a badge.
        return Boolean.TRUE.equals(value);
    }

    @Nonnull
    private Optional<Integer> getSeasonNumber(@Nonnull final ImmutableMap<TitleType, CatalogFragmentV1> ancestorCatalogFrags) {
        final CatalogFragmentV1 seasonCatalogFrag =
                ancestorCatalogFrags.get(TitleType.SEASON);
        // Absent when there is no SEASON ancestor; otherwise whatever the season's catalog holds,
        // which may itself be absent.
        return seasonCatalogFrag != null ? seasonCatalogFrag.seasonNumber : Optional.<Integer>absent();
    }

    @Nonnull
    private Optional<String> getSeasonTitle(@Nonnull final ImmutableMap<TitleType, CatalogFragmentV1> ancestorCatalogFrags) {
        final CatalogFragmentV1 seasonCatalogFrag =
                ancestorCatalogFrags.get(TitleType.SEASON);
        // fromNullable, so a season ancestor whose title is null still gives absent.
        return seasonCatalogFrag != null ? Optional.fromNullable(seasonCatalogFrag.title) : Optional.<String>absent();
    }

    @Nonnull
    private Optional<String> getSeasonTitleId(@Nonnull final ImmutableMap<TitleType, CatalogFragmentV1> ancestorCatalogFrags) {
        final CatalogFragmentV1 seasonCatalogFrag =
                ancestorCatalogFrags.get(TitleType.SEASON);
        // Uses the season ancestor's catalog id, which the model stores as the season title id.
        return seasonCatalogFrag != null ? Optional.of(seasonCatalogFrag.id) : Optional.<String>absent();
    }

    @Nonnull
    private Optional<String> getSeriesTitle(@Nonnull final ImmutableMap<TitleType, CatalogFragmentV1> ancestorCatalogFrags) {
        final CatalogFragmentV1 seriesCatalogFrag =
                ancestorCatalogFrags.get(TitleType.SHOW);
        // Reads the SHOW ancestor; a season or episode without one gets no series title.
        return seriesCatalogFrag != null ? Optional.of(seriesCatalogFrag.title) : Optional.<String>absent();
    }

    /**
     * Returns the starring cast if present, otherwise an empty list.
     */
    @Nonnull
    private ImmutableList<String> getStarringCast(@Nonnull final CatalogFragmentV1 catalogFrag) {
        // Both the contributors and their starringCast list must be present; otherwise the model
        // gets an empty list, never null.
        final Optional<Contributors> contribs = catalogFrag.contributors;
        if (contribs.isPresent() && contribs.get().starringCast.isPresent()) {
            return contribs.get().starringCast.get();
        }
        return ImmutableList.of();
    }

    @Nullable
    private static String getValidatedImageUrl(@Nullable final String rawImageUrlString) {
        return (isUrlValid(rawImageUrlString)) ? rawImageUrlString.replace("|", "%7C") : null;
    }

    private static boolean isComputedFragmentValid(@Nonnull final Optional<ComputedFragment> fragment) {
        // Names the defaults the model keeps when the computed flags cannot be read.
        final String computedOfflineMessage = "assuming isAdultConfirmationRequiredToBrowse=false, CLOSED_CAPTION_BADGE=false and applyPrimeBadge=false";

        if (!isValidFragment(fragment, ComputedFragmentV1.class, "Computed", computedOfflineMessage)) {
            return false;
        }

        // The simple map must be present, since transformComputedFragment calls get on it without
        // checking.
        if (!((ComputedFragmentV1)fragment.get()).simple.isPresent()) {
            DLog.devf("Computed fragment's simple map is missing; %s", computedOfflineMessage);
            return false;
        }

        return true;
    }

    private static boolean isUrlValid(@Nullable final String rawImageUrlString) {
        // If it is 'null' or empty, it isn't valid.
        if (Strings.isNullOrEmpty(rawImageUrlString)) {
            return false;
        }

        final int slashIndex = rawImageUrlString.lastIndexOf('/');
        if (slashIndex < 0) {
            DLog.warnf("Unable to find filename slash ('/'); will not be able to parse image url: " + rawImageUrlString);
            return false;
        }

        final int extensionStartIndex = slashIndex + 1;
        // The dot index is relative to the substring, but only its sign is used, so the offset
        // does not matter.
        final int dotIndex = rawImageUrlString.substring(extensionStartIndex).lastIndexOf('.');
        if (dotIndex < 0) {
            DLog.warnf("Unable to find file extension dot ('.'); will not be able to parse image url: " + rawImageUrlString);
            return false;
        }

        return true;
    }

    /**
     * Verifies the reference to the fragment is not {@link Optional#absent()}
     * and it's a valid version of the fragment (not unrecognized).
     *
     * @param fragment Reference to the data object of the fragment to check.
     * @param fragmentClass The expected fragment class.
     * @param fragmentName Name that indicates the fragment's purpose (only used for generating DLog verbiage).
     * @param missingLogNotide DLog suffix in the event that the fragment is missing or unrecognized.
     * @return True if the fragment is valid, false otherwise.
     */
    private static boolean isValidFragment(@Nonnull final Optional<? extends Fragment> fragment,
                                           @Nonnull final Class<? extends Fragment> fragmentClass,
                                           @Nonnull final String fragmentName,
                                           @Nonnull final String missingLogNotide) {
        // Regardless of what the fragment is, it must be present in the Title in order to be
        // considered valid.
        if (!fragment.isPresent()) {
            DLog.devf("%s fragment %s; %s", fragmentName, "missing from response", missingLogNotide);
            return false;
        }

        // The fragment must be of the expected class in order to be considered valid.
        if (!fragmentClass.isInstance(fragment.get())) {
            DLog.warnf("%s fragment %s; %s", fragmentName, "is unrecognized version", missingLogNotide);
            return false;
        }

        return true;
    }

    /**
     * Returns true and sets the description on the model if the {@link AccessibilityFragment} is intact.
     * Returns false otherwise.
     */
    private static boolean transformAccessibilityFragment(@Nonnull final CoverArtTitleModel.Builder titleModel,
                                                         @Nonnull final Optional<AccessibilityFragment> fragment) {
        // On false the caller uses the catalog title as the description instead.
        if (!isValidFragment(fragment, AccessibilityFragmentV1.class, "Accessibility", "assuming title does not have accessibility info (should fallback to vocalizing title text)")) {
            return false;
        }

        final AccessibilityFragmentV1 accessibilityFragment = (AccessibilityFragmentV1) fragment.get();

        if (!accessibilityFragment.title.isPresent()) {
            DLog.devf("Accessibility fragment's title vocalization is missing; %s", "assuming title does not have accessibility info (should fallback to vocalizing title text)");
            return false;
        }

        titleModel.setDescription(accessibilityFragment.title.get());
        // Marks the description as coming from the server, as opposed to the catalog title
        // fallback.
        titleModel.setHasServerSideDescription(true);
        return true;
    }

    private static void transformComputedFragment(@Nonnull final CoverArtTitleModel.Builder titleModel,
                                                  @Nonnull final Optional<ComputedFragment> fragment) {
        // When invalid, none of the four setters run, so the builder keeps whatever values it
        // already had.
        if (!isComputedFragmentValid(fragment)) {
            return;
        }

        final ImmutableMap<String, Boolean> simpleMap = ((ComputedFragmentV1)fragment.get()).simple.get();

        // Each flag is read independently, so a map holding only "IS_ADULT" sets the adult flag
        // and leaves the three badges false.
        titleModel.setShowPrimeEmblem(                getComputedFragmentFlagOrFalse(simpleMap, "PRIME_BADGE"));
        titleModel.setHasSubtitles(                   getComputedFragmentFlagOrFalse(simpleMap, "CLOSED_CAPTION_BADGE"));
        titleModel.setHasXray(                        getComputedFragmentFlagOrFalse(simpleMap, "XRAY_BADGE"));
        titleModel.setIsAdultContent(                 getComputedFragmentFlagOrFalse(simpleMap, "IS_ADULT"));
    }

    @Nonnull
    private CoverArtTitleModel.Builder transformDecoratedTitle(@Nonnull final TitleV1 decoratedTitle,
                                            @Nonnull final CoverArtTitleModel.Builder titleModel) throws TransformException {

        // Catalog data display logic
        if (!decoratedTitle.catalog.isPresent()) {
            // The catalog is the only fragment whose absence stops the transform; the others
            // degrade to defaults.
            throw new TransformException("Catalog fragment missing from decorated title. Cannot build business model.");
        }

        // A catalog fragment that is not V1 fails this cast with ClassCastException.
        final CatalogFragmentV1 catalogFrag = (CatalogFragmentV1)decoratedTitle.catalog.get();
        if(!TITLE_TYPE_MAP.containsKey(catalogFrag.type)) {
            throw new TransformException("Unrecognized TitleType: " + catalogFrag.type);
        }

        // Seconds become milliseconds, for example 5400 becomes 5,400,000; an absent runtime gives
        // null, which becomes absent at setTitleLengthMillis.
        final Long titleLengthMs =
                catalogFrag.runtimeSeconds.isPresent() ?
                        TimeUnit.SECONDS.toMillis(catalogFrag.runtimeSeconds.get().intValue()) : null;
        // publicReleaseDate already carries epoch milliseconds, so it is passed through unchanged,
        // or null when absent.
        final Long releaseDateMs =
                catalogFrag.publicReleaseDate.isPresent() ?
                        catalogFrag.publicReleaseDate.get().epochMillis : null;

        Optional<String> seriesTitle, seasonId, seasonTitle;
        Optional<Integer> seasonNumber;

        if (catalogFrag.type == TitleType.MOVIE) {
            // Movies don't have ancestors and are basically the "root" of their ancestral tree,
            // so their own title is used as the series title.
            seriesTitle = Optional.of(catalogFrag.title);
            seasonId = Optional.absent();
            seasonNumber = Optional.absent();
            seasonTitle = Optional.absent();
        } else {
            // For SHOW, SEASON and EPISODE types the series and season data come from ancestors.
            // An episode with SHOW and SEASON ancestors gets all four values, while a show without
            // ancestors gets all of them absent.
            ImmutableMap<TitleType, CatalogFragmentV1> ancestorCatalogData = getAncestorCatalogData(decoratedTitle);
            seriesTitle = getSeriesTitle(ancestorCatalogData);
            seasonId = getSeasonTitleId(ancestorCatalogData);
            seasonNumber = getSeasonNumber(ancestorCatalogData);
            seasonTitle = getSeasonTitle(ancestorCatalogData);
        }

        titleModel.setAsin(              catalogFrag.id)
                .setTitle(               catalogFrag.title)
                .setSeriesTitle(         seriesTitle)
                .setEpisodeNumber(       catalogFrag.episodeNumber)
                .setSeasonNumber(        seasonNumber)
                .setSeasonTitleId(       seasonId)
                .setSeasonTitle(         seasonTitle)
                .setContentType(         TITLE_TYPE_MAP.get(catalogFrag.type))
                .setSynopsis(            catalogFrag.synopsis)
                .setRegulatoryRating(    catalogFrag.regulatoryRating)
                .setAmazonMaturityRating(catalogFrag.amazonMaturityRating)
                .setStarringCast(        getStarringCast(catalogFrag))
                .setTitleLengthMillis(   Optional.fromNullable(titleLengthMs))
                .setPublicReleaseDate(   Optional.fromNullable(releaseDateMs))
                .setEntityType(catalogFrag.entityType);

        // The accessibility step runs after the catalog setters, and the fallback description is
        // set only when that step fails.
        if (!transformAccessibilityFragment(titleModel, decoratedTitle.accessibility)) {
            titleModel.setDescription(catalogFrag.title);
        }

        // These transformations do not require pieces of information from other transformations.
        // Thus, the order they are executed in is irrelevant.
        transformComputedFragment(                  titleModel, decoratedTitle.computed);
        transformImagesFragment(                    titleModel, decoratedTitle.images);
        transformReviewsFragment(                   titleModel, decoratedTitle.reviews);

        return titleModel;
    }

    /**
     * Sets the various resolution image urls for the item on the model.
     */
    private static void transformImagesFragment(@Nonnull final CoverArtTitleModel.Builder titleModel,
                                                @Nonnull final Optional<ImagesFragment> fragment) {
        if (!isValidFragment(fragment, ImagesFragmentV1.class, "Images", "assuming title does not have an image")) {
            return;
        }

        final ImagesFragmentV1 imagesFragment = (ImagesFragmentV1) fragment.get();

        // The fragment can be valid yet have no url map; then no image field is set at all.
        if (!imagesFragment.imageUrls.isPresent()) {
            DLog.warnf("Images fragments image urls map is missing; %s", "assuming title does not have an image");
            return;
        }

        // Hero url: HERO if valid, else TITLE_HERO if valid, else null; unlike the other slots it
        // keeps its pipes unescaped.
        final ImmutableMap<String, String> titleImagesMap = imagesFragment.imageUrls.get();

        // Hero image is given preference, if exists, as default image
        final String heroUrl =
                isUrlValid(titleImagesMap.get(HERO)) ? titleImagesMap.get(HERO) :
                        (isUrlValid(titleImagesMap.get(TITLE_HERO)) ? titleImagesMap.get(TITLE_HERO) : null);

        // Raw image urls.
        titleModel.setHeroImageUrl(heroUrl);
        // Raw url is stored only when valid and unescaped, while the TITLE slot below gets the
        // escaped form of the same entry.
        final String rawImgUrl = titleImagesMap.get(TITLE);
        if (isUrlValid(rawImgUrl)) {
            titleModel.setRawImageUrl(rawImgUrl);
        }

        // Parsed image urls
        final TitleImageUrls.Builder parsedImageUrlsBuilder = new TitleImageUrls.Builder();

        // Each slot gets its escaped url or null; the HERO slot reuses the hero url chosen above.
        parsedImageUrlsBuilder.addImageUrl(TitleImageUrls.ImageUrlType.TITLE,
                getValidatedImageUrl(titleImagesMap.get(TITLE)))
                .addImageUrl(TitleImageUrls.ImageUrlType.LEGACY,
                        getValidatedImageUrl(titleImagesMap.get(REGULAR_IMAGE)))
                .addImageUrl(TitleImageUrls.ImageUrlType.LEGACY_PRIME,
                        getValidatedImageUrl(titleImagesMap.get(REGULAR_IMAGE_PRIME)))
                .addImageUrl(TitleImageUrls.ImageUrlType.WIDE,
                        getValidatedImageUrl(titleImagesMap.get(WIDE_IMAGE)))
                .addImageUrl(TitleImageUrls.ImageUrlType.WIDE_PRIME,
                        getValidatedImageUrl(titleImagesMap.get(WIDE_IMAGE_PRIME)))
                .addImageUrl(TitleImageUrls.ImageUrlType.HERO,
                        heroUrl)
                .addImageUrl(TitleImageUrls.ImageUrlType.SEASON_HERO,
                        getValidatedImageUrl(titleImagesMap.get(SEASON_HERO)));

        final TitleImageUrls parsedImageUrls = parsedImageUrlsBuilder.build();
        titleModel.setTitleImageUrls(parsedImageUrls);
    }

    /**
     * Sets the reviews information on the model.
     */
    private static void transformReviewsFragment(@Nonnull final CoverArtTitleModel.Builder titleModel,
                                                 @Nonnull final Optional<ReviewsFragment> fragment) {
        // Reviews are optional; without a V1 fragment and its rating the model's rating fields are
        // left unset.
        if (!isValidFragment(fragment, ReviewsFragmentV1.class, "Reviews", "assuming title does not have reviews")) {
            return;
        }

        final ReviewsFragmentV1 reviewsFragment = (ReviewsFragmentV1) fragment.get();

        if (!reviewsFragment.rating.isPresent()) {
            DLog.devf("Rating map missing in reviews fragment; %s", "assuming title does not have reviews");
            return;
        }

        final AmazonRating rating = reviewsFragment.rating.get();

        titleModel.setAmazonAverageRating(rating.value)
                .setAmazonRatingsCount((int) rating.count);
    }

    /**
     * Sets the offers text and playability on the model based on the {@link TitleActions} data.
     */
    private CoverArtTitleModel.Builder transformTitleActions(@Nonnull final Optional<TitleActions> titleActionsToTransform,
                                                             @Nonnull CoverArtTitleModel.Builder titleModel) {
        // Absent or non-V1 title actions leave the offers string and playability unset, with only
        // a log entry.
        if (!titleActionsToTransform.isPresent()) {
            DLog.devf("TitleActions not found in the response. Assuming offers text unavailable.");
        } else if (!TitleActionsV1.class.isInstance(titleActionsToTransform.get())) {
            DLog.warnf("TitleActions is of unrecognized version. Assuming offers text unavailable.");
        } else {
            final TitleActionsV1 titleActions = (TitleActionsV1) titleActionsToTransform.get();
            // Playable titles show the playback summary, or null when it is absent; non-playable
            // titles show the title summary.
            final String offerStringMarkup = titleActions.isPlayable ? titleActions.playbackSummary.orNull() : titleActions.titleSummary;
            titleModel = titleModel.setOffersString(mMarkedUpStringFormatter.formatMarkedUpString(offerStringMarkup)).setIsPlayable(titleActions.isPlayable);
        }

        // Returns the same builder it was given.
        return titleModel;
    }
}
