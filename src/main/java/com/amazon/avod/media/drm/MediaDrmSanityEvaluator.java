package com.amazon.avod.media.drm;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.media.MediaDrm;
import android.media.NotProvisionedException;
import android.os.Build;
import android.view.Display;

import com.amazon.avod.media.framework.error.DrmLicensingException;
import com.amazon.avod.media.playback.MediaDefaultConfiguration;
import com.amazon.avod.media.playback.support.AvailabilityCode;
import com.amazon.avod.media.playback.support.AvailabilityStatus;
import com.amazon.avod.media.playback.support.RendererSchemeResolverConfig;
import com.amazon.avod.playback.drm.DrmScheme;
import com.amazon.avod.playback.drm.DrmSecurityLevel;
import com.amazon.avod.playback.perf.Profiler;
import com.amazon.avod.playback.threading.ScheduledExecutorBuilder;
import com.amazon.avod.playbackclient.config.PlaybackConfig;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;

import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.annotation.Nonnull;

/**
 * Evaluates Android MediaDrm's sanity, such as whether the underlying device is provisioned,
 * whether it provides the requested security level, etc.
 */
public class MediaDrmSanityEvaluator {

    /**
     * The two flags are distinct single bits, so adding them gives the same mask as OR-ing them.
     * The display check below requires both bits to be set.
     */
    private static final int SECURE_DISPLAY_FLAGS_BITMASK = Display.FLAG_SECURE + Display.FLAG_SUPPORTS_PROTECTED_BUFFERS;

    /**
     * A task that will execute on a background thread and perform a sanity evaluation of MediaDrm.
     * The task is expected to complete within the timeout returned from {@link MediaDefaultConfiguration#getDrmSanityCheckerTimeoutMillis}.
     */
    private static class DrmSanityEvaluationTask implements Callable<AvailabilityStatus> {

        private final DrmScheme mDrmScheme;
        private final Context mContext;

        /**
         * Construct a new DrmSanityEvaluationTask
         * @param drmScheme The DrmScheme to evaluate
         * @param context The {@link Context} instance to calculate the DisplayManager from
         */
        private DrmSanityEvaluationTask(@Nonnull final DrmScheme drmScheme, @Nonnull final Context context) {
            mDrmScheme = drmScheme;
            mContext = context;
        }

        /**
         * Evaluate MediaDrm for the requested DrmScheme.
         *
         * @return An AvailabilityStatus containing the result of the evaluation.
         */
        @Nonnull
        @Override
        public AvailabilityStatus call() {

            // MediaDrm first appeared in API level 18. Older platforms return here, before the
            // loop that calls into the MediaDrm class.
            if (Build.VERSION.SDK_INT < 18) {
                return new AvailabilityStatus(AvailabilityCode.UNSUPPORTED_PLATFORM_API_LEVEL);
            }

            UUID drmScheme = null;
            // The first scheme UUID that MediaDrm supports wins, so the configured order sets the
            // preference.
            for (final UUID scheme : MediaDefaultConfiguration.getInstance().getCryptoSchemes(mDrmScheme)) {
                if (MediaDrm.isCryptoSchemeSupported(scheme)) {
                    drmScheme = scheme;
                    break;
                }
            }

            // Any scheme other than WIDEVINE is reported with the PlayReady code.
            if (null == drmScheme) {
                DLog.warnf("%s not supported by MediaDrm on this platform!", mDrmScheme);
                return mDrmScheme == DrmScheme.WIDEVINE ?
                        new AvailabilityStatus(AvailabilityCode.WIDEVINE_DRM_SCHEME_UNSUPPORTED) :
                        new AvailabilityStatus(AvailabilityCode.PLAYREADY_DRM_SCHEME_UNSUPPORTED);
            }

            MediaDrm mediaDrm = null;
            byte[] sessionId = null;
            // This stays Integer.MAX_VALUE whenever the HDCP level is not read: below API 28, when
            // the setting is off, or when openSession threw.
            int licenseLevel = Integer.MAX_VALUE;
            try {
                mediaDrm = new MediaDrm(drmScheme);
                try {
                    sessionId = mediaDrm.openSession();
                    // getMaxHdcpLevel exists only from API 28. It is read only after a session has
                    // opened.
                    if (Build.VERSION.SDK_INT >= 28 && MediaDefaultConfiguration.getInstance().isMediaDrmHdcpLevelEvaluationEnabled()) {
                        licenseLevel = mediaDrm.getMaxHdcpLevel();
                    }
                } catch (final NotProvisionedException e) {
                    // The device isn't provisioned yet, so attempt field provisioning.
                    WidevineFieldProvisioner.handleNotProvisionedException(mediaDrm);
                }
                // Widevine is only accepted at security level L1.
                if(mDrmScheme == DrmScheme.WIDEVINE) {
                    // The security level is still read after field provisioning, even though no
                    // session was opened in that case.
                    DrmSecurityLevel securityLevel = DrmSecurityLevel.fromSecurityLevelString(mediaDrm.getPropertyString("securityLevel"));
                    if(securityLevel != DrmSecurityLevel.LEVEL_1) {
                        DLog.warnf("MediaDrm with %s not supported because security level: %s, is not L1",
                                mDrmScheme, securityLevel);
                        return new AvailabilityStatus(AvailabilityCode.DRM_INSUFFICIENT_SECURITY_LEVEL);
                    }
                }
            } catch (final DrmLicensingException e) {
                DLog.warnf("MediaDrm with %s not supported because MediaDrm threw exception: %s during provisioning",
                        mDrmScheme, e);
                return new AvailabilityStatus(AvailabilityCode.DRM_UNPROVISIONED);
            } catch (final Exception e) {
                DLog.warnf("MediaDrm with %s not supported because MediaDrm threw exception: %s", mDrmScheme, e);
                return new AvailabilityStatus(AvailabilityCode.DRM_SANITY_FAILURE);
            } finally {
                // This runs on every exit, including the L1 rejection. The session is closed
                // before the MediaDrm is released.
                if (mediaDrm != null) {
                    if (sessionId != null) {
                        mediaDrm.closeSession(sessionId);
                    }
                    mediaDrm.release();
                }
            }
            // The display check runs only after MediaDrm has been released. If the display manager
            // or display 0 is missing, the check is skipped and the result is AVAILABLE.
            if(MediaDefaultConfiguration.getInstance().isDisplaySecurityFlagEvaluationEnabled()) {
                final DisplayManager displayManager =
                        (DisplayManager) mContext.getSystemService(Context.DISPLAY_SERVICE);
                Display display = null;
                if(null != displayManager) {
                    display = displayManager.getDisplay(0);
                }
                if(null != display) {
                    final int displayFlags = display.getFlags();
                    final String displayName = display.getName();
                    // Both bits must be present. For example, flags carrying FLAG_SECURE alone
                    // fail.
                    if ((displayFlags & SECURE_DISPLAY_FLAGS_BITMASK)!= SECURE_DISPLAY_FLAGS_BITMASK) {
                        DLog.warnf("MediaCodecMediaDrm renderer scheme with %s not supported because of insufficient display security for HD content rendering, displayFlags: %s displayName: %s",
                                mDrmScheme, displayFlags, displayName);
                        return new AvailabilityStatus(AvailabilityCode.DISPLAY_INSUFFICIENT_SECURITY_FLAGS);
                    }
                    DLog.logf("Display secure for HD content rendering, displayFlags: %s displayName: %s",
                            displayFlags, displayName);
                }
            }
            // The HDCP level is reported only when every check has passed.
            return new AvailabilityStatus(AvailabilityCode.AVAILABLE, licenseLevel);
        }
    }

    /**
     * Evaluates the sanity of MediaDrm.
     * If the evaluation completes successfully, an AvailabilityStatus object is returned indicating whether
     * the scheme requested is available or unavailable along with the reason.
     * If the evaluation is not completed within the timeout value, a TIMEOUT AvailabilityStatus is returned.
     *
     * @param drmScheme The DrmScheme of MediaDrm to evaluate sanity for.
     * @param context The {@link Context} instance to calculate the DisplayManager from
     * @return The availability status of MediaDrm.
     */
    @Nonnull
    public static AvailabilityStatus evaluateDrmSanity(@Nonnull final DrmScheme drmScheme, @Nonnull final Context context) {
        Preconditions.checkNotNull(drmScheme, "drmScheme");
        Preconditions.checkNotNull(context, "context");

        // These platforms skip all checks, so no HDCP level is attached to the status.
        if (PlaybackConfig.getInstance().isAmazonDevice()) {
            DLog.logf("Optimistically skipping Drm sanity evaluation on 1P Amazon platform.");
            return new AvailabilityStatus(AvailabilityCode.AVAILABLE);
        } else if (RendererSchemeResolverConfig.getInstance().isEmulator()) {
            DLog.logf("Skipping Drm sanity evaluation as the underlying platform is an emulator.");
            return new AvailabilityStatus(AvailabilityCode.AVAILABLE);
        }

        // Each call builds a new single-thread executor, so evaluations never queue behind one
        // another.
        final ScheduledExecutorService drmSanityExecutor = ScheduledExecutorBuilder
                .newBuilderFor(MediaDrmSanityEvaluator.class)
                .withProfilerTraceLevel(Profiler.TraceLevel.VERBOSE)
                .withFixedThreadPoolSize(1)
                .build();
        final Future<AvailabilityStatus> future = drmSanityExecutor.submit(new DrmSanityEvaluationTask(drmScheme, context));
        try {
            // The evaluation runs on its own thread so that a blocking MediaDrm is bounded by the configured timeout.
            return future.get(MediaDefaultConfiguration.getInstance().getDrmSanityCheckerTimeoutMillis(), TimeUnit.MILLISECONDS);
        } catch (final TimeoutException | InterruptedException | ExecutionException e) {
            DLog.warnf("MediaDrm %s sanity check timed out due to: %s", drmScheme, e);
            return new AvailabilityStatus(AvailabilityCode.DRM_SANITY_TIMEOUT);
        } finally {
            // shutdown() does not stop a task that is still running. After a timeout, the
            // evaluation keeps running in the background until MediaDrm returns.
            drmSanityExecutor.shutdown();
        }
    }
}
