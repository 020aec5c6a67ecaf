package com.amazon.avod.playback.renderer;

/**
 * Contains the flags used to describe the state of a queued input buffer.
 */
public class BufferFlags {
    /**
     * Each flag is a distinct bit (1, 64, 128), so they combine with OR. For example, codec config
     * plus extra data gives 128 | 64 = 192.
     */
    private static final int END_OF_STREAM_FLAG   = 1;
    private static final int EXTRA_DATA_PRESENT_FLAG = 1 << 6;
    private static final int CODEC_CONFIG_FLAG = 1 << 7;

    /**
     * generate takes its arguments as (codec config, end of stream, extra data). Here
     * END_OF_STREAM = 1 and CODEC_CONFIG = 128.
     */
    public static final int END_OF_STREAM = generate(false, true, false);
    public static final int CODEC_CONFIG =  generate(true, false, false);

    /**
     * Gets the buffer flags given the information provided.
     * @param isEndOfStream true if the buffer represents the end of the stream, false otherwise.
     * @param isCodecConfig true if the buffer represents metadata or configuration, not media content;
     *                      false otherwise.
     * @param hasExtraData true if the buffer contains extra data required for configuration; false otherwise.
     * @return An opaque code representing the flags.
     */
    private static int generate(final boolean isCodecConfig,
                                final boolean isEndOfStream,
                                final boolean hasExtraData)
    {
        int flags = 0;

        if (isCodecConfig) {
            flags |= CODEC_CONFIG_FLAG;
        }

        if (isEndOfStream) {
            flags |= END_OF_STREAM_FLAG;
        }

        if (hasExtraData) {
            flags |= EXTRA_DATA_PRESENT_FLAG;
        }

        return flags;
    }

    /**
     * Gets the buffer flags given the information provided.
     * @param hasExtraData true if the buffer contains extra data required for configuration; false otherwise.
     * @return An opaque code representing the flags.
     */
    public static int getFlags(final boolean hasExtraData) {
        // Never sets end-of-stream or codec config, so the result is only 64 or 0.
        return generate(false, false, hasExtraData);
    }
}
