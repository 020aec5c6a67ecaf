package com.amazon.avod.playback.renderer.visualon;

import android.content.Context;
import android.os.Build;
import android.view.SurfaceView;

import com.amazon.avod.drm.playready.PlayReadyException;
import com.amazon.avod.drm.playready.SoftwarePlayReadyInitialization;
import com.amazon.avod.media.framework.libraries.PlaybackNativeLibrariesLoader;
import com.amazon.avod.media.framework.platform.DeviceConfiguration;
import com.amazon.avod.media.framework.platform.FileSystem;
import com.amazon.avod.media.playback.support.MutableRendererPerformanceData;
import com.amazon.avod.playback.PlaybackException;
import com.amazon.avod.playback.capability.DeviceCapability;
import com.amazon.avod.playback.renderer.shared.NativeRendererJniBase;
import com.amazon.avod.playback.renderer.shared.SampleMetadata;
import com.amazon.avod.util.DLog;
import com.google.common.annotations.VisibleForTesting;

import java.io.File;
import java.nio.ByteBuffer;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The Java level adapter to VisualOn's player. The methods here are merely thin wrappers to the
 * C API.
 */
@SuppressWarnings("unused")
public class VisualOnRendererJni extends NativeRendererJniBase {
    private final Context mContext;
    private final DeviceConfiguration mDeviceConfiguration;
    private final FileSystem mFileSystem;
    private final VisualOnRendererConfig mRendererConfiguration;
    private String mLibraryPath;
    @Nonnull
    private final PlaybackNativeLibrariesLoader mNativeLibrariesLoader;

    /**
     * JNI resolves fields by name and type. This must stay a long named mNativeContext, or native
     * access breaks.
     */
    private long mNativeContext; // accessed by native methods
    private long mVideoBufferRef;
    private long mAudioBufferRef;
    private long mStatisticsBufferRef;

    /**
     * VisualOn renderer rendering mode definition.
     */
    private static class RendererMode {
        /**
         * Default rendering mode.
         */
        private static final int RENDERING_MODE_DEFAULT = 0;
        /**
         * YUV rendering mode.
         */
        private static final int RENDERING_MODE_YUV = 2;
        /**
         * YUV rendering mode for ARM64 Android L.
         */
        private static final int RENDERING_MODE_YUV_AMR64_ANDROID_L = 1;
    }

    public VisualOnRendererJni(final Context context,
                               final DeviceConfiguration deviceConfiguration,
                               @Nonnull final FileSystem fileSystem,
                               @Nonnull final PlaybackNativeLibrariesLoader nativeLibrariesLoader) {
        this(context, deviceConfiguration, fileSystem, VisualOnRendererConfig.INSTANCE, nativeLibrariesLoader);
    }

    @VisibleForTesting
    VisualOnRendererJni(final Context context,
                        final DeviceConfiguration deviceConfiguration,
                        final FileSystem fileSystem,
                        final VisualOnRendererConfig rendererConfiguration,
                        @Nonnull final PlaybackNativeLibrariesLoader nativeLibrariesLoader) {
        // Registered before the fields are assigned. mLibraryPath stays null until the loader
        // reports VisualOnNativeLibrary as loaded, and configureRenderer uses whichever path was
        // reported last.
        nativeLibrariesLoader.addLibraryLoadedListener(VisualOnNativeLibrary.class, new PlaybackNativeLibrariesLoader.LibraryLoadedListener() {
            @Override
            public void onLibraryLoaded(@Nullable String nativeLibraryPath) {
                VisualOnRendererJni.this.mLibraryPath = nativeLibraryPath;
            }
        });

        mContext = context;
        mDeviceConfiguration = deviceConfiguration;
        mFileSystem = fileSystem;
        mRendererConfiguration = rendererConfiguration;
        mNativeLibrariesLoader = nativeLibrariesLoader;
    }

    /**
     * Allocate cyclic audio buffer by size.
     *
     * @param bufferSize The buffer size to be allocated.
     * @return The buffer allocated by native code.
     */
    @Override
    public native ByteBuffer allocateCyclicAudioBuffer(int bufferSize);

    /**
     * Allocate cyclic video buffer by size.
     *
     * @param bufferSize The buffer size to be allocated.
     * @return The buffer allocated by native code.
     */
    @Override
    public native ByteBuffer allocateCyclicVideoBuffer(int bufferSize);

    /**
     * Configure the software PlayReady DRM.
     *
     * @throws PlaybackException Something went badly wrong
     */
    public void configureDrm() throws PlaybackException {
        SoftwarePlayReadyInitialization initialization;
        try {
            // A failure here is rethrown as PlaybackException, and initializeDrm is never reached.
            initialization = SoftwarePlayReadyInitialization.initialize(mContext, mFileSystem);
        } catch (final PlayReadyException e) {
            throw new PlaybackException(e);
        }

        // The system directory path becomes the native profile path, and the license store path is
        // passed alongside it.
        initializeDrm(initialization.getSystemDirectoryPath(), initialization.getLicenseStorePath());
    }

    public void configureRenderer(final int aVideoX, final int aVideoY,
                                  final int aVideoWidth, final int aVideoHeight,
                                  final int autoSize,
                                  final boolean autoRotate,
                                  final SurfaceView surfaceView,
                                  final VisualOnRendererType decoderType) throws PlaybackException {

        final String modelName = Build.MODEL;
        final int mode;
        // Order matters here. The blacklist overrides both YUV flags, and the general YUV flag
        // wins over the arm64 Android L flag. Note that RENDERING_MODE_YUV is 2 and the arm64 mode
        // is 1.
        if (mRendererConfiguration.isDeviceOnYuvRenderingBlacklist(modelName)) {
            mode = RendererMode.RENDERING_MODE_DEFAULT;
        } else if (mRendererConfiguration.getRenderingModeYuv()) {
            mode = RendererMode.RENDERING_MODE_YUV;
        } else if (mRendererConfiguration.getRenderingModeYuvArm64AndroidL()) {
            mode = RendererMode.RENDERING_MODE_YUV_AMR64_ANDROID_L;
        } else {
            mode = RendererMode.RENDERING_MODE_DEFAULT;
        }

        String clibraryPath = mLibraryPath;
        // Matched by identity against the loader's constant, and turned into an empty path.
        if (clibraryPath == PlaybackNativeLibrariesLoader.NATIVE_LIBRARY_PATH_NOT_LOADED) {
            clibraryPath = "";
        } else if (!clibraryPath.equals("") && !clibraryPath.endsWith(File.separator)) {
            clibraryPath += File.separator;
        }

        // Display size comes from the device configuration, not from the requested video
        // rectangle.
        configureRenderer(aVideoX, aVideoY,
                aVideoWidth, aVideoHeight,
                autoSize,
                mDeviceConfiguration.getScreenWidth(),
                mDeviceConfiguration.getScreenHeight(),
                mContext, surfaceView, decoderType.getTypeAsInt(),
                mRendererConfiguration.getDecodedSampleBufferSize(),
                mRendererConfiguration.getEnableRunningAtHigherPriority(),
                mode,
                clibraryPath);
        // Sent only after the native renderer is configured. The thresholds go in milliseconds and
        // the interval in seconds.
        setAnalyticsFilter(mRendererConfiguration.getReportTime(),
                mRendererConfiguration.getSourceTimeThreshold(),
                mRendererConfiguration.getDecodeTimeThreshold(),
                mRendererConfiguration.getRenderTimeThreshold(),
                mRendererConfiguration.getJitterTimeThreshold(),
                mRendererConfiguration.getEnableCpuLoad());
    }

    /**
     * Create renderer with the underlying codec.
     *
     * @param audioBufferRef The reference of audio buffer.
     * @param videoBufferRef The reference of video buffer.
     * @param channelConfig  Unused.
     * @param bufferSize     The size passed to the native renderer.
     * @param sharedSurface  Unused.
     * @return Always 1.
     */
    @Override
    public int createRenderer(final long audioBufferRef, final long videoBufferRef, final int channelConfig, final int bufferSize, final boolean sharedSurface) {
        // channelConfig and sharedSurface are dropped. The return value is 1 regardless of what
        // the native call did.
        createRenderer(audioBufferRef, videoBufferRef, bufferSize);
        return 1;
    }

    /**
     * Flush the renderer.
     *
     * @throws PlaybackException Something went badly wrong.
     */
    @Override
    public native void flushRenderer() throws PlaybackException;

    /**
     * Gets the expected native library version.
     * @return the expected version.
     */
    @Override
    protected String getExpectedLibraryVersion() {
        return "9";
    }

    public void getPerformanceData(final MutableRendererPerformanceData performanceDataBuffer) {
        try {
            // Only VisualOnRendererException is swallowed, and unchecked exceptions from the
            // native call still propagate. The metrics flag is read on every call.
            getPerformanceData(performanceDataBuffer, mRendererConfiguration.getEnableMetricsLogging());
        } catch (final VisualOnRendererException vre) {
            DLog.warnf("Native exception %s is thrown. Ignoring it in the context of getPerformanceData call", vre);
        }
    }

    @Override
    public native ByteBuffer getStatisticsBuffer();

    /**
     * Calculate and return the max writable audio buffer region to client (java). Each time the method be called, a valid audio buffer
     * region is returned.
     *
     * @param clientRequestionSize The requesting buffer size by client.
     * @return The actual writable buffer region (size) for client side to get.
     * @throws PlaybackException Something went badly wrong
     */
    @Override
    public native int getWritableAudioRegion(int clientRequestionSize) throws PlaybackException;

    /**
     * Calculate and return the max writable video buffer region to client (java). Each time the method be called, a valid video buffer
     * region is returned.
     *
     * @param clientRequestionSize The requesting buffer size by client.
     * @return The actual writable buffer region (size) for client side to get.
     * @throws PlaybackException Something went badly wrong
     */
    @Override
    public native int getWritableVideoRegion(int clientRequestionSize) throws PlaybackException;

    /**
     * Waits for the native libraries to load, then initializes the native renderer and checks its version.
     */
    public void initialize() throws PlaybackException {
        //lets block if we have to
        if (!mNativeLibrariesLoader.waitForInitialization()) {
            // Thrown before any native call, since native methods invoked before their library
            // loads fail with UnsatisfiedLinkError.
            throw new PlaybackException(PlaybackException.PlaybackError.RENDERER_INITIALIZE_FAILED, "Failed to load the playback native libraries!");
        }

        // Native initialization precedes the version check, so a version mismatch is reported only
        // after the library has been initialized.
        initNativeLibrary();
        checkNativeLibraryVersion("AIVVisualOnRenderer");
    }

    /**
     * Pause the player.
     *
     * @throws PlaybackException Something went badly wrong
     */
    @Override
    public native void pauseRenderer() throws PlaybackException;

    @Override
    public void queueSample(final boolean writeDrmInfo,
                            final int sampleOffset,
                            final int sampleSize,
                            final int flags,
                            final int duration,
                            final long presentationTimeUs,
                            final long lastFragmentIndex,
                            final int formatKey)
            throws PlaybackException {
        // formatKey is passed as the native sampleQueueIndex.
        submitSample(writeDrmInfo, sampleOffset, sampleSize, flags, duration, presentationTimeUs, lastFragmentIndex, formatKey);
    }

    /**
     * Samples reach this renderer only through queueSample, so metadata passed here is discarded.
     */
    @Override
    public void queueToSampleMetaDataList(final SampleMetadata sampleMetaData,
                                          final boolean writeDrmInfo,
                                          final int sampleOffset,
                                          final int sampleSize,
                                          final int flags,
                                          final long presentationOffsetUs,
                                          final long lastFragmentIndex,
                                          final int formatKey)
            throws PlaybackException {
        // no-op
    }

    /**
     * Resume the playback after pause.
     *
     * @throws PlaybackException Something went badly wrong
     */
    @Override
    public native void resumeRenderer() throws PlaybackException;

    /**
     * Sets the filters used to send analytics.
     * @param reportTimeInSeconds - the interval time between reporting the analytics data to the main layer
     * @param sourceTimeThresholdInMillis - the threshold above which the source time is oversized
     * @param decodeThresholdInMillis - the threshold above which the decode time is oversized
     * @param renderThresholdInMillis - the threshold above which the render time is oversized
     * @param jitterThresholdInMillis - the threshold above which the jitter time is oversized
     * @param enableCpuLoad - flag to enable cpu load logging
     * @throws PlaybackException Something went badly wrong
     */
    public native void setAnalyticsFilter(
            final int reportTimeInSeconds,
            final int sourceTimeThresholdInMillis,
            final int decodeThresholdInMillis,
            final int renderThresholdInMillis,
            final int jitterThresholdInMillis,
            final boolean enableCpuLoad) throws PlaybackException;

    /**
     * Set DRM header.
     *
     * @throws PlaybackException Something went badly wrong
     */
    @Override
    public native void setDrmHeader(byte[] drmHeader) throws PlaybackException;

    @Override
    public void setEndOfStream() {
        //do nothing when EOS flag is reached
    }

    /**
     * Initialize video region byte buffer and get the address by JNI.
     *
     * @param regionX The x coordinate of video region.
     * @param regionY The y coordinate of video region.
     * @param regionW The width of video region.
     * @param regionH The height of video region.
     * @throws PlaybackException Something went badly wrong
     */
    @Override
    public native void setVideoRegion(int regionX, int regionY, int regionW, int regionH) throws PlaybackException;

    /**
     * JNI binds native methods by name and signature. Adding, removing or reordering parameters
     * needs the same change on the native side.
     */
    private native void configureRenderer(
            final int aVideoX,
            final int aVideoY,
            final int aVideoWidth,
            final int aVideoHeight,
            final int autoSize,
            final int aDisplayWidth,
            final int aDisplayHeight,
            final Context context,
            final SurfaceView surfaceView,
            final int decoderType,
            final int decodedSampleBufferSize,
            final boolean isRunningAtHigherPriority,
            final int mode,
            final String rendererLibrariesPath)
            throws PlaybackException;

    private native void createRenderer(final long audioBufferRef, final long videoBufferRef, final int bufferSize);

    private native void initializeDrm(String profilePath, String licensePath);

    /**
     * Query the device's capabilities from the renderer if it can be initialized successfully.
     *
     * @return The device's capabilities if they can be retrieved.
     */
    public static native DeviceCapability getDeviceCapability();

    @Nonnull
    @Override
    protected native String getNativeCodeCompileTime();

    @Nonnull
    @Override
    protected native String getNativeLibraryVersion();

    private static native void initNativeLibrary();

    public native void getPerformanceData(
            final MutableRendererPerformanceData performanceDataBuffer,
            final boolean logMetrics)
                throws VisualOnRendererException;

    public native void setPlaybackSpeed(final float speed);

    public native void setView(final SurfaceView surfaceView);

    /**
     * Change visibility of soft key
     * @param softkeyVisibilityChanged soft key visibility 0/1
     */
    public native void setSoftkeyVisibilityChanged(final int softkeyVisibilityChanged);

    /**
     * JNI interface function.
     *
     * @param writeDrmInfo     True if we're writing a sample with DRM information (InitSample).
     * @param sampleOffset      The offset to start reading from within the sample buffer.
     * @param sampleSize       The size of the sample to push to the native player.
     * @param flags            The flags associated with this sample.
     * @param duration         The sample's duration.
     * @param ptsUs        The presentation time of the sample in microseconds.
     * @param lastFragmentIndex The fragment index for this sample.
     * @param sampleQueueIndex The sample queue index.
     * @throws PlaybackException Something went wrong
     */
    public native void submitSample(final boolean writeDrmInfo,
                                    final int sampleOffset,
                                    final int sampleSize,
                                    final int flags,
                                    final int duration,
                                    final long ptsUs,
                                    final long lastFragmentIndex,
                                    final int sampleQueueIndex)
            throws PlaybackException;

    /**
     * Release the native player.
     */
    @Override
    public native void terminateRenderer();

    /**
     * Wait for setDrmHeader to return.
     *
     * @throws PlaybackException Something went badly wrong
     */
    @Override
    public native void waitForSetDrmHeader() throws PlaybackException;
} // class VisualOnRendererJni
