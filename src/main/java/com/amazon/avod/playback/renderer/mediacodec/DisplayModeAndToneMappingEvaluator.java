package com.amazon.avod.playback.renderer.mediacodec;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.view.Display;

import com.amazon.avod.media.playback.MediaCodecEnumerator;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.primitives.Ints;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Stateless helper that reads what the default display and the HEVC decoder can show: the HDR
 * formats the display tone-maps, and whether display and decoder reach UHD.
 */
public final class DisplayModeAndToneMappingEvaluator {
    private static final int UHD_WIDTH = 3840;
    private static final int UHD_HEIGHT = 2160;

    private DisplayModeAndToneMappingEvaluator() {
    }

    /**
     * @return the HDR types ({@code Display.HdrCapabilities.HDR_TYPE_*}) the default display supports;
     * empty when it supports none or there is no display.
     */
    @Nonnull
    public static ImmutableList<Integer> getSupportedHdrFormats(@Nonnull final Context context) {
        final Display display = getDefaultDisplay(context);
        if (display == null || display.getHdrCapabilities() == null) {
            return ImmutableList.of();
        }
        final ImmutableList<Integer> hdrFormats = ImmutableList.copyOf(Ints.asList(display.getHdrCapabilities().getSupportedHdrTypes()));
        DLog.logf("Display HDR formats: %s", hdrFormats);
        return hdrFormats;
    }

    /**
     * @return whether any mode of the default display is at least 3840x2160, in either orientation.
     */
    public static boolean isDisplayUhdCapable(@Nonnull final Context context) {
        final Display display = getDefaultDisplay(context);
        if (display == null) {
            return false;
        }
        for (final Display.Mode mode : display.getSupportedModes()) {
            final int longSide = Math.max(mode.getPhysicalWidth(), mode.getPhysicalHeight());
            final int shortSide = Math.min(mode.getPhysicalWidth(), mode.getPhysicalHeight());
            if (longSide >= UHD_WIDTH && shortSide >= UHD_HEIGHT) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return whether the device's HEVC decoder decodes 3840x2160.
     */
    public static boolean isDecoderUhdCapable() {
        final MediaCodecInfo codecInfo = MediaCodecEnumerator.getInstance().getSupportedCodec(MediaFormat.MIMETYPE_VIDEO_HEVC);
        if (codecInfo == null) {
            return false;
        }
        final MediaCodecInfo.VideoCapabilities videoCapabilities =
                codecInfo.getCapabilitiesForType(MediaFormat.MIMETYPE_VIDEO_HEVC).getVideoCapabilities();
        return videoCapabilities != null && videoCapabilities.isSizeSupported(UHD_WIDTH, UHD_HEIGHT);
    }

    @Nullable
    private static Display getDefaultDisplay(@Nonnull final Context context) {
        Preconditions.checkNotNull(context, "context");
        final DisplayManager displayManager = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
        return displayManager == null ? null : displayManager.getDisplay(Display.DEFAULT_DISPLAY);
    }
}
