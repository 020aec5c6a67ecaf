/*
 * Drives a native OpenMax IL renderer through OMXILRendererJni, handing stream handler setup,
 * sample submission and disposal on to NativeRendererBase. initialize and configureCodecs add bits
 * to a behavior flag mask that is passed to native code; bit 2 is set only when the static
 * invalidate flag raised by OMXILRendererCleaner is pending at initialize. Clear samples may be
 * tagged with clear-text encryption info so they travel the secure path alongside encrypted
 * content. When dynamic resizing is enabled, a listener on the parent view recomputes the video
 * region whenever that view changes size, using the aspect ratio stored by configureCodecs.
 */
package com.amazon.avod.playback.renderer.tate;

import android.view.View;
import android.widget.RelativeLayout;

import com.amazon.avod.media.framework.MediaSystemSharedContext;
import com.amazon.avod.media.framework.error.MediaException;
import com.amazon.avod.media.framework.playback.util.ZoomCalculator;
import com.amazon.avod.media.playback.MediaDefaultConfiguration;
import com.amazon.avod.media.playback.VideoRenderingSettings;
import com.amazon.avod.media.playback.util.AudioConfig;
import com.amazon.avod.media.playback.util.AudioTrackAdapter;
import com.amazon.avod.media.playback.util.VideoConfig;
import com.amazon.avod.media.playback.util.VideoRegion;
import com.amazon.avod.media.playback.util.VideoRegionBuilder;
import com.amazon.avod.media.playback.util.VideoRegionRules;
import com.amazon.avod.media.playback.util.VideoTrackAdapter;
import com.amazon.avod.playback.PlaybackException;
import com.amazon.avod.annotate.Positive;
import com.amazon.avod.playback.player.PlaybackConfig;
import com.amazon.avod.playback.renderer.VideoRegionInterpolator;
import com.amazon.avod.playback.renderer.shared.NativeCodecTypes;
import com.amazon.avod.playback.renderer.shared.NativeRendererBase;
import com.amazon.avod.playback.sampling.SampleEncryptionInfo;
import com.amazon.avod.playback.sampling.SampleHolder;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.NotThreadSafe;
import javax.inject.Inject;

/**
 * A implementation of a renderer that uses OpenMax IL to a native renderer that handles decoding and display of video
 * and audio.
 */
@NotThreadSafe
public final class OMXILRenderer extends NativeRendererBase {

    /*
     * Set to invalidate OMX IL state on the next initialize.
     */
    private static final AtomicBoolean INVALIDATE_OMXIL_STATE = new AtomicBoolean(false);
    
    /** Behavioral mode bits for the native OMX renderer: 1 = long-lived, 2 = invalidate, 4 = zero memcopy */
    private int mBehaviorFlags = 0;

    /**
     * Set by configureCodecs so that submitSample can decide whether clear interstitial samples
     * within encrypted content also go to the secure path.
     */
    private boolean mIsConfiguredForEncryptedContent = false;

    /** Display aspect ratio of the configured video; -1 until codecs are configured */
    private double mVideoAspectRatio = -1;

    /**
     * The view the layout listener is registered on, kept alongside the listener so
     * removeLayoutChangeListener can detach it.
     */
    private RelativeLayout mLayoutParentView = null;
    private View.OnLayoutChangeListener mLayoutChangeListener = null;

    private final OMXILRendererJni mOMXILRendererJni;
    private final OMXILRendererConfig mRendererConfig;
    /**
     * Read once at construction; when true, native configuration and every clear sample are routed
     * to the secure path whether or not the content is encrypted.
     */
    private final boolean mSendClearContentToSecurePath;

    /**
     * Has effect only when the content was configured as encrypted: clear samples within it then
     * also receive clear-text encryption info.
     */
    private final boolean mSendClearIntersititalsToSecurePath;
    private final MediaDefaultConfiguration mMediaDefaultConfiguration;

    @Inject
    public OMXILRenderer(final MediaSystemSharedContext mediaSystemSharedContext) {
        // Uses the shared singleton configs and a fresh JNI bridge; that one bridge object is
        // passed to the base class and also kept here.
        this(mediaSystemSharedContext.getExecutorService(), PlaybackConfig.INSTANCE,
                OMXILRendererConfig.INSTANCE, new VideoRegionInterpolator(),
                new ZoomCalculator(mediaSystemSharedContext.getDeviceConfiguration()),
                new OMXILRendererJni(), MediaDefaultConfiguration.getInstance());
    }

    private OMXILRenderer(final ExecutorService executorService, final PlaybackConfig playerConfig,
                          final OMXILRendererConfig rendererConfig, final VideoRegionInterpolator videoRegionInterpolator,
                          final ZoomCalculator zoomCalculator, final OMXILRendererJni rendererJni,
                          @Nonnull final MediaDefaultConfiguration mediaDefaultConfiguration) {
        super(executorService, playerConfig, videoRegionInterpolator, zoomCalculator, rendererJni, mediaDefaultConfiguration);

        mOMXILRendererJni = rendererJni;
        mRendererConfig = rendererConfig;
        mSendClearContentToSecurePath = mRendererConfig.getSendClearContentToSecurePath();
        mSendClearIntersititalsToSecurePath = mRendererConfig.shouldSendClearIntersititalsToSecurePath();
        // Throws NullPointerException if the configuration is missing, since configureCodecs and
        // configureOutputDisplay read it.
        mMediaDefaultConfiguration = Preconditions.checkNotNull(mediaDefaultConfiguration, "mediaDefaultConfiguration");
    }

    public static void invalidateOMXILState() {
        // Only raises the shared flag, which the next initialize of any instance consumes, so
        // repeated calls before then add up to a single invalidation.
        INVALIDATE_OMXIL_STATE.set(true);
    }

    @Override
    public void checkRendererError(final boolean stillExpectingSamples) throws MediaException {
        // Native errors surface only while samples are still expected; after that a nonzero status
        // is ignored here, and otherwise any nonzero code becomes an OMXILPlaybackException
        // carrying it.
        if (stillExpectingSamples) {
            final int errorCode = mPlaybackStatus.checkRendererError();
            if (errorCode != 0) {
                throw new OMXILPlaybackException("Error returned on NativePlaybackStatus", errorCode);
            }
        }
    }

    @Override
    public int configureCodecs(final VideoConfig videoConfig, final AudioConfig audioConfig,
            final boolean isEncrypted) throws PlaybackException {
        mIsConfiguredForEncryptedContent = isEncrypted;
        // The secure path is chosen for encrypted content and also for clear content when the
        // clear-to-secure setting is on, e.g. isEncrypted=false with that setting on still yields
        // true.
        final boolean sendToSecurePath = mSendClearContentToSecurePath || isEncrypted;
        DLog.logf("Configuring renderer with VideoConfig=%s, AudioConfig=%s, isEncrypted=%s, sendToSecurePath=%s", videoConfig, audioConfig, isEncrypted, sendToSecurePath);

        try {
            // Stream handler setup runs before the aspect ratio is stored and before native
            // configuration, so if it fails mVideoAspectRatio keeps its old value and
            // configureRenderer is not called.
            super.configureStreamHandlers(videoConfig, audioConfig);
        } catch (final OMXILPlaybackException exception) {
            // The failure is only logged here; the same exception is rethrown, so callers see it
            // unchanged.
            if (exception.getNativeErrorCode() == OMXILPlaybackError.OMX_COMPONENT_NOT_FOUND.getID()) {
                DLog.errorf("OMX_COMPONENT_NOT_FOUND error, probably caused by an attempt to play Dolby 5.1 audio on a platform that does not support it");
            }

            throw exception;
        }

        // Once this holds a real ratio, the layout listener stops skipping resizes.
        mVideoAspectRatio = videoConfig.getDisplayAspectRatio();

        // Bit 4 is only ever added and never cleared, so once set it stays in the mask for later
        // initialize and configureCodecs calls on this renderer; it reaches native code both
        // through setBehaviorFlags here and as the last configureRenderer argument.
        if (mMediaDefaultConfiguration.isMemStoreBasedRendererZeroMemCopyAllowed()
                && mMediaDefaultConfiguration.isOmxIlZeroMemCopyEnabled()) {
            DLog.logf("OMX IL renderer is using zero memcopy media source path");
            // zero memcopy flag
            mBehaviorFlags = mBehaviorFlags | 4;
            mOMXILRendererJni.setBehaviorFlags(mBehaviorFlags);
        }
        // The four-character codec codes are converted to native integer codec identifiers before
        // crossing into JNI.
        final int videoCodecType = NativeCodecTypes.valueOf(videoConfig.getFourCC());
        final int audioCodecType = NativeCodecTypes.valueOf(audioConfig.getFourCC());

        return mOMXILRendererJni.configureRenderer(
                videoCodecType,
                audioCodecType,
                audioConfig.getSampleRate(),
                audioConfig.getChannels(),
                audioConfig.getBitRate(),
                sendToSecurePath, mBehaviorFlags);
    }

    @Override
    public void configureOutputDisplay(final VideoRenderingSettings renderingSettings)
            throws PlaybackException {
        super.configureOutputDisplay(renderingSettings);
        // Any listener from an earlier call is detached first, so at most one is registered at a
        // time, and none remains if the new settings disable resizing.
        removeLayoutChangeListener();
        final RelativeLayout parentView = renderingSettings.getParentView();

        if (parentView != null && mMediaDefaultConfiguration.isDynamicVideoSurfaceResizeEnabled()) {
            // Let the zoom calculator use the parent layout's dimensions
            mZoomCalculator.setParentLayoutOverride(parentView);
            // The listener reads mVideoAspectRatio and calls setVideoRegion on this renderer, so
            // it has to be detached, as dispose does, to stop resizes after teardown.
            mLayoutChangeListener = new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(final View v, final int left, final int top, final int right, final int bottom,
                                           final int oldLeft, final int oldTop, final int oldRight, final int oldBottom) {
                    // Video aspect ratio is not available, skip changing video size.
                    if (mVideoAspectRatio == -1) {
                        DLog.logf("skip changing video size as aspect ratio is not available");
                        return;
                    }

                    final int newWidth = v.getWidth();
                    final int newHeight = v.getHeight();
                    // The region is recomputed only when width or height actually changed; a move
                    // that keeps the same size is ignored.
                    if (newWidth != (oldRight - oldLeft) || newHeight != (oldBottom - oldTop)) {
                        final int[] location = new int[2];
                        v.getLocationOnScreen(location);
                        // Example: a view at screen position (100, 50) measuring 800x450 gives
                        // left 100 and top 50, and the builder receives the aspect ratio together
                        // with 900 and 500.
                        final VideoRegion newVideoRegion = VideoRegionBuilder.fromVideoRegionRules(new VideoRegionRules().left(location[0]).top(location[1]))
                                .build((float) mVideoAspectRatio, v.getMeasuredWidth() + location[0], v.getMeasuredHeight() + location[1]);

                        DLog.logf("Video surface parent layout size changed to (w=%s h=%s), Resizing video surface to (w=%s h=%s).",
                                newWidth, newHeight, newVideoRegion.getWidth(), newVideoRegion.getHeight());
                        setVideoRegion(newVideoRegion);
                    }
                }
            };
            mLayoutParentView = parentView;
            parentView.addOnLayoutChangeListener(mLayoutChangeListener);
        }
    }

    private void removeLayoutChangeListener() {
        // Both fields are cleared whether or not a listener was registered, so dispose and
        // repeated configureOutputDisplay calls can invoke this at any time.
        if (mLayoutParentView != null && mLayoutChangeListener != null) {
            mLayoutParentView.removeOnLayoutChangeListener(mLayoutChangeListener);
        }
        mLayoutParentView = null;
        mLayoutChangeListener = null;
    }

    @Override
    public void dispose(final boolean isErrorTeardown) {
        // The listener is detached before base teardown so a later layout pass cannot push a video
        // region to the disposed renderer.
        removeLayoutChangeListener();
        super.dispose(isErrorTeardown);
    }

    @Override
    public int initialize(final String assetId, final String flowName, final boolean cleanDecoder)
            throws PlaybackException {
        // Bit 1 is added while long-lived mode is enabled and, like bit 4, nothing here removes it
        // afterwards.
        if (mRendererConfig.isLongLivedAIVPlayEnabled()) {
            // long-lived flag
            mBehaviorFlags = mBehaviorFlags | 1;
        }

        // Bit 2 is cleared on every call so an invalidation applies to one initialize only;
        // getAndSet reads and resets the shared flag atomically, so just one renderer consumes a
        // pending request. Example: flags 4 with long-lived on and a request pending become 4|1 =
        // 5, then 5 & ~2 = 5, then 5|2 = 7.
        mBehaviorFlags = mBehaviorFlags & ~2;
        if (INVALIDATE_OMXIL_STATE.getAndSet(false)) {
            // We are calling "invalidate" in the initialize phase so it gets fed into native code prior to
            // OMXILRendererJni.initialize().
            mBehaviorFlags = mBehaviorFlags | 2;
        }
        // Native initialize receives the flags before the base initialize runs, and each call gets
        // new track adapters.
        mOMXILRendererJni.initialize(mBehaviorFlags,
                new VideoTrackAdapter(), new AudioTrackAdapter());
        // Pass mBehaviorFlags into the base class current handling.
        return super.initialize(mBehaviorFlags, 0, assetId, flowName, cleanDecoder);
    }

    @Override
    public void setPlaybackSpeed(@Positive final float playbackSpeed) {
        // NO-OP
    }

    @Override
    public void submitSample(final SampleHolder sample) throws PlaybackException {
        // Only samples without encryption info are tagged, so encrypted samples keep their own;
        // the generated clear-text info is sized to the whole sample.
        if (sample.getEncryptionInfo() == null && 
                (mSendClearContentToSecurePath || (mIsConfiguredForEncryptedContent && mSendClearIntersititalsToSecurePath))) {
            sample.setEncryptionInfo(SampleEncryptionInfo.generateClearTextEncryptionInfo(sample.getSize()));
        }
        super.submitSample(sample);
    }

    @Override
    public void setHdrStatus(final boolean hdrStatus) {
        // NOOP
    }
}
