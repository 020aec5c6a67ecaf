/*
 * Forwards every renderer-scheme call to one shared inner instance, except isAvailable, which
 * first rejects devices below API level 18 and then stores whatever the inner check returns. The
 * inner instance holds a fixed native-library set and scheme type. Its initialize builds a single
 * SoftwarePlayReadyDrmSession that serves as the DRM framework and also feeds the capability
 * detector. createRenderer, getDrmFramework and getCapabilityDetector read state set by
 * initialize, so initialize must run first. The availability check probes AAC audio and then AVC
 * video decoders and caches the result, which getAvailabilityStatus needs.
 */
package com.amazon.avod.playback.renderer.mediacodec;

import android.content.Context;
import android.media.MediaFormat;
import android.os.Build;

import com.amazon.avod.drm.SoftwarePlayReadyNativeLibrary;
import com.amazon.avod.media.drm.SoftwarePlayReadyDrmSession;
import com.amazon.avod.media.framework.MediaSystemSharedContext;
import com.amazon.avod.media.framework.config.profiles.ThirdPartyProfileName;
import com.amazon.avod.media.framework.libraries.LoadableNativeLibrary;
import com.amazon.avod.media.framework.libraries.PlaybackNativeLibrariesLoader;
import com.amazon.avod.media.framework.platform.FileSystem;
import com.amazon.avod.media.framework.profiling.MediaProfiler;
import com.amazon.avod.media.playback.MediaCodecEnumerator;
import com.amazon.avod.media.playback.support.AvailabilityCode;
import com.amazon.avod.media.playback.support.AvailabilityStatus;
import com.amazon.avod.media.playback.support.DeviceCapabilityDetector;
import com.amazon.avod.media.playback.support.DrmFramework;
import com.amazon.avod.media.playback.support.MediaCodecDeviceCapabilityDetector;
import com.amazon.avod.media.playback.support.RendererScheme;
import com.amazon.avod.media.playback.support.VideoRenderer;
import com.amazon.avod.playback.capability.DeviceIdentity;
import com.amazon.avod.playback.renderer.RendererSchemeType;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;

import java.util.Set;

import javax.annotation.Nonnull;

/**
 * The scheme that wires together the dependencies needed to support software PlayReady encrypted playback with
 * MediaCodec.
 */
public class MediaCodecSoftwarePlayReadyRendererScheme implements RendererScheme {
    /**
     * Result of the last isAvailable call on this object; it stays null until then, and
     * getAvailabilityStatus refuses to return it while null.
     */
    private AvailabilityStatus mAvailabilityStatus;

    @Nonnull
    @Override
    public VideoRenderer createRenderer() {
        // All outer scheme objects share the one INSTANCE, so initialize on any of them changes
        // the renderer every other one creates.
        return MediaCodecRendererSchemeApi17.INSTANCE.createRenderer();
    }

    @Nonnull
    @Override
    public AvailabilityStatus getAvailabilityStatus() {
        // checkState throws IllegalStateException with this message while no availability check
        // has run on this outer object.
        Preconditions.checkState(mAvailabilityStatus != null, "Must call isAvailable() before calling getAvailabilityStatus()");
        return mAvailabilityStatus;
    }

    @Nonnull
    @Override
    public DeviceCapabilityDetector getCapabilityDetector() {
        // The shared instance sets the detector only in initialize, so this is null before that
        // call.
        return MediaCodecRendererSchemeApi17.INSTANCE.getCapabilityDetector();
    }

    @Nonnull
    @Override
    public DrmFramework getDrmFramework() {
        // Also set only by initialize; before it this returns null.
        return MediaCodecRendererSchemeApi17.INSTANCE.getDrmFramework();
    }

    @Nonnull
    @Override
    public Set<LoadableNativeLibrary> getNativeLibraries() {
        return MediaCodecRendererSchemeApi17.INSTANCE.getNativeLibraries();
    }

    @Nonnull
    @Override
    public RendererSchemeType getSchemeType() {
        return MediaCodecRendererSchemeApi17.INSTANCE.getSchemeType();
    }

    @Override
    public void initialize(@Nonnull final MediaSystemSharedContext context,
                           @Nonnull final MediaProfiler profiler,
                           @Nonnull final FileSystem fileSystem,
                           @Nonnull final PlaybackNativeLibrariesLoader nativeLibraryLoader) {
        MediaCodecRendererSchemeApi17.INSTANCE.initialize(context, profiler, fileSystem, nativeLibraryLoader);
    }

    @Nonnull
    @Override
    public AvailabilityStatus isAvailable(@Nonnull final Context context, @Nonnull final DeviceIdentity deviceIdentity) {
        // This scheme has a dependency on API level 18
        if (Build.VERSION.SDK_INT < 18) {
            // On API level 17 or lower this status is returned without probing any decoder, and
            // the inner instance's own status is left untouched.
            mAvailabilityStatus = new AvailabilityStatus(AvailabilityCode.UNSUPPORTED_PLATFORM_API_LEVEL);
            return mAvailabilityStatus;
        }

        // Copies the inner result here so that this object's getAvailabilityStatus, which reads
        // only its own field, works after a successful API check.
        mAvailabilityStatus = MediaCodecRendererSchemeApi17.INSTANCE.isAvailable(context, deviceIdentity);
        return mAvailabilityStatus;
    }

    @Override
    public void notifyReset() {
        MediaCodecRendererSchemeApi17.INSTANCE.notifyReset();
    }

    /**
     * The implementation that {@link MediaCodecSoftwarePlayReadyRendererScheme} delegates to once the
     * platform API level check has passed.
     */
    private static class MediaCodecRendererSchemeApi17 implements RendererScheme {

        /**
         * Static and fixed, so every scheme object reports MEDIACODEC_SOFTWAREPLAYREADY.
         */
        private static final RendererSchemeType mRendererSchemeType = RendererSchemeType.MEDIACODEC_SOFTWAREPLAYREADY;

        /**
         * A one-element immutable set built in the constructor and returned as is by
         * getNativeLibraries.
         */
        private final Set<LoadableNativeLibrary> mNativeLibraries;
        private final MediaCodecEnumerator mCodecEnumerator;
        private MediaSystemSharedContext mContext;
        private SoftwarePlayReadyDrmSession mDrmFramework;
        private AvailabilityStatus mAvailabilityStatus;
        private DeviceCapabilityDetector mCapabilityDetector;


        /**
         * Created eagerly when the class loads, so the constructor runs at most once.
         */
        private static final MediaCodecRendererSchemeApi17 INSTANCE = new MediaCodecRendererSchemeApi17();

        private MediaCodecRendererSchemeApi17() {
            mCodecEnumerator = MediaCodecEnumerator.getInstance();
            mNativeLibraries = ImmutableSet.of(new SoftwarePlayReadyNativeLibrary());
        }

        @Nonnull
        @Override
        public VideoRenderer createRenderer() {
            // Builds a new renderer on each call from the context and DRM session of the latest
            // initialize; both are still null if initialize has not run.
            return new MediaCodecRenderer(mContext, mDrmFramework);
        }

        @Nonnull
        @Override
        public AvailabilityStatus getAvailabilityStatus() {
            Preconditions.checkState(mAvailabilityStatus != null, "Must call isAvailable() before calling getAvailabilityStatus()");
            return mAvailabilityStatus;
        }

        @Nonnull
        @Override
        public DeviceCapabilityDetector getCapabilityDetector() {
            return mCapabilityDetector;
        }

        @Nonnull
        @Override
        public DrmFramework getDrmFramework() {
            return mDrmFramework;
        }

        @Nonnull
        @Override
        public Set<LoadableNativeLibrary> getNativeLibraries() {
            return mNativeLibraries;
        }

        @Nonnull
        @Override
        public RendererSchemeType getSchemeType() {
            return mRendererSchemeType;
        }

        @Override
        public void initialize(@Nonnull final MediaSystemSharedContext context,
                               @Nonnull final MediaProfiler profiler,
                               @Nonnull final FileSystem fileSystem,
                               @Nonnull final PlaybackNativeLibrariesLoader nativeLibraryLoader) {
            // A null context fails here with NullPointerException, before any DRM session is
            // built, so the earlier session and detector stay in place.
            mContext = Preconditions.checkNotNull(context, "context");

            // Typed as DrmFramework and then cast, so that the DRM framework field and the
            // capability detector both hold this same session object.
            final DrmFramework sharedPlayReadyDrmSession = new SoftwarePlayReadyDrmSession(context.getAppContext(), fileSystem, nativeLibraryLoader);

            mDrmFramework = (SoftwarePlayReadyDrmSession) sharedPlayReadyDrmSession;
            // Each initialize call replaces both the session and the detector, and nothing closes
            // the earlier session.
            mCapabilityDetector = new MediaCodecDeviceCapabilityDetector(context, sharedPlayReadyDrmSession);
        }

        @Nonnull
        @Override
        public AvailabilityStatus isAvailable(@Nonnull final Context context, @Nonnull DeviceIdentity deviceIdentity) {
            // Audio is probed first. If AAC fails, the result is AUDIO_CODEC_UNSUPPORTED whatever
            // AVC would give. For example, a working AAC decoder with a failing AVC decoder yields
            // VIDEO_AVC_CODEC_UNSUPPORTED.
            if (!MediaCodecSanityEvaluator.evaluateDecoderSanity(MediaFormat.MIMETYPE_AUDIO_AAC, false)) {
                mAvailabilityStatus = new AvailabilityStatus(AvailabilityCode.AUDIO_CODEC_UNSUPPORTED);
                return mAvailabilityStatus;
            }

            if (!MediaCodecSanityEvaluator.evaluateDecoderSanity(MediaFormat.MIMETYPE_VIDEO_AVC, false)) {
                mAvailabilityStatus = new AvailabilityStatus(AvailabilityCode.VIDEO_AVC_CODEC_UNSUPPORTED);
                return mAvailabilityStatus;
            }

            // Reached only when both decoders pass, and the only success status this check reports
            // is the SD software PlayReady profile.
            mAvailabilityStatus = new AvailabilityStatus(AvailabilityCode.AVAILABLE, ThirdPartyProfileName.SD_MEDIACODEC_SOFTWARE_PLAYREADY);
            return mAvailabilityStatus;
        }

        /**
         * Empty, so the session, detector and cached status all survive a reset.
         */
        @Override
        public void notifyReset() {
        }
    }
}
