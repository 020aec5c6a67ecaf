/*
 * Pauses or resumes user downloads as the network changes. A disconnect pauses them. Wi-Fi resumes
 * them and launches an expedited downloads sync. WAN resumes them only when WAN downloading is
 * both supported and enabled by the user, and pauses them otherwise. A change to the WAN
 * preference reads the current network again and routes to one of those three handlers. The
 * listener holds at most one pause token, guarded by a mutex, and each handler first waits for the
 * download manager to finish initializing.
 */
package com.amazon.asxr.positano.download;

import android.content.Context;

import com.amazon.avod.connectivity.ConnectionEventListener;
import com.amazon.avod.connectivity.DetailedNetworkInfo;
import com.amazon.avod.connectivity.NetworkConnectionManager;
import com.amazon.avod.sync.RequestSyncServiceLauncher;
import com.amazon.avod.sync.SyncTrigger;
import com.amazon.avod.userdownload.DownloadWanConfig;
import com.amazon.avod.userdownload.PauseToken;
import com.amazon.avod.userdownload.UserDownloadManager;
import com.amazon.avod.userdownload.reporting.PauseCause;
import com.amazon.avod.util.DLog;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.GuardedBy;

public class DownloadConnectionEventListener extends ConnectionEventListener
        implements DownloadWanConfig.WanDownloadPreferenceChangeListener {

    private final Context mContext;

    private final UserDownloadManager mDownloadManager;

    private final DownloadWanConfig mDownloadWanConfig;

    private final NetworkConnectionManager mNetworkConnectionManager;

    /**
     * Token from the pause this listener last issued and has not yet resumed; null means the
     * listener holds no pause. It is package-visible for tests.
     */
    @VisibleForTesting
    @GuardedBy("mPausedDownloadMutex")
    PauseToken mPausedDownloadToken = null;

    private final Object mPausedDownloadMutex = new Object();

    public DownloadConnectionEventListener(final Context context) {
        this(context, UserDownloadManager.getInstance(), DownloadWanConfig.getInstance(), NetworkConnectionManager.getInstance());
    }

    @VisibleForTesting
    DownloadConnectionEventListener(
            @Nonnull final Context context,
            @Nonnull final UserDownloadManager downloadManager,
            @Nonnull final DownloadWanConfig downloadWanConfig,
            @Nonnull final NetworkConnectionManager networkConnectionManager) {
        mContext = Preconditions.checkNotNull(context, "context");
        mDownloadManager = Preconditions.checkNotNull(downloadManager, "downloadManager");
        mDownloadWanConfig = Preconditions.checkNotNull(downloadWanConfig, "downloadWanConfig");
        mNetworkConnectionManager = Preconditions.checkNotNull(networkConnectionManager, "networkConnectionManager");
    }

    /**
     * Keeps exactly one pause in place, for the newest cause. When the cause changes, the new
     * pause is taken before the old one is resumed, so at no point are both pauses released.
     * Example: WIFI_DISCONNECTED_PAUSE is held and WAN_CONNECTED_PAUSE arrives, so downloads are
     * paused with the WAN cause, the Wi-Fi token is resumed, and the WAN token is kept.
     */
    private void pauseDownloadsIfDownloading(@Nonnull final PauseCause cause) {
        synchronized (mPausedDownloadMutex) {
            if (mPausedDownloadToken == null) {
                // pause called without any {@link UserDownload} being paused
                mPausedDownloadToken = mDownloadManager.pause(cause);
                DLog.devf("Download pause token was not present, acquired one and paused downloads (%s)", mPausedDownloadToken);
            } else if (mPausedDownloadToken.getCause() != cause) {
                // pause called when a {@link UserDownload} was already paused, but a different PauseCause has changed,
                // resume for current token and get a new one for the latest PauseCause
                final PauseToken newPauseDownloadToken = mDownloadManager.pause(cause);
                final PauseToken existingPauseDownloadToken = mPausedDownloadToken;

                mDownloadManager.resume(existingPauseDownloadToken);
                mPausedDownloadToken = newPauseDownloadToken;
                DLog.devf("Download pause token (%s) was present, but the reason has changed, paused with new token (%s)", existingPauseDownloadToken,
                        mPausedDownloadToken);
            } else {
                // nothing to do, paused already
                DLog.devf("Download pause token was already present, downloads will remain paused with existing token (%s)", mPausedDownloadToken);
            }
        }
    }

    /**
     * Resumes only the pause this listener took, then clears the token, so a later call refreshes
     * the current task instead of resuming the same token twice. Without a token it just asks the
     * manager to refresh.
     */
    private void resumeDownloadsIfPaused() {
        synchronized (mPausedDownloadMutex) {
            if (mPausedDownloadToken == null) {
                // Nothing was paused here; refresh the current task instead.
                mDownloadManager.refreshCurrentTask();
                DLog.devf("Download pause token is not present, refreshing current task");
            } else {
                DLog.devf("Download pause token is present: resuming downloads with token (%s)", mPausedDownloadToken);

                mDownloadManager.resume(mPausedDownloadToken);
                mPausedDownloadToken = null;
            }
        }
    }

    @Override
    public void onDisconnected() {
        mDownloadManager.waitOnInitializationUninterruptibly();
        DLog.devf("No network available; pausing any active downloads");

        pauseDownloadsIfDownloading(PauseCause.WIFI_DISCONNECTED_PAUSE);
    }

    @Override
    public void onWANDownloadPreferenceChanged() {
        // Without full network access the network counts as disconnected. Otherwise a WAN
        // connection takes precedence, and anything else is handled as Wi-Fi.
        final DetailedNetworkInfo detailedNetworkInfo = mNetworkConnectionManager.getNetworkInfo();
        if (!detailedNetworkInfo.hasFullNetworkAccess()) {
            onDisconnected();
        } else if (detailedNetworkInfo.hasWanConnection()) {
            onWanConnected();
        } else {
            onWifiConnected();
        }
    }

    @Override
    public void onWanConnected() {
        mDownloadManager.waitOnInitializationUninterruptibly();
        DLog.devf("WAN network available; refreshing download status if we allow downloading over WAN");
        // Device support and the user's setting must both be true. If either is false, downloads
        // are paused with the WAN cause, which replaces any disconnect pause the listener holds.
        if (mDownloadWanConfig.supportsWANDownloading() && mDownloadWanConfig.isWANDownloadingEnabledByUser()) {
            resumeDownloadsIfPaused();
        } else {
            pauseDownloadsIfDownloading(PauseCause.WAN_CONNECTED_PAUSE);
        }
    }

    @Override
    public void onWifiConnected() {
        mDownloadManager.waitOnInitializationUninterruptibly();
        DLog.devf("Wifi network available; refreshing download status");

        // Resuming first clears this listener's pause before the expedited, manual DOWNLOADS sync
        // is launched.
        resumeDownloadsIfPaused();

        // Run the download of user downloads
        RequestSyncServiceLauncher.newLauncher(mContext)
                .withExpeditedFlag()
                .withManualFlag()
                .withTrigger(SyncTrigger.DOWNLOADS)
                .launch();
    }
}
