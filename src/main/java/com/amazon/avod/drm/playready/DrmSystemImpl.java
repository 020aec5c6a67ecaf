/*
 * Acts as the central entry point for DRM license work. For each DRM scheme and renderer type it
 * looks up a platform DrmFramework, fetches licenses over the network through the PlayReady or
 * Widevine licensing service, reads the resulting rights back from the platform's license store,
 * and writes them into DrmPersistence. Most public methods first block until initialize has
 * supplied the persistence, then do their work while holding mDrmStateMutex, so framework calls
 * and persistence writes from this class never interleave. acquireLicense runs the longest path:
 * consult persisted records, validate the header, read the store, request a license when needed,
 * read the store again and synchronize. Licensing failures are handed to DrmAutoRecoveryManager.
 * Because the instance registers itself as a reset observer, notifyReset re-acquires every
 * persisted license on the executor.
 */
package com.amazon.avod.drm.playready;

import com.amazon.avod.connectivity.NetworkConnectionManager;
import com.amazon.avod.drm.BaseDrmSystem;
import com.amazon.avod.drm.DrmStoredRightsOrError;
import com.amazon.avod.drm.autorecovery.DrmAutoRecoveryManager;
import com.amazon.avod.drm.db.DrmPersistence;
import com.amazon.avod.drm.db.DrmPersistenceInfo;
import com.amazon.avod.drm.db.DrmRecord;
import com.amazon.avod.drm.db.DrmStoredRights;
import com.amazon.avod.drm.db.DrmStoredRightsWithId;
import com.amazon.avod.drm.event.DefaultLicenseAcquisitionEventReporter;
import com.amazon.avod.drm.event.LicenseAcquisitionEventReporter;
import com.amazon.avod.drm.widevine.WidevineHeader;
import com.amazon.avod.drm.widevine.WidevineLicenseResponse;
import com.amazon.avod.drm.widevine.WidevineLicensingService;
import com.amazon.avod.drm.widevine.WidevineRightsParser;
import com.amazon.avod.identity.AndroidIdentity;
import com.amazon.avod.identity.User;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.downloadservice.DownloadStatistics;
import com.amazon.avod.media.error.DrmErrorCode;
import com.amazon.avod.media.framework.MediaSystemSharedDependencies;
import com.amazon.avod.media.framework.config.LicensingConfig;
import com.amazon.avod.media.framework.error.DrmLicensingException;
import com.amazon.avod.media.framework.error.LicenseError;
import com.amazon.avod.media.framework.error.MediaException;
import com.amazon.avod.media.framework.profiling.MediaProfiler;
import com.amazon.avod.media.playback.ContentType;
import com.amazon.avod.media.playback.reporting.EventReporterFactory;
import com.amazon.avod.media.playback.support.ConsumptionType;
import com.amazon.avod.media.playback.support.DrmFramework;
import com.amazon.avod.media.playback.support.RendererSchemeController;
import com.amazon.avod.media.playback.support.ResetObserver;
import com.amazon.avod.playback.drm.DrmScheme;
import com.amazon.avod.playback.renderer.RendererSchemeType;
import com.amazon.avod.service.BoltHttpCaller.ResponseListener;
import com.amazon.avod.util.Base64;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.InitializationLatch;
import com.amazon.avod.playback.util.Preconditions2;
import com.amazon.bolthttp.BoltException;
import com.amazon.bolthttp.Request;
import com.amazon.bolthttp.Response;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Stopwatch;
import com.google.common.base.Strings;

import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnegative;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.inject.Singleton;

import org.json.JSONObject;

import static com.amazon.avod.playback.threading.Tickers.androidTicker;
import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Strings.isNullOrEmpty;
import static java.net.HttpURLConnection.HTTP_INTERNAL_ERROR;
import static java.net.HttpURLConnection.HTTP_OK;

/**
 * Provides DRM functionality for the MediaSystem.
 *
 * This class uses the {@link PlayReadyLicensingService} and {@link WidevineLicensingService} for the actual
 * exchange of license challenge/response messages.
 *
 * This class has several secondary responsibilities:
 * - Reading and parsing licenses information from the platform's license store (via the DrmFramework)
 * - Reading and parsing persisted information pertinent to DRM from the {@link DrmPersistence}
 * - Deleting licenses, or all expired licenses, when requested
 * - Keeping the entries in {@link DrmPersistence} in sync with the licenses in the platform's store
 * - Reporting errors encountered during license acquisition
 * - Handle automatic recovery and resets of the DRM system if needed
 */
@Singleton
public class DrmSystemImpl implements BaseDrmSystem, ResetObserver {

    /**
     * Profiler keys passed to MediaProfiler.start and stop. Each timed step starts and stops the
     * same constant, so a key started in one place is stopped under the same name further down the
     * same method.
     */
    public static final String DRM_GET_LICENSE_FROM_STORE = "drmGetLicenseFromStore";
    public static final String DRM_GET_LICENSE_RESPONSE = "drmGetLicenseResponse";
    public static final String DRM_PROCESS_LICENSE_RESPONSE = "drmProcessLicenseResponse";

    private final MediaProfiler mMediaProfiler;
    private final PlayReadyLicensingService mPlayReadyLicensingService;
    private final WidevineLicensingService mWidevineLicensingService;
    private final DrmAutoRecoveryManager mAutoRecoveryManager;
    private final NetworkConnectionManager mNetworkConnectionManager;
    private final LicensingConfig mLicensingConfig;
    private final RendererSchemeController mRendererSchemeController;
    private final ExecutorService mExecutorService;
    private final AndroidIdentity mIdentity;
    /**
     * Not final because it is assigned in initialize rather than in a constructor. Until the latch
     * completes it is null, which is why the methods that read it first wait on the latch.
     */
    private DrmPersistence mDrmPersistence;

    /**
     * Gates the public methods. initialize starts and completes it, and the other methods block on
     * waitOnInitializationUninterruptibly until then. isLicensingEnabled only asks isInitialized
     * and never blocks.
     */
    private final InitializationLatch mInitializationLatch = new InitializationLatch(this);
    /**
     * Single lock around DRM framework calls and persistence reads and writes made by this class.
     * The tasks submitted in deleteLicense and notifyReset take it on the executor thread, so they
     * wait for any acquisition that is in progress.
     */
    private final Object mDrmStateMutex = new Object();

    /**
     * Takes every collaborator directly so they can be substituted. Only the renderer scheme
     * controller and the licensing config are null-checked here.
     */
    @VisibleForTesting
    DrmSystemImpl(@Nonnull final RendererSchemeController rendererSchemeController,
                  @Nonnull final DrmAutoRecoveryManager autoRecoveryManager,
                  @Nonnull final ExecutorService executorService,
                  @Nonnull final PlayReadyLicensingService playReadyLicensingService,
                  @Nonnull final WidevineLicensingService widevineLicensingService,
                  @Nonnull final MediaProfiler mediaProfiler,
                  @Nonnull final AndroidIdentity androidIdentity,
                  @Nonnull final NetworkConnectionManager networkConnectionManager,
                  @Nonnull final LicensingConfig licensingConfig) {
        mRendererSchemeController = checkNotNull(rendererSchemeController, "rendererSchemeController");
        mAutoRecoveryManager = autoRecoveryManager;
        mExecutorService = executorService;
        mPlayReadyLicensingService = playReadyLicensingService;
        mWidevineLicensingService = widevineLicensingService;
        mMediaProfiler = mediaProfiler;
        mIdentity = androidIdentity;
        mNetworkConnectionManager = networkConnectionManager;
        mLicensingConfig = checkNotNull(licensingConfig, "licensingConfig");

        // Registers this instance and both licensing services with the recovery manager, so a
        // reset reaches all three. For this class, that means notifyReset runs.
        mAutoRecoveryManager.addResetObserver(this);
        mAutoRecoveryManager.addResetObserver(mPlayReadyLicensingService);
        mAutoRecoveryManager.addResetObserver(mWidevineLicensingService);
    }

    @Inject
    public DrmSystemImpl(@Nonnull final RendererSchemeController rendererSchemeController,
                         @Nonnull final EventReporterFactory eventReporterFactory,
                         @Nonnull final ExecutorService executorService,
                         @Nonnull final PlayReadyLicensingService playReadyLicensingService,
                         @Nonnull final WidevineLicensingService widevineLicensingService,
                         @Nonnull final MediaProfiler mediaProfiler) {
        // Builds the recovery manager around the framework that the controller returns for a null
        // renderer type and null scheme. deleteAllLicenses and deleteExpiredLicenses use the same
        // lookup. Identity, network manager and licensing config come from their shared instances.
        this(rendererSchemeController,
             new DrmAutoRecoveryManager(
                     rendererSchemeController.getRendererScheme(null, null).getDrmFramework(), eventReporterFactory),
             executorService,
             playReadyLicensingService,
             widevineLicensingService,
             mediaProfiler,
             MediaSystemSharedDependencies.getInstance().getIdentity(),
             NetworkConnectionManager.getInstance(),
             LicensingConfig.getInstance());
    }

    @Nonnull
    private DrmFramework getDrmFramework(@Nullable final DrmScheme drmScheme,
                                         @Nullable final RendererSchemeType rendererSchemeType) {
        // The controller takes the renderer type first and the scheme second. Both may be null, as
        // in the deletion methods, where the controller's default scheme is used.
        return mRendererSchemeController.getRendererScheme(rendererSchemeType, drmScheme).getDrmFramework();
    }

    @Override
    public void initialize(@Nonnull final DrmPersistence drmPersistence) {
        // Starts the latch, stores the persistence, then completes the latch. Waiting callers
        // therefore see mDrmPersistence set. A null persistence fails checkNotNull before complete
        // is reached.
        mInitializationLatch.start(5, TimeUnit.SECONDS);
        mDrmPersistence = checkNotNull(drmPersistence, "drmPersistence");
        mInitializationLatch.complete();
    }

    @Override
    public void initializePlayback(@Nonnull final DrmScheme drmScheme,
                                   @Nonnull final RendererSchemeType rendererSchemeType) throws DrmLicensingException {
        mInitializationLatch.waitOnInitializationUninterruptibly();
        checkNotNull(drmScheme, "drmScheme");
        checkNotNull(rendererSchemeType, "rendererSchemeType");

        // The lock keeps this switch from happening in the middle of a store read or a license
        // request.
        synchronized (mDrmStateMutex) {
            DLog.logf("Disabling Drm API calls while playback is active");
            // Client calls stay disabled for this scheme and renderer type until shutdownPlayback
            // re-enables them. isLicensingEnabled reads this state through
            // areDrmClientCallsEnabled.
            getDrmFramework(drmScheme, rendererSchemeType).disableDrmClientCalls();
        }
    }

    @Override
    public void shutdownPlayback(@Nonnull final String titleId, @Nonnull final String encryptionHeader,
                                 @Nonnull final ConsumptionType consumptionType,
                                 @Nonnull final DrmScheme drmScheme,
                                 @Nonnull final RendererSchemeType rendererSchemeType) {
        // Waits for initialization before the argument checks, unlike shutdownDrmSession, which
        // checks its arguments first.
        mInitializationLatch.waitOnInitializationUninterruptibly();
        checkArgument(!isNullOrEmpty(titleId), "Null or empty titleId");
        checkArgument(!isNullOrEmpty(encryptionHeader), "Null or empty encryption header");
        checkNotNull(consumptionType, "consumptionType");
        checkNotNull(drmScheme, "drmScheme");
        checkNotNull(rendererSchemeType, "rendererSchemeType");

        synchronized (mDrmStateMutex) {
            DLog.logf("Re-enabling Drm API calls since playback has finished");
            getDrmFramework(drmScheme, rendererSchemeType).enableDrmClientCalls();

            // After a downloaded title plays, its rights are read from the store again and written
            // back, so the persisted record matches the store. Streams skip this step.
            if (consumptionType == ConsumptionType.Download) {
                DLog.devf("Updating the license status for ASIN %s", titleId);
                Set<DrmPersistenceInfo> licenseRecords = mDrmPersistence.getLicenseRecordsFromDrmPersistence(
                        encryptionHeader);

                if (!licenseRecords.isEmpty()) {
                    // Only the first record for the header is used. If that record has no
                    // DrmRecord, nothing is synchronized.
                    DrmPersistenceInfo licenseRecord = licenseRecords.iterator().next();
                    DrmRecord record = licenseRecord.getDrmRecord().orNull();

                    if (record != null) {
                        try {
                            // Passes the record's own last refresh time rather than the current
                            // time, because no new license was fetched. The stored refresh
                            // timestamp therefore stays unchanged.
                            getAndSynchronizeLicense(encryptionHeader, record.getOfflineKeyId(), record.getDrmScheme(),
                                    record.getRendererSchemeType(), false, record.getLastLicenseRefreshSecs());
                        } catch (final DrmLicensingException dle) {
                            DLog.warnf("Caught exception %s while synchronizing license after playback", dle);
                        }
                    }
                }
            }
        }
    }

    @Override
    public boolean shutdownDrmSession(@Nonnull final DrmScheme drmScheme,
                                      @Nonnull final RendererSchemeType rendererSchemeType) {
        checkNotNull(drmScheme, "drmScheme");
        checkNotNull(rendererSchemeType, "rendererSchemeType");
        // Argument checks run before the wait here, so bad arguments fail even before
        // initialization.
        mInitializationLatch.waitOnInitializationUninterruptibly();

        synchronized (mDrmStateMutex) {
            DLog.logf("Shutting down the active drm session.");
            // Returns whatever the framework reports for closing its session. The lock keeps this
            // from overlapping a store read or a license request.
            return getDrmFramework(drmScheme, rendererSchemeType).shutdownSession();
        }
    }

    /**
     * Returns the stored rights for a title together with the offline key ID to use, fetching a
     * new license first when needed. For downloads, the first persisted record with a DrmRecord
     * supplies the scheme, renderer type, offline key ID and stored rights, overriding the
     * caller's values; streams use the caller's values. A request is made when the store read
     * fails, when a download has no usable record or its rights are missing or expiring, or when a
     * second license is due.
     */
    @Override
    @Nonnull
    public DrmStoredRightsWithId acquireLicense(@Nonnull final String titleId,
                                                @Nonnull final String encryptionHeader,
                                                @Nonnull final String ownerId,
                                                @Nonnull final DrmScheme contentDrmScheme,
                                                @Nonnull final RendererSchemeType contentRendererSchemeType,
                                                @Nonnull final ConsumptionType consumptionType,
                                                @Nonnull final ContentType contentType,
                                                @Nonnull final LicenseAcquisitionEventReporter eventReporter,
                                                final boolean isDash,
                                                @Nullable final String offlineKeyId,
                                                final boolean isOffscreenPlayback,
                                                @Nullable final String videoMaterialType,
                                                @Nullable final String playbackToken)
            throws DrmLicensingException {

        checkArgument(!isNullOrEmpty(titleId), "Null or empty titleId");
        checkArgument(!isNullOrEmpty(encryptionHeader), "Null or empty encryption header");
        checkNotNull(consumptionType, "consumption type");
        checkNotNull(eventReporter, "reporter");
        checkNotNull(contentDrmScheme, "contentDrmScheme");
        checkNotNull(contentRendererSchemeType, "contentRendererSchemeType");

        // Starts from the caller's scheme, which a download record may replace below.
        // expiredRights stays null unless a download record is found. The catch block relies on
        // this to tell a missing offline license from an expired one.
        DrmScheme drmSchemeFromRecord = contentDrmScheme;
        DrmStoredRights expiredRights = null;
        // The argument checks above run before this wait, so bad arguments fail even before
        // initialization.
        mInitializationLatch.waitOnInitializationUninterruptibly();

        try {
            synchronized (mDrmStateMutex) {
                DLog.logf("TIMING: Starting to acquire license for %s", titleId);
                mMediaProfiler.start("rtwGetPlayReadyLicense");
                // Records are looked up by the encryption header. An empty set means nothing is
                // persisted for this header, which also rules out a second license below.
                final Set<DrmPersistenceInfo> licenseRecords = mDrmPersistence
                        .getLicenseRecordsFromDrmPersistence(encryptionHeader);
                final boolean recordExistsInDb = !licenseRecords.isEmpty();
                boolean needToAcquireLicense = false;
                // Starts as the caller's offline key ID. A persisted record replaces it, and the
                // license request replaces it again. Whatever it holds at the end goes into the
                // returned DrmStoredRightsWithId.
                String shieldingEnvironment = offlineKeyId;
                RendererSchemeType schemeType = contentRendererSchemeType;

                // Streams skip this block, so needToAcquireLicense stays false. A stream then
                // requests a license only when the store read fails or a second license is due.
                if (consumptionType == ConsumptionType.Download) {
                    boolean recordFound = false;

                    // Only the first usable record is considered
                    for (final DrmPersistenceInfo persistenceInfo : licenseRecords) {
                        final DrmRecord record = persistenceInfo.getDrmRecord().orNull();

                        if (record != null) {
                            expiredRights = record.getDrmStoredRights();
                            drmSchemeFromRecord = record.getDrmScheme();
                            schemeType = record.getRendererSchemeType();
                            shieldingEnvironment = record.getOfflineKeyId();

                            // Immediately acquire license if stored rights is missing or expired or expiring soon
                            boolean storedRightsAreMissing = expiredRights.isMissing();
                            boolean storedRightsAreExpiredOrExpiringSoon = expiredRights.isExpiredOrExpiringSoon();

                            // For example, a record whose rights report isExpiredOrExpiringSoon
                            // triggers a request even if the store may still hold a playable
                            // license. Missing rights do the same.
                            if (storedRightsAreMissing || storedRightsAreExpiredOrExpiringSoon) {
                                needToAcquireLicense = true;
                            }
                            recordFound = true;
                            break;
                        }
                    }

                    // Either the set was empty or no entry carried a DrmRecord. Both cases count
                    // as having no download license.
                    if (!recordFound) {
                        DLog.logf("No download license available for titleId %s", titleId);
                        needToAcquireLicense = true;
                    }
                }

                // checkArgument throws IllegalArgumentException, which is not a
                // DrmLicensingException. A non-DASH Widevine request therefore bypasses the error
                // rewriting and reporting in the catch below.
                if (drmSchemeFromRecord == DrmScheme.WIDEVINE) {
                    Preconditions.checkArgument(isDash, "Widevine DRM scheme requires DASH!");

                    // Parse the Widevine header as a sanity check
                    try {
                        // Decoding and parsing the header only validates it; the parsed object is
                        // discarded. A parse IOException becomes a DrmLicensingException, which
                        // the catch at the end reports.
                        WidevineHeader.WidevineCencHeader.parseFrom(Base64.decode(encryptionHeader));
                    } catch (final IOException e) {
                        DLog.errorf("Given DRM asset ID does not represent a valid Widevine header object: %s",
                                encryptionHeader);
                        throw new DrmLicensingException(
                                String.format("Invalid Widevine Header %s, Exception %s", encryptionHeader, e));
                    }

                    DLog.enterf("Obtaining a %s Widevine license for ASIN %s (Encryption Header: %s)",
                                consumptionType, titleId, encryptionHeader);
                } else if (drmSchemeFromRecord == DrmScheme.PLAYREADY) {
                    // fromBase64 returns null for a header it cannot read instead of throwing, so
                    // the null check is the validation.
                    final PlayReadyHeader playreadyHeader = PlayReadyHeader.fromBase64(encryptionHeader);
                    if (null == playreadyHeader) {
                        DLog.errorf("Given DRM asset ID does not represent a valid PlayReady header object: %s",
                                encryptionHeader);
                        throw new DrmLicensingException(LicenseError.DRM_E_CH_INVALID_HEADER);
                    }

                    DLog.enterf("Obtaining a %s PlayReady license for ASIN %s (KID %s)",
                                consumptionType, titleId, playreadyHeader.getKeyIDAsString());
                } else {
                    // Any scheme other than the two handled above is rejected before the store is
                    // touched.
                    throw new DrmLicensingException(String.format("Unsupported DrmScheme %s!", drmSchemeFromRecord));
                }

                // First store read, before any network request. A failing getRights call throws
                // after the recovery manager has seen it. An unreadable header or a null rights
                // map instead comes back as an error result, which forces a request below.
                DrmStoredRightsOrError storedRightsOrError = getLicenseStatusFromStore(
                                                                        encryptionHeader, shieldingEnvironment,
                                                                        drmSchemeFromRecord, isOffscreenPlayback,
                                                                        schemeType);
                final boolean shouldAcquireSecondLicenseForUser;

                // A second license is only considered while the stored license has not expired
                if (recordExistsInDb && !storedRightsOrError.hasError() &&
                        !(storedRightsOrError.getDrmStoredRights().isExpired())) {
                    shouldAcquireSecondLicenseForUser = shouldAcquireSecondLicense(ownerId, licenseRecords);
                } else {
                    shouldAcquireSecondLicenseForUser = false;
                }

                if (storedRightsOrError.hasError() || needToAcquireLicense || shouldAcquireSecondLicenseForUser) {
                    // The current household user's account ID is used only when the config asks
                    // for it. With no current user it becomes null and is sent as the owner.
                    final Optional<User> currentUser = mIdentity.getHouseholdInfo().getCurrentUser();
                    final String currentAccountId = currentUser.isPresent() ? currentUser.get().getAccountId() : null;

                    // The string returned by the request becomes the offline key ID for the second
                    // store read, for synchronization and for the result. For both schemes it is
                    // the value processLicenseResponse returned.
                    shieldingEnvironment = performLicenseRequest(titleId, encryptionHeader, consumptionType,
                                                                 contentType, eventReporter,
                                                                 shouldAcquireSecondLicenseForUser,
                                                                 mLicensingConfig.getUseCurrentAccountToAcquireLicense()
                                                                         ? currentAccountId : ownerId,
                                                                 isDash, drmSchemeFromRecord, isOffscreenPlayback,
                                                                 videoMaterialType,
                                                                 schemeType,
                                                                 playbackToken);

                    // Now check again
                    storedRightsOrError = getLicenseStatusFromStore(
                                                        encryptionHeader, shieldingEnvironment, drmSchemeFromRecord,
                                                         isOffscreenPlayback, schemeType);
                } else {
                    // No request was needed, so the first store read is used as is.
                    DLog.logf("%s License already available for %s: %s",
                              drmSchemeFromRecord, titleId, storedRightsOrError);
                }

                // Synchronize license information for download assets and the second license acquired for user.
                if (consumptionType == ConsumptionType.Download || shouldAcquireSecondLicenseForUser) {
                    // Downloads and second licenses are written to persistence with the current
                    // time as last refresh time, even when this call made no request. Example: a
                    // clock at 1,000,123 ms stores 1,000 seconds. A stream without a second
                    // license persists nothing.
                    storedRightsOrError =
                            getAndSynchronizeLicense(encryptionHeader,
                                    shieldingEnvironment,
                                    drmSchemeFromRecord, schemeType,
                                    isOffscreenPlayback,
                                    TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()));
                }

                mMediaProfiler.stop("rtwGetPlayReadyLicense");

                if (storedRightsOrError.hasError()) {
                    // The reported code joins the license error name and the scheme name with a
                    // colon. For example, a GET_RIGHTS_NULL error under PlayReady gives
                    // GET_RIGHTS_NULL:PLAYREADY.
                    String eventErrorCode = String.format("%s:%s", storedRightsOrError.getLicenseError().name(),
                                                          drmSchemeFromRecord.name());
                    eventReporter.reportLicensingError(storedRightsOrError.getErrorMessage(), eventErrorCode);

                    // An error becomes an exception only when rights validation is enabled.
                    // Otherwise the error is reported, and the method still returns a
                    // DrmStoredRightsWithId built from the error result.
                    if (mLicensingConfig.isLicenseRightsValidationEnabled()) {
                        throw new DrmLicensingException(storedRightsOrError.getLicenseError(),
                                String.format(
                                        "License rights has error despite re-acquisition, ErrorMessage: %sLicenseError: %s, DrmScheme: %s",
                                        storedRightsOrError.getErrorMessage(),
                                        storedRightsOrError.getLicenseError().name(), drmSchemeFromRecord.name()));
                    }
                }

                // The offline key ID returned is the one from the latest request, else the
                // persisted record's, else the caller's.
                return new DrmStoredRightsWithId(storedRightsOrError.getDrmStoredRights(), shieldingEnvironment);
            }
        } catch (final DrmLicensingException dle) {
            // Generate correct error code for offline license
            DrmLicensingException exception = dle;
            // Every DrmLicensingException from the locked block lands here, including the ones
            // thrown above. For downloads, a network error while the device has no data connection
            // is rewritten into an offline-specific code; other errors pass through unchanged.
            if (consumptionType == ConsumptionType.Download
                    && dle.getErrorCode() == LicenseError.AIV_LICENSE_SERVICE_CALL_NETWORK_ERROR) {
                // The network is not reachable, so treat this as the offline case
                if (!mNetworkConnectionManager.hasDataConnection()) {
                    // expiredRights is set only when a download record was found, so null here
                    // means no offline license was on record.
                    if (expiredRights != null && expiredRights.isExpired()) {
                        // The offline license exists and has expired, so return that error code
                        long expirationTimeInMillis =
                                TimeUnit.SECONDS.toMillis(expiredRights.getExpiryTimeInSeconds());
                        // Example: an expiry at 1,000 seconds is 1,000,000 ms, so at a clock of
                        // 1,060,000 ms the offset is 60,000 ms. When the clock reads earlier than
                        // the expiry, the offset is negative and TimeSpan.ZERO is reported
                        // instead.
                        long offset = System.currentTimeMillis() - expirationTimeInMillis;
                        String message = String.format("The license for titleId %s has been expired for %s, DrmScheme: %s",
                                                       titleId, offset >= 0 ? TimeSpan.fromMilliseconds(offset) : TimeSpan.ZERO, drmSchemeFromRecord);
                        exception = new DrmLicensingException(LicenseError.AIV_OFFLINE_LICENSE_EXPIRED, dle, message);
                    } else {
                        // No offline license exists, so we have a more generic error
                        exception = new DrmLicensingException(LicenseError.AIV_OFFLINE_LICENSE_MISSING, drmSchemeFromRecord.name(), dle);
                    }
                }
            }

            // The final exception, rewritten or not, is logged and reported with its note and URL
            // before it is rethrown.
            DLog.errorf("AcquireLicense error for %s: %s: note = \"%s\"", titleId, exception, exception.getNote());
            eventReporter.reportLicensingError(exception.getNote(), exception.toString(), exception.getUrl());
            throw exception;
        }
    }

    @Override
    public void refreshLicenses(@Nonnull final List<String> drmAssetIdList) throws DrmLicensingException {
        throw new UnsupportedOperationException("This operation is currently not supported");
    }

    @Override
    public void deleteLicense(@Nonnull final String drmAssetId,
                              @Nullable final String offlineKeyId,
                              @Nonnull final DrmScheme drmScheme,
                              @Nonnull final RendererSchemeType rendererSchemeType) {
        // The asset ID is checked here, before the task is queued, so an empty ID fails on the
        // caller's thread.
        checkArgument(!isNullOrEmpty(drmAssetId), "Null or empty drmAssetId");
        checkNotNull(drmScheme, "drmScheme");
        checkNotNull(rendererSchemeType, "rendererSchemeType");
        mInitializationLatch.waitOnInitializationUninterruptibly();

        DLog.logf("Removing DRM license for drmAssetId %s drmScheme %s", drmAssetId, drmScheme);
        // Deletion runs on the executor, so this method returns before the license is removed. The
        // task takes the state lock, so it waits for any acquisition in progress. Failures are
        // handled inside deleteLicenseFromLicenseStore and never reach the caller.
        mExecutorService.submit(new Runnable() {
            @Override
            public void run() {
                synchronized (mDrmStateMutex) {
                    deleteLicenseFromLicenseStore(drmAssetId, offlineKeyId, drmScheme, rendererSchemeType);
                }
            }
        });
    }

    @Override
    public void deleteAllLicenses() {
        mInitializationLatch.waitOnInitializationUninterruptibly();

        synchronized (mDrmStateMutex) {
            try {
                // Null arguments select the controller's default renderer scheme, and that
                // framework's current scheme is used for both removal calls.
                DrmFramework drmFramework = getDrmFramework(null, null);
                DrmScheme currentDrmScheme = drmFramework.getCurrentDrmScheme();
                DLog.logf("Deleting all DRM licenses and clearing %s state", currentDrmScheme);

                DLog.devf("Calling removeRights(%s)", "playready://AllLicenses.playready");
                // Two steps: removeRights with a catch-all URI and a fixed key ID string, then
                // removeAllRights for every offline key ID recorded in persistence, expired or
                // not. Only the license store is touched; persisted records are left in place.
                drmFramework.removeRights("playready://AllLicenses.playready", "dummyOfflineKeyId", currentDrmScheme);
                drmFramework.removeAllRights(getOfflineKeyIdSet(false));
            } catch (final DrmLicensingException dle) {
                DLog.exceptionf(dle, "Unable to delete all licenses from the license store");
                // DrmLicensingException failures are handed to the recovery manager and not
                // rethrown, so callers of this method do not see them.
                mAutoRecoveryManager.handleLicensingException(dle);
            }
        }
    }

    @Override
    public void deleteExpiredLicenses() {
        mInitializationLatch.waitOnInitializationUninterruptibly();

        synchronized (mDrmStateMutex) {
            try {
                DrmFramework drmFramework = getDrmFramework(null, null);
                DrmScheme currentDrmScheme = drmFramework.getCurrentDrmScheme();
                DLog.logf("Deleting expired licenses from %s license store", currentDrmScheme);

                // Same two steps as deleteAllLicenses, but the second step covers only offline key
                // IDs whose persisted rights are expired. The record decides expiry, not the
                // store.
                drmFramework.removeRights("playready://AllExpiredLicenses.playready", "dummyOfflineKeyId",
                        currentDrmScheme);
                drmFramework.removeAllRights(getOfflineKeyIdSet(true));
            } catch (final DrmLicensingException dle) {
                DLog.exceptionf(dle, "Unable to delete all expired licenses from the license store");
                // As in deleteAllLicenses, the failure goes to the recovery manager and is not
                // rethrown.
                mAutoRecoveryManager.handleLicensingException(dle);
            }
        }
    }

    @Override
    @Nullable
    public DrmStoredRights getLicenseStatus(@Nonnull final String drmAssetId) throws DrmLicensingException {
        mInitializationLatch.waitOnInitializationUninterruptibly();
        checkArgument(!isNullOrEmpty(drmAssetId), "Null or empty drm asset id");
        DLog.enterf("drmAssetId = %s", drmAssetId);

        synchronized (mDrmStateMutex) {
            DrmStoredRights drmStoredRights = null;
            final Set<DrmPersistenceInfo> licenseRecords = mDrmPersistence
                    .getLicenseRecordsFromDrmPersistence(drmAssetId);

            // Returns null when the header has no persisted record or its first record lacks a
            // DrmRecord. The store is not consulted in those cases, so a license present only in
            // the store is not reported.
            if (licenseRecords.isEmpty()) {
                DLog.devf("No record for DrmAssetId %s found in DRM database", drmAssetId);
            } else {
                final DrmPersistenceInfo licenseRecord = licenseRecords.iterator().next();
                final DrmRecord record = licenseRecord.getDrmRecord().orNull();

                if (record == null) {
                    DLog.devf("No Drm record for DrmAssetId %s found in DRM database", drmAssetId);
                } else {
                    // Refreshes the persisted record from the store and keeps the record's last
                    // refresh time, since nothing was fetched. On a store error,
                    // markAsMissingIfNeeded decides what is written, and the rights from its
                    // result are returned anyway. A failing framework call propagates as an
                    // exception.
                    final DrmStoredRightsOrError storedRightsOrError = getAndSynchronizeLicense(drmAssetId,
                                                               record.getOfflineKeyId(),
                                                               record.getDrmScheme(), record.getRendererSchemeType(),
                                                               false, record.getLastLicenseRefreshSecs());
                    if (!storedRightsOrError.hasError()) {
                        DLog.devf("drmAssetId %s: license %s", drmAssetId, storedRightsOrError);
                    }
                    drmStoredRights = storedRightsOrError.getDrmStoredRights();
                }
            }

            return drmStoredRights;
        }
    }

    @Override
    public DrmStoredRights refreshLicense(@Nonnull final DrmPersistenceInfo persistenceInfo,
                                          @Nullable final String oldVideoMaterialType)
            throws DrmLicensingException {

        mInitializationLatch.waitOnInitializationUninterruptibly();
        checkNotNull(persistenceInfo, "persistenceInfo");
        // isDash and the DrmRecord must both be present because both feed the request below. A
        // missing one fails with IllegalArgumentException before the lock is taken.
        checkArgument(persistenceInfo.isDash().isPresent(), "persistenceInfo must have valid isDash metadata");
        checkArgument(persistenceInfo.getDrmRecord().isPresent(), "persistenceInfo must have a valid drmRecord");

        DLog.enterf("Refreshing license for titleId %s", persistenceInfo.getAsin());

        synchronized (mDrmStateMutex) {

            DrmRecord drmRecord = persistenceInfo.getDrmRecord().get();
            // Always requests a fresh download license for a feature, using the default event
            // reporter, no second-license flag and the owner stored in persistence. The record's
            // scheme and renderer type pick the service and the framework.
            String shieldingEnvironment = performLicenseRequest(persistenceInfo.getAsin(),
                    persistenceInfo.getDrmAssetId(),
                    ConsumptionType.Download,
                    ContentType.Feature,
                    DefaultLicenseAcquisitionEventReporter.INSTANCE,
                    false,
                    persistenceInfo.getOwnerId(),
                    persistenceInfo.isDash().get(),
                    drmRecord.getDrmScheme(),
                    false,
                    oldVideoMaterialType,
                    drmRecord.getRendererSchemeType(),
                    persistenceInfo.getPlaybackToken());

            // The returned offline key ID is used to read the new rights, which are persisted with
            // the current time as last refresh time. Exceptions from the request or the read
            // propagate to the caller.
            return getAndSynchronizeLicense(persistenceInfo.getDrmAssetId(),
                    shieldingEnvironment,
                    drmRecord.getDrmScheme(),
                    drmRecord.getRendererSchemeType(),
                    /*isOffscreenPlayback*/ false,
                    TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis())).getDrmStoredRights();
        }
    }

    @Override
    public void addResetObserver(@Nonnull final ResetObserver observer) {
        mAutoRecoveryManager.addResetObserver(observer);
    }

    @Override
    @Nonnull
    public MediaException handlePossibleAutoResetException(@Nonnull final MediaException e) {
        mInitializationLatch.waitOnInitializationUninterruptibly();
        // Waits for initialization, then returns whatever exception the recovery manager produces
        // for e.
        return mAutoRecoveryManager.handleMediaException(e);
    }

    @Override
    public boolean isLicensingEnabled(@Nullable final DrmScheme drmScheme,
                                      @Nullable final RendererSchemeType rendererSchemeType) {
        synchronized (mDrmStateMutex) {
            // Checks the latch first without blocking. When not initialized, the framework lookup
            // is skipped and false is returned.
            return mInitializationLatch.isInitialized()
                   && getDrmFramework(drmScheme, rendererSchemeType).areDrmClientCallsEnabled();
        }
    }

    @Override
    public void notifyReset() {
        // Runs reacquisition on the executor so the caller of notifyReset is not blocked by
        // network requests. The task waits for initialization in case the reset arrives before
        // initialize completes.
        mExecutorService.submit(new Runnable() {
            @Override
            public void run() {
                mInitializationLatch.waitOnInitializationUninterruptibly();
                reacquireAllLicenses();
            }
        });
    }

    @Nonnull
    private Set<String> getOfflineKeyIdSet(final boolean onlyKeepExpiredKey) {
        Set<String> offlineKeyIdSet = new HashSet<>();

        // Reads every record, across all assets and schemes, not only those of the framework's
        // current scheme.
        Set<DrmPersistenceInfo> records = mDrmPersistence.getAllRecords();
        for (final DrmPersistenceInfo persistenceInfo : records) {
            final DrmRecord record = persistenceInfo.getDrmRecord().orNull();

            if (record != null) {
                final DrmStoredRights drmStoredRights = record.getDrmStoredRights();
                final String offlineKeyId = record.getOfflineKeyId();

                if (onlyKeepExpiredKey) {
                    if (drmStoredRights.isExpired()) {
                        offlineKeyIdSet.add(offlineKeyId);
                    }
                } else {
                    offlineKeyIdSet.add(offlineKeyId);
                }
            }
        }

        return offlineKeyIdSet;
    }

    /**
     * True only when at least one record has expirable rights, no record with a DrmRecord has
     * non-expirable rights, and none of the expirable records belongs to ownerId. Records without
     * a DrmRecord are ignored. Example: expirable records owned by u1 and u2 give true for ownerId
     * u3 and false for u1. A single non-expirable record gives false at once.
     */
    private boolean shouldAcquireSecondLicense(@Nonnull final String ownerId,
                                               @Nonnull final Set<DrmPersistenceInfo> licenseRecords) {
        boolean someRecordHasExpirableLicense = false;
        // Starts true and is cleared once an expirable record with the same owner is found, so in
        // the end it means no record matched ownerId.
        boolean recordWithDifferentOwnerIdExist = true;

        if (!licenseRecords.isEmpty()) {
            for (final DrmPersistenceInfo drmPersistenceInfo : licenseRecords) {
                DrmRecord record = drmPersistenceInfo.getDrmRecord().orNull();
                if (record != null) {
                    if (record.getDrmStoredRights().isExpirable()) {
                        someRecordHasExpirableLicense = true;
                        if (drmPersistenceInfo.getOwnerId().equals(ownerId)) {
                            recordWithDifferentOwnerIdExist = false;
                        }
                    } else {
                        // One non-expirable license ends the check, so no second license is
                        // requested.
                        return false;
                    }
                }
            }
        }
        return someRecordHasExpirableLicense && recordWithDifferentOwnerIdExist;
    }

    /**
     * Decides what to persist after a failed store read, looking only at the first persisted
     * record. No record, or no DrmRecord, yields NO_LICENSE_AVAILABLE and writes nothing.
     * Otherwise the existing record is kept if it already carries an error code, rewritten if its
     * rights are expired, and replaced by errorRecord only when its rights have not expired.
     */
    @Nonnull
    private DrmStoredRightsOrError markAsMissingIfNeeded(@Nonnull final String drmAssetId,
                                                         @Nonnull final DrmRecord errorRecord) {
        DrmStoredRightsOrError drmStoredRightsOrError = null;
        final Set<DrmPersistenceInfo> licenseRecords = mDrmPersistence
                .getLicenseRecordsFromDrmPersistence(drmAssetId);

        // The result carries an error here and no rights, unlike the branches below, which return
        // rights.
        if (licenseRecords.isEmpty()) {
            final String errorMessage = String.format(
                    "No license for drmAssetId %s was found in either the DRM DB or the actual license store",
                    drmAssetId);
            DLog.warnf(errorMessage);
            drmStoredRightsOrError = new DrmStoredRightsOrError(
                                                    LicenseError.NO_LICENSE_AVAILABLE,
                                                    errorMessage);
        } else {
            final DrmPersistenceInfo licenseRecord = licenseRecords.iterator().next();
            final DrmRecord existingRecord = licenseRecord.getDrmRecord().orNull();

            if (existingRecord == null) {
                final String errorMessage =
                        String.format("No record for drmAssetId %s was found in DRM DB", drmAssetId);
                DLog.warnf(errorMessage);
                drmStoredRightsOrError = new DrmStoredRightsOrError(
                                                        LicenseError.NO_LICENSE_AVAILABLE,
                                                        errorMessage);
            } else {
                final DrmStoredRights drmStoredRights = existingRecord.getDrmStoredRights();

                // If the existing record already has an error code, keep it in the database
                // for a future retry
                if (existingRecord.getErrorCode() != null) {
                    DLog.warnf("License for %s already has error code, keeping in DB for future retry, details: %s",
                               drmAssetId, existingRecord);
                    drmStoredRightsOrError = new DrmStoredRightsOrError(drmStoredRights);
                } else if (drmStoredRights.isExpired()) {
                    // Expiry is logged in whole hours: 7,200 seconds logs as 2.
                    DLog.warnf(
                            "License for drm asset id %s is  expired according to DRM DB hence not marking as missing, Expiry time: %s (might be inaccurate if the system clock is modified by the user), license details: %s",
                            drmAssetId, TimeUnit.SECONDS.toHours(drmStoredRights.getExpiryTimeInSeconds()),
                            existingRecord);

                    // Rebuilt from the record's own values through forRightsWithExpiryCheck and
                    // written back. An expired license thus stays recorded as expired instead of
                    // being marked missing.
                    final DrmRecord updatedRecord =
                            DrmRecord.forRightsWithExpiryCheck(existingRecord.getDrmScheme(),
                                    existingRecord.getRendererSchemeType(),
                                    existingRecord.getOfflineKeyId(),
                                    drmStoredRights,
                                    existingRecord.getLastLicenseRefreshSecs());
                    mDrmPersistence.upsertToDrmPersistence(drmAssetId, updatedRecord);
                    drmStoredRightsOrError = new DrmStoredRightsOrError(drmStoredRights);

                } else {
                    DLog.warnf("License for drm asset id %s is not expired according to DRM DB, " +
                               "marking as missing in DRM DB, Expiry time: %s (might be inaccurate if the " +
                               "system clock is modified by the user), license details: %s", drmAssetId,
                            TimeUnit.SECONDS.toHours(drmStoredRights.getExpiryTimeInSeconds()), drmStoredRights);

                    // A license the database still considers valid, but the store cannot provide,
                    // is overwritten with errorRecord, and errorRecord's rights are returned.
                    mDrmPersistence.upsertToDrmPersistence(drmAssetId, errorRecord);
                    drmStoredRightsOrError = new DrmStoredRightsOrError(errorRecord.getDrmStoredRights());
                }
            }
        }

        return drmStoredRightsOrError;
    }

    /**
     * Reads the rights for one asset from the framework and parses them for its scheme. Bad
     * headers and null answers come back as error results. Only a failing getRights call throws,
     * and then the exception returned by the recovery manager is what is thrown.
     */
    @Nonnull
    private DrmStoredRightsOrError getLicenseStatusFromStore(@Nonnull final String drmAssetId,
                                                             @Nullable final String shieldingEnvironment,
                                                             @Nonnull final DrmScheme drmScheme,
                                                             final boolean isOffscreenPlayback,
                                                             @Nonnull final RendererSchemeType rendererSchemeType)
                                                                throws DrmLicensingException {
        final Map<String, Object> rightsMap;
        final String drmKey;

        // Widevine looks rights up by the asset ID as is, while PlayReady needs the URI built from
        // the parsed header.
        if (drmScheme == DrmScheme.WIDEVINE) {
            drmKey = drmAssetId;
        } else {
            // Verify parameter before doing potentially large lookup
            final PlayReadyHeader header = PlayReadyHeader.fromBase64(drmAssetId);
            if (header == null) {
                final String errorMessage =
                        String.format("Invalid PlayReady header \"%s\"", drmAssetId);
                DLog.warnf(errorMessage);
                return new DrmStoredRightsOrError(LicenseError.INVALID_HEADER, errorMessage);
            }

            DLog.devf("DRM key ID = %s", header.getKeyIDAsString());

            drmKey = header.getPlayreadyUriFromHeader();
        }
        try {
            final DrmFramework drmFramework = getDrmFramework(drmScheme, rendererSchemeType);
            rightsMap = drmFramework.getRights(drmKey, shieldingEnvironment, drmScheme, isOffscreenPlayback);
        } catch (final DrmLicensingException dle) {
            // Can happen while a video is playing or queued up
            DLog.logf("%s: cannot call DrmFramework.getRights: video may be playing", dle);
            // handleLicensingException returns the exception to throw. Throwing its result lets
            // the recovery manager substitute or wrap the original.
            throw mAutoRecoveryManager.handleLicensingException(dle);
        }

        DrmStoredRightsOrError drmStoredRightsOrError;
        // A null map means the framework had nothing for this key, and it becomes an error result
        // rather than an exception.
        if (rightsMap == null) {
            final String errorMessage = String.format(
                            "DrmFramework.getRights for drmAssetId \"%s\" DrmScheme: %s returned null",
                             drmAssetId, drmScheme);
            DLog.warnf(errorMessage);
            drmStoredRightsOrError = new DrmStoredRightsOrError(LicenseError.GET_RIGHTS_NULL, errorMessage);
        } else {
            // Any scheme that is not Widevine is parsed as PlayReady. Either parser turns the
            // framework's map into rights or an error result.
            drmStoredRightsOrError =
                    (drmScheme == DrmScheme.WIDEVINE)
                            ? WidevineRightsParser.parse(rightsMap)
                            : PlayReadyRightsParser.parse(rightsMap);
        }

        return drmStoredRightsOrError;
    }

    /**
     * Dispatches to the Widevine or PlayReady request path; any scheme that is not Widevine takes
     * the PlayReady path. isDash is used only by the PlayReady path. Returns the string the
     * framework gives back from processing the license response, which callers store as the
     * offline key ID.
     */
    @Nullable
    private String performLicenseRequest(
            final String titleId,
            final String drmAssetId,
            final ConsumptionType consumptionType,
            @Nonnull final ContentType contentType,
            final LicenseAcquisitionEventReporter reporter,
            final boolean isSecondDownloadRequest,
            final String ownerId,
            final boolean isDash,
            @Nonnull final DrmScheme drmScheme,
            final boolean isOffscreenPlayback,
            @Nullable final String oldVideoMaterialType,
            @Nonnull final RendererSchemeType rendererSchemeType,
            @Nullable final String playbackToken)
            throws DrmLicensingException {

        // Caching is the opposite of offscreen playback. Both paths pass !isCaching to
        // processLicenseResponse, so that call receives the original offscreen flag.
        final boolean isCaching = !isOffscreenPlayback;

        return
                (drmScheme == DrmScheme.WIDEVINE)
                        ? performWidevineLicenseRequest(titleId,
                                    drmAssetId,
                                    consumptionType,
                                    contentType,
                                    reporter,
                                    isSecondDownloadRequest,
                                    ownerId,
                                    oldVideoMaterialType,
                                    isCaching,
                                    rendererSchemeType,
                                    playbackToken)

                        : performPlayReadyLicenseRequest(titleId, drmAssetId, consumptionType,
                                    contentType, reporter,
                                    isSecondDownloadRequest,
                                    ownerId,
                                    isDash,
                                    oldVideoMaterialType,
                                    isCaching,
                                    rendererSchemeType,
                                    playbackToken);
    }

    /**
     * Requests a PlayReady license from the service, checks the response and has the framework
     * process it. Every DrmLicensingException raised here, including the wrapped processing
     * failure, passes through the recovery manager, and what it returns is thrown.
     */
    @Nullable
    private String performPlayReadyLicenseRequest(
            @Nonnull final String titleId,
            @Nonnull final String drmAssetId,
            @Nonnull final ConsumptionType consumptionType,
            @Nonnull final ContentType contentType,
            final LicenseAcquisitionEventReporter reporter,
            final boolean isSecondDownloadRequest,
            @Nonnull final String ownerId,
            final boolean isDash,
            @Nullable final String oldVideoMaterialType,
            final boolean isCaching,
            @Nonnull final RendererSchemeType rendererSchemeType,
            @Nullable final String playbackToken)
        throws DrmLicensingException {

        final PlayReadyLicenseResponse playReadyLicenseResponse;
        // Pairs the title with its header. The parsed header is reused to key the failure record
        // if processing fails.
        final PlayReadyContentIdentifier challengeContentIdentifier =
                PlayReadyContentIdentifier.createUsingTitleIdAndDrmAssetId(titleId, drmAssetId);

        // The listener reports only HTTP_OK or HTTP_INTERNAL_ERROR, not the actual status,
        // together with the transfer statistics and the request URL.
        final ResponseListener<JSONObject> playReadyResponseListener = new ResponseListener<JSONObject>() {
            @Override
            public void onHTTPFailure(final Request<JSONObject> request,
                                      final BoltException bError,
                                      @Nonnull final DownloadStatistics statistics) {
                final String endPoint = request.getUrl().toString();
                reporter.reportQOS2LicenseAcquisition(false, statistics, HTTP_INTERNAL_ERROR,
                                                      isCaching, oldVideoMaterialType, endPoint);
            }

            @Override
            public void onHTTPSuccess(final Request<JSONObject> request,
                                      final Response<JSONObject> response,
                                      @Nonnull final DownloadStatistics statistics) {
                final String endPoint = request.getUrl().toString();
                reporter.reportQOS2LicenseAcquisition(true, statistics, HTTP_OK,
                                                      isCaching, oldVideoMaterialType, endPoint);
            }
        };

        try {
            // Collects timings for the success report and for the wrapped exception. Example: a
            // first request with 120 ms at the service and 30 ms of processing reads
            // isSecondDownloadRequest=falseCallService=120ms ProcResponse=30ms with a trailing
            // space.
            final StringBuilder eventReportingDebugString = new StringBuilder();
            String debugString = String
                    .format("isSecondDownloadRequest=%s", isSecondDownloadRequest);
            eventReportingDebugString.append(debugString);
            final boolean isOfflineCall = consumptionType == ConsumptionType.Download;

            reporter.reportLicensingStart(isOfflineCall, debugString);
            // Runs on the Android ticker. It is reset between the service call and processing, so
            // each segment is timed on its own.
            final Stopwatch stopwatch = Stopwatch.createStarted(androidTicker());

            mMediaProfiler.start(DRM_GET_LICENSE_RESPONSE);
                playReadyLicenseResponse = mPlayReadyLicensingService.getLicenseResponse(
                                getDrmFramework(DrmScheme.PLAYREADY, rendererSchemeType),
                                challengeContentIdentifier,
                                consumptionType,
                                contentType,
                                isSecondDownloadRequest,
                                ownerId,
                                isDash,
                                playReadyResponseListener,
                                rendererSchemeType,
                                isCaching,
                                playbackToken);
            mMediaProfiler.stop(DRM_GET_LICENSE_RESPONSE);

            eventReportingDebugString.append("CallService").append("=").append(
                    stopwatch.elapsed(TimeUnit.MILLISECONDS)).append(
                    "ms ");

            // The service reports per-title failures in a map keyed by title ID, and an entry for
            // this title is thrown as is.
            DrmLicensingException exception = playReadyLicenseResponse.getErrorMap().get(titleId);
            if (exception != null) {
                throw exception;
            }

            // A response with no error entry but no body is treated as malformed.
            if (playReadyLicenseResponse.getResponseString() == null) {
                throw new DrmLicensingException(
                                    LicenseError.AIV_LICENSE_SERVICE_CALL_MALFORMED_RESPONSE,
                                    "License response string was null!");
            }

            stopwatch.reset().start();
            mMediaProfiler.start(DRM_PROCESS_LICENSE_RESPONSE);
            try {
                // Hands the license to the framework to store. The returned string is this
                // method's result.
                final String returnVideoMaterialType =
                    getDrmFramework(DrmScheme.PLAYREADY, rendererSchemeType).processLicenseResponse(
                        playReadyLicenseResponse.getResponseString(),
                        DrmScheme.PLAYREADY,
                        !isCaching
                    );

                eventReportingDebugString
                        .append("ProcResponse").append("=").append(stopwatch.elapsed(TimeUnit.MILLISECONDS))
                        .append("ms ");

                reporter.reportLicensingSuccess(eventReportingDebugString.toString());
                return returnVideoMaterialType;
            } catch (final DrmLicensingException processLicenseException) {
                // processLicenseException gets thrown if the CDM fails to process the license response
                final StringBuilder doomedTitleIdsDebugString = new StringBuilder(
                        "Unable to store license for following titldIds; they now have no license at all");
                doomedTitleIdsDebugString.append(titleId).append(", ");

                // Only downloads record the failure in persistence. The key is the header
                // re-encoded from the challenge identifier, and it is null when no header could be
                // parsed there.
                if (consumptionType == ConsumptionType.Download) {
                    final PlayReadyHeader challengeHeader = challengeContentIdentifier.getHeader();
                    String drmAssetIdBase64 = challengeHeader != null ? challengeHeader.asBase64() : null;

                    DrmRecord failureRecord = DrmRecord
                            .forMissingRights(DrmScheme.PLAYREADY, rendererSchemeType,
                                processLicenseException.getErrorCode().getExternalCode());
                    mDrmPersistence.upsertToDrmPersistence(drmAssetIdBase64, failureRecord);
                }
                DLog.warnf(doomedTitleIdsDebugString.toString());

                // Wraps the processing failure with the timings collected so far. The outer catch
                // then routes it through recovery.
                throw new DrmLicensingException(processLicenseException, eventReportingDebugString.toString());
            } finally {
                // The processing profiler key is stopped on success and on failure alike.
                mMediaProfiler.stop(DRM_PROCESS_LICENSE_RESPONSE);
            }
        } catch (final DrmLicensingException dle) {
            // Also catches the exceptions thrown earlier in the try, such as the error-map entry
            // and the malformed-response error.
            throw mAutoRecoveryManager.handleLicensingException(dle);
        }
    }

    /**
     * Same flow as the PlayReady path but with the Widevine service. This path has no per-title
     * error map or null-body check, and a download's processing failure is recorded under the
     * asset ID itself.
     */
    @Nonnull
    private String performWidevineLicenseRequest(
            @Nonnull final String titleId,
            @Nonnull final String drmAssetId,
            @Nonnull final ConsumptionType consumptionType,
            @Nonnull final ContentType contentType,
            final LicenseAcquisitionEventReporter reporter,
            final boolean isSecondDownloadRequest,
            @Nullable final String ownerId,
            @Nullable final String oldVideoMaterialType,
            final boolean isCaching,
            @Nonnull final RendererSchemeType rendererSchemeType,
            @Nullable final String playbackToken)
        throws DrmLicensingException {
        try {
            final StringBuilder eventReportingDebugString = new StringBuilder();
            String debugString = String.format("isSecondDownloadRequest=%s", isSecondDownloadRequest);
            eventReportingDebugString.append(debugString);

            final boolean isOfflineCall = consumptionType == ConsumptionType.Download;
            final ResponseListener<JSONObject> widevineResponseListener = new ResponseListener<JSONObject>() {
                @Override
                public void onHTTPFailure(final Request<JSONObject> request,
                                          final BoltException bError,
                                          @Nonnull final DownloadStatistics statistics) {
                    final String endPoint = request.getUrl().toString();
                    reporter.reportQOS2LicenseAcquisition(false, statistics, HTTP_INTERNAL_ERROR,
                                                          isCaching, oldVideoMaterialType, endPoint);
                }

                @Override
                public void onHTTPSuccess(final Request<JSONObject> request,
                                          final Response<JSONObject> response,
                                          @Nonnull final DownloadStatistics statistics) {
                    final String endPoint = request.getUrl().toString();
                    reporter.reportQOS2LicenseAcquisition(true, statistics, HTTP_OK,
                                                          isCaching, oldVideoMaterialType, endPoint);
                }
            };

            reporter.reportLicensingStart(isOfflineCall, debugString);
            final Stopwatch stopwatch = Stopwatch.createStarted(androidTicker());

            // The service receives the title and asset IDs separately, rather than a combined
            // identifier as on the PlayReady path.
            mMediaProfiler.start(DRM_GET_LICENSE_RESPONSE);
            final WidevineLicenseResponse widevineLicenseResponse = mWidevineLicensingService.getLicenseResponse(
                                                        getDrmFramework(DrmScheme.WIDEVINE, rendererSchemeType),
                                                        titleId, drmAssetId, consumptionType, contentType,
                                                        isSecondDownloadRequest, ownerId,
                                                        widevineResponseListener, rendererSchemeType,
                                                        isCaching,
                                                        playbackToken);
            mMediaProfiler.stop(DRM_GET_LICENSE_RESPONSE);

            eventReportingDebugString.append("CallService").append("=")
                    .append(stopwatch.elapsed(TimeUnit.MILLISECONDS)).append("ms ");

            // The license string goes to the framework unchanged, and what the framework returns
            // becomes the result.
            final String widevineLicenseString = widevineLicenseResponse.getWidevineLicense();
            stopwatch.reset().start();
            mMediaProfiler.start(DRM_PROCESS_LICENSE_RESPONSE);
            try {
                final String returnVideoMaterialType =
                        getDrmFramework(DrmScheme.WIDEVINE, rendererSchemeType).processLicenseResponse(
                                widevineLicenseString,
                                DrmScheme.WIDEVINE,
                                !isCaching
                        );

                eventReportingDebugString.append("ProcResponse").append("=")
                        .append(stopwatch.elapsed(TimeUnit.MILLISECONDS)).append("ms ");

                reporter.reportLicensingSuccess(eventReportingDebugString.toString());
                return returnVideoMaterialType;
            } catch (final DrmLicensingException processLicenseException) {
                // processLicenseException gets thrown if the CDM fails to process the license response
                final StringBuilder doomedTitleIdsDebugString = new StringBuilder(
                        "Unable to store license for following titleIds; they now have no license at all");
                doomedTitleIdsDebugString.append(titleId).append(", ");

                // Only downloads persist the failure, under the asset ID given by the caller.
                if (consumptionType == ConsumptionType.Download) {
                    DrmRecord failureRecord = DrmRecord
                            .forMissingRights(DrmScheme.WIDEVINE, rendererSchemeType,
                                    processLicenseException.getErrorCode().getExternalCode());
                    mDrmPersistence.upsertToDrmPersistence(drmAssetId, failureRecord);
                }
                DLog.warnf(doomedTitleIdsDebugString.toString());

                throw new DrmLicensingException(processLicenseException, eventReportingDebugString.toString());
            } finally {
                mMediaProfiler.stop(DRM_PROCESS_LICENSE_RESPONSE);
            }
        } catch (final DrmLicensingException dle) {
            throw mAutoRecoveryManager.handleLicensingException(dle);
        }
    }

    /**
     * Re-acquires the licenses for all records in {@link DrmPersistence} and synchronizes the result back into it.
     * This method expects mDrmPersistence to have been initialized.
     * <p>
     * If synchronizing a license fails, {@link DrmSystemImpl#markAsMissingIfNeeded(String, DrmRecord)} is called
     * for that record with the reason.
     */
    @VisibleForTesting
    void reacquireAllLicenses() {
        // Waits here as well, so a direct call also blocks until initialization.
        mInitializationLatch.waitOnInitializationUninterruptibly();

        DLog.enterf("Reacquiring all licenses for which an entry exists in the DRM content registry");

        synchronized (mDrmStateMutex) {
            // Holds the lock for the whole pass, so other license operations wait until every
            // record has been processed.
            final Set<DrmPersistenceInfo> licensePersistenceRecordsSet = mDrmPersistence.getAllRecords();

            // An empty persistence ends the pass without touching the store.
            if (licensePersistenceRecordsSet.isEmpty()) {
                DLog.logf("No licenses exist in DRM content registry, License reacquisition completed");
            } else {
                // For each persistence record acquire a new license
                for (final DrmPersistenceInfo persistenceInfo : licensePersistenceRecordsSet) {

                    // Reset for each record so that values from one record never carry into the
                    // next.
                    String oldShieldingEnvironment = null;
                    String drmAssetId = null;
                    DrmScheme prevDrmScheme = null;
                    RendererSchemeType prevRendererSchemeType = null;

                    try {
                        final String asin = persistenceInfo.getAsin();
                        // Assigned before any check can throw, so the sync step below still runs
                        // for a record whose DrmRecord or DASH flag is missing.
                        drmAssetId = persistenceInfo.getDrmAssetId();
                        final String ownerId = persistenceInfo.getOwnerId();
                        final String playbackToken = persistenceInfo.getPlaybackToken();
                        final DrmRecord record = persistenceInfo.getDrmRecord().orNull();

                        // A record without a DrmRecord cannot be re-requested, because its scheme
                        // and renderer type are unknown.
                        if (record == null) {
                            throw new DrmLicensingException(
                                    String.format("Unable to get DrmRecord for asin: %s, skipping acquiring license " +
                                            "for record %s", asin, persistenceInfo));
                        }

                        prevDrmScheme = record.getDrmScheme();
                        prevRendererSchemeType = record.getRendererSchemeType();
                        // Holds the persisted offline key ID until a successful request replaces
                        // it. If the request fails, the sync step reads the store with the old key
                        // ID.
                        oldShieldingEnvironment = record.getOfflineKeyId();

                        final Optional<Boolean> isDash = persistenceInfo.isDash();
                        // Without the DASH flag the PlayReady request cannot be built, so the
                        // record is skipped for the request.
                        if (!isDash.isPresent()) {
                            throw new DrmLicensingException(
                                    String.format("Unable to determine if record is DASH, " +
                                            "skipping acquiring license for record %s", record));
                        }

                        // Each record is re-requested as a download of a feature. The
                        // second-license check is evaluated against every persisted record, not
                        // only those for this asset.
                        oldShieldingEnvironment = performLicenseRequest(asin,
                                drmAssetId,
                                ConsumptionType.Download,
                                ContentType.Feature,
                                DefaultLicenseAcquisitionEventReporter.INSTANCE,
                                shouldAcquireSecondLicense(ownerId, licensePersistenceRecordsSet),
                                ownerId,
                                isDash.get(),
                                prevDrmScheme,
                                /*isOffscreenPlayback*/ false,
                                /*oldVideoMaterialType*/ null,
                                prevRendererSchemeType,
                                playbackToken);

                    } catch (DrmLicensingException dle) {
                        // A failed acquisition is only logged. The loop still syncs this record,
                        // with oldShieldingEnvironment still holding the record's stored offline
                        // key ID, so the store state is written back either way.
                        DLog.exceptionf(dle, "Unable to acquire license for record %s", persistenceInfo);
                    }

                    // Synchronize license information acquired just now
                    if (!Strings.isNullOrEmpty(drmAssetId)) {
                        try {
                            // The current time becomes the last refresh time for every record
                            // synchronized here, whether or not its request succeeded.
                            getAndSynchronizeLicense(drmAssetId, oldShieldingEnvironment,
                                    prevDrmScheme, prevRendererSchemeType, /*isOffscreenPlayback*/ false,
                                    TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()));
                        } catch (DrmLicensingException dle) {
                            // Handle sync failure/ mark in the database as missing if needed
                            final DrmRecord failureRecord = DrmRecord
                                            .forMissingRights(prevDrmScheme, prevRendererSchemeType,
                                                    dle.getErrorCode().getExternalCode());
                            // A failing store read becomes a missing-rights record with the
                            // exception's external error code, and markAsMissingIfNeeded decides
                            // whether it replaces the existing record.
                            markAsMissingIfNeeded(drmAssetId, failureRecord);
                        }
                    }
                }

                DLog.logf("Reacquiring all licenses completed");
            }
        }
    }

    /**
     * Removes the license for the given DRM asset ID from the platform's license store.
     *
     * @param drmAssetId drm asset ID (a Base64 PlayReady header for PlayReady)
     * @param offlineKeyId offline key ID of the license
     * @param drmScheme PlayReady or Widevine
     * @param rendererSchemeType renderer scheme used to look up the DrmFramework
     */
    private void deleteLicenseFromLicenseStore(@Nonnull final String drmAssetId,
                                               @Nullable final String offlineKeyId,
                                               @Nonnull final DrmScheme drmScheme,
                                               @Nonnull final RendererSchemeType rendererSchemeType) {
        checkNotNull(drmAssetId, "drmAssetId");
        checkNotNull(drmScheme, "drmScheme");
        checkNotNull(rendererSchemeType, "rendererSchemeType");

        String licenseLookupUrl;
        // PlayReady assets are removed by the URI built from the header's key ID;
        // getLicenseStatusFromStore reads through the header-based URI instead. Widevine uses the
        // asset ID as is.
        if (drmScheme != DrmScheme.WIDEVINE) {
            PlayReadyHeader drmHeader = PlayReadyHeader.fromBase64(drmAssetId);
            DLog.devf("Deleting license for (key ID %s)", drmHeader.getKeyIDAsString());
            licenseLookupUrl = drmHeader.getPlayreadyUriFromKeyID();
        } else {
            licenseLookupUrl = drmAssetId;
        }

        try {
            // The offline key ID is passed through as given and may be null.
            getDrmFramework(drmScheme, rendererSchemeType).removeRights(licenseLookupUrl, offlineKeyId, drmScheme);
        } catch (final DrmLicensingException dle) {
            DLog.errorf("%s: cannot call DrmFramework.removeRights(\"%s\")", dle, licenseLookupUrl);
            // The failure is only logged and handed to the recovery manager, so the executor task
            // ends normally.
            mAutoRecoveryManager.handleLicensingException(dle);
        }
    }

    /**
     * Reads the rights from the license store and writes the result to {@link DrmPersistence}.
     * If the rights cannot be read, the record is marked as missing if needed.
     *
     * @param drmAssetId drm asset ID
     * @param shieldingEnvironment shielding environment (offline key ID)
     * @param drmScheme PlayReady or Widevine
     * @param rendererSchemeType renderer scheme used to look up the DrmFramework
     * @param isOffscreenPlayback Is the call invoked for offscreen playback?
     * @param lastLicenseRefreshSecs time of the last license refresh, in seconds
     * @return {@link DrmStoredRightsOrError} Cannot be null
     * @throws DrmLicensingException if the rights cannot be read from the license store
     */
    @Nonnull
    private DrmStoredRightsOrError getAndSynchronizeLicense(@Nonnull final String drmAssetId,
                                                            @Nullable final String shieldingEnvironment,
                                                            @Nonnull final DrmScheme drmScheme,
                                                            @Nonnull final RendererSchemeType rendererSchemeType,
                                                            final boolean isOffscreenPlayback,
                                                            @Nonnegative final long lastLicenseRefreshSecs)
            throws DrmLicensingException {
        // Rejects a negative refresh time before any store access.
        Preconditions2.checkNonNegative(lastLicenseRefreshSecs, "lastLicenseRefreshSecs");

        final DrmStoredRightsOrError drmStoredRightsOrError;
        mMediaProfiler.start(DRM_GET_LICENSE_FROM_STORE);
        try {
            // Read failures have already been through the recovery manager. They are logged and
            // rethrown unchanged, and the profiler key is stopped either way in the finally block.
            drmStoredRightsOrError = getLicenseStatusFromStore(drmAssetId, shieldingEnvironment, drmScheme,
                                                               isOffscreenPlayback, rendererSchemeType);
        } catch (final DrmLicensingException ex) {
            DLog.devf("Failed to read current license status for drmAssetId %s drmScheme %s, due to %s",
                    drmAssetId, drmScheme, ex);
            throw ex;
        } finally {
            mMediaProfiler.stop(DRM_GET_LICENSE_FROM_STORE);
        }

        if (!drmStoredRightsOrError.hasError()) {
            DLog.logf("drmAssetId %s drmScheme %s license details: %s",
                    drmAssetId, drmScheme, drmStoredRightsOrError);

            // For the MEDIACODEC_MEDIADRM renderer type, a present license must come with an
            // offline key ID. If it is empty, a missing-rights record with MISSING_OFFLINE_KEY_ID
            // is written instead of the rights, yet the successful result is still returned to the
            // caller.
            if (rendererSchemeType == RendererSchemeType.MEDIACODEC_MEDIADRM &&
                !drmStoredRightsOrError.getDrmStoredRights().isMissing() &&
                    isNullOrEmpty(shieldingEnvironment)) {
                final DrmRecord errorRecord = DrmRecord
                        .forMissingRights(drmScheme, rendererSchemeType, DrmErrorCode.MISSING_OFFLINE_KEY_ID);
                mDrmPersistence.upsertToDrmPersistence(drmAssetId, errorRecord);

                Preconditions2.failWeakly("Missing offlineKeyId with valid license");
            } else {
                // Otherwise the parsed rights, the offline key ID and the given refresh time are
                // written through forRightsWithExpiryCheck as the record for this asset.
                final DrmRecord successRecord =
                        DrmRecord.forRightsWithExpiryCheck(drmScheme, rendererSchemeType, shieldingEnvironment,
                                drmStoredRightsOrError.getDrmStoredRights(), lastLicenseRefreshSecs);
                mDrmPersistence.upsertToDrmPersistence(drmAssetId, successRecord);
            }
        } else {
            // A store error does not overwrite the record directly. markAsMissingIfNeeded compares
            // it with what is persisted, and its result replaces the error result.
            final DrmRecord errorRecord = DrmRecord
                    .forMissingRights(drmScheme, rendererSchemeType,
                            DrmErrorCode.OFFLINE_LICENSE_MISSING);
            return markAsMissingIfNeeded(drmAssetId, errorRecord);
        }

        return drmStoredRightsOrError;
    }

}
