package com.amazon.avod.playback.smoothstream.rubymanifestparser;

/**
 * JNI interface to the native (Ruby) smooth streaming manifest parser. Handles are addresses of
 * native objects; a manifest handle stays valid until {@link #release(long)}, and the handles of
 * its streams, quality levels and protection header live as long as the manifest.
 */
class RubyManifestParserJni {
    /** @return the version of the native library. */
    native String getLibraryVersion();

    /**
     * Parses a manifest held in {@code data}.
     * @return the handle of the parsed manifest, or 0 when parsing failed.
     */
    native long parseBufferModed(byte[] data, int dataLen, int timeoutMs, boolean useNativeMemory);

    /** Frees the native manifest and everything it owns. */
    native void release(long manifestHandle);

    /** @return major version, minor version, duration and time scale, in this order. */
    native long[] getManifestMetaData(long manifestHandle);

    /** @return the handle of the manifest's protection header, or 0 when it has none. */
    native long getProtectionHeaderHandle(long manifestHandle);

    /** @return system ID and encoded protection data, in this order. */
    native String[] getProtectionHeaderMetaData(long headerHandle);

    native int getNumAvailableStreams(long manifestHandle);

    native long getStreamIndexHandleAtIndex(long manifestHandle, int index);

    /** @return language, name, URL and type, in this order. */
    native String[] getStreamIndexMetaData(long streamIndexHandle);

    native int getDisplayWidth(long streamIndexHandle);

    native int getDisplayHeight(long streamIndexHandle);

    native int getNumChunks(long streamIndexHandle);

    /** @return time stamp and duration of the chunk at {@code index}, in this order. */
    native long[] getChunkMetaData(long streamIndexHandle, int index);

    native int getNumQualityLevels(long streamIndexHandle);

    native long getQualityLevelHandleAtIndex(long streamIndexHandle, int index);

    /** @return FourCC and codec private data, in this order. */
    native String[] getQualityLevelStringMetaData(long qualityLevelHandle);

    /**
     * @return bitrate and NAL unit length field, then for audio the audio tag, bits per sample,
     * channels, sample rate and Atmos flag (1 or 0), or for video the maximum width and height.
     */
    native int[] getQualityLevelIntMetaData(long qualityLevelHandle);
}
