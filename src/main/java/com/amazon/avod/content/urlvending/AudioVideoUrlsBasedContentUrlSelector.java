package com.amazon.avod.content.urlvending;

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

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.concurrent.ThreadSafe;

/**
 * A ContentUrlSelector that affords configurable CDN selection.
 */
@ThreadSafe
public class AudioVideoUrlsBasedContentUrlSelector implements ContentUrlSelector {

    /**
     * Guards the switching policy, the HTTPS flag and the current index. switchCurrentContentUrl
     * does not lock and relies on its callers holding this.
     */
    private final Object mMutex = new Object();

    @Nonnull
    private final List<ContentUrl> mProvidedContentUrls;

    @Nonnull
    private ContentUrlSwitchingPolicy mSwitchingPolicy;

    @Nonnull
    private final ContentManagementEventBus mContentEventDispatcher;

    @Nonnull
    private final SmoothStreamingPlaybackConfig mConfig;

    private final boolean mIsLiveStream;

    private boolean mIsHttpsEnforced;

    private int mCurrentContentUrlIndex;

    /**
     * Creates a new instance of this selector for the supplied list of available {@link ContentUrl} and {@link ContentUrlSwitchingPolicy}.
     *
     * @param providedContentUrls The {@link ContentUrl} to select for. Cannot be empty.
     * @param switchingPolicy     The {@link ContentUrlSwitchingPolicy} to use. Cannot be null.
     * @param isLiveStream        Whether the stream this selector refers to is live.
     * @param lastUsedSessionId   The Session ID of the last URL provided to the client.
     */
    public AudioVideoUrlsBasedContentUrlSelector(@Nonnull final List<ContentUrl> providedContentUrls,
                                                 @Nonnull final ContentUrlSwitchingPolicy switchingPolicy,
                                                 @Nonnull final ContentManagementEventBus contentEventDispatcher,
                                                 @Nonnull final SmoothStreamingPlaybackConfig config,
                                                 final boolean isLiveStream,
                                                 @Nullable final String lastUsedSessionId) {
        mProvidedContentUrls = Preconditions.checkNotNull(providedContentUrls, "Cannot have a null ContentUrls list.");
        Preconditions.checkArgument(!providedContentUrls.isEmpty(), "Cannot have an empty ContentUrls list.");
        mSwitchingPolicy = Preconditions.checkNotNull(switchingPolicy, "switchingPolicy");

        mContentEventDispatcher = Preconditions.checkNotNull(contentEventDispatcher, "contentEventDispatcher");

        mConfig = Preconditions.checkNotNull(config, "config");
        mIsHttpsEnforced = false;
        // Must follow the assignment of mProvidedContentUrls, which getContentUrlIndex reads.
        mCurrentContentUrlIndex = Math.max(0, getContentUrlIndex(lastUsedSessionId));
        mIsLiveStream = isLiveStream;
    }

    /**
     * Null means start at the first URL. Otherwise returns the index of the first URL with that
     * session ID, or -1 when none matches.
     */
    @VisibleForTesting
    int getContentUrlIndex(final String sessionId) {
        int ret = 0;
        if (sessionId != null) {
            ret = -1;
            int i = 0;
            int size = mProvidedContentUrls.size();
            while (i < size) {
                if (sessionId.equals(mProvidedContentUrls.get(i).getSessionId())) {
                    ret = i;
                    break;
                }
                i++;
            }
        }
        return ret;
    }

    @Nonnull
    @Override
    public ContentUrl getCurrentContentUrl() {
        // Intrinsic locks are reentrant, so switchCurrentContentUrl can call this while already
        // holding mMutex.
        synchronized (mMutex) {
            ContentUrl currentUrl = mProvidedContentUrls.get(mCurrentContentUrlIndex);
            if (mIsHttpsEnforced) {
                // Conversion happens on each read and the stored list keeps the original URLs.
                // Once HTTPS is enforced, comparisons with targetUrl see the converted form.
                currentUrl = ContentUrlSelectorFactory.convertToHttpsContentUrl(currentUrl);
            }
            return currentUrl;
        }
    }

    @VisibleForTesting
    boolean isHttpsEnforced() {
        synchronized (mMutex) {
            return mIsHttpsEnforced;
        }
    }

    @Override
    public RetriableCall.RetryCode notifyDownloadFailure(@Nonnull final ContentException failureCause,
                                           @Nonnull final ContentUrl targetUrl,
                                           final int attemptCount,
                                           final long totalDownloadTimeMs,
                                           final boolean hasSeenHandshake,
                                           @Nullable final String failureHeader,
                                           @Nullable final DownloadStatistics downloadStatistics,
                                           @Nonnull final DownloadType downloadType) {

        Preconditions.checkNotNull(failureCause, "failureCause");
        Preconditions.checkNotNull(targetUrl, "targetUrl");
        Preconditions.checkNotNull(downloadType, "downloadType");

        synchronized (mMutex) {
            // Fallback to https is performed only once per instance,
            // and it is not subject to the failure limit of the switching policy.
            if (failureCause.getErrorCode() == ContentException.ContentError.INVALID_CONTENT_LENGTH && !mIsHttpsEnforced && mConfig
                    .isHttpsFallbackAllowed()) {
                // This failure is consumed without a CDN switch. Later INVALID_CONTENT_LENGTH
                // failures fall through to the branches below.
                mIsHttpsEnforced = true;
                DLog.warnf("Enforced download using https protocol");
            }
            // For live streaming, a 400 status triggers an origin switch
            else if (mIsLiveStream && failureCause.getStatusCode() == 400) {
                // A live 400 only requests an origin switch; the CDN index stays put for this
                // failure.
                mContentEventDispatcher.postEvent(LiveStreamingRestartEvent.newOriginSwitchEvent());
            }
            // Otherwise switch CDN when the switching policy says so for the current URL
            else if (targetUrl.equals(getCurrentContentUrl()) &&
                     mSwitchingPolicy.shouldSwitchContentUrlOnFailure(attemptCount, failureCause)) {
                // Failures reported against a URL that is no longer current do not switch again,
                // so several in-flight failures cause one switch.
                switchCurrentContentUrl(totalDownloadTimeMs, failureCause, null /* triggerName */);
            }
        }
        // Always CONTINUE; this selector never stops retries.
        return RetriableCall.RetryCode.CONTINUE;
    }

    @Override
    public void notifyDownloadSuccess(@Nullable final DownloadStatistics downloadStatistics) {
        // Nothing to do on a successful download
    }

    @Override
    public void notifyQoeDecrease(@Nonnull final ContentUrl contentUrl, final long playbackTimeMs) {
        synchronized (mMutex) {
            // Same guard as for download failures: a QoE drop on a stale URL causes no switch.
            if (contentUrl.equals(getCurrentContentUrl())) {
                switchCurrentContentUrl(playbackTimeMs,
                        new ContentException(ContentException.ContentError.CDN_ERROR, "QoE drops (VOD)"), "qoe");
            }
        }
    }

    @Override
    public void setContentUrlSwitchingPolicy(@Nonnull final ContentUrlSwitchingPolicy contentUrlSwitchingPolicy) {
        synchronized (mMutex) {
            mSwitchingPolicy = Preconditions.checkNotNull(contentUrlSwitchingPolicy,
                                            "Parameter contentUrlSwitchingPolicy cannot be null.");
        }
    }

    @Override
    public void manuallyTriggerFailover(final FailoverType type, final long playbackTimeMs) {
        // Manual failover is not supported by this selector
    }

    @VisibleForTesting
    void switchCurrentContentUrl(final long progressTimeMillis, final ContentException failureCause, @Nullable final String triggerName) {
        // Callers must hold mMutex. With a single URL nothing changes: no event is posted and the
        // policy is not notified.
        if (mProvidedContentUrls.size() < 2) {
            // There is only one ContentUrl for this movie, Nothing to switch
            return;
        }

        ContentUrl oldUrl = getCurrentContentUrl();
        // Round robin: with three URLs the index goes 0, 1, 2, 0.
        if (mCurrentContentUrlIndex < mProvidedContentUrls.size() - 1) {
            ++mCurrentContentUrlIndex;
        } else {
            mCurrentContentUrlIndex = 0;
        }

        ContentUrl newUrl = getCurrentContentUrl();
        DLog.logf("CDN Switched-newURL = %s, oldURL = %s, failure cause %s", newUrl, oldUrl, failureCause);

        // Posted while holding mMutex and before the policy is told about the switch. Both URLs
        // may be the HTTPS-converted forms.
        mContentEventDispatcher.postEvent(new CdnSwitchedEvent(
                oldUrl,
                newUrl,
                new TimeSpan(progressTimeMillis),
                failureCause,
                FailoverType.CDN,
                FailoverMode.SEAMLESS,
                triggerName
        ));

        // Tell the switching policy that we have just switched to a new ContentUrl
        mSwitchingPolicy.onSwitchContentUrl();
    }
}
