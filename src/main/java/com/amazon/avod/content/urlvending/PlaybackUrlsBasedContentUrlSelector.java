package com.amazon.avod.content.urlvending;

import android.util.Pair;

import com.amazon.avod.content.ContentException;
import com.amazon.avod.content.config.SmoothStreamingPlaybackConfig;
import com.amazon.avod.content.event.CdnSwitchedEvent;
import com.amazon.avod.content.event.ContentManagementEventBus;
import com.amazon.avod.content.event.LiveStreamingRestartEvent;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.downloadservice.DownloadStatistics;
import com.amazon.avod.media.framework.retry.RetriableCall;
import com.amazon.avod.util.DLog;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;

import java.util.UUID;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Supports failover in case the URL has problems.
 */
public class PlaybackUrlsBasedContentUrlSelector implements ContentUrlSelector {

    private static final String MANUAL_FAILOVER_REASON = "manual";
    private static final String DOWNLOAD_SUCCESS_CLEAR_MAP_REASON = "download success";

    /**
     * Not final because setContentUrlSwitchingPolicy replaces it under mMutex.
     */
    private ContentUrlSwitchingPolicy mSwitchingPolicy;
    private final ContentManagementEventBus mContentEventDispatcher;
    private final SmoothStreamingPlaybackConfig mConfig;
    private final AudioVideoUrls mAudioVideoUrls;
    private final FailoverManager mFailoverManager;
    private final LiveOriginStatusManager mLiveOriginStatusManager;
    private final FailoverRuleStatusManager mFailoverRuleStatusManager;

    // #getCurrentContentUrl can be used by other threads such as network threads to configure the request
    // #notifyDownloadFailure and #setContentUrlSwitchingPolicy are also called from other data fetcher threads
    // Therefore, any access to app state in this class must be guarded with mMutex.
    private final Object mMutex = new Object();

    // the current content url being used by the player
    private ContentUrl mCurrentContentUrl;
    // indicates that downloads should be enforced to use https going forward
    private boolean mIsHttpsEnforced;

    /**
     * @param switchingPolicy An object to notify every time a switch is about to be applied.
     * @param contentEventDispatcher To post events to (for logging, analytics)
     * @param config Store for certain settings that influence URL selection behavior
     * @param urlsetId The urlSetId of the initial content url, or null to use the default.
     * @param audioVideoUrls Object containing a list of URL that are used for failover.
     * @param liveOriginStatusManager Tracks the status of live origins.
     * @param failoverRuleStatusManager Tracks failures to decide on the failover type.
     */
    public PlaybackUrlsBasedContentUrlSelector(@Nonnull final ContentUrlSwitchingPolicy switchingPolicy,
            @Nonnull final ContentManagementEventBus contentEventDispatcher,
            @Nonnull final SmoothStreamingPlaybackConfig config,
            @Nullable final String urlsetId,
            @Nonnull final AudioVideoUrls audioVideoUrls,
            @Nonnull final LiveOriginStatusManager liveOriginStatusManager,
            @Nonnull final FailoverRuleStatusManager failoverRuleStatusManager) {

        mSwitchingPolicy = Preconditions.checkNotNull(switchingPolicy, "switchingPolicy");
        mContentEventDispatcher = Preconditions.checkNotNull(contentEventDispatcher, "contentEventDispatcher");
        mConfig = Preconditions.checkNotNull(config, "config");
        mIsHttpsEnforced = false;
        mAudioVideoUrls = Preconditions.checkNotNull(audioVideoUrls, "audioVideoUrls");
        mFailoverManager = Preconditions.checkNotNull(audioVideoUrls.getFailoverManager(), "failoverManager");
        mLiveOriginStatusManager = Preconditions.checkNotNull(liveOriginStatusManager, "liveOriginStatusManager");
        mFailoverRuleStatusManager = Preconditions.checkNotNull(failoverRuleStatusManager, "failoverRuleStatusManager");

        // use the content url for the given urlSetId if it is known, otherwise the default content url
        mCurrentContentUrl = (urlsetId == null || mFailoverManager.getContentUrlForUrlSetId(urlsetId) == null) ? mFailoverManager.getDefaultContentUrl() :
            mFailoverManager.getContentUrlForUrlSetId(urlsetId);
    }

    private void closePlayer() {
        ClosePlayerEvent event = new ClosePlayerEvent();
        mContentEventDispatcher.postEvent(event);
    }

    @Nonnull
    @Override
    public ContentUrl getCurrentContentUrl() {
        synchronized (mMutex) {
            // The https conversion is applied on read, so mCurrentContentUrl itself stays
            // unconverted.
            return mIsHttpsEnforced ? ContentUrlSelectorFactory.convertToHttpsContentUrl(mCurrentContentUrl) : mCurrentContentUrl;
        }
    }

    @VisibleForTesting
    boolean isHttpsEnforced() {
        synchronized (mMutex) {
            return mIsHttpsEnforced;
        }
    }

    @Override
    public void manuallyTriggerFailover(final FailoverType manualFailoverType, final long currentPositionMs) {
        synchronized (mMutex) {
            // A manual trigger skips the rule counters and the attempted-URL check. It is always
            // flagged as user initiated and gets a fresh random identifier.
            switchCurrentContentUrl(
                    currentPositionMs,
                    new ContentException(ContentException.ContentError.CDN_ERROR, "Testing CDN failover (LIVE)"),
                    manualFailoverType,
                    true,
                    UUID.randomUUID().toString(),
                    MANUAL_FAILOVER_REASON);
        }
    }


    @Override
    public RetriableCall.RetryCode notifyDownloadFailure(@Nonnull final ContentException contentException,
                                                         @Nonnull final ContentUrl attemptedContentUrl,
                                                               final int numberOfAttempts,
                                                               final long currentBookmarkMs,
                                                               final boolean isUserInitiatedAction,
                                                         @Nullable final String uniqueIdentifier,
                                                         @Nullable final DownloadStatistics downloadStatistics,
                                                         @Nonnull final DownloadType downloadType) {
        Preconditions.checkNotNull(contentException, "failureCause");
        Preconditions.checkNotNull(attemptedContentUrl, "targetUrl");
        Preconditions.checkNotNull(downloadType, "downloadType");

        if (downloadStatistics != null) {
            // Updated before taking mMutex and before any switch, so getBlacklistedOrigins during
            // this failover already reflects this response.
            mLiveOriginStatusManager.updateOriginStatus(downloadStatistics);
        }

        synchronized (mMutex) {
            // A one-time switch to https, only when the config allows it. It returns without
            // counting a failure, and nothing in this class turns it off again.
            if (contentException.getErrorCode() == ContentException.ContentError.INVALID_CONTENT_LENGTH && !mIsHttpsEnforced && mConfig.isHttpsFallbackAllowed()) {
                mIsHttpsEnforced = true;
                DLog.warnf("Enforced download using https protocol");
                return RetriableCall.RetryCode.CONTINUE;
            }

            // Only act if the attempted URL is still the current URL; otherwise it has already been switched
            if (attemptedContentUrl.equals(getCurrentContentUrl())) {
                // Failures reported for a URL already switched away from never reach the rule
                // counters.
                Pair<FailoverType, String> failoverTypeStringPair = mFailoverRuleStatusManager.getFailoverType(contentException, downloadType);
                final FailoverType failoverType = failoverTypeStringPair.first;
                DLog.logf("Found failover type %s", failoverType);

                //If failoverType is CLOSE_PLAYER, close the player and return.
                if (failoverType == FailoverType.CLOSE_PLAYER) {
                    DLog.logf("Closing player due to signal receieved in HTTP response");
                    closePlayer();
                    return RetriableCall.RetryCode.CONTINUE;
                }

                //If failoverType is NO_ACTION, retry with same CDN and segment
                if (failoverType == FailoverType.NO_ACTION) {
                    return RetriableCall.RetryCode.CONTINUE;
                }

                return switchCurrentContentUrl(currentBookmarkMs, contentException, failoverType, isUserInitiatedAction, uniqueIdentifier,
                        failoverTypeStringPair.second);
            }
        }

        return RetriableCall.RetryCode.CONTINUE;
    }

    @Override
    public void notifyDownloadSuccess(@Nullable final DownloadStatistics downloadStatistics) {
        // Runs outside mMutex; the status manager guards its counters with its own lock.
        mFailoverRuleStatusManager.clearStatusMap(DOWNLOAD_SUCCESS_CLEAR_MAP_REASON);

        if (downloadStatistics != null) {
            mLiveOriginStatusManager.updateOriginStatus(downloadStatistics);
        }
    }

    @Override
    public void notifyQoeDecrease(@Nonnull final ContentUrl attemptedContentUrl, final long currentBookmarkMs) {
        synchronized (mMutex) {
            // Only act if the attempted URL is still the current URL; otherwise it has already been switched
            if (attemptedContentUrl.equals(getCurrentContentUrl())) {
                // QoE drops always request CDN failover and bypass the rule counters, tagged
                // "qoe".
                switchCurrentContentUrl(currentBookmarkMs,
                        new ContentException(ContentException.ContentError.CDN_ERROR, "QoE drops (LIVE)") ,
                        FailoverType.CDN,
                        true,
                        null,
                        "qoe");
            }
        }
    }

    @Override
    public void setContentUrlSwitchingPolicy(@Nonnull final ContentUrlSwitchingPolicy contentUrlSwitchingPolicy) {
        synchronized (mMutex) {
            Preconditions.checkNotNull(contentUrlSwitchingPolicy, "Parameter contentUrlSwitchingPolicy cannot be null.");

            mSwitchingPolicy = contentUrlSwitchingPolicy;
        }
    }

    @VisibleForTesting
    RetriableCall.RetryCode switchCurrentContentUrl(final long currentBookmarkMs,
            final ContentException contentException,
            @Nonnull final FailoverType failoverType,
            final boolean isUserInitiatedAction,
            @Nullable final String uniqueIdentifier,
            @Nullable final String ruleId) {
        // If we have only one content URL, then there's no point in switching
        if (mFailoverManager.getExhaustiveContentUrlList().size() < 2) {
            return RetriableCall.RetryCode.CONTINUE;
        }

        ContentUrl currentUrl = getCurrentContentUrl();

        // check to make sure we have a urlSetId
        String urlSetId = currentUrl.getSessionId();
        if (urlSetId == null) {
            // we can't fail over without a urlSetId
            DLog.errorf("Cannot perform failover with null urlSetId");
            return RetriableCall.RetryCode.CONTINUE;
        }

        // Passes the origins currently reported down.
        FailoverInfo failoverInfo = mFailoverManager.getFailoverInfoForFailoverType(urlSetId, failoverType, mLiveOriginStatusManager.getBlacklistedOrigins());

        // If no failover info is present for the requested failoverType, then get failover info
        // for DEFAULT failoverType.
        if (failoverInfo == null && failoverType != FailoverType.DEFAULT) {
            DLog.warnf(String.format("No failover info found for failoverType %s, using DEFAULT", failoverType));
            failoverInfo = mFailoverManager.getFailoverInfoForFailoverType(urlSetId, FailoverType.DEFAULT, mLiveOriginStatusManager.getBlacklistedOrigins());
        }

        if (failoverInfo == null) {
            DLog.errorf("No failover info found for default. Not switching content urls");
            return RetriableCall.RetryCode.CONTINUE;
        }

        switch (failoverInfo.getFailoverMode()) {
            case SEAMLESS:
                DLog.logf("Performing seamless failover");
                ContentUrl newContentUrl = mFailoverManager.getContentUrlForUrlSetId(failoverInfo.getUrlSetId());
                // An unknown target id leaves the current URL unchanged and posts no event, but
                // still returns CONTINUE.
                if (newContentUrl != null) {
                    mCurrentContentUrl = newContentUrl;
                }
                if (newContentUrl != null) {
                    DLog.logf("CDN Switched-newURL = %s, oldURL = %s, failure cause %s, failoverType %s, failoverMode %s, ruleId %s",
                            newContentUrl, currentUrl, contentException, failoverType, failoverInfo.getFailoverMode(), ruleId);
                    mContentEventDispatcher.postEvent(new CdnSwitchedEvent(currentUrl,
                                                                           newContentUrl,
                                                                           new TimeSpan(currentBookmarkMs),
                                                                           contentException,
                                                                           failoverType,
                                                                           failoverInfo.getFailoverMode(),
                                                                           ruleId));

                    // notify switching policy of the switch
                    mSwitchingPolicy.onSwitchContentUrl();
                }
                return RetriableCall.RetryCode.CONTINUE;
            case MANIFEST:  // Fallthrough
            case DISCONTINUOUS:
                DLog.logf("Performing discontinuous refresh");
                // The current URL is not changed here. The event carries the target urlSetId and
                // the old session id.
                mContentEventDispatcher.postEvent(LiveStreamingRestartEvent.newOriginSwitchEvent(
                        failoverInfo.getUrlSetId(),
                        mAudioVideoUrls,
                        TimeSpan.MAX_VALUE.getTotalMilliseconds(),
                        isUserInitiatedAction,
                        uniqueIdentifier,
                        ruleId,
                        currentUrl.getSessionId()));
                return RetriableCall.RetryCode.STOP;
            default:
                throw new IllegalArgumentException(String.format("Unsupported FailoverMode: %s", failoverInfo.getFailoverMode()));
        }
    }
}
