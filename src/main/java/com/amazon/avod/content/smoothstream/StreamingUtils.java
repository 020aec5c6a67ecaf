package com.amazon.avod.content.smoothstream;

import com.amazon.avod.content.ContentException;
import com.amazon.avod.content.config.SmoothStreamingPlaybackConfig;
import com.amazon.avod.content.smoothstream.manifest.ProtectionHeader;
import com.amazon.avod.content.smoothstream.manifest.RefreshableManifest;
import com.amazon.avod.content.smoothstream.manifest.StreamIndex;
import com.amazon.avod.playback.drm.DrmScheme;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;
import com.google.common.io.BaseEncoding;

import java.nio.ByteBuffer;
import java.util.Arrays;

import javax.annotation.Nonnull;

/**
 * Helpers for reading protection header boxes and for aligning seek times to chunk boundaries.
 */
public class StreamingUtils {

    /**
     * The offset of the KIDCount Header
     */
    private static final int KID_POSITION = 28;



    /**
     * Size of an int
     */
    private static final int DATA_SIZE = 4;

    /**
     * Size of the KID count field
     */
    private static final int KID_COUNT_BITS = 4;

    /**
     * The size of the Kid in the PSSH Header
     */
    private static final int KID_SIZE = 16;

    /**
     * The offset of the Version Number
     */
    private static final int VERSION_POSITION = 8;

    /**
     * The default offset
     */
    private static final int DEFAULT_OFFSET = 32;



    /**
     * Pulls the PSSH Header out of PSSH payload provided from the Manifest
     *
     * @param data
     *            is the Pssh Payload
     * @return the PSSH
     */
    public static byte[] getPssh(final byte[] data){
        // Offsets follow the ISO BMFF box layout: size(4), type(4), version(1), flags(3), system
        // id(16) = 28. Version 0 has the data size at 28, so data starts at 32. Later versions put
        // a big-endian KID count at 28, then 16-byte KIDs, then the data size. With one KID: 28 +
        // 16 + 4 + 4 = 52.
        final int offsetPssh = (data[VERSION_POSITION] == 0x00)
                ? DEFAULT_OFFSET : KID_POSITION +
                ByteBuffer.wrap(data).getInt(KID_POSITION) * KID_SIZE + DATA_SIZE + DATA_SIZE;
        // Returns everything from the data start to the end of the array. An offset past the end
        // makes copyOfRange throw IllegalArgumentException, and a negative one throws
        // ArrayIndexOutOfBoundsException.
        final byte[] pssh = Arrays.copyOfRange(data, offsetPssh, data.length);
        return pssh;
    }


    /**
     * Gets the PSSH Payload from Manifest
     * @param manifest is the manifest
     * @return the pssh payload
     */
    public static ProtectionHeader getPsshPayloadFromManifest(final RefreshableManifest manifest) {
        // Returns either the manifest's header unchanged or a wrapper that carries only the box
        // data, re-encoded as base64.
        final ProtectionHeader protectionHeader = manifest.getProtectionHeader();
        
        try {
            // A null header or data, bad base64 or a short box lands in the catch below, which
            // returns protectionHeader itself, null included.
            byte[] data = BaseEncoding.base64().decode(protectionHeader.getBase64EncodedData());
            if(isAmazonProprietary(data)) {               
                // pssh will be same as encoded data.
                DLog.devf("amazon propreitary pssh");
            } else {
                data = getPssh(data);
                final String psshPayload = BaseEncoding.base64().encode(data);
                DLog.devf("Pssh Payload after adjusting the pssh box from manifest %s", psshPayload);
                
                // The DRM scheme still comes from the original header; only the encoded data is
                // replaced.
                final ProtectionHeader adjustedProtectionHeader = new ProtectionHeader() {
                    
                    @Override
                    @Nonnull
                    public String getBase64EncodedData() {
                        return psshPayload;
                    }
                    
                    @Override
                    @Nonnull
                    public DrmScheme getDrmScheme() {
                        return protectionHeader.getDrmScheme();
                    }
                };
                DLog.devf("Dash Compliant full pssh box");
                return adjustedProtectionHeader;
                
            }
        } catch (IllegalArgumentException  | NullPointerException | ArrayIndexOutOfBoundsException ex) {
            // Malformed or missing header data: fall back to the header as provided by the manifest.
        } 
        
        return protectionHeader;
    }

    /**
     * Returns false only for a well-formed box whose leading big-endian size equals the array
     * length and whose type bytes match p, s, s2, h in order.
     */
    public static boolean isAmazonProprietary(byte[] array) {
        boolean isProprietary = false;
        final ByteBuffer pssh = ByteBuffer.wrap(array);
        final int size = array.length;

        if (size < 8) {
            // Whatever this is, it has not enough bytes to store box type and size
            isProprietary = true;
        } else {
            final byte p = 0x70;
            final byte s = 0x73;
            final byte s2 = 0x73;
            final byte h = 0x68;

            // A size mismatch also counts as true, so a truncated or padded box is passed through
            // undecoded.
            isProprietary = (array[4] != p || array[5] != s || array[6] != s2 || array[7] != h || size != pssh.getInt(0));
        }
        return isProprietary;
    }

    /**
     * Adjusts a provided long time to be inline with the boundaries of the chunks from
     * the provided VideoStreamIndex
     */
    public static long resolveTimeToVideoStreamBoundary(final long timestamp,
                                                        @Nonnull final StreamIndex videoStreamIndex,
                                                        @Nonnull final StreamIndex audioStreamIndex) throws ContentException {
        Preconditions.checkNotNull(videoStreamIndex, "videoStreamIndex");
        Preconditions.checkNotNull(audioStreamIndex, "audioStreamIndex");

        try {
            // Snaps the timestamp back to the start of the video chunk that contains it.
            final int index = videoStreamIndex.getChunkIndexFromNanos(timestamp);
            long outputTimestamp = videoStreamIndex.getChunkTimeInNanos(index);

            // The config singleton is read on every call, so a change takes effect on the next
            // seek.
            if (SmoothStreamingPlaybackConfig.INSTANCE.shouldCorrectAudioStreamBoundaries()) {
                int correctedIndex = index;
                // Moves forward until the video chunk starts no earlier than the audio stream; a
                // run past the last chunk is expected to end as IndexOutOfBoundsException.
                while (outputTimestamp < audioStreamIndex.getStreamStartTimestampNanos()) {
                    DLog.devf("StreamingUtils: incrementing chunkindex due to audio stream start out of bounds");
                    ++correctedIndex;
                    outputTimestamp = videoStreamIndex.getChunkTimeInNanos(correctedIndex);
                }

                // Audio and video stream start times may not match, adjust index to ensure the corresponding audio chunk
                // does not start before the video stream start timestamp
                while (audioStreamIndex.getChunkTimeInNanos(audioStreamIndex.getChunkIndexFromNanos(outputTimestamp))
                        < videoStreamIndex.getStreamStartTimestampNanos()) {
                    DLog.devf("StreamingUtils: incrementing chunkindex due to video stream start out of bounds");
                    ++correctedIndex;
                    outputTimestamp = videoStreamIndex.getChunkTimeInNanos(correctedIndex);
                }

                // Confirm corrected chunk does not cause the audio start timestamp to be out of bounds
                while (videoStreamIndex.getChunkTimeInNanos(correctedIndex) > audioStreamIndex.getStreamEndTimestampNanos()) {
                    // Steps back while the chosen chunk starts after the audio stream has ended.
                    DLog.devf("StreamingUtils: decrementing chunkindex due to audio stream start out of bounds");
                    --correctedIndex;
                    outputTimestamp = videoStreamIndex.getChunkTimeInNanos(correctedIndex);
                }
            }

            return outputTimestamp;

        } catch (final IndexOutOfBoundsException ex) {

            // The message is never null, because a missing message is replaced with a single
            // space.
            final String exceptionMessage = ex.getMessage() == null ? " " : ex.getMessage();
            throw new ContentException(ContentException.ContentError.VIDEOSTREAM_BOUNDARY_NOT_IN_RANGE, exceptionMessage);
        }


    }
}
