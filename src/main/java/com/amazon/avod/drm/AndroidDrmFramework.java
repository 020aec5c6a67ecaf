/*
 * Implements the DrmFramework contract on top of the Android DrmManagerClient with the PlayReady
 * plugin, covering challenge generation, license response processing, rights queries and removal.
 * Every client call goes through callHoldingDrmLock or runHoldingDrmLock, which serialize on
 * mDrmLock, refuse work while calls are disabled, and lazily create the client and preload a
 * PlayReady session on first use. processLicenseResponse is asynchronous underneath: it submits
 * the response, then blocks on mProcessDrmInfoSyncObject until onEvent or onError moves
 * mLicenseAcquisitionState out of WAITING_FOR_RESPONSE or the configured timeout passes.
 * disableDrmClientCalls and enableDrmClientCalls must alternate, since a second disable throws.
 */
package com.amazon.avod.drm;

import android.content.ContentValues;
import android.content.Context;
import android.drm.DrmErrorEvent;
import android.drm.DrmEvent;
import android.drm.DrmInfo;
import android.drm.DrmInfoEvent;
import android.drm.DrmInfoRequest;
import android.drm.DrmManagerClient;
import android.drm.DrmStore;
import android.os.SystemClock;

import com.amazon.avod.media.framework.config.LicensingConfig;
import com.amazon.avod.media.framework.error.DrmLicensingException;
import com.amazon.avod.media.framework.error.LicenseError;
import com.amazon.avod.media.framework.profiling.MediaProfiler;
import com.amazon.avod.media.playback.support.DrmFramework;
import com.amazon.avod.playback.drm.DrmScheme;
import com.amazon.avod.playback.drm.DrmSecurityLevel;
import com.amazon.avod.util.DLog;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Implements DRM using the Android DRM framework. Includes delayed initialization of the DrmManagerClient until needed. Also allows disabling all DRM calls
 * while playback is in progress.
 */
@Singleton
public class AndroidDrmFramework implements DrmFramework, DrmManagerClient.OnEventListener, DrmManagerClient.OnInfoListener,
                                            DrmManagerClient.OnErrorListener {

    /**
     * Profiler key that brackets the creation of the DrmManagerClient in ensureDrmClientAvailable,
     * so client construction time is measured separately.
     */
    public static final String DRM_CREATE_LICENSE_MANAGER = "drmCreateLicenseManager";

    /**
     * Passed with every DrmInfoRequest and DrmInfo built here, so the framework routes each
     * request to the PlayReady plugin.
     */
    private static final String PLAYREADY_MIME_TYPE = "application/vnd.ms-playready.media.pyv";

    /**
     * Challenges of this size or smaller are treated as error codes rather than real license challenges.
     */
    private static final int MINIMUM_LICENSE_CHALLENGE_SIZE = 32;

    private final MediaProfiler mMediaProfiler;
    private final ExecutorService mExecutorService;
    private final LicensingConfig mLicensingConfig;
    private final Context mContext;
    /**
     * These three factories only wrap constructors, so tests can supply their own instances
     * through the package-private constructor.
     */
    private final DrmManagerClientFactory mDrmManagerClientFactory;
    private final DrmInfoRequestFactory mDrmInfoRequestFactory;
    private final DrmInfoFactory mDrmInfoFactory;

    /**
     * Null until preloadPlayReady gets a session id back from the engine; while non-null,
     * buildRequestXmlString wraps every header, URI and response sent to the client.
     */
    private String mPlayReadySessionId;
    /**
     * Created only by ensureDrmClientAvailable and read only while mDrmLock is held, so it is
     * non-null inside any callable run by the lock helpers.
     */
    private DrmManagerClient mDrmClient = null;
    /**
     * Monitor for the handshake between processLicenseResponse, which waits on it, and onEvent and
     * onError, which change the acquisition state and notify.
     */
    private final Object mProcessDrmInfoSyncObject = new Object();
    /**
     * Moves to WAITING_FOR_RESPONSE only in processLicenseResponse; callbacks move it to a result
     * state, and fail, disable, enable and the end of a successful processing return it to IDLE.
     */
    private LicenseAcquisitionState mLicenseAcquisitionState = LicenseAcquisitionState.IDLE;
    /**
     * Set by onError from the callback message and read by processLicenseResponse to choose which
     * error to throw; cleared before each new response is submitted.
     */
    private LicenseError mMostRecentLicenseError = null;
    private boolean mIsDrmManagerClientCreated = false;

    /**
     * Object used to synchronize all DRM calls.
     */
    private final Object mDrmLock = new Object();
    /**
     * Written only under mDrmLock, but volatile so areDrmClientCallsEnabled can read it without
     * taking the lock.
     */
    private volatile boolean mDrmCallsDisabled = false;

    @Inject
    public AndroidDrmFramework(@Nonnull final Context context, @Nonnull final MediaProfiler mediaProfiler, @Nonnull final ExecutorService executorService) {
        // Injection constructor; supplies the shared licensing config and default factories that
        // create real framework objects.
        this(context, mediaProfiler, executorService,
                LicensingConfig.getInstance(),
                new DrmManagerClientFactory(), new DrmInfoRequestFactory(), new DrmInfoFactory());
    }

    @VisibleForTesting
    AndroidDrmFramework(final Context context, final MediaProfiler mediaProfiler,
                        final ExecutorService executorService, final LicensingConfig licensingConfig,
                        final DrmManagerClientFactory drmManagerClientFactory,
                        final DrmInfoRequestFactory drmInfoRequestFactory,
                        final DrmInfoFactory drmInfoFactory) {
        // Every dependency is checked here, so a missing one fails at construction rather than at
        // the first DRM call.
        mDrmManagerClientFactory = Preconditions.checkNotNull(drmManagerClientFactory, "drmManagerClientFactory");
        mDrmInfoRequestFactory = Preconditions.checkNotNull(drmInfoRequestFactory, "drmInfoRequestFactory");
        mDrmInfoFactory = Preconditions.checkNotNull(drmInfoFactory, "drmInfoFactory");
        mContext = Preconditions.checkNotNull(context, "context");
        mLicensingConfig = Preconditions.checkNotNull(licensingConfig, "licensingConfig");
        mMediaProfiler = Preconditions.checkNotNull(mediaProfiler, "mediaProfiler");
        mExecutorService = Preconditions.checkNotNull(executorService, "executorService");
    }

    /**
     * Wraps the request XML with session-awareness for DRM frameworks that support sessions. If the DRM engine doesn't support sessions, the session id should be
     * null.
     * 
     * @param data
     *            PlayReady request XML
     * @return The declaration of session awareness and the PlayReady request XML
     */
    private String buildRequestXmlString(final String data) {
        Preconditions.checkNotNull(data);
        // With session id "S" and data "H" the result is
        // "<data>H</data><sessionid>S</sessionid>.playready"; without a session the data passes
        // through unchanged.
        if (mPlayReadySessionId != null) {
            return String.format("<data>%s</data><sessionid>%s</sessionid>.playready", data, mPlayReadySessionId);
        } else {
            return data;
        }
    }

    /**
     * Runs the callable under mDrmLock after refusing work while playback has calls disabled and
     * making sure the client exists. Java monitors are reentrant, so a callable that calls this
     * helper again on the same thread does not block itself.
     */
    private <T> T callHoldingDrmLock(final DrmCallable<T> callable) throws DrmLicensingException {
        synchronized (mDrmLock) {
            if (mDrmCallsDisabled) {
                throw new DrmLicensingException(LicenseError.AIV_DRM_FRAMEWORK_BUSY,
                        "Playback is currently in progress, so the DRM framework plugin cannot be used.");
            }

            ensureDrmClientAvailable();
            return callable.call();
        }
    }

    /**
     * Lazily initializes the DrmManagerClient.
     */
    private void ensureDrmClientAvailable() {
        // Creating the client and touching the session id must be serialized with every other
        // client call, so callers have to hold mDrmLock already.
        Preconditions.checkState(Thread.holdsLock(mDrmLock), "Must call holding mDrmLock!");

        // Only the first successful pass creates the client; the flag is set after the listeners
        // are attached, so an exception from the factory leaves it false and the next call tries
        // again.
        if (!mIsDrmManagerClientCreated) {
            DLog.logf("Creating DrmManagerClient...");
            mMediaProfiler.start(DRM_CREATE_LICENSE_MANAGER);
            mDrmClient = mDrmManagerClientFactory.createDrmManagerClientUsingContext(mContext);
            // Listeners are registered before preloading so any events raised by the preload
            // requests reach this object.
            mDrmClient.setOnEventListener(this);
            mDrmClient.setOnInfoListener(this);
            mDrmClient.setOnErrorListener(this);
            mMediaProfiler.stop(DRM_CREATE_LICENSE_MANAGER);
            DLog.logf("DrmManagerClient created successfully");
            mIsDrmManagerClientCreated = true;
            // Cleared before preloading, so a session id is kept only if this preload returns one.
            mPlayReadySessionId = null;
            preloadPlayReady();
        }
    }

    /**
     * Resets the acquisition state before throwing, so a callback arriving after a failure finds
     * IDLE and is logged as unexpected instead of changing state.
     */
    private void fail(final LicenseError error) throws DrmLicensingException {
        mLicenseAcquisitionState = LicenseAcquisitionState.IDLE;
        throw new DrmLicensingException(error, "error from PlayReady DRM Framework");
    }

    /**
     * State of a single license response submission, shared between the waiting caller and the
     * framework callbacks under mProcessDrmInfoSyncObject.
     */
    private static enum LicenseAcquisitionState {
        IDLE, WAITING_FOR_RESPONSE, PROCESSED_RESPONSE, FAILED_TO_PROCESS_RESPONSE
    }

    /* (non-Javadoc)
     * @see com.amazon.avod.media.playback.support.DrmFramework#areDrmClientCallsEnabled() 
     */
    @Override
    public boolean areDrmClientCallsEnabled() {
        return !mDrmCallsDisabled;
    }

    /* (non-Javadoc)
     * @see com.amazon.avod.media.playback.support.DrmFramework#disableDrmClientCalls() 
     */
    @Override
    public void disableDrmClientCalls() throws DrmLicensingException {
        // Resets the acquisition state even when it then throws; a second disable without an
        // enable in between throws AIV_DRM_FRAMEWORK_BUSY, so disables cannot be nested.
        synchronized (mDrmLock) {
            mLicenseAcquisitionState = LicenseAcquisitionState.IDLE;
            if (mDrmCallsDisabled) {
                throw new DrmLicensingException(LicenseError.AIV_DRM_FRAMEWORK_BUSY, "DRM calls were already disabled!");
            }
            mDrmCallsDisabled = true;
        }
    }

    /* (non-Javadoc)
     * @see com.amazon.avod.media.playback.support.DrmFramework#enableDrmClientCalls() 
     */
    @Override
    public void enableDrmClientCalls() {
        synchronized (mDrmLock) {
            // Only an actual transition from disabled to enabled resets state; enabling twice just
            // logs a warning.
            if (mDrmCallsDisabled) {
                mLicenseAcquisitionState = LicenseAcquisitionState.IDLE;
                mDrmCallsDisabled = false;
            } else { 
                DLog.warnf("Trying to realease lock when drm calls are already enabled");
            }
        }
    }

    /**
     * Maps client return codes to readable names for logs; any code other than the two known ones
     * is printed as a number.
     */
    private static String getErrorName(final int errorCode) {
        switch (errorCode) {
            case DrmManagerClient.ERROR_NONE:
                return "ERROR_NONE";
            case DrmManagerClient.ERROR_UNKNOWN:
                return "ERROR_UNKNOWN";
            default:
                return String.format("unexpected error code %s", errorCode);
        }
    }

    /* (non-Javadoc)
     * @see com.amazon.avod.media.playback.support.DrmFramework#generateLicenseChallenge(java.lang.String,com.amazon.avod.playback.drm.DrmScheme,boolean) 
     */
    @Override
    @Nonnull
    public byte[] generateLicenseChallenge(@Nonnull final String header, @Nonnull final DrmScheme scheme, final boolean skipCertificate) throws DrmLicensingException {
        // The header goes to the engine wrapped by buildRequestXmlString; the scheme and
        // skipCertificate arguments are not consulted because only PlayReady is supported.
        Preconditions.checkNotNull(header, "header");

        return callHoldingDrmLock(new DrmCallable<byte[]>() {
            @Override
            public byte[] call() throws DrmLicensingException {
                DLog.logf("PlayReady header = %s", header);
                // The inner call re-checks the disabled flag and the client under the same
                // reentrant lock before the request is built.
                return callHoldingDrmLock(new DrmCallable<byte[]>() {
                    @Override
                    public byte[] call() throws DrmLicensingException {
                        final DrmInfoRequest drmInfoRequest = mDrmInfoRequestFactory.createDrmInfoRequest(
                                DrmInfoRequest.TYPE_RIGHTS_ACQUISITION_INFO, PLAYREADY_MIME_TYPE);
                        drmInfoRequest.put("Header", buildRequestXmlString(header));
                        // acquireDrmInfo runs synchronously; the challenge comes back as the data
                        // of the returned DrmInfo.
                        final DrmInfo drmInfo = mDrmClient.acquireDrmInfo(drmInfoRequest);
                        byte[] challenge = null;
                        // A null DrmInfo and an empty challenge both become
                        // GENERATE_CHALLENGE_FAILURE, with any "error" entry the engine attached
                        // added to the log.
                        if (drmInfo == null) {
                            DLog.errorf("DrmManagerClient.acquireDrmInfo() returned a null value.");
                            fail(LicenseError.GENERATE_CHALLENGE_FAILURE);
                        } else {
                            challenge = drmInfo.getData();
                            if (challenge == null || challenge.length == 0) {
                                final String drmManagerError = (String)drmInfo.get("error");
                                DLog.errorf("DrmManagerClient.acquireDrmInfo() returned a null or empty challenge. %s",
                                        drmManagerError == null ? "" : drmManagerError);
                                fail(LicenseError.GENERATE_CHALLENGE_FAILURE);
                            } else {
                                // Data that is not null or empty still has to pass
                                // validateLicenseChallenge, which may turn a short payload into a
                                // thrown license error or into null.
                                challenge = validateLicenseChallenge(challenge);
                            }
                        }
                        return challenge;
                    }
                });
            }
        });
    }

    /* (non-Javadoc)
     * @see com.amazon.avod.media.playback.support.DrmFramework#getCurrentDrmScheme() 
     */
    @Override
    @Nonnull
    public DrmScheme getCurrentDrmScheme() {
        // Fixed to PlayReady, matching the single scheme reported by getSupportedDrmSchemes.
        return DrmScheme.PLAYREADY;
    }

    /* (non-Javadoc)
     * @see com.amazon.avod.media.playback.support.DrmFramework#getDrmSecurityLevel() 
     */
    @Override
    @Nonnull
    public DrmSecurityLevel getDrmSecurityLevel() {
        // Constant level; nothing is queried from the engine here.
        return DrmSecurityLevel.SL_2000;
    }

    /* (non-Javadoc)
     * @see com.amazon.avod.media.playback.support.DrmFramework#getRights(java.lang.String,java.lang.String,com.amazon.avod.playback.drm.DrmScheme,boolean) 
     */
    @Override
    @Nullable
    public Map<String, Object> getRights(@Nonnull final String uri, @Nullable final String assetId, @Nonnull final DrmScheme scheme,
                                         final boolean offline
    ) throws DrmLicensingException {
        Preconditions.checkNotNull(uri, "uri");

        return callHoldingDrmLock(new DrmCallable<Map<String, Object>>() {
            @Override
            public Map<String, Object> call() throws DrmLicensingException {
                DLog.logf("AndroidDrmFramework.getRights URI = %s", uri);
                // getConstraints is queried with the wrapped URI and the default action; offline,
                // assetId and scheme do not affect the query.
                final ContentValues results = callHoldingDrmLock(new DrmCallable<ContentValues>() {
                    @Override
                    public ContentValues call() throws DrmLicensingException {
                        return mDrmClient.getConstraints(buildRequestXmlString(uri), DrmStore.Action.DEFAULT);
                    }
                });
                Map<String, Object> resultMap;
                // A null ContentValues result maps to a null map; otherwise every key and value is
                // copied into a new HashMap.
                if (results == null) {
                    resultMap = null;
                } else {
                    resultMap = new HashMap<>();
                    for (final String key : results.keySet()) {
                        resultMap.put(key, results.get(key));
                    }
                }

                return resultMap;
            }
        });
    }

    /* (non-Javadoc)
     * @see com.amazon.avod.media.playback.support.DrmFramework#getSupportedDrmSchemes() 
     */
    @Override
    @Nonnull
    public List<DrmScheme> getSupportedDrmSchemes() {
        return ImmutableList.of(DrmScheme.PLAYREADY);
    }

    /* (non-Javadoc)
     * @see com.amazon.avod.media.playback.support.DrmFramework#initialize() 
     */
    @Override
    public void initialize() {
        // Creates the client early on the executor so the first license call does not pay for
        // creation and preloading; if calls are disabled at that moment nothing happens, and the
        // lock helpers create the client later on demand.
        mExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                synchronized (mDrmLock) {
                    if (!mDrmCallsDisabled) {
                        ensureDrmClientAvailable();
                    }
                }
            }
        });
    }

    /**
     * Reads the first four bytes as a little-endian int, for example bytes 01 02 00 00 give
     * 0x00000201, which is 513; callers pass arrays of exactly four bytes.
     */
    private static int littleEndianBytesToInt(final byte[] bytes) {
        return (bytes[3] & 0xff) << 24 | (bytes[2] & 0xff) << 16 | (bytes[1] & 0xff) << 8 | (bytes[0] & 0xff) << 0;
    }

    /**
     * A challenge of at most 32 bytes is read as a status rather than a challenge. Four bytes are
     * an integer code, zero meaning a license is already present, so null is returned; other short
     * payloads are parsed as an error string. Any recognized or unrecognized error is thrown
     * through fail.
     */
    private byte[] validateLicenseChallenge(byte[] challenge) throws DrmLicensingException {
        if (challenge.length <= MINIMUM_LICENSE_CHALLENGE_SIZE) {
            DLog.warnf("Invalid %s-byte license challenge: 0x%s", challenge.length, Arrays.toString(challenge));

            LicenseError error;
            // A four-byte status is decoded as a little-endian integer; every other short length
            // is treated as text.
            if (challenge.length == 4) {
                // Hex code sent. If it's zero that means license is present
                final int errorHexCode = littleEndianBytesToInt(challenge);
                if (errorHexCode == 0) {
                    DLog.logf("License already present");
                    challenge = null;
                    return challenge;
                } else {
                    error = LicenseError.fromErrorCode(errorHexCode);
                }
            } else {
                // Uses the platform default charset to turn the bytes into the string handed to
                // fromErrorString.
                error = LicenseError.fromErrorString(new String(challenge));
            }

            // A status that maps to no known PlayReady error is reported as
            // GENERATE_CHALLENGE_FAILURE instead of the generic unknown error.
            if (error == LicenseError.UNKNOWN_PLAYREADY_ERROR) {
                DLog.warnf("Failed to interpret the invalid license challenge as an error code");
                error = LicenseError.GENERATE_CHALLENGE_FAILURE;
                fail(error);
            } else {
                DLog.logf("Interpreted the challenge as %s", error);
                fail(error);
            }
            challenge = null;
        }

        return challenge;
    }

    /**
     * Called once per client creation; a failed preload is not fatal and just leaves the session
     * id null, so later requests go unwrapped.
     */
    private void preloadPlayReady() {
        final DrmInfo drmInfo = preloadPlayReadySession(true);
        if (drmInfo != null) {
            final Object sessionInfo = drmInfo.get("sessionid");
            if (sessionInfo != null) {
                mPlayReadySessionId = (String) sessionInfo;
                DLog.logf("New session %s is created.", mPlayReadySessionId);
            } else {
                DLog.logf("Preloaded PlayReady engine succeeded but no session information is returned. "
                        + "The underlying DRM sub-system doesn't support sessions.");
            }
        }
    }

    /**
     * Returns the DrmInfo from preloading the PlayReady engine, or null if preloading failed.
     */
    @Nullable
    private DrmInfo preloadPlayReadySession(final boolean useSession) {
        // First called with useSession true; if the engine rejects session-aware initialization it
        // recurses once with false, and that call returns null rather than recursing again, so
        // there are at most two requests.
        final DrmInfoRequest drmInfoRequest = new DrmInfoRequest(
                DrmInfoRequest.TYPE_RIGHTS_ACQUISITION_INFO, PLAYREADY_MIME_TYPE);
        // The Header value chooses between requesting a persistent license session and the
        // session-unaware initialization.
        drmInfoRequest.put("Header", useSession ? "GetPersistentLicSession" : "EnterPersistentTZMode");

        DrmInfo drmInfo = mDrmClient.acquireDrmInfo(drmInfoRequest);
        if (drmInfo == null) {
            DLog.logf("Failed to acquire PlayReady session; normal on TI platforms");
            drmInfo = null;
        } else {
            // An "error" entry on the returned info means failure even when data is present, so
            // null is returned and no session id is taken.
            final String error = (String)drmInfo.get("error");
            if (error != null) {
                DLog.logf("Failed to acquire PlayReady session. Error returned: %s", error);
                drmInfo = null;
            } else {
                final byte[] rawEngineStatus = drmInfo.getData();
                // Null data counts as success; only payloads of exactly 10 or 4 bytes are checked,
                // and any other length is also treated as success.
                if (rawEngineStatus != null) {
                    int engineStatus;
                    // A 10-byte payload is a textual status. A value below zero is treated as
                    // lack of support.
                    if (rawEngineStatus.length == 10) {
                        final String engineError = new String(rawEngineStatus);
                        // errorCodeFromString turns the textual status into a number; only
                        // negative results are failures, which trigger the session-unaware retry
                        // when a session was requested.
                        engineStatus = LicenseError.errorCodeFromString(engineError);
                        if (engineStatus < 0) {
                            if (useSession) {
                                DLog.logf("PlayReady engine doesn't support session-aware initialization. Status: 0x%x. This is normal on "
                                        + "session unaware platforms.", engineStatus);
                                DLog.logf("Trying session-unaware initialization");
                                return preloadPlayReadySession(false);
                            } else {
                                DLog.warnf("PlayReady engine failed session-unaware initialization. Status: 0x%x. This is not a critical "
                                        + "failure.", engineStatus);
                                return null;
                            }
                        }
                    } else if (rawEngineStatus.length == 4) {
                        // Four bytes are a little-endian status code; any nonzero value means
                        // preloading is not supported and null is returned.
                        engineStatus = littleEndianBytesToInt(rawEngineStatus);
                        if (engineStatus != 0) {
                            DLog.warnf("PlayReady engine doesn't support pre-initialization. Status: 0x%x. This is not a critical failure.",
                                    engineStatus);
                            return null;
                        }
                    }
                }

                DLog.logf("Preloaded PlayReady engine to optimize license operations.");
            }
        }
        return drmInfo;
    }

    /* (non-Javadoc)
     * @see android.drm.DrmManagerClient.OnErrorListener#onError(android.drm.DrmManagerClient,android.drm.DrmErrorEvent) 
     */
    @Override
    public void onError(final DrmManagerClient client, final DrmErrorEvent event) {
        // All errors are logged, but only TYPE_PROCESS_DRM_INFO_FAILED affects license processing.
        final String drmError = event.getMessage();
        DLog.warnf("Received DRM manager error %s with message \"%s\"", getErrorTypeString(event), drmError);
        if (event.getType() == DrmErrorEvent.TYPE_PROCESS_DRM_INFO_FAILED) {
            synchronized (mProcessDrmInfoSyncObject) {
                // Only a caller currently waiting in processLicenseResponse accepts the failure;
                // the message is mapped to a LicenseError and all waiters are woken.
                if (mLicenseAcquisitionState == LicenseAcquisitionState.WAITING_FOR_RESPONSE) {
                    mLicenseAcquisitionState = LicenseAcquisitionState.FAILED_TO_PROCESS_RESPONSE;
                    mMostRecentLicenseError = LicenseError.fromErrorString(drmError);
                    mProcessDrmInfoSyncObject.notifyAll();
                } else {
                    DLog.warnf("PROCESS_DRM_INFO_FAILED error unexpected at this time");
                }
            }
        }
    }

    /**
     * Log-only mapping of error event types to names; unknown types print as their number.
     */
    private String getErrorTypeString(final DrmErrorEvent event) {
        switch (event.getType()) {
            case DrmErrorEvent.TYPE_ACQUIRE_DRM_INFO_FAILED:
                return "TYPE_ACQUIRE_DRM_INFO_FAILED";
            case DrmErrorEvent.TYPE_NO_INTERNET_CONNECTION:
                return "TYPE_NO_INTERNET_CONNECTION";
            case DrmErrorEvent.TYPE_NOT_SUPPORTED:
                return "TYPE_NOT_SUPPORTED";
            case DrmErrorEvent.TYPE_OUT_OF_MEMORY:
                return "TYPE_OUT_OF_MEMORY";
            case DrmErrorEvent.TYPE_PROCESS_DRM_INFO_FAILED:
                return "TYPE_PROCESS_DRM_INFO_FAILED";
            case DrmErrorEvent.TYPE_REMOVE_ALL_RIGHTS_FAILED:
                return "TYPE_REMOVE_ALL_RIGHTS_FAILED";
            case DrmErrorEvent.TYPE_RIGHTS_NOT_INSTALLED:
                return "TYPE_RIGHTS_NOT_INSTALLED";
            case DrmErrorEvent.TYPE_RIGHTS_RENEWAL_NOT_ALLOWED:
                return "TYPE_RIGHTS_RENEWAL_NOT_ALLOWED";
            default:
                return Integer.toString(event.getType());
        }
    }

    /* (non-Javadoc)
     * @see android.drm.DrmManagerClient.OnEventListener#onEvent(android.drm.DrmManagerClient,android.drm.DrmEvent) 
     */
    @Override
    public void onEvent(final DrmManagerClient client, final DrmEvent event) {
        DLog.logf("Received DRM manager event: %s %s", getEventTypeString(event), event.getMessage());
        // Only TYPE_DRM_INFO_PROCESSED matters, and only while a response is awaited, in which
        // case the waiting caller is told the license was stored.
        if (event.getType() == DrmEvent.TYPE_DRM_INFO_PROCESSED) {
            synchronized (mProcessDrmInfoSyncObject) {
                if (mLicenseAcquisitionState == LicenseAcquisitionState.WAITING_FOR_RESPONSE) {
                    mLicenseAcquisitionState = LicenseAcquisitionState.PROCESSED_RESPONSE;
                    mProcessDrmInfoSyncObject.notifyAll();
                } else {
                    DLog.warnf("DRM_INFO_PROCESSED event unexpected at this time");
                }
            }
        }
    }

    /**
     * Log-only mapping of event types to names; unknown types print as their number.
     */
    private String getEventTypeString(final DrmEvent event) {
        switch (event.getType()) {
            case DrmEvent.TYPE_ALL_RIGHTS_REMOVED:
                return "TYPE_ALL_RIGHTS_REMOVED";
            case DrmEvent.TYPE_DRM_INFO_PROCESSED:
                return "TYPE_DRM_INFO_PROCESSED";
            default:
                return Integer.toString(event.getType());
        }
    }

    /* (non-Javadoc)
     * @see android.drm.DrmManagerClient.OnInfoListener#onInfo(android.drm.DrmManagerClient,android.drm.DrmInfoEvent) 
     */
    @Override
    public void onInfo(final DrmManagerClient client, final DrmInfoEvent event) {
        // Info events are only logged and never change the acquisition state.
        DLog.logf("Received DRM manager info: %s %s", getInfoTypeString(event), event.getMessage());
    }

    /**
     * Log-only mapping of info event types to names; unknown types print as their number.
     */
    private String getInfoTypeString(final DrmInfoEvent event) {
        switch (event.getType()) {
            case DrmInfoEvent.TYPE_ACCOUNT_ALREADY_REGISTERED:
                return "TYPE_ACCOUNT_ALREADY_REGISTERED";
            case DrmInfoEvent.TYPE_ALREADY_REGISTERED_BY_ANOTHER_ACCOUNT:
                return "TYPE_ALREADY_REGISTERED_BY_ANOTHER_ACCOUNT";
            case DrmInfoEvent.TYPE_REMOVE_RIGHTS:
                return "TYPE_REMOVE_RIGHTS";
            case DrmInfoEvent.TYPE_RIGHTS_INSTALLED:
                return "TYPE_RIGHTS_INSTALLED";
            case DrmInfoEvent.TYPE_WAIT_FOR_RIGHTS:
                return "TYPE_WAIT_FOR_RIGHTS";
            default:
                return Integer.toString(event.getType());
        }
    }

    /* (non-Javadoc)
     * @see com.amazon.avod.media.playback.support.DrmFramework#processLicenseResponse(java.lang.String,com.amazon.avod.playback.drm.DrmScheme,boolean) 
     */
    @Override
    @Nullable
    public String processLicenseResponse(@Nonnull final String response, @Nonnull final DrmScheme scheme, final boolean skipCertificateValidation
    ) throws DrmLicensingException {

        // Submits the response and blocks until a callback or the timeout decides the outcome;
        // success returns null, and every failure path throws through fail. scheme and
        // skipCertificateValidation are not consulted.
        return callHoldingDrmLock(new DrmCallable<String>() {
            @Override
            public String call() throws DrmLicensingException {
                DLog.logf("Processing license response");
                // The DrmInfo is given a one-byte data array; the license response itself travels
                // in the "Response" attribute.
                final byte[] nonEmptyByteArray = new byte[1];
                final DrmInfo responseInfo = mDrmInfoFactory.createDrmInfo(DrmInfoRequest.TYPE_RIGHTS_ACQUISITION_INFO, nonEmptyByteArray, PLAYREADY_MIME_TYPE);
                responseInfo.put("Response", buildRequestXmlString(response));

                // The monitor is taken before processDrmInfo, so a callback fired right away
                // blocks until wait releases the monitor and cannot notify before the wait starts.
                synchronized (mProcessDrmInfoSyncObject) {
                    mLicenseAcquisitionState = LicenseAcquisitionState.WAITING_FOR_RESPONSE;
                    mMostRecentLicenseError = null;

                    final int responseCode = mDrmClient.processDrmInfo(responseInfo);
                    // A nonzero immediate return means the request was never accepted, so there is
                    // nothing to wait for and fail throws straight away.
                    if (responseCode != DrmManagerClient.ERROR_NONE) {
                        DLog.warnf("DrmManagerClient.processDrmInfo() returned %s", getErrorName(responseCode));
                        fail(LicenseError.PROCESS_RESPONSE_FAILURE);
                    }
                    waitForPlayReadyCallback();
                    // After the wait, the state tells the outcome: PROCESSED_RESPONSE is success,
                    // FAILED_TO_PROCESS_RESPONSE throws the error recorded by onError or a generic
                    // failure, and still WAITING_FOR_RESPONSE means the timeout expired.
                    switch (mLicenseAcquisitionState) {
                        case PROCESSED_RESPONSE:
                            DLog.logf("License processed and stored");
                            break;
                        case FAILED_TO_PROCESS_RESPONSE:
                            DLog.errorf("PlayReady failed to process license response");
                            if (mMostRecentLicenseError == null) {
                                fail(LicenseError.PROCESS_RESPONSE_FAILURE);
                            } else {
                                fail(mMostRecentLicenseError);
                            }
                            break;
                        case WAITING_FOR_RESPONSE:
                            DLog.errorf("PlayReady timed out processing license response");
                            fail(LicenseError.PLAYREADY_PROCESS_RESPONSE_TIMEOUT);
                            break;
                        default:
                            DLog.errorf("Impossible license acquisition state: %s", mLicenseAcquisitionState);
                            break;
                    }
                    // Reached only on success, since each failure branch throws from fail, which
                    // already resets the state.
                    mLicenseAcquisitionState = LicenseAcquisitionState.IDLE;
                }
                // TODO: return nothing
                return null;
            }
        });
    }

    /**
     * Blocks while waiting for a response from PlayReady DRM to process a license interaction. Must hold mProcessDrmInfoSyncObject when calling this method.
     */
    private void waitForPlayReadyCallback() {
        // The deadline is measured on the elapsed-realtime clock: with a 30000 ms timeout starting
        // at 1000 ms, the deadline is 31000; a wake-up at 5000 with the state unchanged waits
        // another 26000.
        final long timeoutMillis = mLicensingConfig.getCallTimeout().getTotalMilliseconds();
        final long nowMillis = SystemClock.elapsedRealtime();
        final long timeoutMillisAbsolute = nowMillis + timeoutMillis;
        boolean shouldReinterruptCurrentThread = false;
        DLog.devf("Waiting for %dms for PlayReady to process the license response", timeoutMillis);
        long currentTimeMillis = nowMillis;
        // The loop repeats after spurious wake-ups, interrupts and notifies that leave the state
        // unchanged, and stops once the state changes or the deadline passes.
        while (mLicenseAcquisitionState == LicenseAcquisitionState.WAITING_FOR_RESPONSE
                && currentTimeMillis < timeoutMillisAbsolute) {
            long waitThisLong = timeoutMillisAbsolute - currentTimeMillis;
            try {
                // wait releases mProcessDrmInfoSyncObject, which lets onEvent or onError take it
                // and update the state.
                mProcessDrmInfoSyncObject.wait(waitThisLong);
            } catch (final InterruptedException ex) {
                DLog.devf("%s: ignoring, but preserving thread's interrupted state", ex.getMessage());
                // An interrupt does not end the wait early; it is recorded and the thread's
                // interrupt flag is restored after the loop.
                shouldReinterruptCurrentThread = true;
            }
            currentTimeMillis = SystemClock.elapsedRealtime();
        }
        if (mLicenseAcquisitionState == LicenseAcquisitionState.WAITING_FOR_RESPONSE) {
            DLog.logf("PlayReady did not process license response within %sms", timeoutMillis);
        }
        if (shouldReinterruptCurrentThread) {
            Thread.currentThread().interrupt();
        }
    }

    /* (non-Javadoc)
     * @see com.amazon.avod.media.playback.support.DrmFramework#removeAllRights(java.util.Set) 
     */
    @Override
    public void removeAllRights(@Nonnull final Set<String> offlineFilmIds) throws DrmLicensingException {
        // no-op
    }

    /* (non-Javadoc)
     * @see com.amazon.avod.media.playback.support.DrmFramework#removeRights(java.lang.String,java.lang.String,com.amazon.avod.playback.drm.DrmScheme) 
     */
    @Override
    public void removeRights(@Nonnull final String uri, @Nullable final String assetId, @Nonnull final DrmScheme scheme) throws DrmLicensingException {
        Preconditions.checkNotNull(uri, "uri");

        // A nonzero code from removeRights is only logged; the method returns normally, and it
        // throws only when calls are disabled.
        runHoldingDrmLock(new DrmRunnable() {
            @Override
            public void run() throws DrmLicensingException {
                DLog.logf("AndroidDrmFramework.removeRights URI = %s", uri);
                runHoldingDrmLock(new DrmRunnable() {
                    @Override
                    public void run() throws DrmLicensingException {
                        final String dataString = buildRequestXmlString(uri);
                        final int responseCode = mDrmClient.removeRights(dataString);
                        if (responseCode != DrmManagerClient.ERROR_NONE) {
                            DLog.errorf("DrmManagerClient.removeRights(\"%s\") returned %s", uri, getErrorName(responseCode));
                        }
                    }
                });
            }
        });
    }

    /**
     * Void counterpart of callHoldingDrmLock with the same disabled check and lazy client creation
     * under mDrmLock.
     */
    private void runHoldingDrmLock(final DrmRunnable runnable) throws DrmLicensingException {
        synchronized (mDrmLock) {
            if (mDrmCallsDisabled) {
                throw new DrmLicensingException(LicenseError.AIV_DRM_FRAMEWORK_BUSY,
                        "Playback is currently in progress, so the DRM framework plugin cannot be used.");
            }

            ensureDrmClientAvailable();
            runnable.run();
        }
    }

    /**
     * Declares only DrmLicensingException, so the lock helpers pass it through without handling a
     * broad checked Exception.
     */
    private static interface DrmCallable<T> {
        public T call() throws DrmLicensingException;
    }

    private static interface DrmRunnable {
        public void run() throws DrmLicensingException;
    }

    /* (non-Javadoc)
     * @see com.amazon.avod.media.playback.support.DrmFramework#shutdownSession() 
     */
    @Override
    public boolean shutdownSession() {
        // Always reports false; no session is torn down here.
        return false;
    }

    /* (non-Javadoc)
     * @see com.amazon.avod.media.playback.support.DrmFramework#supportsChallengeReplay()
     */
    @Override
    public boolean supportsChallengeReplay() {
        // Always true for this implementation.
        return true;
    }

    /**
     * Wraps the client constructor so tests can supply a client without a real framework.
     */
    @VisibleForTesting
    static class DrmManagerClientFactory {
            public DrmManagerClient createDrmManagerClientUsingContext(final Context context) {
                return new DrmManagerClient(context);
            }
        }

    /**
     * Used by generateLicenseChallenge; preloadPlayReadySession builds its requests directly.
     */
    @VisibleForTesting
    static class DrmInfoRequestFactory {
        public DrmInfoRequest createDrmInfoRequest(int infoType, String mimeType) {
            return new DrmInfoRequest(infoType, mimeType);
        }
    }

    /**
     * Used by processLicenseResponse to build the DrmInfo that carries the response.
     */
    @VisibleForTesting
    static class DrmInfoFactory {
        public DrmInfo createDrmInfo(int infoType, byte[] data, String mimeType) {
            return new DrmInfo(infoType, data, mimeType);
        }
    }
}
