package com.amazon.avod.media.drm;

import android.annotation.TargetApi;
import android.media.DeniedByServerException;
import android.media.MediaCrypto;
import android.media.MediaCryptoException;
import android.media.MediaDrm;
import android.media.MediaDrmResetException;
import android.media.NotProvisionedException;
import android.media.ResourceBusyException;
import android.media.UnsupportedSchemeException;
import android.os.Build;

import com.amazon.avod.drm.widevine.WidevineHeader;
import com.amazon.avod.media.framework.error.DrmLicensingException;
import com.amazon.avod.media.framework.error.LicenseError;
import com.amazon.avod.media.playback.MediaDefaultConfiguration;
import com.amazon.avod.media.playback.pipeline.ConditionalLoggingTimer;
import com.amazon.avod.playback.drm.DrmScheme;
import com.amazon.avod.playback.drm.DrmSecurityLevel;
import com.amazon.avod.util.Base64;
import com.amazon.avod.util.DLog;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.concurrent.ThreadSafe;

import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Preconditions.checkState;

/**
 * {@link DrmSession} implementation for Android's native drm framework
 * {@link MediaDrm}.
 */
@TargetApi(Build.VERSION_CODES.KITKAT)
@ThreadSafe
public class MediaDrmSession implements DrmSession {

    /**
     * This object is used for synchronization purposes.
     */
    private final Object mMutex = new Object();

    /**
     * Time every method and log based on setting
     */
    private final ConditionalLoggingTimer mTimer = ConditionalLoggingTimer.create();

    /**
     * Since we cannot guarantee a supported non-proprietary drm scheme, we may
     * support a list of them.
     */
    private final List<DrmScheme> mSupportedDrmSchemes;

    /**
     * Media configuration providing the crypto scheme UUIDs and Widevine settings.
     */
    private final MediaDefaultConfiguration mMediaConfig;

    /**
     * Global bag of runtime configuration parameters for this class.
     */
    private final MediaDrmConfig mMediaDrmConfig;

    /**
     * Will contain the scheme uuid that was instantiated with the MediaDrm object.
     * Is null if no MediaDrm object has been instantiated yet.
     */
    private UUID mSchemeUUID;

    /**
     * The android drm component, handles all our licensing needs. Set to null in
     * order to immediately release this object when the license is no longer
     * required.
     */
    private MediaDrm mMediaDrm;

    /**
     * Drm scheme that this MediaDrm object is instantiated for.
     * Is null if no MediaDrm object has been instantiated yet.
     */
    private DrmScheme mCurrentDrmScheme;

    /**
     * The session id which is used in interaction with the platform's drm component. Two sessions can be active
     * simultaneously, one for streaming and one for offline licensing.
     */
    private final EnumMap<SessionType, byte[]> mSessionIdMap = new EnumMap<SessionType, byte[]>(SessionType.class);

    /**
     * The key set id represents the next hierarchical level of indirection after the session id for accessing
     * rights within the license store.
     */
    private final EnumMap<SessionType, String> mKeySetIdMap = new EnumMap<SessionType, String>(SessionType.class);

    /**
     * The widevine drm security level of this devices MediaDrm object instance.
     */
    private DrmSecurityLevel mDrmSecurityLevel = DrmSecurityLevel.UNKNOWN;

    /**
     * Flag controlling whether drm client calls are enabled, can be set to false by the playback code to stop drm
     * operations from occurring during playback.
     */
    private volatile boolean mDrmCallsEnabled = true;

    /**
     * Flag controlling whether multi drm session is enabled according to the media drm config class.
     */
    private final boolean mIsMultiSessionEnabled;

    /**
     * Public constructor, uses the singleton configuration instances.
     */
    public MediaDrmSession() {
        this(MediaDefaultConfiguration.getInstance(), MediaDrmConfig.getInstance());
    }

    /**
     * Constructor that accepts the configuration instances. Useful for unit testing.
     * @param mediaConfig The {@link MediaDefaultConfiguration} instance.
     * @param mediaDrmConfig The {@link MediaDrmConfig} instance.
     */
    @VisibleForTesting
    MediaDrmSession(@Nonnull final MediaDefaultConfiguration mediaConfig,
            @Nonnull final MediaDrmConfig mediaDrmConfig) {
        mMediaConfig = checkNotNull(mediaConfig, "mediaConfig");
        // This must run after mMediaConfig is assigned, because it reads the crypto schemes from
        // it. It does not use mMediaDrmConfig.
        mSupportedDrmSchemes = populateSupportedDrmSchemes();
        mMediaDrmConfig = checkNotNull(mediaDrmConfig, "mediaDrmConfig");
        mIsMultiSessionEnabled = mMediaDrmConfig.isMediaDrmMultiSessionEnabled();
    }
    
    
    /**
     * Releases the native MediaDrm if the object is collected while still loaded. The mutex keeps
     * this from overlapping a running operation.
     */
    @Override
    protected void finalize() {
        synchronized (mMutex) {
            unloadMediaDrm();
        }
    }

    /**
     * Nothing is set up here. MediaDrm and sessions are created lazily by the first licensing
     * call.
     */
    @Override
    public void initialize() { }

    /**
     * Failure is only logged. The first licensing call instantiates MediaDrm again through
     * ensureMediaDrmLoadedWithScheme.
     */
    public void preLoadMediaDrm() {
        if (mMediaDrmConfig.shouldPreLoadMediaDrmOnStartup()
                && null == mMediaDrm) {

            final DrmScheme drmScheme = getCurrentDrmScheme();
            try {
                instantiateMediaDrm(drmScheme);
            } catch (final UnsupportedSchemeException error) {
                DLog.warnf("Pre-loading MediaDrm with scheme %s failed with: %s", drmScheme, error);
            }
        }
    }

    @Override
    public void disableDrmClientCalls() {
        // The flag is volatile, but it is still set under the mutex, so the change waits for any
        // operation that holds the lock.
        synchronized (mMutex) {
            mDrmCallsEnabled = false;
        }
    }

    @Override
    public void enableDrmClientCalls() {
        synchronized (mMutex) {
            mDrmCallsEnabled = true;

            // Close streaming session
            closeDrmSession(SessionType.IMMEDIATE);
        }
    }

    @Nonnull
    @Override
    public byte[] generateLicenseChallenge(@Nonnull final String header, @Nonnull final DrmScheme drmScheme,
                                           final boolean offline) throws DrmLicensingException {
        checkNotNull(header, "header");
        checkNotNull(drmScheme, "drmScheme");

        synchronized (mMutex) {

            throwIfDrmFrameworkBusy();

            // Set session type
            final SessionType sessionType = getSessionType(offline);

            try {
                // Any existing session of this type is closed first, so
                // ensureMediaDrmLoadedWithScheme opens a fresh one. Each challenge is therefore
                // bound to a new session id, and the previously recorded keySetId is dropped.
                closeDrmSession(sessionType);

                // load media drm for the correct scheme
                ensureMediaDrmLoadedWithScheme(drmScheme, sessionType);

                // decode the initialization data from base-64
                final byte[] initData = Base64.decode(header);

                // keep as local field, used often
                final byte[] sessionId = mSessionIdMap.get(sessionType);

                // make a license request using MediaDrm
                final byte[] challenge = mMediaDrm.getKeyRequest(sessionId, initData, null,
                        MediaDrm.KEY_TYPE_OFFLINE, null).getData();

                // since Android APIs sometimes fail by simply passing back empty
                // challenge without exceptions check it anyway
                if (challenge.length == 0) {
                    // Unloading also closes the other session type. Because mCurrentDrmScheme is
                    // cleared by the unload, the exception below carries a null scheme.
                    DLog.warnf("We think the MediaServer has died because the generated challenge was empty, "
                            + "unloading MediaDrm.");
                    // then we know the mediaserver has died, or something else very bad has happened
                    unloadMediaDrm();

                    throw new DrmLicensingException(LicenseError.GENERATE_CHALLENGE_FAILURE,
                            "MediaDrm generated empty license challenge, perhaps mediaserver died",
                            null, mCurrentDrmScheme);
                }

                logMediaDrmOperation(String.format(
                        "Generated license challenge, length: %s", challenge.length), sessionId, sessionType);

                return challenge;

            } catch (final IOException e) {
                closeDrmSession(sessionType);

                throw new DrmLicensingException(LicenseError.GENERATE_CHALLENGE_FAILURE,
                        "Failed to decode initialization data from Base64", e, mCurrentDrmScheme);

            } catch (final IllegalArgumentException e) {
                closeDrmSession(sessionType);

                throw new DrmLicensingException(LicenseError.GENERATE_CHALLENGE_FAILURE,
                        "Failed to decode keySetId from Base64", e, mCurrentDrmScheme);

            } catch (final UnsupportedSchemeException e) {
                closeDrmSession(sessionType);

                throw new DrmLicensingException(LicenseError.GENERATE_CHALLENGE_FAILURE,
                        "Failed to instantiate MediaDrm object", e, mCurrentDrmScheme);

            } catch (final NotProvisionedException e) {
                closeDrmSession(sessionType);

                // device not provisioned we need to notify the framework
                handleNotProvisionedException();

                // The message asks the caller to retry the whole call once the provisioning
                // handler has returned.
                throw new DrmLicensingException(LicenseError.GENERATE_CHALLENGE_FAILURE,
                        "Provisioning complete, try again", e, mCurrentDrmScheme);

            } catch (final MediaDrmResetException e) {
                closeDrmSession(sessionType);

                // mediaserver has died we need to handle this
                handleMediaDrmResetException(e);

                throw new DrmLicensingException(LicenseError.GENERATE_CHALLENGE_FAILURE,
                        "MediaDrm threw unexpected MediaDrmResetException acquiring license", e, mCurrentDrmScheme);

            } catch (final IllegalStateException e) {
                closeDrmSession(sessionType);
                handleIllegalStateException(e);
                throw new DrmLicensingException(LicenseError.GENERATE_CHALLENGE_FAILURE,
                        "MediaDrm threw unexpected IllegalStateException acquiring license", e, mCurrentDrmScheme);

            } catch (final ResourceBusyException e) {
                closeDrmSession(sessionType);

                throw new DrmLicensingException(LicenseError.GENERATE_CHALLENGE_FAILURE,
                        "Failed to open MediaDrm session", e, mCurrentDrmScheme);
            }
        }
    }

    @Override
    @Nullable
    public Map<String, Object> getRights(@Nonnull final String uri, @Nullable final String keySetId,
                                         @Nonnull final DrmScheme drmScheme, final boolean offline) throws DrmLicensingException {
        checkNotNull(uri, "uri");
        checkNotNull(drmScheme, "drmScheme");

        // if not saved in the cache we consider we do not have any rights
        if (Strings.isNullOrEmpty(keySetId)) {
            DLog.logf("MediaDrm no license available in the %s license store, keySetId is null, "
                    + "returning null rights.", mCurrentDrmScheme);
            return null;
        }

        // synchronize that way we are sure we do not try and acquire a
        // generateLicenseChallenge while trying to get the rights
        synchronized (mMutex) {

            throwIfDrmFrameworkBusy();

            // Set session type
            final SessionType sessionType = getSessionType(offline);

            // if DRM playback is in process, we cannot query the streaming session for rights
            if (!mDrmCallsEnabled && keySetId.equals(mKeySetIdMap.get(SessionType.IMMEDIATE))) {
                throw new DrmLicensingException(LicenseError.AIV_DRM_FRAMEWORK_BUSY,
                        "Playback for this title is currently in progress, skipping cache licensing operation.");
            }

            try {
                // make sure mediadrm is loaded with the correct scheme
                ensureMediaDrmLoadedWithScheme(drmScheme, sessionType);

                // keep as local field, used often
                byte[] sessionId = mSessionIdMap.get(sessionType);

                // check if already restored the keySetId specified
                if (keySetId.equals(mKeySetIdMap.get(sessionType))) {
                    logMediaDrmOperation(String.format(
                            "KeySetId: %s already restored", keySetId), sessionId, sessionType);
                } else {
                    // If we are restoring a different keySetId then what is currently restored, close and
                    // open a new session
                    if (mKeySetIdMap.get(sessionType) != null) {
                        // The reopen is needed because restoreKeySetId refuses a session that
                        // already holds a keySetId.
                        closeDrmSession(sessionType);
                        openSession(sessionType);
                    }

                    // restore rights for specified keySetId
                    restoreKeySetId(keySetId, sessionType);

                    // the session may have been reopened, so refresh the local session id
                    sessionId = mSessionIdMap.get(sessionType);
                }

                mTimer.start();
                // query the now restored rights
                Map<String, String> queryKeyStatus = mMediaDrm.queryKeyStatus(sessionId);
                mTimer.stop(String.format("MediaDrm.queryKeyStatus Scheme: %s SessionId: %s "
                        + "SessionType: %s KeySetId: %s", mCurrentDrmScheme,
                        new String(sessionId), sessionType, keySetId));

                if (null == queryKeyStatus) {
                    closeDrmSession(sessionType);
                    throw new DrmLicensingException(LicenseError.QUERY_RIGHTS_FAILURE,
                            "MediaDrm returned null on querying key status for the current session.");
                }

                // Transfer the map to an object map.
                HashMap<String, Object> rights = new HashMap<String, Object>(queryKeyStatus.size());
                rights.putAll(queryKeyStatus);

                // the session is only closed here when offline is false
                if (!offline) {
                    closeDrmSession(sessionType);
                }

                return rights;

            } catch (final UnsupportedSchemeException e) {
                closeDrmSession(sessionType);

                throw new DrmLicensingException(LicenseError.QUERY_RIGHTS_FAILURE,
                        "Failed to instantiate MediaDrm object", e, mCurrentDrmScheme);

            } catch (final NotProvisionedException e) {
                closeDrmSession(sessionType);

                // device not provisioned we need to notify the framework
                handleNotProvisionedException();

                throw new DrmLicensingException(LicenseError.QUERY_RIGHTS_FAILURE,
                        "Provisioning complete, try again", e, mCurrentDrmScheme);

            } catch (final MediaDrmResetException e) {
                closeDrmSession(sessionType);

                // mediaserver has died we need to handle this
                handleMediaDrmResetException(e);

                throw new DrmLicensingException(LicenseError.QUERY_RIGHTS_FAILURE,
                        "MediaDrm threw unexpected MediaDrmResetException querying key status",
                        e, mCurrentDrmScheme);

            } catch (final IllegalStateException e) {
                // Unlike the other failures here, an IllegalStateException returns null rights. It
                // does not unload MediaDrm.
                closeDrmSession(sessionType);

                DLog.warnf("Got exception: %s when querying key status from MediaDrm, returning null", e);

                return null;

            } catch (final IOException e) {
                closeDrmSession(sessionType);

                throw new DrmLicensingException(LicenseError.QUERY_RIGHTS_FAILURE,
                        "Failed to decode MediaDrm keySetId data from Base64", e, mCurrentDrmScheme);

            } catch (final IllegalArgumentException e) {
                closeDrmSession(sessionType);

                throw new DrmLicensingException(LicenseError.QUERY_RIGHTS_FAILURE,
                        "Failed to decode keySetId from Base64", e, mCurrentDrmScheme);

            } catch (final ResourceBusyException e) {
                closeDrmSession(sessionType);

                throw new DrmLicensingException(LicenseError.QUERY_RIGHTS_FAILURE,
                        "Failed to open MediaDrm session", e, mCurrentDrmScheme);
            }
        }
    }

    @Nonnull
    @Override
    public String processLicenseResponse(@Nonnull final String encodedLicenseResponse,
                                         @Nonnull final DrmScheme drmScheme, final boolean offline) throws DrmLicensingException {
        checkNotNull(encodedLicenseResponse, "licenseResponse");
        checkNotNull(drmScheme, "drmScheme");

        synchronized (mMutex) {

            throwIfDrmFrameworkBusy();

            // Set session type
            final SessionType sessionType = getSessionType(offline);

            try {
                ensureMediaDrmLoadedWithScheme(drmScheme, sessionType);

                final byte[] response;

                // for Widevine decode from Base64
                if (drmScheme == DrmScheme.WIDEVINE) {
                    response = Base64.decode(encodedLicenseResponse);

                    // otherwise just take the raw bytes
                } else {
                    response = encodedLicenseResponse.getBytes();
                }

                final byte[] sessionId = mSessionIdMap.get(sessionType);
                final byte[] keySetId = mMediaDrm.provideKeyResponse(sessionId, response);

                // An empty keySetId is treated like null. Nothing is recorded and the session is
                // closed.
                if (keySetId == null || keySetId.length == 0) {

                    closeDrmSession(sessionType);

                    throw new DrmLicensingException(LicenseError.PROCESS_RESPONSE_FAILURE,
                            "MediaDrm returned null or empty keySetId on processing license response!");
                }

                // convert into Base64
                final String base64KeySetId = Base64.encodeBytes(keySetId);

                logMediaDrmOperation(String.format("Processed license response, got back keySetId: %s", base64KeySetId),
                        sessionId, sessionType);

                // keep the keySetId
                mKeySetIdMap.put(sessionType, base64KeySetId);

                return base64KeySetId;

            } catch (final UnsupportedSchemeException e) {
                closeDrmSession(sessionType);

                throw new DrmLicensingException(LicenseError.PROCESS_RESPONSE_FAILURE,
                        "Failed to instantiate MediaDrm object", e, mCurrentDrmScheme);

            } catch (final NotProvisionedException e) {
                closeDrmSession(sessionType);

                // device not provisioned we need to notify the framework
                handleNotProvisionedException();

                throw new DrmLicensingException(LicenseError.PROCESS_RESPONSE_FAILURE,
                        "Provisioning complete, try again", e, mCurrentDrmScheme);

            } catch (final DeniedByServerException e) {
                closeDrmSession(sessionType);

                throw new DrmLicensingException(LicenseError.PROCESS_RESPONSE_FAILURE,
                        "Failed to process MediaDrm key response", e, mCurrentDrmScheme);

            } catch (final MediaDrmResetException e) {
                closeDrmSession(sessionType);

                // mediaserver has died we need to handle this
                handleMediaDrmResetException(e);

                throw new DrmLicensingException(LicenseError.PROCESS_RESPONSE_FAILURE,
                        "MediaDrm threw unexpected MediaDrmResetException processing license response",
                        e, mCurrentDrmScheme);
            } catch (final IllegalStateException e) {
                closeDrmSession(sessionType);
                handleIllegalStateException(e);

                throw new DrmLicensingException(LicenseError.PROCESS_RESPONSE_FAILURE,
                        "MediaDrm threw unexpected IllegalStateException processing license response",
                        e, mCurrentDrmScheme);

            } catch (final IOException e) {
                closeDrmSession(sessionType);

                throw new DrmLicensingException(LicenseError.PROCESS_RESPONSE_FAILURE,
                        "Failed to decode license response from Base64", e, mCurrentDrmScheme);

            } catch (final ResourceBusyException e) {
                closeDrmSession(sessionType);

                throw new DrmLicensingException(LicenseError.PROCESS_RESPONSE_FAILURE,
                        "Failed to open MediaDrm session", e, mCurrentDrmScheme);
            }
        }
    }

    @Override
    public void removeRights(@Nonnull final String uri, @Nullable final String keySetId,
                             @Nonnull final DrmScheme drmScheme) throws DrmLicensingException {
        checkNotNull(uri, "keyIdUri");
        checkNotNull(drmScheme, "drmScheme");

        // a keySetId is required to remove rights
        if (Strings.isNullOrEmpty(keySetId)) {
            DLog.logf("Cannot remove rights through MediaDrm without a keySetId, returning.");
            return;
        }

        // MediaDrm doesn't support deleting all/expired licenses through the
        // use of wildcards
        if (uri.equals("playready://AllLicenses.playready")
                || uri.equals("playready://AllExpiredLicenses.playready")) {
            DLog.warnf("MediaDrm doesn't support bulk deleting all/expired licenses though wildcards, "
                    + "returning.");
            return;
        }

        synchronized (mMutex) {

            throwIfDrmFrameworkBusy();

            // Set session type
            final SessionType sessionType = SessionType.IMMEDIATE;

            try {
                // the scheme passed in should ideally be the scheme loaded currently
                ensureMediaDrmLoadedWithScheme(drmScheme, sessionType);

                // decode the keySetId from Base64
                final byte[] keySetIdBytes = Base64.decode(keySetId);

                logMediaDrmOperation(String.format(
                        "Removing stored license for keySetId: %s", keySetId), mSessionIdMap.get(sessionType), sessionType);

                mTimer.start();

                // for keys using a key type of release you should get a
                // key request and discard the result without any further action
                mMediaDrm.getKeyRequest(keySetIdBytes, null, null,
                        MediaDrm.KEY_TYPE_RELEASE, null);
                mTimer.stop(String.format("MediaDrm removeRights %s", mCurrentDrmScheme));

            } catch (final NotProvisionedException e) {
                // device not provisioned we need to notify the framework
                handleNotProvisionedException();

                throw new DrmLicensingException(LicenseError.LICENSE_DELETE_FAILURE,
                        "Provisioning complete, try again", e, mCurrentDrmScheme);

            } catch (final UnsupportedSchemeException e) {
                throw new DrmLicensingException(LicenseError.LICENSE_DELETE_FAILURE,
                        "Failed to instantiate MediaDrm object", e, mCurrentDrmScheme);

            } catch (final IOException e) {
                throw new DrmLicensingException(LicenseError.LICENSE_DELETE_FAILURE,
                        "Failed to decode the Base64 keySetId", e, mCurrentDrmScheme);

            } catch (final IllegalArgumentException e) {
                throw new DrmLicensingException(LicenseError.LICENSE_DELETE_FAILURE,
                        "Failed to decode keySetId from Base64", e, mCurrentDrmScheme);

            } catch (final MediaDrmResetException e) {
                // mediaserver has died we need to handle this
                handleMediaDrmResetException(e);

                throw new DrmLicensingException(LicenseError.LICENSE_DELETE_FAILURE,
                        "MediaDrm threw unexpected MediaDrmResetException", e, mCurrentDrmScheme);

            } catch (final IllegalStateException e) {
                // if there are no rights in the license store getKeyRequest throws a IllegalStateException
                handleIllegalStateException(e);

                throw new DrmLicensingException(LicenseError.LICENSE_DELETE_FAILURE,
                        "Failed to execute getKeyRequest", e, mCurrentDrmScheme);

            } catch (final ResourceBusyException e) {
                throw new DrmLicensingException(LicenseError.LICENSE_DELETE_FAILURE,
                        "Failed to open MediaDrm session", e, mCurrentDrmScheme);

            } finally {
                closeDrmSession(sessionType);
            }
        }
    }

    @Override
    public void removeAllRights(@Nonnull final Set<String> offlineKeyIdSet) throws DrmLicensingException {

        checkNotNull(offlineKeyIdSet, "offlineKeyIdSet");

        if (offlineKeyIdSet.isEmpty()) {
            DLog.logf("Mediadrm removeAllRights passed an empty offline KeySetId Set, "
                    + "returning.");
            return;
        }

        synchronized (mMutex) {

            throwIfDrmFrameworkBusy();

            // Set session type
            final SessionType sessionType = SessionType.IMMEDIATE;

            try {
                // The scheme comes from configuration, not from the caller. A MediaDrm loaded for
                // another scheme is unloaded on the first entry.
                final DrmScheme drmScheme = getCurrentDrmScheme();

                // Each entry gets its own session, opened by ensureMediaDrmLoadedWithScheme and
                // closed after the release request. The first failing entry aborts the remaining
                // ones.
                for (final String keySetId : offlineKeyIdSet) {
                    // skip null or empty keySetIds
                    if (Strings.isNullOrEmpty(keySetId)) {
                        continue;
                    }

                    // make sure media drm is loaded and open a session
                    ensureMediaDrmLoadedWithScheme(drmScheme, sessionType);

                    // decode the keySetId from Base64
                    final byte[] keySetIdBytes = Base64.decode(keySetId);

                    logMediaDrmOperation(String.format(
                            "Removing stored license for keySetId: %s", keySetId), mSessionIdMap.get(sessionType), sessionType);

                    // for keys using a key type of release you should get a
                    // key request and discard the result without any further
                    // action
                    mMediaDrm.getKeyRequest(keySetIdBytes, null, null,
                            MediaDrm.KEY_TYPE_RELEASE, null);

                    // close the session
                    closeDrmSession(sessionType);
                }

                // The count is the size of the whole set, including null or empty entries that
                // were skipped.
                DLog.logf("MediaDrm removed %d licenses from the license store.",
                        offlineKeyIdSet.size());

            } catch (final NotProvisionedException e) {
                // device not provisioned we need to notify the framework
                handleNotProvisionedException();

                throw new DrmLicensingException(LicenseError.LICENSE_DELETE_FAILURE,
                        "Provisioning complete, try again", e, mCurrentDrmScheme);

            } catch (final UnsupportedSchemeException e) {
                throw new DrmLicensingException(LicenseError.LICENSE_DELETE_FAILURE,
                        "Failed to instantiate MediaDrm object", e, mCurrentDrmScheme);

            } catch (final IOException e) {
                throw new DrmLicensingException(LicenseError.LICENSE_DELETE_FAILURE,
                        "Failed to decode the Base64 keySetId", e, mCurrentDrmScheme);

            } catch (final IllegalArgumentException e) {
                throw new DrmLicensingException(LicenseError.LICENSE_DELETE_FAILURE,
                        "Failed to decode keySetId from Base64", e, mCurrentDrmScheme);

            } catch (final MediaDrmResetException e) {
                // mediaserver has died we need to handle this
                handleMediaDrmResetException(e);

                throw new DrmLicensingException(LicenseError.LICENSE_DELETE_FAILURE,
                        "MediaDrm threw unexpected MediaDrmResetException", e, mCurrentDrmScheme);

            } catch (final IllegalStateException e) {
                // if there are no rights in the license store getKeyRequest throws an IllegalStateException
                handleIllegalStateException(e);

                throw new DrmLicensingException(LicenseError.LICENSE_DELETE_FAILURE,
                        "Failed to execute getKeyRequest", e, mCurrentDrmScheme);

            } catch (final ResourceBusyException e) {
                throw new DrmLicensingException(LicenseError.LICENSE_DELETE_FAILURE,
                        "Failed to open MediaDrm session", e, mCurrentDrmScheme);

            } finally {
                closeDrmSession(sessionType);
            }
        }
    }

    @Override
    public boolean supportsChallengeReplay() {
        return false;
    }

    @Nonnull
    @Override
    public List<DrmScheme> getSupportedDrmSchemes() {
        return mSupportedDrmSchemes;
    }

    @Nonnull
    @Override
    public DrmScheme getCurrentDrmScheme() {
        // This depends only on configuration, not on the scheme currently loaded in MediaDrm.
        return mMediaConfig.isWidevineEnabled() ? DrmScheme.WIDEVINE : DrmScheme.PLAYREADY;
    }

    @Nonnull
    @Override
    public DrmSecurityLevel getDrmSecurityLevel() {
        return mDrmSecurityLevel;
    }

    @Override
    public boolean areDrmClientCallsEnabled() {
        // With multi session enabled this reports true even after disableDrmClientCalls. In that
        // mode the flag only affects the streaming keySetId check in getRights.
        if (mIsMultiSessionEnabled) {
            return true;
        }
        synchronized (mMutex) {
            return mDrmCallsEnabled;
        }
    }

    @Override
    public boolean shutdownSession() {
        synchronized (mMutex) {
            // During playback the streaming session is left open and false is returned.
            if (mDrmCallsEnabled) {
                closeDrmSession(SessionType.IMMEDIATE);
                return true;
            } else {
                return false;
            }
        }
    }

    @Nonnull
    @Override
    public DrmCryptoSession openDrmCryptoSession(@Nonnull byte[] encryptionInitData, @Nullable byte[] decryptionKeyIdAsBytes, @Nullable byte[] licenseKeyIdAsBytes, @Nullable String keySetIdAsBase64, @Nonnull DrmScheme drmScheme) throws DrmLicensingException {
        checkNotNull(encryptionInitData, "encryptionInitData");
        checkNotNull(drmScheme, "drmScheme");

        // crypto sessions always use the streaming session
        final SessionType sessionType = SessionType.IMMEDIATE;

        // The crypto session can only be built on restored keys, so a missing keySetId is rejected
        // before MediaDrm is touched.
        if (Strings.isNullOrEmpty(keySetIdAsBase64)) {
            closeDrmSession(sessionType);
            throw new DrmLicensingException(LicenseError.OPEN_SESSION_FAILURE,
                    "Cannot instantiate MediaCrypto with a null or empty keySetId!");
        }

        synchronized (mMutex) {
            try {

                // make sure MediaDrm is loaded with the correct scheme
                ensureMediaDrmLoadedWithScheme(drmScheme, sessionType);

                // check if keySetId is already restored
                if (keySetIdAsBase64.equals(mKeySetIdMap.get(sessionType))) {
                    logMediaDrmOperation(String.format(
                            "KeySetId: %s already restored", keySetIdAsBase64),
                            mSessionIdMap.get(sessionType), sessionType);
                } else {

                    // Now that all other checks are good, close the current session if necessary and restore the keySetId
                    if (mKeySetIdMap.get(sessionType) != null) {
                        closeDrmSession(sessionType);
                        openSession(sessionType);
                    }

                    // restore keySetId rights
                    restoreKeySetId(keySetIdAsBase64, sessionType);
                }

                // keep as local field, used often
                final byte[] sessionId = mSessionIdMap.get(sessionType);

                mTimer.start();
                // instantiate a new crypto object that MediaCodec can use
                final MediaCrypto mediaCrypto = new MediaCrypto(mSchemeUUID, sessionId);
                mTimer.stop(String.format("new MediaCrypto %s", mCurrentDrmScheme));

                logMediaDrmOperation("Instantiated new MediaCrypto", sessionId, sessionType);

                // PlayReady uses the key id from the header for both decryption and license key id
                final byte[] keyId;
                final byte[] licenseKeyId;
                if (drmScheme == DrmScheme.PLAYREADY) {

                    keyId = getPlayReadyKeyId(encryptionInitData);
                    licenseKeyId = keyId;

                } else if (drmScheme == DrmScheme.WIDEVINE) {

                    // Caller-supplied key ids are used only when multi key decryption is enabled
                    // and a decryption key id is given. In that case licenseKeyId may be null.
                    if (mMediaConfig.isWidevineMultiKeyDecryptionEnabled() && (decryptionKeyIdAsBytes != null)) {
                        keyId = decryptionKeyIdAsBytes;
                        licenseKeyId = licenseKeyIdAsBytes;
                    } else {
                        // without multi key decryption the decryption key id is the same as the license key id
                        keyId = getWidevineKeyId(encryptionInitData);
                        licenseKeyId = keyId;
                    }

                } else {
                    closeDrmSession(sessionType);
                    throw new DrmLicensingException(LicenseError.AIV_DRM_SCHEME_NOT_SUPPORTED,
                            String.format("Unsupported Drm Scheme: %s!", drmScheme));
                }

                return new MediaCryptoSession(keyId, licenseKeyId, mediaCrypto, mMediaDrmConfig.shouldGenerateCryptoInfoForClearSamples());
            } catch (final IOException e) {
                closeDrmSession(sessionType);

                throw new DrmLicensingException(LicenseError.OPEN_SESSION_FAILURE,
                        "Failed to decode offline keySetId or decryption KeyId", e, mCurrentDrmScheme);
            } catch (final IllegalArgumentException e) {
                closeDrmSession(sessionType);

                throw new DrmLicensingException(LicenseError.OPEN_SESSION_FAILURE,
                        "Failed to decode keySetId from Base64", e, mCurrentDrmScheme);
            } catch (final UnsupportedSchemeException e) {
                closeDrmSession(sessionType);

                throw new DrmLicensingException(LicenseError.OPEN_SESSION_FAILURE,
                        "Failed to instantiate MediaDrm object", e, mCurrentDrmScheme);
            } catch (final NotProvisionedException e) {
                closeDrmSession(sessionType);

                // device not provisioned we need to notify the framework
                handleNotProvisionedException();

                throw new DrmLicensingException(LicenseError.OPEN_SESSION_FAILURE,
                        "Provisioning complete, try again", e, mCurrentDrmScheme);
            } catch (final MediaDrmResetException e) {
                closeDrmSession(sessionType);

                // mediaserver has died we need to handle this
                handleMediaDrmResetException(e);

                throw new DrmLicensingException(LicenseError.OPEN_SESSION_FAILURE,
                        "MediaDrm threw unexpected MediaDrmResetException", e, mCurrentDrmScheme);
            } catch (final IllegalStateException e) {
                // if there are no rights in the license store, restoring an invalid keySetId throws a IllegalStateException
                closeDrmSession(sessionType);
                handleIllegalStateException(e);
                throw new DrmLicensingException(LicenseError.OPEN_SESSION_FAILURE,
                        "MediaDrm threw unexpected IllegalStateException", e, mCurrentDrmScheme);
            } catch (final MediaCryptoException e) {
                // when instantiating a MediaCrypto object this is thrown if the UUID specified is invalid
                closeDrmSession(sessionType);

                throw new DrmLicensingException(LicenseError.OPEN_SESSION_FAILURE,
                        "Failed to open MediaDrm session", e, mCurrentDrmScheme);
            } catch (final ResourceBusyException e) {
                closeDrmSession(sessionType);

                throw new DrmLicensingException(LicenseError.OPEN_SESSION_FAILURE,
                        "Failed to open MediaDrm session", e, mCurrentDrmScheme);
            }
        }
    }

    /**
     * Ensures {@link MediaDrm} is loaded with the specified scheme, if necessary, unload and then load it with the
     * correct scheme.
     *
     * Assumes the thread already has the mutex
     *
     * @param drmScheme The scheme specified
     */
    private void ensureMediaDrmLoadedWithScheme(@Nonnull final DrmScheme drmScheme, @Nonnull SessionType sessionType) throws
            UnsupportedSchemeException, NotProvisionedException, ResourceBusyException, IllegalStateException,
            DrmLicensingException {

        checkNotNull(drmScheme, "drmScheme");
        checkNotNull(sessionType, "sessionType");

        // check if the media drm object has already been loaded with a different scheme
        if (mCurrentDrmScheme != null && mCurrentDrmScheme != drmScheme) {
            unloadMediaDrm();
        }

        // check to see if the media drm object has been loaded if not load it
        if (mMediaDrm == null) {

            // instantiate a new MediaDrm object for the scheme type
            instantiateMediaDrm(drmScheme);
        }

        // make sure we have a session to work with
        openSession(sessionType);
    }

    /**
     * Instantiates a new {@link MediaDrm} object for the specified
     * {@param drmScheme} and stores the scheme in
     * {@link #mCurrentDrmScheme}.
     *
     * @param drmScheme The scheme specified
     * @throws UnsupportedSchemeException
     */
    private void instantiateMediaDrm(@Nonnull final DrmScheme drmScheme)
            throws UnsupportedSchemeException {

        // use the scheme uuid specified in media config for this drm scheme, scan the list of uuids
        // for the first one that is supported
        UUID schemeUUID = null;

        // The configured UUIDs are tried in order, and the first one the device supports wins.
        for (UUID cryptoUUID : mMediaConfig.getCryptoSchemes(drmScheme)) {
            if (MediaDrm.isCryptoSchemeSupported(cryptoUUID)) {
                schemeUUID = cryptoUUID;
                break;
            }
        }

        // if scheme is null here it means there is no scheme supported for this device
        if (schemeUUID == null) {
            throw new UnsupportedSchemeException("No supported scheme found for MediaDrm!");
        }
        mSchemeUUID = schemeUUID;

        mTimer.start();
        mMediaDrm = new MediaDrm(mSchemeUUID);

        // The scheme is recorded only after the MediaDrm constructor succeeds. A failing
        // constructor therefore leaves mCurrentDrmScheme null.
        mCurrentDrmScheme = drmScheme;

        mTimer.stop(String.format("New MediaDrm %s", mCurrentDrmScheme));

        // store the widevine security level for later use
        if (mCurrentDrmScheme == DrmScheme.WIDEVINE) {
            final String securityLevel = mMediaDrm.getPropertyString("securityLevel");
            DLog.logf("MediaDrm Widevine Security Level: %s", securityLevel);
            // The security level stays at its last value after unloadMediaDrm. It is UNKNOWN only
            // before the first instantiation.
            mDrmSecurityLevel = DrmSecurityLevel.fromSecurityLevelString(securityLevel);
        } else {
            // PlayReady is assigned SL_2000 without querying the device.
            mDrmSecurityLevel = DrmSecurityLevel.SL_2000;
            DLog.logf("MediaDrm assumed PlayReady Security Level: %s", mDrmSecurityLevel);
        }

        DLog.logf("Instantiated new MediaDrm, Scheme: %s SchemeUUID: %s", mCurrentDrmScheme, mSchemeUUID);

        // Both sessions are closed against the new MediaDrm object. This clears any leftover
        // session and keySetId entries, so openSession opens fresh sessions on this instance. A
        // failing close is logged and still clears the maps.
        closeDrmSession(SessionType.IMMEDIATE);
        closeDrmSession(SessionType.CACHE);
    }

    /**
     * Open a new MediaDrm session with the specified {@link MediaDrmSession.SessionType}, and store it to its respective map,
     * unless a session of that type is already open.
     *
     * @throws NotProvisionedException
     * @throws ResourceBusyException
     * @throws DrmLicensingException
     */
    private void openSession(@Nonnull SessionType sessionType) throws
            NotProvisionedException, ResourceBusyException, DrmLicensingException {
        // An already open session is reused, so repeated calls keep the same session id and its
        // restored keys.
        if (mSessionIdMap.get(sessionType) == null) {
            mTimer.start();
            // open a new drm session for the scheme
            mSessionIdMap.put(sessionType, mMediaDrm.openSession());
            mTimer.stop(String.format("MediaDrm.openSession() %s", mCurrentDrmScheme));

            logMediaDrmOperation("Opened session", mSessionIdMap.get(sessionType), sessionType);

            // verify that the newly opened session is valid
            verifyValidSession(mSessionIdMap.get(sessionType));
        }
    }

    /**
     * Close the specified {@link MediaDrmSession.SessionType} if it is currently open.
     */
    private void closeDrmSession(@Nonnull SessionType sessionType) {
        // Without a loaded MediaDrm nothing is closed and the maps are left untouched.
        // unloadMediaDrm clears them itself.
        if (mMediaDrm != null) {

            final byte[] sessionId = mSessionIdMap.get(sessionType);

            if (sessionId != null) {
                try {
                    mTimer.start();
                    mMediaDrm.closeSession(sessionId);
                    mTimer.stop(String.format("MediaDrm.closeSession() %s", mCurrentDrmScheme));
                    logMediaDrmOperation("Closed session", sessionId, sessionType);

                } catch (final IllegalStateException e) {
                    logMediaDrmOperation(String.format("Close session threw: %s", e), sessionId, sessionType);
                } finally {
                    mSessionIdMap.put(sessionType, null);
                    mKeySetIdMap.put(sessionType, null);
                }
            }
        }
    }

    /**
     * Releases media drm from system resources, resets media drm related fields. Closes all open sessions and makes
     * sure they are all invalid.
     */
    private void unloadMediaDrm() {
        if (mMediaDrm != null) {

            // Sessions are closed before release, because closeDrmSession skips all work once
            // mMediaDrm is null.
            if (mSessionIdMap.get(SessionType.IMMEDIATE) != null) {
                closeDrmSession(SessionType.IMMEDIATE);
            }

            if (mSessionIdMap.get(SessionType.CACHE) != null) {
                closeDrmSession(SessionType.CACHE);
            }

            try {

                mTimer.start();
                // deallocate the object instance on the native side
                mMediaDrm.release();
                mTimer.stop("MediaDrm.release()");

            } catch (final IllegalStateException e) {
                // catch the eventuality MediaDrm throws one
                DLog.warnf("MediaDrm threw unexpected IllegalStateException calling release(): " +
                        "%s", e.getMessage());

            } finally {

                // garbage collector can now handle the released
                // MediaDrm object
                mSchemeUUID = null;
                mMediaDrm = null;
                mCurrentDrmScheme = null;
                mSessionIdMap.clear();
                mKeySetIdMap.clear();
            }
        }
    }

    /**
     * Unloads MediaDrm and throws if the newly opened session id is empty.
     *
     * @param sessionId The newly opened session id
     * @throws DrmLicensingException if the session id is empty
     */
    private void verifyValidSession(@Nullable byte[] sessionId) throws DrmLicensingException {
        // check that the session is valid we need to do this here
        // because sometimes mediaserver dies but media drm doesn't throw an exception
        if (sessionId != null && sessionId.length == 0) {
            DLog.warnf("Newly opened MediaDrm session is invalid! MediaServer probably died, " +
                    "unloading MediaDrm.");
            // then we know the mediaserver has died, or something else very bad has happened
            unloadMediaDrm();

            throw new DrmLicensingException(LicenseError.OPEN_SESSION_FAILURE,
                    "Newly opened MediaDrm session is invalid! MediaServer probably died, " +
                    "unloading MediaDrm.");
        }
    }

    /**
     * Thread calling is responsible for holding the lock before calling this.
     */
    private void handleMediaDrmResetException(@Nonnull final MediaDrmResetException exception) {
        // MediaDrm has been reset, anything that we had
        // references to are now no longer valid
        DLog.warnf("MediaServer died: %s! Unloading MediaDrm.", exception);

        unloadMediaDrm();
    }

    /**
     * Thread calling is responsible for holding the lock before calling this.
     */
    private void handleIllegalStateException(@Nonnull final IllegalStateException exception) {
        // if mediaserver has died while we still hold references to it this
        // can be thrown instead of a MediaDrmResetException
        DLog.warnf("We think the MediaServer might have died because MediaDrm threw ISE %s, " +
                "unloading MediaDrm.", exception);

        // Any IllegalStateException, including one raised by restoreKeySetId's state check, drops
        // both sessions and the MediaDrm object.
        unloadMediaDrm();
    }

    /**
     * Thread calling is responsible for holding the lock before calling this.
     *
     * @throws DrmLicensingException
     */
    private void handleNotProvisionedException() throws DrmLicensingException {
        // This is called after the session is closed but before MediaDrm is unloaded, so it
        // receives the current MediaDrm instance.
        WidevineFieldProvisioner.handleNotProvisionedException(mMediaDrm);
    }

    /**
     * Restores a keySetId to specified session type.
     */
    private void restoreKeySetId(@Nonnull String keySetIdAsBase64, @Nonnull SessionType sessionType) throws IOException {
        checkNotNull(keySetIdAsBase64, "keySetIdAsBase64");
        final byte[] sessionId = mSessionIdMap.get(sessionType);
        // A session may hold only one restored keySetId. Callers must close and reopen the session
        // before restoring a different one, or this throws IllegalStateException. Callers treat
        // that exception as a possible mediaserver death.
        checkState(mKeySetIdMap.get(sessionType) == null, String.format("Attempted to restore keySetId: %s on SessionId: %s, SessionType: %s that already has keySetId: %s restored in it!",
                keySetIdAsBase64, new String(sessionId), sessionType, mKeySetIdMap.get(sessionType)));

        final byte[] keySetId = Base64.decode(keySetIdAsBase64);

        logMediaDrmOperation(String.format(
                "Attempting to restore keySetId: %s", keySetIdAsBase64), sessionId, sessionType);

        mTimer.start();
        mMediaDrm.restoreKeys(sessionId, keySetId);
        mTimer.stop(String.format("MediaDrm.restoreKeys %s", mCurrentDrmScheme));
        logMediaDrmOperation(String.format(
                "Restored keySetId: %s", keySetIdAsBase64), sessionId, sessionType);
        // The keySetId is recorded only after restoreKeys returns. A failed restore therefore
        // leaves the session marked as holding no keys.
        mKeySetIdMap.put(sessionType, keySetIdAsBase64);
    }

    // Swap bytes within byte array
    private static void swap(final byte bytes[], final int a, final int b) {

        final byte temp = bytes[a];
        bytes[a] = bytes[b];
        bytes[b] = temp;

    }

    private void throwIfDrmFrameworkBusy() throws DrmLicensingException {
        // Throws only when multi session is disabled and playback has turned drm calls off. With
        // multi session enabled, calls proceed regardless of the flag.
        if (!mIsMultiSessionEnabled && !mDrmCallsEnabled) {
            throw new DrmLicensingException(LicenseError.AIV_DRM_FRAMEWORK_BUSY,
                    String.format("Playback is currently in progress and multi session is disabled, " +
                            "so the %s DRM framework plugin cannot be used", mCurrentDrmScheme));
        }
    }

    @Nonnull
    private static byte[] getWidevineKeyId(@Nonnull final byte[] psshBox) throws IOException {
        // Only the first key id in the Widevine header is used.
        return WidevineHeader.WidevineCencHeader.parseFrom(psshBox).getKeyId(0).toByteArray();
    }

    @Nonnull
    private static byte[] getPlayReadyKeyId(@Nonnull final byte[] psshBox) throws IOException, IllegalArgumentException {
        String initData = "";

        // Get header XML, and then strip out the Base64 <KID> value
        for (int i = 0; i < psshBox.length; i += 2) {
            // Only every second byte is kept, starting at index 0. This assumes two-byte
            // characters whose first byte holds the ASCII value of the header XML. An odd-length
            // box simply drops its last byte.
            initData += (char)psshBox[i];
        }
        // Takes the text between the first <KID> and the first </KID>. Only the first key id in
        // the header is used.
        String base64Data = initData.substring(initData.indexOf("<KID>") + "<KID>".length(), initData.indexOf("</KID>"));
        byte[] keyIdByteRepresentation = Base64.decode(base64Data);

        // Compose UUID significant bits from correctly ordered byte stream (apparently little-endian)
        swap(keyIdByteRepresentation, 0, 3);
        swap(keyIdByteRepresentation, 1, 2);
        // These three swaps reverse bytes 0-3, then swap 4-5 and 6-7, turning the first three
        // fields of a little-endian GUID into UUID byte order. For example, 00 01 02 03 04 05 06
        // 07 becomes 03 02 01 00 05 04 07 06. Bytes 8 to 15 keep their order.
        swap(keyIdByteRepresentation, 4, 5);
        swap(keyIdByteRepresentation, 6, 7);

        return keyIdByteRepresentation;
    }

    @Nonnull
    private List<DrmScheme> populateSupportedDrmSchemes() {
        // builds the list of supported non-proprietary drm schemes
        final ImmutableList.Builder<DrmScheme> schemesBuilder = ImmutableList.builder();

        // Each scheme is added at most once, in enum order, if any of its configured UUIDs is
        // supported. The list cannot be modified afterward.
        for (final DrmScheme drmScheme : DrmScheme.values()) {
            // check our supported crypto schemes for an actual match
            for (final UUID cryptoScheme : mMediaConfig.getCryptoSchemes(drmScheme)) {
                if (MediaDrm.isCryptoSchemeSupported(cryptoScheme)) {
                    schemesBuilder.add(drmScheme);
                    DLog.logf("Adding %s to supported Drm scheme list", drmScheme);
                    break;
                }
            }
        }

        return schemesBuilder.build();
    }

    private void logMediaDrmOperation(@Nonnull final String operation,
                                      @Nonnull final byte[] sessionId,
                                      @Nonnull final SessionType sessionType) {
        // Session id bytes are rendered through the platform default charset, so the logged text
        // may not be readable. The sessionId must not be null.
        DLog.logf("MediaDrm Operation: %s | SessionId: %s | SessionType: %s | Scheme: %s",
                operation, new String(sessionId), sessionType, mCurrentDrmScheme);
    }

    @Nonnull
    private SessionType getSessionType(boolean offline) {
        // With multi session disabled, every call shares the IMMEDIATE session. With it enabled,
        // offline true maps to IMMEDIATE and offline false maps to CACHE.
        if (mIsMultiSessionEnabled) {
            if (offline) {
                return SessionType.IMMEDIATE;
            } else {
                return SessionType.CACHE;
            }
        } else {
            return SessionType.IMMEDIATE;
        }
    }

    /**
     * Session types for MediaDrmSession
     * <ul>
     * <li>IMMEDIATE is for performing immediate licensing operations such as streaming playback, where the license will be used right away. This session id can be
     * closed and opened as much as needed while using the session.</li>
     * <li>CACHE is for creating a session with the purpose of keeping it open, and retrieving license rights on demand. This session id should be kept open in order
     * to retrieve new rights.</li>
     * </ul>
     */
    private enum SessionType {
        IMMEDIATE,
        CACHE;
    }
}
