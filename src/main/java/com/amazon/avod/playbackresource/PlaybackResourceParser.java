/*
 * Turns a JSON playback resources response into a PlaybackResourcesWrapper. The stream is first
 * read into a PlaybackResourcesResponse, and a service error short-circuits into a wrapper that
 * holds only that error. Otherwise the title rendition and its selected entitlement are required,
 * and the live schedule, if present, is parsed and decides the title id. Each remaining part of
 * the response is passed through a transformer or a static helper, and all the results are bundled
 * into one PlaybackResources. Helpers fall back to absent values, empty collections or zero rather
 * than failing; only the rendition, entitlement and id checks throw JsonContractException.
 */
package com.amazon.avod.playbackresource;

import com.amazon.atv.title.Title;
import com.amazon.atv.title.v1.CatalogFragment;
import com.amazon.atv.title.v1.TitleV1;
import com.amazon.atv.title.v1.fragment.catalog.v1.CatalogFragmentV1;
import com.amazon.atvbookmarking.TitleBookmark;
import com.amazon.atvplaybackdevice.types.Resource;
import com.amazon.atvplaybackresource.PRSException;
import com.amazon.atvplaybackresource.PRSOwnershipException;
import com.amazon.atvplaybackresource.PlaybackResourcesResponse;
import com.amazon.atvplaybackresource.ResponseTitleRendition;
import com.amazon.atvplaybackresource.SelectedEntitlement;
import com.amazon.atvplaybackresource.types.EntitlementType;
import com.amazon.atvtransitiontimecodeservice.SkipElement;
import com.amazon.atvtransitiontimecodeservice.TTSResponse;
import com.amazon.avod.content.urlvending.AudioVideoUrls;
import com.amazon.avod.core.ContentRestrictionDataModel;
import com.amazon.avod.core.CoverArtTitleModel;
import com.amazon.avod.json.JacksonCache;
import com.amazon.avod.liveschedule.ChannelScheduleModel;
import com.amazon.avod.liveschedule.ChannelScheduleParser;
import com.amazon.avod.playbackclient.displaymode.PlaybackUhdUtils;
import com.amazon.avod.playbackclient.resume.internal.Bookmark;
import com.amazon.avod.servicetypes.transformers.coverarttitlemodel.TitleDecorationTransformer;
import com.amazon.avod.servicetypes.transformers.discovery.TransformException;
import com.amazon.avod.util.DLog;
import com.amazon.avod.playback.util.Preconditions2;
import com.amazon.avod.util.json.JacksonJsonStreamParser;
import com.amazon.avod.util.json.JsonContractException;
import com.fasterxml.jackson.core.JsonParser;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 *  Transforms the outputs of {@link PlaybackResourcesResponse}
 *  into a {@link PlaybackResources} object.
 */
public class PlaybackResourceParser implements JacksonJsonStreamParser<PlaybackResourcesWrapper> {

    /**
     * Flag for the subtitle transformer: passed as true for the forced narrative list and negated
     * to false for the regular subtitle list.
     */
    private static final boolean IS_FORCED_NARRATIVE = true;

    /**
     * Reads the raw JSON stream into the response model; the other collaborators are given parts
     * of that model, not the stream.
     */
    @Nonnull
    private final PlaybackResourcesResponse.Parser mPlaybackResourcesResponseParser;
    @Nonnull private final ChannelScheduleParser mChannelScheduleParser;
    @Nonnull private final TitleDecorationTransformer mTitleDecorationTransformer;
    @Nonnull private final SubtitleTransformer mSubtitleTransformer;
    @Nonnull private final TrickplayUrlTransformer mTrickplayUrlTransformer;
    @Nonnull private final PlaybackUrlsTransformer mPlaybackUrlsTransformer;
    @Nonnull private final PlaybackUhdUtils mPlaybackUhdUtils;

    /**
     * Default wiring with fresh collaborators; the response parser uses the shared JacksonCache
     * object mapper.
     */
    public PlaybackResourceParser() {
        this(new PlaybackResourcesResponse.Parser(JacksonCache.OBJECT_MAPPER),
                new ChannelScheduleParser(),
                new TitleDecorationTransformer(),
                new SubtitleTransformer(),
                new TrickplayUrlTransformer(),
                new PlaybackUrlsTransformer(),
                new PlaybackUhdUtils());
    }

    /**
     * Lets tests inject collaborators; each one is null-checked so a bad wiring fails at
     * construction rather than in the middle of a parse.
     */
    @VisibleForTesting
    PlaybackResourceParser(
        @Nonnull final PlaybackResourcesResponse.Parser playbackResourcesResponseParser,
        @Nonnull final ChannelScheduleParser channelScheduleParser,
        @Nonnull final TitleDecorationTransformer titleDecorationTransformer,
        @Nonnull final SubtitleTransformer subtitleTransformer,
        @Nonnull final TrickplayUrlTransformer trickplayUrlTransformer,
        @Nonnull final PlaybackUrlsTransformer playbackUrlsTransformer,
        @Nonnull final PlaybackUhdUtils playbackUhdUtils)

    {
        mPlaybackResourcesResponseParser = Preconditions.checkNotNull(playbackResourcesResponseParser, "playbackResourcesResponseParser");
        mChannelScheduleParser = Preconditions.checkNotNull(channelScheduleParser, "channelScheduleParser");
        mTitleDecorationTransformer = Preconditions.checkNotNull(titleDecorationTransformer, "titleDecorationTransformer");
        mSubtitleTransformer = Preconditions.checkNotNull(subtitleTransformer, "subtitleTransformer");
        mTrickplayUrlTransformer = Preconditions.checkNotNull(trickplayUrlTransformer, "trickplayUrlTransformer");
        mPlaybackUrlsTransformer = Preconditions.checkNotNull(playbackUrlsTransformer, "playbackUrlsTransformer");
        mPlaybackUhdUtils = Preconditions.checkNotNull(playbackUhdUtils, "playbackUhdUtils");
    }

    @Nonnull
    @Override
    public PlaybackResourcesWrapper parse(@Nonnull final JsonParser parser) throws IOException, JsonContractException {
        // Parsing the stream comes first; an IOException or JsonContractException from it
        // propagates unchanged to the caller.
        final PlaybackResourcesResponse resourcesResponse = mPlaybackResourcesResponseParser.parse(parser);

        final PlaybackResourcesWrapper response;
        // A service-level error takes priority: the wrapper then carries only the error, and none
        // of the other fields are read or validated.
        if (resourcesResponse.error.isPresent()) {
            response = new PlaybackResourcesWrapper(resourcesResponse.error.get());
        } else {
            // Absent when catalog metadata is missing or is not a TitleV1; runtime and cover art
            // then fall back to zero and absent.
            final Optional<TitleV1> decoratedTitle = getDecoratedTitle(resourcesResponse.catalogMetadata);

            // The rendition must be checked before the live schedule is parsed, because that parse
            // reads its liveLookbackSec.
            final ResponseTitleRendition returnedTitleRendition =
                    resourcesResponse.returnedTitleRendition.orNull();
            if (returnedTitleRendition == null) {
                throw new JsonContractException("No title rendition present");
            }

            final SelectedEntitlement selectedEntitlement = returnedTitleRendition.selectedEntitlement.orNull();
            if (selectedEntitlement == null) {
                throw new JsonContractException("No entitlement info");
            }

            final Optional<ChannelScheduleModel> channelScheduleModel;
            // Only live responses carry a schedule, and its presence later makes the channel id,
            // not the rendition's title id, the title id of the result.
            if (resourcesResponse.liveSchedule.isPresent()) {
                channelScheduleModel = Optional.of(mChannelScheduleParser.parse(
                        resourcesResponse.liveSchedule.get(),
                        returnedTitleRendition.liveLookbackSec,
                        resourcesResponse.linearRestrictions));
            } else {
                channelScheduleModel = Optional.absent();
            }

            final String titleId = getTitleId(channelScheduleModel, returnedTitleRendition);

            final Optional<EntitlementType> entitlementType = selectedEntitlement.entitlementType;

            final ImmutableMap<Resource, PRSException> errorsByResource;
            // Defaults to an empty map so consumers can look up per-resource errors without first
            // checking for absence.
            if (resourcesResponse.errorsByResource.isPresent()) {
                errorsByResource = resourcesResponse.errorsByResource.get();
            } else {
                errorsByResource = ImmutableMap.of();
            }

            @Nullable final AudioVideoUrls audioVideoUrls;
            // Null here becomes an absent Optional through fromNullable in the constructor call
            // below. The transformer receives the Optionals themselves, including settings and
            // rendition, not unwrapped values.
            if (resourcesResponse.playbackUrls.isPresent()) {
                audioVideoUrls = mPlaybackUrlsTransformer.transform(
                        resourcesResponse.playbackUrls,
                        resourcesResponse.playbackSettings,
                        resourcesResponse.returnedTitleRendition);
            } else {
                audioVideoUrls = null;
            }

            // Arguments are positional and must match the PlaybackResources constructor exactly;
            // neighbours such as the two subtitle lists or the two Long timecodes share a type, so
            // a swap would still compile. resourcesResponse.error is always absent here, because
            // this branch runs only when the response has no error.
            final PlaybackResources playbackResources = new PlaybackResources(
                    titleId,
                    entitlementType,
                    getCoverArtTitleModel(decoratedTitle),
                    ContentRestrictionDataModel.newBuilder().buildFromTitleCard(resourcesResponse.catalogMetadata),
                    channelScheduleModel,
                    resourcesResponse.error,
                    AudioAssetTransformer.fromDecoratedTitle(resourcesResponse.catalogMetadata),
                    mSubtitleTransformer.transform(resourcesResponse.subtitleUrls, !IS_FORCED_NARRATIVE),
                    mSubtitleTransformer.transform(resourcesResponse.forcedNarratives, IS_FORCED_NARRATIVE),
                    mTrickplayUrlTransformer.transform(resourcesResponse.trickplayUrls),
                    getCreditsTimecode(resourcesResponse.transitionTimecodes),
                    getAutoPlayTimer(resourcesResponse.transitionTimecodes),
                    getSkipElements(resourcesResponse.transitionTimecodes),
                    resourcesResponse.xrayMetadata,
                    getCloudBookmark(titleId, resourcesResponse.whisperSyncBookmark),
                    getRuntimeMillis(decoratedTitle),
                    mPlaybackUhdUtils.isUhdPlaybackAvailable(returnedTitleRendition),
                    isEntitled(resourcesResponse.error, selectedEntitlement),
                    selectedEntitlement.isRentalClockStarted,
                    selectedEntitlement.rentalTermHoursToPlayback,
                    selectedEntitlement.rightsException,
                    resourcesResponse.subtitlePresets,
                    resourcesResponse.cuepointPlaylist,
                    Optional.fromNullable(audioVideoUrls),
                    resourcesResponse.playReadyLicense,
                    resourcesResponse.widevine2License,
                    resourcesResponse.returnedTitleRendition,
                    resourcesResponse.syeUrlsV2,
                    errorsByResource);

            response = new PlaybackResourcesWrapper(playbackResources);
        }
        return response;
    }

    /**
     * For live responses the id is the channel id from the schedule, even when the rendition also
     * has a title id; otherwise it is the rendition's titleId. A missing id on the chosen path
     * throws rather than falling back to the other source.
     */
    @Nonnull
    private static String getTitleId(@Nonnull final Optional<ChannelScheduleModel> channelSchedule,
                                     @Nonnull final ResponseTitleRendition responseTitleRendition) throws JsonContractException {
        final String titleId;
        if (channelSchedule.isPresent()) {
            // Live channels are identified by their channel id
            titleId = channelSchedule.get().getChannelId().orNull();
            if (titleId == null) {
                throw new JsonContractException("Missing channel id");
            }
        } else {
            titleId = responseTitleRendition.titleId.orNull();
            if (titleId == null) {
                throw new JsonContractException("TitleId missing");
            }
        }
        return titleId;
    }

    // Not entitled when the response carries an ownership error or a rights exception
    private static boolean isEntitled(
            @Nonnull final Optional<PRSException> error,
            @Nonnull final SelectedEntitlement selectedEntitlement) {
        // An absent error gives null, which is never an instance of PRSOwnershipException, so in
        // that case only the rights exception can deny entitlement.
        return !(error.orNull() instanceof PRSOwnershipException) && !selectedEntitlement.rightsException.isPresent();
    }

    /**
     * Returns 0 when there is no title or its catalog fragment is not a CatalogFragmentV1; a
     * missing runtime also maps to 0 through or(0).
     */
    private static long getRuntimeMillis(@Nonnull final Optional<TitleV1> title) {
        long runtimeMillis = 0;
        if (title.isPresent()) {
            final CatalogFragment catalogFragment = title.get().catalog.orNull();
            if (catalogFragment instanceof CatalogFragmentV1) {
                // Negative runtimes are clamped to 0 so the non-negative check in
                // PlaybackResources cannot fail; for example 5400 seconds becomes 5,400,000 ms,
                // and -30 becomes 0.
                final int runtimeSeconds = Math.max(((CatalogFragmentV1) catalogFragment).runtimeSeconds.or(0), 0);
                runtimeMillis = TimeUnit.SECONDS.toMillis(runtimeSeconds);
            }
        }
        return runtimeMillis;
    }

    /**
     * Builds a resume point from the server bookmark only when that bookmark has a timecode; the
     * title id is used only in the diagnostic message.
     */
    private static Optional<Bookmark> getCloudBookmark(@Nonnull final String titleId,
                                                       @Nonnull final Optional<TitleBookmark> titleBookmark) {
        @Nullable final TitleBookmark validBookmark;
        if (titleBookmark.isPresent() &&
                titleBookmark.get().timecodeSec.isPresent()) {
            validBookmark = titleBookmark.get();
        } else {
            validBookmark = null;
        }

        final Optional<Bookmark> cloudBookmark;
        if (validBookmark != null) {
            final long timecodeMillis = TimeUnit.SECONDS.toMillis(validBookmark.timecodeSec.get());

            // A negative timecode, for example -5 s giving -5000 ms, is dropped as no bookmark
            // rather than clamped as runtime is.
            if (timecodeMillis < 0) {
                cloudBookmark = Optional.absent();
            } else {
                // Flags a bookmark that has a timecode but no update time.
                Preconditions2.checkArgumentWeakly(
                        validBookmark.updateTime.isPresent(),
                        "Server did not include update time on otherwise valid bookmark (titleId: %s)",
                        titleId);
                // Fallback when the server omitted the update time: the bookmark is stamped as
                // updated now, so it is still kept.
                final Date updateTime = validBookmark.updateTime.or(new Date());
                // Example: timecodeSec 90 with an update time gives a bookmark at 90,000 ms
                // stamped with that time's epoch milliseconds.
                cloudBookmark = Optional.of(Bookmark.forTimecodeAtTime(timecodeMillis, updateTime.getTime()));
            }
        } else {
            cloudBookmark = Optional.absent();
        }
        return cloudBookmark;
    }

    /**
     * A TransformException is logged and swallowed, so bad decoration data only drops the cover
     * art instead of failing the whole parse.
     */
    private Optional<CoverArtTitleModel> getCoverArtTitleModel(@Nonnull final Optional<TitleV1> title) {
        if (!title.isPresent()) {
            return Optional.absent();
        } else {
            try {
                final CoverArtTitleModel coverArtTitleModel = mTitleDecorationTransformer.transform(title.get());
                return Optional.of(coverArtTitleModel);
            } catch (final TransformException e) {
                DLog.logf("Error transforming CoverArtTitleModel");
                return Optional.absent();
            }
        }
    }

    private static Optional<TitleV1> getDecoratedTitle(@Nonnull final Optional<Title> title) {
        // The instanceof test also covers absence, since orNull returns null and null is never an
        // instance; get is reached only when a value is present.
        return Optional.fromNullable(title.orNull() instanceof TitleV1 ? (TitleV1) title.get() : null);
    }

    /**
     * Absent both when no transition timecode response came back and when that response lacks the
     * outro credits start.
     */
    private static Optional<Long> getCreditsTimecode(@Nonnull final Optional<TTSResponse> timecodeResponse) {
        return timecodeResponse.isPresent() ? timecodeResponse.get().outroCreditsStart : Optional.absent();
    }

    /**
     * Same fallback as the credits timecode, applied to the auto-play timer value.
     */
    private static Optional<Long> getAutoPlayTimer(@Nonnull final Optional<TTSResponse> timecodeResponse) {
        return timecodeResponse.isPresent() ? timecodeResponse.get().autoPlayTimer : Optional.absent();
    }

    /**
     * Same fallback again, applied to the list of skippable elements.
     */
    private static Optional<ImmutableList<SkipElement>> getSkipElements(@Nonnull final Optional<TTSResponse> timecodeResponse) {
        return timecodeResponse.isPresent() ? timecodeResponse.get().skipElements : Optional.absent();
    }
}
