/*
 * Turns a deserialized for_you wire model into a LauncherItem builder for the signed-in user. The
 * parser hands the response's resource to apply, which returns absent when the model, its external
 * card, the current user or a recognised content type is missing. Otherwise the identity supplies
 * the account id the builder is keyed with. Most fields are copied across directly, while
 * playability and explore support are derived from the model.
 */
package com.amazon.avod.history.useractivityitem;

import com.amazon.avod.cms.LauncherItem;
import com.amazon.avod.core.constants.ContentType;
import com.amazon.avod.history.useractivityitem.wiremodel.UserActivityItemWireModel;
import com.amazon.avod.identity.Identity;
import com.amazon.avod.identity.User;
import com.amazon.avod.playbackclient.utils.VideoMaterialTypeUtils;
import com.amazon.avod.util.DLog;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * This Transformer takes a {@link UserActivityItemWireModel} object and returns a {@link LauncherItem.Builder},
 * with specific values parsed out to match the LauncherItems needs.
 * <p/>
 * Intended to be paired with a {@link UserActivityItemObjectMapperParser}.
 */
class UserActivityItemTransformer implements Function<UserActivityItemWireModel, Optional<LauncherItem.Builder>> {

    /**
     * Source of the household's current user; set once in the constructor and read on every apply
     * call.
     */
    private Identity mIdentity;

    /**
     * Default constructor.
     */
    public UserActivityItemTransformer() {
        this(Identity.getInstance());
    }

    /**
     * Creates an instance of {@link UserActivityItemTransformer}.
     *
     * @param identity The identity to be used to retrieve the currently signed in user.
     */
    @VisibleForTesting
    public UserActivityItemTransformer(@Nonnull final Identity identity) {
        // Null is rejected here so that apply can dereference the identity without checking it.
        mIdentity = Preconditions.checkNotNull(identity, "identity");
    }

    @Nonnull
    @Override
    public Optional<LauncherItem.Builder> apply(@Nullable UserActivityItemWireModel userActivityItemWireModel) {
        // The external card is checked up front because its text fields are read unconditionally
        // when the builder is filled below, so a missing card would otherwise throw a
        // NullPointerException.
        if (userActivityItemWireModel == null || userActivityItemWireModel.externalCard == null) {
            return Optional.absent();
        }
        final Optional<User> user = mIdentity.getHouseholdInfo().getCurrentUser();
        // A null result means the wire string matched no known ContentType; this case is handled
        // after the user check below.
        final ContentType contentType = ContentType.lookup(userActivityItemWireModel.contentType);

        if (!user.isPresent()) {
            DLog.errorf("Could not complete for_you call due to lack of current user");
            return Optional.absent();
        }

        if (contentType == null) {
            DLog.errorf("Could not complete for_you call due to lack of contentType");
            return Optional.absent();
        }

        // The signed-in user's account id becomes the owner passed to the builder.
        final String userId = user.get().getAccountId();
        // Playable only when at least one playback action exists, so a null list and an empty list
        // both give false.
        final boolean isContentPlayable =
                userActivityItemWireModel.playbackActions != null
                        && !userActivityItemWireModel.playbackActions.isEmpty();

        // The xray flag is a boxed Boolean, so it is null-checked before unboxing and a missing
        // value means no explore support. An unrecognised video material type is passed on as null
        // through orNull. Every item built here is marked to show in the launcher.
        final LauncherItem.Builder userActivityItem =
                LauncherItem.newBuilder(LauncherItem.UpdateReason.SYSTEM_QUERY, userActivityItemWireModel.titleId,
                        contentType, userActivityItemWireModel.title, userId)
                .setImageUrl(LauncherItem.CMSImageType.HERO_IMAGE, userActivityItemWireModel.detailPageHeroImageUrl)
                .setImageUrl(LauncherItem.CMSImageType.COVER_ART_IMAGE, userActivityItemWireModel.titleImageUrl)
                .setPublicReleaseDate(userActivityItemWireModel.releaseDate)
                .setMaturityRating(userActivityItemWireModel.regulatoryRating)
                .setIsAdultContent(userActivityItemWireModel.adult)
                .setEpisodeNumber(userActivityItemWireModel.episodeNumber)
                .setSeasonTitle(userActivityItemWireModel.seasonTitle)
                .setSeasonAsin(userActivityItemWireModel.seasonTitleId)
                .setImageUrl(LauncherItem.CMSImageType.SEASON_HERO_IMAGE, userActivityItemWireModel.seasonTitleImageUrl)
                .setSeasonNumber(userActivityItemWireModel.seasonNumber)
                .setExternalCardPrimaryText(userActivityItemWireModel.externalCard.primaryText)
                .setExternalCardSecondaryText(userActivityItemWireModel.externalCard.secondaryText)
                .setExternalCardContinueWatchingText(userActivityItemWireModel.externalCard.continueWatchingText)
                .setExternalCardStartWatchingText(userActivityItemWireModel.externalCard.cardStartWatchingText)
                .setExternalCardGoToDetailText(userActivityItemWireModel.externalCard.cardGoToDetailText)
                .setVideoMaterialType(VideoMaterialTypeUtils.fromString(userActivityItemWireModel.videoMaterialType).orNull())
                .setSupportsExplore(userActivityItemWireModel.xray != null && userActivityItemWireModel.xray)
                .setContentPlayable(isContentPlayable)
                .setShowInLauncher(true);

        // Any model that passes the checks above yields a present builder, so callers see absent
        // only from the early returns.
        return Optional.of(userActivityItem);
    }
}
