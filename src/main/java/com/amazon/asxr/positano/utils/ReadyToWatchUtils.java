package com.amazon.asxr.positano.utils;

import amazon.android.config.ConfigurationValue;

import com.amazon.avod.connectivity.NetworkConnectionManager;
import com.amazon.avod.media.error.DrmErrorCode;
import com.amazon.avod.media.error.MediaErrorCode;
import com.amazon.avod.media.error.ServiceErrorCode;
import com.amazon.avod.media.error.StandardErrorCode;
import com.amazon.avod.media.framework.config.MediaConfigBase;
import com.amazon.avod.userdownload.UserDownload;
import com.amazon.avod.userdownload.UserDownloadState;
import com.amazon.avod.util.DLog;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import java.util.Set;

import javax.annotation.Nonnull;

/**
 * Utility class that contemplates logic to determine whether a given timecode is "ready" to
 * start for a {@link com.amazon.avod.userdownload.UserDownload} based on its downloaded
 * content.
 */
public class ReadyToWatchUtils {

    /**
     * All UserDownloadStates considered to be part of the "deletion progression".
     */
    @VisibleForTesting
    static final ImmutableSet<UserDownloadState> DELETION_STATES = Sets.immutableEnumSet(
            UserDownloadState.DELETE_REQUESTED,
            UserDownloadState.DELETING,
            UserDownloadState.DELETED);
    private final NetworkConnectionManager mNetworkConnectionManager;
    private final ReadyToWatchConfig mConfig;

    public ReadyToWatchUtils() {
        this(NetworkConnectionManager.getInstance(), new ReadyToWatchConfig());
    }

    @VisibleForTesting
    ReadyToWatchUtils(@Nonnull final NetworkConnectionManager networkConnectionManager,
                      @Nonnull final ReadyToWatchConfig config) {
        this.mNetworkConnectionManager = Preconditions.checkNotNull(networkConnectionManager, "networkConnectionManager");
        this.mConfig = Preconditions.checkNotNull(config, "config");
    }

    /**
     * Checks whether the given timecode is ready to play the content from the given
     * {@link UserDownload}.
     *
     * @param userDownloadOptional An optional {@link UserDownload} of whom content would be tentatively played.
     * @param timecode             The timecode in milliseconds that would be tentatively played.
     * @return true if it is ready to play the content from the given {@link UserDownload};
     * false otherwise.
     */
    public boolean canPlayFromTimecode(@Nonnull final Optional<UserDownload> userDownloadOptional, final long timecode) {
        return !userDownloadOptional.isPresent() || isDownloadPlayable(userDownloadOptional.get()) && hasEnoughContentToPlayFromTimecode(userDownloadOptional.get(), timecode);
    }

    /**
     * Checks whether there is enough content in the {@link UserDownload}
     * to start playing it from the given timecode. This not only takes
     * into account how much has been currently downloaded but also
     * whether it {@link UserDownload#isReadyToWatch()} and the current network status.
     *
     * @param userDownload The {@link UserDownload} to check.
     * @param timecode     The specified timecode to check in the {@link UserDownload}
     *                     in milliseconds.
     * @return true if the given {@link UserDownload} has enough content to start playing it at the
     * given timecode; false otherwise.
     */
    public boolean hasEnoughContentToPlayFromTimecode(@Nonnull final UserDownload userDownload, final long timecode) {
        Preconditions.checkNotNull(userDownload, "download");

        if (DELETION_STATES.contains(userDownload.getState())) {
            return false;
        } else if (!userDownload.isReadyToWatch()
                && timecode == 0
                && mNetworkConnectionManager.hasDataConnection()
                && userDownload.getState() != UserDownloadState.DOWNLOADED) {
            // Not ready to watch, but playback may start from the beginning while a data connection is available.
            return true;
        } else if (userDownload.getState() == UserDownloadState.DOWNLOADED) {
            // A DOWNLOADED file can be played back from any point.
            return true;
        } else if (!userDownload.isReadyToWatch()) {
            DLog.logf("Cannot resume at timecode %d because download is not ready to watch", timecode);
            return false;
        } else if (userDownload.getDownloadedRuntimeInMs() < timecode) {
            DLog.logf("Cannot resume at timecode %d because not enough data has been downloaded to play requested timecode", timecode);
            return false;
        }
        return true;
    }

    /**
     * Check whether the {@link UserDownload} is playable based on its {@link MediaErrorCode}
     * and {@link com.amazon.avod.userdownload.UserDownloadState}.
     * @param userDownload The {@link UserDownload} to check whether it is playable.
     * @return true if the {@link UserDownload} is playable; false otherwise.
     */
    public boolean isDownloadPlayable(@Nonnull final UserDownload userDownload){
        if (DELETION_STATES.contains(userDownload.getState())) {
            return false;
        } else if (userDownload.getErrorCode().isPresent() && mConfig.getAllowPlaybackForDownloadErrorCodes().contains(userDownload.getErrorCode().get().getName())) {
            return true;
        } else if (userDownload.getErrorCode().isPresent() && userDownload.getErrorCode().get() != StandardErrorCode.NETWORK_ERROR) {
            DLog.logf("Download is unavailable due to error: %s", userDownload);
            return false;
        }
        return true;
    }

    @VisibleForTesting
    static class ReadyToWatchConfig extends MediaConfigBase {
        private final ConfigurationValue<Set<String>> mAllowPlaybackForDownloadErrorCodes =
                newSemicolonDelimitedStringSetConfigurationValue(
                        "playback_allowPlaybackForDownloadErrorCodes",
                        // Download error codes for which playback is still allowed by default.
                        DrmErrorCode.LICENSE_EXPIRED.getName(),
                        DrmErrorCode.LICENSE_EXPIRED_PLAYBACK_CLOCK.getName(),
                        DrmErrorCode.LICENSE_EXPIRED_LICENSE_CLOCK.getName(),
                        ServiceErrorCode.NO_AVAILABLE_DOWNLOAD_RIGHTS.getName());

        @Nonnull
        public Set<String> getAllowPlaybackForDownloadErrorCodes() {
            return mAllowPlaybackForDownloadErrorCodes.getValue();
        }
    }
}
