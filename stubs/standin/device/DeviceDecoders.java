// Stands in for the device's media decoders in Robolectric runs: an H.264 and an AAC decoder listed in the codec
// list (ShadowMediaCodecList) and made by Robolectric's ShadowMediaCodec. The H.264 decoder passes its input through
// (its frames go to the surface by index, their bytes unread); the AAC decoder gives silence as long as each frame
// it gets (1024 samples a channel, 16-bit), as the audio output plays by the length of what is written. The H.264
// decoder has a secure variant (".secure", listed after it) and the built-in display is secure and
// supports protected buffers, as the headset's are. Runs before the media system resolves its renderer scheme;
// Robolectric clears it after each test.
package standin.device;

import static org.robolectric.Shadows.shadowOf;

import android.media.MediaCodecInfo;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.view.Display;
import android.view.Surface;

import java.nio.ByteBuffer;

import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

public final class DeviceDecoders {
    private static final int BUFFER_SIZE = 512 * 1024;
    private static final int AAC_SAMPLES_PER_FRAME = 1024;

    private DeviceDecoders() {
    }

    /**
     * Lists the H.264 (up to High profile, level 4.1) and AAC decoders and lets them be made; marks the display
     * secure.
     */
    public static void install() {
        add("c2.test.avc.decoder", MediaFormat.MIMETYPE_VIDEO_AVC, false);
        add("c2.test.avc.decoder.secure", MediaFormat.MIMETYPE_VIDEO_AVC, true);
        add("c2.test.aac.decoder", MediaFormat.MIMETYPE_AUDIO_AAC, false);
        shadowOf(ShadowDisplay.getDefaultDisplay())
                .setFlags(Display.FLAG_SECURE | Display.FLAG_SUPPORTS_PROTECTED_BUFFERS);
    }

    /** Lists a decoder of the type by the name given, secure or not, and lets it be made. */
    private static void add(final String name, final String mimeType, final boolean secure) {
        final boolean video = mimeType.startsWith("video/");
        final MediaFormat format = new MediaFormat();
        format.setString(MediaFormat.KEY_MIME, mimeType);
        if (secure) {
            format.setFeatureEnabled(MediaCodecInfo.CodecCapabilities.FEATURE_SecurePlayback, true);
        }
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder()
                .setName(name)
                .setIsEncoder(false)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(format)
                        .setIsEncoder(false)
                        .setProfileLevels(video
                                ? new MediaCodecInfo.CodecProfileLevel[] {
                                        profileLevel(MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline),
                                        profileLevel(MediaCodecInfo.CodecProfileLevel.AVCProfileMain),
                                        profileLevel(MediaCodecInfo.CodecProfileLevel.AVCProfileHigh)}
                                : new MediaCodecInfo.CodecProfileLevel[0])
                        .setColorFormats(video
                                ? new int[] {MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible}
                                : null)
                        .build())
                .build());
        ShadowMediaCodec.addDecoder(name, new ShadowMediaCodec.CodecConfig(BUFFER_SIZE, BUFFER_SIZE,
                video ? (in, out) -> out.put(in) : new SilentAacDecoder()));
    }

    private static MediaCodecInfo.CodecProfileLevel profileLevel(final int profile) {
        final MediaCodecInfo.CodecProfileLevel profileLevel = new MediaCodecInfo.CodecProfileLevel();
        profileLevel.profile = profile;
        profileLevel.level = MediaCodecInfo.CodecProfileLevel.AVCLevel41;
        return profileLevel;
    }

    /** Gives one frame of silence for each AAC frame, in the channel count it was configured with. */
    private static final class SilentAacDecoder implements ShadowMediaCodec.CodecConfig.Codec {
        private int mChannelCount = 2;

        @Override
        public void onConfigured(final MediaFormat format, final Surface surface, final MediaCrypto crypto,
                final int flags) {
            mChannelCount = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
        }

        @Override
        public void process(final ByteBuffer in, final ByteBuffer out) {
            if (in.hasRemaining()) {
                in.position(in.limit());
                out.put(new byte[AAC_SAMPLES_PER_FRAME * mChannelCount * 2]);
            }
        }
    }
}
