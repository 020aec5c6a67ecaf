/*
 * Builds one ad break from an ad-break description and answers playback queries about it.
 * initialize places the break on the content timeline, classifies it as pre-, mid- or post-roll,
 * and retrieves its ad document. It then tries each ad buffet entry and finally the ad pod,
 * keeping the clips of the first entry that initializes without an exception. Each failure is
 * reported as an ad error and as a retriable playback error event on the QOS transport. After
 * that, the clip list and the summed duration drive the played checks and preloading, and VMAP
 * break start and end events are sent asynchronously on the executor.
 */
package com.amazon.avod.media.ads.internal;

import com.amazon.avod.ads.api.AdBreakErrorCode;
import com.amazon.avod.ads.api.AdBreakInfo;
import com.amazon.avod.ads.api.AdInfo;
import com.amazon.avod.ads.api.AdInfoErrorCode;
import com.amazon.avod.ads.api.AdNetworkException;
import com.amazon.avod.ads.api.AdParsingException;
import com.amazon.avod.ads.api.AdResolutionException;
import com.amazon.avod.ads.api.AdSkipInfo;
import com.amazon.avod.ads.api.AdTypeException;
import com.amazon.avod.ads.api.Creative;
import com.amazon.avod.ads.api.CreativeLinear;
import com.amazon.avod.ads.api.CreativeType;
import com.amazon.avod.ads.parser.vmap.VmapTrackingEventType;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.ads.AdBreak;
import com.amazon.avod.media.ads.AdClip;
import com.amazon.avod.media.ads.AdPositionType;
import com.amazon.avod.media.ads.internal.config.AdsConfig;
import com.amazon.avod.media.framework.error.MediaException;
import com.amazon.avod.media.playback.QOSCommunicationService;
import com.amazon.avod.playback.event.playback.RetriablePlaybackErrorEvent;
import com.amazon.avod.util.CastUtils;
import com.amazon.avod.util.DLog;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Represents an AdBreak constructed from Ad Manager
 * {@link com.amazon.avod.ads.api.AdBreakInfo}.  AdBreak is essentially a container for
 * {@link AdClip}s.  Each AdClip in the AdBreak represents an ad within either an ad pod
 * or from ad buffet.
 */
public class AdManagerBasedAdBreak implements AdBreak {

    /**
     * These four fields are set only by initialize (or setAdTriggeredTimeStamp), so they read null
     * before it runs.
     */
    private AdBreakInfo mAdBreakInfo;
    private TimeSpan mRelativePosition;
    private AdPositionType mAdPositionType;
    private TimeSpan mAdTriggeredTimestamp;

    /**
     * Holds the clips of the ad entry that was chosen, in playback order; it is emptied whenever
     * an entry fails, so a failed entry leaves no partial clips behind.
     */
    private final List<AdClip> mClips = Lists.newLinkedList();
    /**
     * Starts at zero and accumulates the durations of the final clips at the end of initialize.
     */
    private TimeSpan mDuration = TimeSpan.ZERO;

    private final AdManagerBasedFactory mAdManagerBasedFactory;
    private final ExecutorService mExecutor;
    private final AdErrorReporter mAdErrorSender;
    private final AdsConfig mConfig;
    private final AdClipMediaFileChooser mMediaFileChooser;

    /**
     * <p>
     * The QOS transport for posting events.
     * </p>
     * <p>
     * This class is designed to send QOS events through this {@link #mQOSCommunicationService}
     * that is created and maintained elsewhere.
     * </p>
     */
    @Nonnull
    private QOSCommunicationService mQOSCommunicationService;

    /**
     * Constructs a new {@link AdManagerBasedAdBreak}.
     */
    @VisibleForTesting
    AdManagerBasedAdBreak(final AdManagerBasedFactory factory,
                          final AdsConfig config,
                          final ExecutorService executor,
                          final AdErrorReporter adErrorReporter,
                          final AdClipMediaFileChooser mediaFileChooser,
                          @Nonnull final QOSCommunicationService qosCommunicationService) {
        mAdManagerBasedFactory = Preconditions.checkNotNull(factory);
        mExecutor = Preconditions.checkNotNull(executor);
        mAdErrorSender = Preconditions.checkNotNull(adErrorReporter);
        mConfig = Preconditions.checkNotNull(config);
        mMediaFileChooser = Preconditions.checkNotNull(mediaFileChooser);
        mQOSCommunicationService = Preconditions.checkNotNull(qosCommunicationService, "QOSCommunicationService");
    }

    public AdManagerBasedAdBreak(
            final AdManagerBasedFactory factory,
            final ExecutorService executor,
            final AdClipMediaFileChooser mediaFileChooser,
            @Nonnull final QOSCommunicationService qosCommunicationService) {
        // Uses the shared AdsConfig instance and an error reporter that runs on the same executor
        // as the VMAP events.
        this(factory, AdsConfig.getInstance(), executor, new AdErrorReporter(executor),
                mediaFileChooser, qosCommunicationService);
    }

    /**
     * Needs mRelativePosition to be set first. With 3600 s of content, a break at 0 s is PRE_ROLL
     * and one at 600 s is MID_ROLL. A break at 3600 s or later falls into the else branch and is
     * POST_ROLL, as does a negative position, because it is neither zero nor greater than zero.
     */
    private AdPositionType calculateAdPositionType(final TimeSpan primaryContentDuration) {
        if (mRelativePosition.isZero()) {
            return AdPositionType.PRE_ROLL;
        } else if (mRelativePosition.greaterThan(TimeSpan.ZERO) && mRelativePosition.lessThan(primaryContentDuration)) {
            return AdPositionType.MID_ROLL;
        } else {
            return AdPositionType.POST_ROLL;
        }
    }

    @Nonnull
    private List<AdInfo> getOrderedAdInfos(final AdBreakInfo adBreakInfo) {
        // Copies the buffet into a new list so that appending the pod does not alter adBreakInfo's
        // buffet; the pod comes last and is omitted when absent.
        final List<AdInfo> orderedAds = Lists.newArrayList(adBreakInfo.getAdBuffet());
        final AdInfo adPod = adBreakInfo.getAdPod();

        if (null != adPod) {
            orderedAds.add(adPod);
        }

        return orderedAds;
    }

    private void initializeClips(final AdInfo adInfo)
            throws AdTypeException {
        // Starts from an empty list so that an earlier entry cannot leave clips behind.
        mClips.clear();

        for (final AdInfo displayableAd : adInfo.getDisplayableAds()) {
            // Every creative of this displayable ad is given the same parent skip info.
            final AdSkipInfo parentSkipInfo = displayableAd.getParentSkipInfo();

            for (final Creative creative : displayableAd.getDisplayableCreatives()) {
                // Only linear creatives become clips. Any other type aborts the whole entry with
                // an AdTypeException unless the config says to ignore unsupported types, in which
                // case it is only logged.
                if (creative.getCreativeType() == CreativeType.linear) {

                    final AdManagerBasedAdClip adClip = mAdManagerBasedFactory.newAdClip();
                    final CreativeLinear creativeLinear = CastUtils.castTo(creative, CreativeLinear.class);
                    adClip.initialize(creativeLinear, parentSkipInfo);

                    // Find if there are any supported media files
                    if (!mMediaFileChooser.hasPlayableFile(creativeLinear.getMediaFiles())) {
                        adClip.sendError(AdInfoErrorCode.MEDIA_FILE_NOT_SUPPORTED);

                        continue;
                    } else if (!adClip.infoUrlIsSafe()) {
                        adClip.sendError(AdInfoErrorCode.GENERAL_LINEAR_ERROR);

                        continue;
                    }

                    mClips.add(adClip);
                } else if (!mConfig.getIgnoreUnsupportedCreativeTypes()) {
                    throw new AdTypeException(String.format(
                            "Received a creative that is not a linear: type: %s, adId: %s",
                            creative.getCreativeType(), creative.getAdInfo().getAdId()));
                } else {
                    DLog.warnf(String.format("Received an unsupported creative type %s",
                            creative.getCreativeType()));
                }
            }
        }

        // An entry that yields no clips is only logged and is not an error, so initialize still
        // stops at this entry and the break ends up with no clips.
        if (mClips.isEmpty()) {
            DLog.logf("This ad break has no valid ads. AdId: %s", adInfo.getAdId());
        }
    }

    /**
     * The log line is written on the caller's thread, but the event itself is sent later on the
     * executor. An AdNetworkException is logged there and goes no further.
     */
    private void sendEvent(final VmapTrackingEventType type) {
        DLog.logf("Sending VMAP event(%s) for AdBreakId(%s)", type, mAdBreakInfo.getId());

        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    mAdBreakInfo.sendEvent(type);
                } catch (AdNetworkException exception) {
                    DLog.exceptionf(exception, String.format("Failure to send VMAP event of type: %s",
                            type));
                }
            }
        });
    }

    @Override
    public AdClip findNextUnplayedClip() {
        // Scans in playback order and returns null when every clip has played or there are none.
        for (final AdClip clip: mClips) {
            if (!clip.isPlayed()) {
                return clip;
            }
        }
        return null;
    }

    @Override
    public AdPositionType getAdPositionType() {
        return mAdPositionType;
    }


    @Override
    @Nullable
    public String getAdSystem() {
        // The ad system is taken from the first clip only.
        return mClips.isEmpty() ? null : mClips.get(0).getAdSystem();
    }

    @Override
    @Nullable
    public TimeSpan getAdTriggeredTimestamp() {
        return mAdTriggeredTimestamp;
    }

    @Override
    public List<AdClip> getClips() {
        // Read-only view of the live list rather than a snapshot.
        return Collections.unmodifiableList(mClips);
    }

    @Override
    public TimeSpan getDuration() {
        return mDuration;
    }

    @Nullable
    @Override
    public String getId() {
        return mAdBreakInfo != null ? mAdBreakInfo.getId() : null;
    }

    @Override
    public TimeSpan getStartTime() {
        return mRelativePosition;
    }

    public void initialize(final AdBreakInfo adBreakInfo, final TimeSpan primaryContentDuration)
            throws MediaException {
        mAdBreakInfo = Preconditions.checkNotNull(adBreakInfo);
        // The offset is resolved against the content length in milliseconds, and the result is
        // converted back to a TimeSpan to give the break's start time.
        mRelativePosition = TimeSpan.fromMilliseconds(
                adBreakInfo.getOffset().getDuration(
                        primaryContentDuration.getTotalMilliseconds()).getTotalMilliseconds());
        mAdPositionType = calculateAdPositionType(primaryContentDuration);

        // If the ad document cannot be fetched or parsed, a VMAP error is reported and a retriable
        // event is posted. The wrapped exception is then thrown, so no clips or duration are
        // built.
        try {
            mAdBreakInfo.retrieveAdInfo();
        } catch (final AdNetworkException ex) {
            sendError(AdBreakErrorCode.DOCUMENT_RETRIVAL_ERROR, null);
            final AdException exceptionToThrow = new AdException(ex);
            mQOSCommunicationService.getEventTransport().postEvent(
                    new RetriablePlaybackErrorEvent(TimeSpan.ZERO, exceptionToThrow));
            throw exceptionToThrow;
        } catch (final AdParsingException ex) {
            sendError(AdBreakErrorCode.DOCUMENT_EXTRACTION_ERROR, null);
            final AdException exceptionToThrow = new AdException(ex);
            mQOSCommunicationService.getEventTransport().postEvent(
                    new RetriablePlaybackErrorEvent(TimeSpan.ZERO, exceptionToThrow));
            throw exceptionToThrow;
        }

        final List<AdInfo> orderedAds = getOrderedAdInfos(mAdBreakInfo);

        // Example: with buffet [A, B] and pod P, if A throws AdNetworkException it is reported as
        // WRAPPER_HTTP_TIMEOUT and its clips are cleared. If B then initializes, B's clips are
        // kept and P is never tried. If every entry fails, the break has no clips.
        for (final AdInfo adInfo : orderedAds) {
            com.amazon.avod.ads.api.AdException adException = null;
            AdParsingException parsingException = null;
            AdNetworkException networkException = null;
            AdResolutionException resolutionException = null;
            AdTypeException adTypeException = null;

            try {
                // External entities are resolved before clips are built, because initializeClips
                // reads the displayable ads.
                if (adInfo.hasUnresolvedEntities()) {
                    adInfo.resolveExternalEntities();
                }

                initializeClips(adInfo);
                // The first ad info that initializes successfully provides the clips
                break;
            } catch (final AdTypeException ex) {
                adTypeException = ex;
                mAdErrorSender.sendError(adInfo, AdInfoErrorCode.AD_TYPE_UNSUPPORTED);
            } catch (final AdResolutionException ex) {
                resolutionException = ex;
                mAdErrorSender.sendError(adInfo, AdInfoErrorCode.NO_ADS_AFTER_FOLLOWING_WRAPPER);
            } catch (final AdNetworkException ex) {
                networkException = ex;
                mAdErrorSender.sendError(adInfo, AdInfoErrorCode.WRAPPER_HTTP_TIMEOUT);
            } catch (final AdParsingException ex) {
                parsingException = ex;
                mAdErrorSender.sendError(adInfo, AdInfoErrorCode.GENERAL_WRAPPER_ERROR);
            } catch (final com.amazon.avod.ads.api.AdException ex) {
                adException = ex;
                mAdErrorSender.sendError(adInfo, AdInfoErrorCode.UNDEFINED_ERROR);
            }

            // At most one of the five exception variables is non-null per pass, since only one
            // catch block can run. Each failure posts a retriable event, logs, and clears the
            // clips before moving on to the next entry.
            if (null != adTypeException) {
                mQOSCommunicationService.getEventTransport()
                        .postEvent(new RetriablePlaybackErrorEvent(TimeSpan.ZERO, new AdException(adTypeException)));
                DLog.exceptionf(adTypeException);
                mClips.clear();
            }

            if (null != resolutionException) {
                mQOSCommunicationService.getEventTransport()
                        .postEvent(new RetriablePlaybackErrorEvent(TimeSpan.ZERO, new AdException(resolutionException)));

                DLog.exceptionf(resolutionException);
                mClips.clear();
            }

            if (null != networkException) {
                mQOSCommunicationService.getEventTransport()
                        .postEvent(new RetriablePlaybackErrorEvent(TimeSpan.ZERO, new AdException(networkException)));

                DLog.exceptionf(networkException);
                mClips.clear();
            }

            if (null != parsingException) {
                mQOSCommunicationService.getEventTransport()
                        .postEvent(new RetriablePlaybackErrorEvent(TimeSpan.ZERO, new AdException(parsingException)));

                DLog.exceptionf(parsingException);
                mClips.clear();
            }

            if (null != adException) {
                mQOSCommunicationService.getEventTransport()
                        .postEvent(new RetriablePlaybackErrorEvent(TimeSpan.ZERO, new AdException(adException)));

                DLog.exceptionf(adException);
                mClips.clear();
            }
        }

        // Sums the clip durations, so a break with no clips keeps a duration of zero.
        for (AdClip clip : mClips) {
            mDuration = TimeSpan.add(mDuration, clip.getDuration());
        }
    }

    @Override
    public boolean isPlayed() {
        // Returns true when there are no clips, since there is nothing left to play.
        for (final AdClip adClip : mClips) {
            if (!adClip.isPlayed()) {
                return false;
            }
        }

        return true;
    }

    @Override
    public void preload(TimeSpan startTime, boolean useRanges, String consumptionId) {
        // The offset is how far the break's start lies after startTime, or zero if startTime is at
        // or past it. Each clip is preloaded at a running offset. Example: a break at 300 s with
        // startTime 280 s and clips of 15 s and 30 s preloads them at 20 s and 35 s.
        TimeSpan offset = TimeSpan.ZERO;
        if (getStartTime().compareTo(startTime) > 0) {
            offset = TimeSpan.difference(getStartTime(), startTime);
        }

        for (AdClip clip : getClips())
        {
            clip.preload(offset, useRanges, consumptionId);
            offset = TimeSpan.add(offset, clip.getDuration());
        }
    }

    @Override
    public void sendAdBreakEnd() {
        this.sendEvent(VmapTrackingEventType.breakEnd);
    }

    @Override
    public void sendAdBreakStart() {
        this.sendEvent(VmapTrackingEventType.breakStart);
    }

    @Override
    public void sendError(final AdBreakErrorCode adBreakErrorCode, final String unknownError) {
        // unknownError is not used; the error is always reported against this break's AdBreakInfo.
        mAdErrorSender.sendVmapError(mAdBreakInfo, adBreakErrorCode);
    }

    @Override
    public void setAdTriggeredTimeStamp(@Nonnull final TimeSpan adTriggeredAt) {
        // A null timestamp is rejected with a NullPointerException.
        mAdTriggeredTimestamp = Preconditions.checkNotNull(adTriggeredAt, "adTriggeredAt");
    }
}
