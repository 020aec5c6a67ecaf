/*
 * Manages one title's DRM playback session. initialize() starts playback on the shared
 * BaseDrmSystem and, for downloads, consumes a use right on the matching download, while
 * shutdown() stops that playback. repairDecryptionInitializationFailure() recovers from a
 * license-not-found error by acquiring the license again, but only when a data connection exists.
 * All inputs are fixed at construction, and the only mutable state is mIsInitialized.
 * reacquireLicense() reads that flag to shut playback down and bring it back around the new
 * license request.
 */
package com.amazon.avod.drm;

import com.amazon.avod.connectivity.NetworkConnectionManager;
import com.amazon.avod.content.ContentSession;
import com.amazon.avod.drm.event.DefaultLicenseAcquisitionEventReporter;
import com.amazon.avod.identity.AndroidIdentity;
import com.amazon.avod.identity.User;
import com.amazon.avod.media.MediaSystem;
import com.amazon.avod.media.error.DrmErrorCode;
import com.amazon.avod.media.framework.error.MediaException;
import com.amazon.avod.media.playback.VideoSpecification;
import com.amazon.avod.media.playback.support.ConsumptionType;
import com.amazon.avod.playback.drm.DrmScheme;
import com.amazon.avod.playback.renderer.RendererSchemeType;
import com.amazon.avod.userdownload.UserDownload;
import com.amazon.avod.userdownload.UserDownloadManager;
import com.amazon.avod.userdownload.filter.DownloadFilterFactory;
import com.amazon.avod.util.DLog;
import com.amazon.avod.playback.util.Preconditions2;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Optional;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.concurrent.NotThreadSafe;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * A DRM decryption context which performs initialization and shutdown as well as DRM
 * error detection and remediation.
 */
@NotThreadSafe
class DrmDecryptionContext implements DecryptionContext {
    private final BaseDrmSystem mBaseDrmSystem;
    private final ConsumptionType mConsumptionType;
    private final VideoSpecification mVideoSpecification;
    private final NetworkConnectionManager mNetworkConnectionManager;
    private final UserDownloadManager mUserDownloadManager;
    private final DownloadFilterFactory mDownloadFilterFactory;
    private final String mEncryptionHeader;
    private final AndroidIdentity mIdentity;
    private final String mOfflineKeyId;
    private final boolean mIsDash;
    private final DrmScheme mDrmScheme;
    private final RendererSchemeType mRendererSchemeType;
    private final ContentSession mContentSession;
    /**
     * Set to true only after initialize() completes and reset to false by shutdown(). If
     * initializePlayback throws, the flag keeps its earlier value.
     */
    private boolean mIsInitialized = false;

    public DrmDecryptionContext(@Nonnull final BaseDrmSystem baseDrmSystem,
                                @Nonnull final ConsumptionType consumptionType,
                                @Nonnull final VideoSpecification videoSpecification,
                                @Nonnull final String encryptionHeader,
                                @Nullable final String offlineKeyId,
                                final boolean isDash,
                                @Nonnull final DrmScheme drmScheme,
                                @Nonnull final RendererSchemeType rendererSchemeType,
                                @Nullable final ContentSession contentSession) {
        // Convenience constructor that takes the network manager, identity, download manager and
        // download filter from their process-wide singletons. The protected constructor below lets
        // callers inject them instead.
        this(baseDrmSystem, consumptionType, videoSpecification, NetworkConnectionManager.getInstance(),
                encryptionHeader, MediaSystem.getInstance().getIdentity(),
                UserDownloadManager.getInstance(), DownloadFilterFactory.getInstance(), offlineKeyId,
                isDash, drmScheme, rendererSchemeType, contentSession);
    }

    @VisibleForTesting
    protected DrmDecryptionContext(@Nonnull final BaseDrmSystem baseDrmSystem,
                                   @Nonnull final ConsumptionType consumptionType,
                                   @Nonnull final VideoSpecification videoSpecification,
                                   @Nonnull final NetworkConnectionManager networkConnectionManager,
                                   @Nonnull final String encryptionHeader,
                                   @Nonnull final AndroidIdentity identity,
                                   @Nonnull final UserDownloadManager userDownloadManager,
                                   @Nonnull final DownloadFilterFactory downloadFilterFactory,
                                   @Nullable final String offlineKeyId,
                                   final boolean isDash,
                                   @Nonnull final DrmScheme drmScheme,
                                   @Nonnull final RendererSchemeType rendererSchemeType,
                                   @Nullable final ContentSession contentSession) {
        // Every argument except offlineKeyId and contentSession is required. A null fails here
        // with a NullPointerException that names the argument, instead of failing later during
        // playback.
        mBaseDrmSystem = checkNotNull(baseDrmSystem, "baseDrmSystem");
        mConsumptionType = checkNotNull(consumptionType, "consumptionType");
        mVideoSpecification = checkNotNull(videoSpecification, "videoSpecification");
        mNetworkConnectionManager = checkNotNull(networkConnectionManager, "networkConnectionManager");
        mEncryptionHeader = checkNotNull(encryptionHeader, "encryptionHeader");
        mIdentity = checkNotNull(identity, "identity");
        mUserDownloadManager = checkNotNull(userDownloadManager, "userDownloadManager");
        mDownloadFilterFactory = checkNotNull(downloadFilterFactory, "downloadFilterFactory");
        mOfflineKeyId = offlineKeyId;
        mIsDash = isDash;
        mDrmScheme = checkNotNull(drmScheme, "drmScheme");
        mRendererSchemeType = checkNotNull(rendererSchemeType, "rendererSchemeType");
        mContentSession = contentSession;
    }

    /**
     * Keeps the initialization state intact around a new license request. If playback was running,
     * it is shut down first and initialized again afterwards, so the request runs while playback
     * is stopped. If initialize() throws at the end, mIsInitialized stays false.
     */
    private void reacquireLicense() throws MediaException {
        final boolean wasInitialized = mIsInitialized;

        if (mIsInitialized) {
            shutdown();
        }

        final Optional<User> currentUser = mIdentity.getHouseholdInfo().getCurrentUser();

        final boolean currentUserPresent = currentUser.isPresent();
        // When no current user is present, the acquisition below is skipped. Re-initialization
        // still happens if playback had been running before.
        Preconditions2.checkStateWeakly(currentUserPresent, "Current user is absent not acquiring missing license");

        if (currentUserPresent) {
            // The account id comes from the household's current user. The consumption id comes
            // from the content session when one was supplied, and null is passed otherwise.
            mBaseDrmSystem.acquireLicense(mVideoSpecification.getTitleId(),
                    mEncryptionHeader,
                    currentUser.get().getAccountId(),
                    mDrmScheme,
                    mRendererSchemeType,
                    mConsumptionType,
                    mVideoSpecification.getContentType(),
                    DefaultLicenseAcquisitionEventReporter.INSTANCE,
                    mIsDash,
                    mOfflineKeyId,
                    true,
                    null != mContentSession ? mContentSession.getConsumptionId() : null,
                    mVideoSpecification.getPlaybackToken());
        }

        if (wasInitialized) {
            initialize();
        }
    }

    @Override
    @Nonnull
    public DrmScheme getDrmScheme() {
        return this.mDrmScheme;
    }

    @Override
    public void initialize() throws MediaException {
        // Playback is initialized before the download bookkeeping. If it fails, the exception is
        // thrown before any right is consumed, and mIsInitialized is left unchanged.
        mBaseDrmSystem.initializePlayback(mDrmScheme, mRendererSchemeType);
        // If this is an offline playback request, once the rights are acquired, the consumption count for that
        // download should be incremented.
        if (mConsumptionType == ConsumptionType.Download) {
            // Looks up the download by title id among the downloads visible to the current
            // household user. If none matches, nothing is consumed and initialization still
            // completes.
            final Optional<UserDownload> downloadOptional = mUserDownloadManager
                    .getDownloadForAsin(mVideoSpecification.getTitleId(),
                            mDownloadFilterFactory.visibleDownloadsForUser(
                                mIdentity.getHouseholdInfo().getCurrentUser()));
            if (downloadOptional.isPresent()) {
                mUserDownloadManager.consumeRightIfNeeded(downloadOptional.get());
            }
        }
        this.mIsInitialized = true;
    }

    /**
     * If the expected license was not found, we try to re-acquire the missing license if the network
     * is available, otherwise we rethrow the exception.
     */
    @Override
    public void repairDecryptionInitializationFailure(final MediaException originalException) throws MediaException {
        // Both conditions must hold. For example, the PlayReady license-not-found code with no
        // data connection rethrows the original exception unchanged, and any other error code is
        // rethrown whatever the connection state.
        boolean isReacquiringMissingLicense =
                DrmErrorCode.PLAYREADY_LICENSENOTFOUND == originalException.getErrorCode().getExternalCode()
                        && mNetworkConnectionManager.hasDataConnection();
        if (isReacquiringMissingLicense) {
            DLog.warnf("Expected license for %s was missing! Reacquiring.", mVideoSpecification.getTitleId());
            // Any MediaException from acquiring the license or from re-initializing propagates in
            // place of originalException.
            reacquireLicense();
        } else {
            throw originalException;
        }
    }

    @Override
    public void shutdown() {
        // Called by reacquireLicense() as well as by outside callers. The session is identified by
        // title id, header, consumption type, scheme and renderer. The flag is cleared only after
        // shutdownPlayback returns.
        mBaseDrmSystem.shutdownPlayback(mVideoSpecification.getTitleId(), mEncryptionHeader,
                mConsumptionType, mDrmScheme, mRendererSchemeType);
        this.mIsInitialized = false;
    }

}
