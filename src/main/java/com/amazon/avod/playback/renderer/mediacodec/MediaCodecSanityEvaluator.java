package com.amazon.avod.playback.renderer.mediacodec;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;

import com.amazon.avod.media.playback.MediaCodecEnumerator;
import com.amazon.avod.media.playback.support.RendererSchemeResolverConfig;
import com.amazon.avod.util.DLog;
import com.google.common.base.Stopwatch;

import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

/**
 * Stateless helper; each call probes the codec list again and may instantiate a codec.
 */
public class MediaCodecSanityEvaluator {
    /**
     * Does a Basic Sanity evaluation on the DecoderType and related component.
     * @param mimeType mime type
     * @param requiresSecureDecoder Secure Decoder
     * @return return the results of the evaluation.
     */
    public static boolean evaluateDecoderSanity(@Nonnull final String mimeType, final boolean requiresSecureDecoder) {
        boolean isComponentPresent = false;
        final Stopwatch stopwatch = Stopwatch.createStarted();

        // A null result means no decoder for this mime type, and the method returns false.
        final MediaCodecInfo mediaCodec = MediaCodecEnumerator.getInstance().getSupportedCodec(mimeType);

        if (mediaCodec == null) {
            // Not Supported
            DLog.warnf("%s decoder not supported by MediaCodec, evaluation took: %s ms", mimeType, stopwatch.elapsed(TimeUnit.MILLISECONDS));
        } else {
            String mediaCodecName = mediaCodec.getName();
            if (requiresSecureDecoder) {
                // make sure Secure Decoder is also present
                mediaCodecName += ".secure";
            }

            try {
                // Do whether we need basic sanity check
                if (RendererSchemeResolverConfig.getInstance().isMediaCodecBasicSanityEvaluationEnabled()) {
                    // Instantiate MediaCodec to observe whether that operation succeeds - otherwise, an exception is thrown.
                    final MediaCodec codec = MediaCodec.createByCodecName(mediaCodecName);
                    // Released at once so the probe does not keep a codec instance allocated.
                    codec.release();
                    DLog.logf("Instantiated codec %s for mimeType=%s, requiresSecureDecoder=%s, evaluation took %s ms", mediaCodecName, mimeType,
                            requiresSecureDecoder, stopwatch.elapsed(TimeUnit.MILLISECONDS));
                }
                // Reached only when the probe threw nothing or was skipped.
                isComponentPresent = true;
            } catch (final Exception e) {
                // Swallow everything but VirtualMachineErrors like OutOfMemoryError.
                DLog.warnf("Failed to instantiate codec %s, mimeType=%s, error=%s, evaluation took %s ms", mediaCodecName, mimeType, e,
                        stopwatch.elapsed(TimeUnit.MILLISECONDS));
            }
        }

        return isComponentPresent;
    }
}
