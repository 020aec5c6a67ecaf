/*
 * Reports whether Android MediaCodec plus MediaDrm can play protected streams on this device, and
 * hands out the DRM session, capability detector and renderers built on them. initialize must run
 * first, because the session, context and detector fields are set only there. isAvailable picks a
 * DRM scheme when none was injected, then checks in order for an AAC decoder, a secure AVC decoder
 * and the DRM sanity result. With auto scheme resolution on, it narrows a positive result to a
 * playback profile based on the HDCP level. The last result is kept for getAvailabilityStatus.
 */
package com.amazon.avod.playback.renderer.mediacodec;

import android.content.Context;
import android.media.MediaFormat;
import android.os.Build;

import com.amazon.avod.media.drm.MediaDrmSanityEvaluator;
import com.amazon.avod.media.drm.MediaDrmSession;
import com.amazon.avod.media.framework.MediaSystemSharedContext;
import com.amazon.avod.media.framework.config.profiles.ThirdPartyProfileName;
import com.amazon.avod.media.framework.libraries.LoadableNativeLibrary;
import com.amazon.avod.media.framework.libraries.PlaybackNativeLibrariesLoader;
import com.amazon.avod.media.framework.platform.FileSystem;
import com.amazon.avod.media.framework.profiling.MediaProfiler;
import com.amazon.avod.media.playback.MediaDefaultConfiguration;
import com.amazon.avod.media.playback.support.AvailabilityCode;
import com.amazon.avod.media.playback.support.AvailabilityStatus;
import com.amazon.avod.media.playback.support.DeviceCapabilityDetector;
import com.amazon.avod.media.playback.support.DrmFramework;
import com.amazon.avod.media.playback.support.MediaCodecDeviceCapabilityDetector;
import com.amazon.avod.media.playback.support.RendererScheme;
import com.amazon.avod.media.playback.support.RendererSchemeResolverConfig;
import com.amazon.avod.media.playback.support.VideoRenderer;
import com.amazon.avod.playback.capability.DeviceIdentity;
import com.amazon.avod.playback.drm.DrmScheme;
import com.amazon.avod.playback.renderer.RendererSchemeType;
import com.amazon.avod.util.DLog;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;

import java.util.Collections;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Render the streams by using Android MediaCodec and MediaDrm.
 */
public class MediaCodecMediaDrmRendererScheme implements RendererScheme {
    /**
     * Static, so every instance reports MEDIACODEC_MEDIADRM.
     */
    private static final RendererSchemeType mRendererSchemeType = RendererSchemeType.MEDIACODEC_MEDIADRM;

    /**
     * MediaCodecMediaDrmRendererScheme does not need any NativeLibrary.
     */
    private final Set<LoadableNativeLibrary> mNativeLibraries = Collections.emptySet();

    /**
     * Type of DrmScheme that this renderer supports.
     */
    private DrmScheme mSupportedDrmScheme = null;

    /**
     * Configurable parameters for evaluation dynamic Media Configurations.
     */
    private final MediaDefaultConfiguration mMediaConfig;
    /**
     * Supplies the switches used here: auto scheme resolution, and whether display tone mapping
     * and display resolution are evaluated.
     */
    private final RendererSchemeResolverConfig mRendererSchemeResolverConfig;

    /**
     * Created in initialize. It is returned as the DrmFramework and also passed to the capability
     * detector and to every renderer, so all of them share one session.
     */
    private MediaDrmSession mDrmFramework;

    /**
     * Set only in initialize and handed to each renderer from createRenderer; it stays null until
     * then.
     */
    private MediaSystemSharedContext mContext;

    /**
     * Status on device support for this {@link MediaCodecMediaDrmRendererScheme}.
     */
    private AvailabilityStatus mAvailabilityStatus;

    /**
     * Built in initialize from the context and the DRM session, so getCapabilityDetector returns
     * null if called earlier.
     */
    private DeviceCapabilityDetector mCapabilityDetector;

    public MediaCodecMediaDrmRendererScheme() {
        // A null scheme defers the choice to the first isAvailable call, which picks it from
        // configuration.
        this(null, MediaDefaultConfiguration.getInstance(), RendererSchemeResolverConfig.getInstance());
    }

    // Hook for unit tests
    @VisibleForTesting
    public MediaCodecMediaDrmRendererScheme(@Nullable final DrmScheme drmScheme, @Nonnull final MediaDefaultConfiguration mediaConfig,
                                            @Nonnull final RendererSchemeResolverConfig rendererSchemeResolverConfig) {
        mSupportedDrmScheme = drmScheme;
        mMediaConfig = Preconditions.checkNotNull(mediaConfig, "mediaConfig");
        mRendererSchemeResolverConfig = Preconditions.checkNotNull(rendererSchemeResolverConfig, "rendererSchemeResolverConfig");
    }

    @Nonnull
    @Override
    public RendererSchemeType getSchemeType() {
        return mRendererSchemeType;
    }

    @Override
    public void initialize(@Nonnull final MediaSystemSharedContext context, @Nonnull final MediaProfiler mediaProfiler,
                           @Nonnull final FileSystem fileSystem, @Nonnull final PlaybackNativeLibrariesLoader nativeLibrariesLoader) {
        mContext = Preconditions.checkNotNull(context, "context");
        // The session is created and preloaded before the detector, because the detector is built
        // on this same session.
        mDrmFramework = new MediaDrmSession();
        mDrmFramework.preLoadMediaDrm();
        mCapabilityDetector = new MediaCodecDeviceCapabilityDetector(context, mDrmFramework);
    }

    @Nonnull
    @Override
    public DrmFramework getDrmFramework() {
        return this.mDrmFramework;
    }

    /**
     * Does nothing, so the session and detector from initialize are kept across resets.
     */
    @Override
    public void notifyReset() {
    }

    @Nonnull
    @Override
    public Set<LoadableNativeLibrary> getNativeLibraries() {
        return mNativeLibraries;
    }

    @Nonnull
    @Override
    public DeviceCapabilityDetector getCapabilityDetector() {
        return mCapabilityDetector;
    }

    /**
     * @return An instance {@link VideoRenderer}
     */
    @Nonnull
    @Override
    public VideoRenderer createRenderer() {
        // Each call returns a new renderer, but all of them share the context and DRM session from
        // initialize.
        return new MediaCodecRenderer(mContext, mDrmFramework);
    }

    /**
     * Must call isAvailable() before calling this method.
     */
    @Nonnull
    @Override
    public AvailabilityStatus getAvailabilityStatus() {
        // Throws IllegalStateException until isAvailable has stored a status. Later calls return
        // that stored status without evaluating again.
        Preconditions.checkState(mAvailabilityStatus != null, "Must call isAvailable() before calling getAvailabilityStatus()");
        return mAvailabilityStatus;
    }

    @Nonnull
    @Override
    public AvailabilityStatus isAvailable(@Nonnull final Context context, @Nonnull final DeviceIdentity identity) {
        // KitKat is API 19. Below it the method returns before a scheme is chosen, so
        // mSupportedDrmScheme can stay null.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            mAvailabilityStatus = new AvailabilityStatus(AvailabilityCode.UNSUPPORTED_PLATFORM_API_LEVEL);
            return mAvailabilityStatus;
        }

        // The scheme is chosen only once; later calls reuse it, as does an injected scheme.
        if (mSupportedDrmScheme == null) {
            // Auto resolution always picks Widevine and ignores isWidevineEnabled. Without it,
            // that flag chooses between Widevine and PlayReady.
            if (mRendererSchemeResolverConfig.isAutoSchemeResolutionEnabled()) {
                mSupportedDrmScheme = DrmScheme.WIDEVINE;
            } else {
                mSupportedDrmScheme = mMediaConfig.isWidevineEnabled() ? DrmScheme.WIDEVINE : DrmScheme.PLAYREADY;
            }
        }

        mAvailabilityStatus = isAvailableForDrmScheme(mSupportedDrmScheme, context);
        return mAvailabilityStatus;
    }


    @Nonnull
    private AvailabilityStatus isAvailableForDrmScheme(@Nonnull final DrmScheme drmScheme, @Nonnull final Context context) {
        Preconditions.checkNotNull(drmScheme, "drmScheme");
        AvailabilityStatus availabilityStatus;

        // The first failed check decides the code. AAC is probed with a non-secure decoder and AVC
        // with a secure one. The DRM check runs only if both decoders pass.
        if (!MediaCodecSanityEvaluator.evaluateDecoderSanity(MediaFormat.MIMETYPE_AUDIO_AAC, false)) {
            DLog.warnf("AAC decoder not supported by MediaCodec!");
            availabilityStatus = new AvailabilityStatus(AvailabilityCode.AUDIO_CODEC_UNSUPPORTED);
        } else if (!MediaCodecSanityEvaluator.evaluateDecoderSanity(MediaFormat.MIMETYPE_VIDEO_AVC, true)) {
            DLog.warnf("AVC decoder not supported by MediaCodec!");
            availabilityStatus = new AvailabilityStatus(AvailabilityCode.VIDEO_AVC_CODEC_UNSUPPORTED);
        } else {
            availabilityStatus = MediaDrmSanityEvaluator.evaluateDrmSanity(drmScheme, context);

            // A profile is added only under auto resolution. Otherwise the DRM evaluator's status
            // is returned unchanged, and an unavailable status is never narrowed.
            if (availabilityStatus.isAvailable() && mRendererSchemeResolverConfig.isAutoSchemeResolutionEnabled()) {
                // Determine which profile is available.
                availabilityStatus = getProfiledAvailabilityStatus(context, availabilityStatus.getMaxHdcpLevel());
            }
        }

        return availabilityStatus;
    }

    @Nonnull
    private AvailabilityStatus getProfiledAvailabilityStatus(@Nonnull final Context context, final int hdcpLevel) {
        AvailabilityStatus availabilityStatus;

        // Levels 0 and 1 fail here whatever the decoders can do. Level 2 or higher goes on to
        // choose a profile.
        if (hdcpLevel < 2) {
            // Minimum requirement for HD Playback and above.
            DLog.warnf("MediaDrm HDCP level: %s not sufficient for HD playback!", hdcpLevel);
            availabilityStatus = new AvailabilityStatus(AvailabilityCode.HDCP_INSUFFICIENT_SECURITY_LEVEL);
        } else {
            // At least device supports HD, determine if it supports UHD/HDR profiles.
            final boolean isHevcHwDecoderAvailable = MediaCodecSanityEvaluator.evaluateDecoderSanity(MediaFormat.MIMETYPE_VIDEO_HEVC, true);
            final boolean isHdrPlaybackAvailable;
            if (mRendererSchemeResolverConfig.isDisplayToneMappingEvaluationEnabled()) {
                // HDR needs HDCP level 5 or higher and at least one supported HDR format. For
                // example, level 4 gives no HDR even on an HDR-capable display.
                isHdrPlaybackAvailable = hdcpLevel >= 5 && !DisplayModeAndToneMappingEvaluator.getSupportedHdrFormats(context).isEmpty();
            } else {
                isHdrPlaybackAvailable = false;
                DLog.warnf("Display tone mapping evaluation is disabled by config, HDR = None.");
            }

            final boolean isLicenseTypeUhd;
            if (mRendererSchemeResolverConfig.isDisplayResolutionEvaluationEnabled()) {
                // UHD needs all three: a UHD display, a UHD-capable decoder and HDCP level 5 or
                // higher.
                isLicenseTypeUhd = DisplayModeAndToneMappingEvaluator.isDisplayUhdCapable(context)
                        && DisplayModeAndToneMappingEvaluator.isDecoderUhdCapable()
                        && hdcpLevel >= 5;
            } else {
                isLicenseTypeUhd = false;
                DLog.warnf("Display resolution evaluation is disabled by config, UHD = false.");
            }

            final ThirdPartyProfileName profile;
            // Worked example: an HEVC secure decoder is present, the HDCP level is 5, HDR formats
            // are found and display resolution evaluation is off. HDR is true and UHD is false, so
            // the profile is HDR. Without the HEVC decoder the profile is always HD, even if HDR
            // and UHD checks pass.
            if (isHevcHwDecoderAvailable) {
                if (isHdrPlaybackAvailable) {
                    if (isLicenseTypeUhd) {
                        profile = ThirdPartyProfileName.UHD_HDR;
                    } else {
                        profile = ThirdPartyProfileName.HDR;
                    }
                } else {
                    profile = ThirdPartyProfileName.HD_HEVC;
                }
            } else {
                // No HEVC HW decoder available -> lower profile.
                profile = ThirdPartyProfileName.HD;
            }

            // The status carries the profile and the HDCP level that produced it.
            availabilityStatus = new AvailabilityStatus(AvailabilityCode.AVAILABLE, profile, hdcpLevel);
        }

        return availabilityStatus;
    }
}
