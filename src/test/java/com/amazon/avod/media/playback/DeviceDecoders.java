package com.amazon.avod.media.playback;

import static org.robolectric.Shadows.shadowOf;

import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.view.Display;

import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

/**
 * The device's part of the media system in Robolectric runs (a test helper, and PositanoStart's): the headset's
 * hardware decoders for the catalog's formats, AVC and AAC, with their secure variants, registered with
 * Robolectric's MediaCodecList and MediaCodec, which pass each input buffer through to the output; and its built-in
 * display, which is secure and supports protected buffers. Must run before the media system resolves its renderer
 * scheme; Robolectric clears it after each test.
 */
public final class DeviceDecoders {
    /** The AVC decoder's name; its secure variant adds ".secure". */
    public static final String AVC_DECODER = "c2.headset.avc.decoder";
    /** The AAC decoder's name. */
    public static final String AAC_DECODER = "c2.headset.aac.decoder";
    /** Large enough for any sample of the catalog's media. */
    private static final int BUFFER_SIZE = 512 * 1024;

    private DeviceDecoders() {
    }

    /** Registers the decoders and marks the display secure. */
    public static void register() {
        addDecoder(AVC_DECODER, MediaFormat.MIMETYPE_VIDEO_AVC, true);
        addDecoder(AAC_DECODER, MediaFormat.MIMETYPE_AUDIO_AAC, false);
        final ShadowDisplay display = shadowOf(ShadowDisplay.getDefaultDisplay());
        display.setFlags(Display.FLAG_SECURE | Display.FLAG_SUPPORTS_PROTECTED_BUFFERS);
    }

    private static void addDecoder(final String name, final String mimeType, final boolean secure) {
        final MediaFormat format = new MediaFormat();
        format.setString(MediaFormat.KEY_MIME, mimeType);
        if (secure) {
            format.setFeatureEnabled(MediaCodecInfo.CodecCapabilities.FEATURE_SecurePlayback, true);
        }
        final MediaCodecInfo.CodecCapabilities capabilities = MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                .setMediaFormat(format)
                .setIsEncoder(false)
                .setProfileLevels(new MediaCodecInfo.CodecProfileLevel[0])
                .setColorFormats(mimeType.startsWith("video/")
                        ? new int[] {MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible} : new int[0])
                .build();
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder()
                .setName(name)
                .setIsEncoder(false)
                .setIsHardwareAccelerated(true)
                .setIsVendor(true)
                .setCapabilities(capabilities)
                .build());
        final ShadowMediaCodec.CodecConfig passThrough =
                new ShadowMediaCodec.CodecConfig(BUFFER_SIZE, BUFFER_SIZE, (in, out) -> out.put(in));
        ShadowMediaCodec.addDecoder(name, passThrough);
        ShadowMediaCodec.addDecoder(name + ".secure", passThrough);
    }
}
