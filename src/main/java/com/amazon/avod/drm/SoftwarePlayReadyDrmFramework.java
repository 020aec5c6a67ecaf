package com.amazon.avod.drm;

import android.content.ContentValues;
import android.content.Context;

import com.amazon.avod.drm.playready.PlayReadyException;
import com.amazon.avod.drm.playready.SoftwarePlayReadyInitialization;
import com.amazon.avod.media.framework.config.LicensingConfig;
import com.amazon.avod.media.framework.error.DrmLicensingException;
import com.amazon.avod.media.framework.error.LicenseError;
import com.amazon.avod.media.framework.libraries.PlaybackNativeLibrariesLoader;
import com.amazon.avod.media.framework.platform.FileSystem;
import com.amazon.avod.media.playback.support.DrmFramework;
import com.amazon.avod.playback.drm.DrmScheme;
import com.amazon.avod.playback.drm.DrmSecurityLevel;
import com.amazon.avod.playback.sampling.SampleType;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * An implementation of {@link DrmFramework} which uses an underlying SoftwarePlayReady DRM
 * scheme.
 */
public class SoftwarePlayReadyDrmFramework implements DrmFramework {

    /**
     * Used to wait for the native libs to load before initializing PlayReady.
     */
    private final PlaybackNativeLibrariesLoader mNativeLibrariesLoader;

    /**
     * True if PlayReady DRM has been initialized.
     */
    private boolean mInitialized = false;

    /**
     * Context used to initialize PlayReady.
     */
    private final Context mContext;

    /**
     * File system used to set up the PlayReady paths.
     */
    private final FileSystem mFileSystem;

    /**
     * Whether challenge replay is supported, read from the licensing config.
     */
    private final boolean mIsChallengeReplaySupported;

    /**
     * Whether DRM client calls are disabled; guarded by this.
     */
    private boolean mDrmCallsDisabled = false;

    /**
     * Constructs a new instance of SoftwarePlayReady backed {@link DrmFramework}.
     *
     * @param context The Context for the calling Activity or Service.
     * @param fileSystem The Android FileSystem object from which the License store can be created.
     * @param nativeLibrariesLoader The Android NativeLibraryLoader for the playback libraries.
     */
    public SoftwarePlayReadyDrmFramework(
            @Nonnull final Context context,
            @Nonnull final FileSystem fileSystem,
            @Nonnull final PlaybackNativeLibrariesLoader nativeLibrariesLoader) {
        // Arguments are checked before anything else is stored. Challenge-replay support is read
        // from LicensingConfig only once, here, so later config changes do not reach this
        // instance.
        mFileSystem = Preconditions.checkNotNull(fileSystem, "fileSystem");
        mContext = Preconditions.checkNotNull(context, "context");
        mNativeLibrariesLoader = Preconditions.checkNotNull(nativeLibrariesLoader, "nativeLibrariesLoader");
        mIsChallengeReplaySupported = LicensingConfig.getInstance().isSoftwarePlayReadyChallengeReplaySupported();
    }


    /**
     * Only DrmScheme.PLAYREADY is accepted. Every public DRM entry point calls this before
     * sessionStart, so an unsupported scheme fails without loading native libraries or opening a
     * session.
     */
    private void ensureDrmSchemeSupported(final @Nonnull DrmScheme drmScheme)
            throws DrmLicensingException {
        if (drmScheme != DrmScheme.PLAYREADY) {
            throw new DrmLicensingException(LicenseError.AIV_DRM_SCHEME_NOT_SUPPORTED,
                    String.format("%s scheme not supported by SoftwarePlayReadyDrmFramework!",
                            drmScheme));
        }
    }

    /**
     * Disables DRM (PlayReady) calls.
     */
    @Override
    public void disableDrmClientCalls() {
        // This uses the same monitor as getSampleBuffer and decrypt, so toggling the flag waits
        // for any sample allocation or decrypt already in progress.
        synchronized (this) {
            mDrmCallsDisabled = true;
        }
    }

    /**
     * Enables DRM (PlayReady) calls.
     */
    @Override
    public void enableDrmClientCalls() {
        synchronized (this) {
            mDrmCallsDisabled = false;
        }
    }

    /**
     * Returns true if it's safe to make calls to the DRM interface.
     */
    @Override
    public boolean areDrmClientCallsEnabled() {
        // The flag is read under the lock so that a change made on another thread is seen here.
        boolean rval;
        synchronized (this) {
            rval = !mDrmCallsDisabled;
        }
        return rval;
    }

    /**
     * Nothing needs to be initialized here for the software implementation.
     */
    @Override
    public void initialize() {
    }

    /**
     * The session is only stopped when the object is being collected.
     * @see Object#finalize()
     *
     * @return always false
     */
    @Override
    public boolean shutdownSession() {
        // Native sessions are stopped only in finalize, so this never reports a shutdown.
        return false;
    }

    /**
     * Returns whether this box supports challenge replay.
     */
    @Override
    public boolean supportsChallengeReplay() {
        return mIsChallengeReplaySupported;
    }

    @Override
    @Nonnull
    public DrmScheme getCurrentDrmScheme() {
        return DrmScheme.PLAYREADY;
    }

    @Override
    @Nonnull
    public DrmSecurityLevel getDrmSecurityLevel() {
        return DrmSecurityLevel.SL_2000;
    }

    @Override
    @Nonnull
    public List<DrmScheme> getSupportedDrmSchemes() {
        return ImmutableList.of(DrmScheme.PLAYREADY);
    }

    /**
     * Generates a license challenge for PlayReady.
     *
     * @param psshAtom The PlayReady header to process.
     * @param drmScheme DRM scheme for which to generate a challenge.
     * @param assumeChallengeReplay True if the caller is a challenge replay, false otherwise.
     * @return The license challenge or an empty array if no challenge can be generated.
     * @throws DrmLicensingException in case of an error.
     */
    @Override
    @Nonnull
    public byte[] generateLicenseChallenge(
            @Nonnull final String psshAtom,
            @Nonnull final DrmScheme drmScheme,
            final boolean assumeChallengeReplay)
            throws DrmLicensingException {
        // Arguments are validated before the session starts, so bad input fails without touching
        // the native layer.
        Preconditions.checkNotNull(psshAtom, "header");
        Preconditions.checkNotNull(drmScheme, "drmScheme");
        ensureDrmSchemeSupported(drmScheme);
        try {
            // sessionStart repeats this check, so calling it directly would behave the same.
            if (!mInitialized) {
                sessionStart();
            }
            final byte[] result = generateLicenseChallengeJni(psshAtom);
            // When the native call returns null, the log shows "null" instead of a length.
            DLog.logf("SoftwarePlayreadyDrmFramework generated license challenge with length: %s", (result == null) ? null : result.length);
            // A null from native becomes an empty array so the @Nonnull contract holds. An empty
            // result means no challenge was produced.
            return result != null ? result : new byte[0];
        } catch (final PlayReadyException e) {
            throw new DrmLicensingException(e);
        }
    }

    /**
     * Retrieves rights values for a given playready header.
     *
     * @param playReadyHeader The playready header associated with the rights.
     * @param keyId The drm key service identifier. this may be null for online licenses.
     * @param drmScheme DRM scheme for which to get the rights.
     * @param assumeChallengeReplay True if the caller is a challenge replay, false otherwise.
     * @throws DrmLicensingException Unable to get the rights for a playready header.
     */
    @Override
    @Nullable
    public Map<String, Object> getRights(
            @Nonnull final String playReadyHeader,
            @Nullable final String keyId,
            @Nonnull final DrmScheme drmScheme,
            final boolean assumeChallengeReplay)
            throws DrmLicensingException {
        Preconditions.checkNotNull(playReadyHeader, "playReadyHeader");
        Preconditions.checkNotNull(drmScheme, "drmScheme");
        ensureDrmSchemeSupported(drmScheme);
        try {
            // After the first successful start this is a no-op, so calling it on every operation
            // costs only a flag check.
            sessionStart();
            final ContentValues cv = getRightsJni(playReadyHeader);
            // A null from native is passed through as null, which is not the same as an empty map
            // of rights.
            if (cv == null) {
                return null;
            }
            // The rights are copied into a plain map so callers do not depend on ContentValues.
            // Each value keeps the boxed type that ContentValues holds.
            final Map<String, Object> rightsMap = new HashMap<>();
            for (final String key : cv.keySet()) {
                rightsMap.put(key, cv.get(key));
            }
            return rightsMap;
        } catch (final PlayReadyException e) {
            // Every native failure, including a native-library load timeout from sessionStart,
            // reaches callers as a DrmLicensingException.
            throw new DrmLicensingException(e);
        }
    }

    /**
     * Stops the current session of PlayReady if there was one established.
     * @see Object#finalize()
     */
    @Override
    protected void finalize() throws Throwable {
        // If sessionStart failed at any step, mInitialized is still false and no stop is
        // attempted.
        if (mInitialized) {
            sessionStopJni();
        }
    }

    /**
     * Does nothing for the software implementation.
     *
     * @param keyIds Playback key set
     * @throws DrmLicensingException in case of errors.
     */
    @Override
    public void removeAllRights(final @Nonnull Set<String> keyIds) throws DrmLicensingException { }

    /**
     * Removes the rights for the specified playready header.
     *
     * @param playReadyHeader The playready header associated with the rights.
     * @param keyId The drm key service identifier. this may be null for online licenses.
     * @param drmScheme DRM scheme for which to remove rights.
     * @throws DrmLicensingException in case of errors.
     */
    @Override
    public void removeRights(
            @Nonnull final String playReadyHeader,
            @Nullable final String keyId,
            @Nonnull final DrmScheme drmScheme)
            throws DrmLicensingException {
        // The message label "keyIdUri" refers to playReadyHeader.
        Preconditions.checkNotNull(playReadyHeader, "keyIdUri");
        Preconditions.checkNotNull(drmScheme, "drmScheme");
        ensureDrmSchemeSupported(drmScheme);
        try {
            sessionStart();
            removeRightsJni(playReadyHeader);
        } catch (final PlayReadyException e) {
            throw new DrmLicensingException(e);
        }
    }

    /**
     * Processes the license response for PlayReady.
     *
     * @param response The raw license response
     * @param drmScheme DRM scheme for which the response belongs.
     * @param assumeChallengeReplay True if the caller assumes this is a challenge replay, false otherwise.
     * @return always null.
     * @throws DrmLicensingException in case of errors.
     */
    @Override
    @Nullable
    public String processLicenseResponse(
            @Nonnull final String response,
            @Nonnull final DrmScheme drmScheme,
            final boolean assumeChallengeReplay)
            throws DrmLicensingException {
        Preconditions.checkNotNull(response, "response");
        Preconditions.checkNotNull(drmScheme, "drmScheme");
        ensureDrmSchemeSupported(drmScheme);
        try {
            sessionStart();
            processLicenseResponseJni(response);
        } catch (final PlayReadyException e) {
            throw new DrmLicensingException(e);
        }
        // The response only has a native side effect, so there is never a value to return.
        return null;
    }

    /**
     * Performs any necessary configuration with the underlying PlayReady native layer.
     *
     * @throws PlayReadyException if the native configuration fails.
     */
    public void configureDrm() throws PlayReadyException {
        // Unlike sessionStart, this does not wait on mNativeLibrariesLoader and does not set
        // mInitialized. The paths come from the same SoftwarePlayReadyInitialization call that
        // sessionStart uses.
        final SoftwarePlayReadyInitialization initialization = SoftwarePlayReadyInitialization
                .initialize(mContext, mFileSystem);
        initializeDrm(initialization.getSystemDirectoryPath(), initialization.getLicenseStorePath());
    }

    /**
     * Gets a native buffer for the given sample type, which can be passed to
     * {@link #decrypt(com.amazon.avod.playback.sampling.SampleType, java.nio.ByteBuffer, int, int)}.
     *
     * @param sampleType Type of sample, audio or video.
     * @param bufferSize Required size of the buffer.
     * @return The obtained native buffer.
     * @throws PlayReadyException If the sample type is unexpected or obtaining the native buffer fails.
     */
    public ByteBuffer getSampleBuffer(final SampleType sampleType, final int bufferSize) throws PlayReadyException {
        ByteBuffer bufferObtained = null;
        synchronized (this) {
            if (sampleType == SampleType.AUDIO_SAMPLE) {
                // The codes 0 (audio) and 1 (video) must match the ones decrypt passes to
                // decryptJni for the same sample type.
                bufferObtained = getSampleBuffer(bufferSize, 0);
            } else if (sampleType == SampleType.VIDEO_SAMPLE) {
                bufferObtained = getSampleBuffer(bufferSize, 1);
            } else {
                // Here any other sample type throws, whereas decrypt only logs and skips it.
                final String msg = String.format("Unable to allocate native buffer because of unexpected sample type, sampleType %s", sampleType);
                throw new PlayReadyException(msg, LicenseError.AIV_PLAYREADY_NATIVE_BUFFER_ALLOCATION_FAILURE);
            }
        }
        return bufferObtained;
    }

    /**
     * Decrypts the payload through the native layer if the payload is of the type
     * SampleType.VIDEO_SAMPLE or SampleType.AUDIO_SAMPLE; other types are logged and skipped.
     * Ensures that this method and others are not called concurrently.
     *
     * @param sampleType the sample type i.e. VIDEO/AUDIO.
     * @param buffer the {@link java.nio.ByteBuffer} to be decrypted.
     * @param bufferSize the size of the buffer to be decrypted
     * @param rawDataOffset the raw data offset of the encrypted data
     */
    public void decrypt(final SampleType sampleType, final ByteBuffer buffer, final int bufferSize, final int rawDataOffset) {
        // Holding the lock keeps a native decrypt from overlapping a buffer allocation or an
        // enable/disable call on this instance.
        synchronized (this) {
            // The native code takes 0 for audio and 1 for video
            if (sampleType == SampleType.AUDIO_SAMPLE) {
                decryptJni(0, buffer, bufferSize, rawDataOffset);
            } else if (sampleType == SampleType.VIDEO_SAMPLE) {
                decryptJni(1, buffer, bufferSize, rawDataOffset);
            } else {
                // The buffer is left as it is and no exception is raised, so the caller cannot
                // tell from here that nothing was decrypted.
                DLog.errorf("unexpected sample type, SampleType %s", sampleType);
            }
        }
    }

    /*
     * Initializes the PlayReady digital rights management library.
     *
     * @param systemDirectoryPath the PlayReady system directory path.
     *
     * @param licenseStorePath the path in which the PlayReady client stores its license store.
     */
    private native void initializeDrm(String systemDirectoryPath, String licenseStorePath) throws PlayReadyException;

    /*
     * Starts the current session.
     */
    private native void sessionStartJni(String systemDirectoryPath, String licenseStorePath) throws PlayReadyException;

    /*
     * Stops the current session established using the {@link #sessionStart()} method.
     */
    private native void sessionStopJni() throws PlayReadyException;

    /**
     * Generates the PlayReady License Challenge.
     *
     * @param playreadyHeader The PlayReady header.
     * @return PlayReady License Challenge.
     * @throws PlayReadyException if there was an error generating the PlayReady License Challenge.
     */
    private native byte[] generateLicenseChallengeJni(String playreadyHeader) throws PlayReadyException;

    /**
     * Waits for the PlayReady header to be set.
     *
     * @throws  PlayReadyException if the method failed to wait to set the PlayReady header.
     */
    public native void waitForSetPlayReadyHeader() throws PlayReadyException;

    public native void setPlayReadyHeader(byte[] header) throws PlayReadyException;

    /**
     * Initializes the sample buffer for playback.
     *
     * @param bufferSize maximum buffer size for decrypt call to use
     * @param sampleType the sample type to be decrypted, 0 for audio and 1 for video
     * @return the initialized buffer
     * @throws PlayReadyException if there is any failure in obtaining a native buffer.
     */
    private native ByteBuffer getSampleBuffer(final int bufferSize, final int sampleType) throws PlayReadyException;

    /**
     * Decrypts a Sample buffer.
     *
     * @param sampleType the sample type, 0 for audio and 1 for video
     * @param directBuffer direct buffer to decrypt
     * @param bufferSize size of the buffer to be decrypted
     * @param rawDataOffset the raw data offset of the encrypted data
     */
    private native void decryptJni(final int sampleType, final ByteBuffer directBuffer, final int bufferSize, final int rawDataOffset);

    /**
     * Processes the license given a response by the content license server.
     *
     * @param response the content license server's response.
     * @throws PlayReadyException if there was an error processing the response.
     */
    private native void processLicenseResponseJni(String response) throws PlayReadyException;

    /**
     * Retrieves license information given a PlayReady header.
     *
     * @param playreadyHeader the PlayReady header.
     * @return A ContentValues object with the license information.
     * @throws PlayReadyException if there was an error getting the license information.
     */
    private native ContentValues getRightsJni(String playreadyHeader) throws PlayReadyException;

    /**
     * Removes the rights associated with the playready header.
     *
     * @param playreadyHeader the PlayReady header.
     * @throws PlayReadyException if there was an error removing.
     */
    private native void removeRightsJni(String playreadyHeader) throws PlayReadyException;

    /**
     * Initializes the PlayReady native library.
     *
     * @throws PlayReadyException when there is an error initializing the library.
     */
    private static native void initPlayReadyLicensingLibraryJni() throws PlayReadyException;

    /**
     * The steps run in this order: wait for the native libraries, initialize the licensing
     * library, resolve the paths, start the session. mInitialized is set last, so a failure at any
     * step leaves it false and the next call retries the whole sequence.
     */
    private void sessionStart() throws PlayReadyException {
        if (!mInitialized) {
            // waitForInitialization returns false on both timeout and interrupt. Both cases map to
            // the same load-timeout error.
            if (!mNativeLibrariesLoader.waitForInitialization()) {
                throw new PlayReadyException("Loading the playback native libraries timed out or was interrupted",
                        LicenseError.SOFTWARE_PLAYREADY_NATIVE_LIB_LOAD_TIMEOUT);
            }
            // The licensing library is initialized before sessionStartJni, and this step runs
            // again on every retry until one pass succeeds.
            initPlayReadyLicensingLibraryJni();
            final SoftwarePlayReadyInitialization initialization
                    = SoftwarePlayReadyInitialization.initialize(mContext, mFileSystem);
            sessionStartJni(initialization.getSystemDirectoryPath(), initialization.getLicenseStorePath());
            mInitialized = true;
        }
    }

}
