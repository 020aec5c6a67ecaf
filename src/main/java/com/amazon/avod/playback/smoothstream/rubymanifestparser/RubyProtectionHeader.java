package com.amazon.avod.playback.smoothstream.rubymanifestparser;

import com.amazon.avod.playback.smoothstream.ProtectionHeader;

/**
 * A {@code ProtectionHeader} implemented using {@code RubyManifestParser}.
 */
class RubyProtectionHeader implements ProtectionHeader {

    /** System ID. */
    private final String mSystemID;

    /** Encoded protection Data. */
    private final String mEncodedProtectionData;

    /**
     * Constructor.
     *
     * @param systemId system ID
     * @param encodedProtectionData Encoded protection Data
     */
    RubyProtectionHeader(final String systemId, final String encodedProtectionData) {
        // Values are stored exactly as the native side returned them; nothing here rejects null.
        mSystemID = systemId;
        mEncodedProtectionData = encodedProtectionData;
    }

    @Override
    public String getEncodedProtectionData() {
        return mEncodedProtectionData;
    }

    @Override
    public String getSystemID() {
        return mSystemID;
    }

    /**
     * Construct a {@link ProtectionHeader} object from a handle pointing to a {@link ProtectionHeader} object in Ruby.
     *
     * @param headerHandle
     *     handle to a native ProtectionHeader object
     * @param jni
     *     JNI interface to Ruby
     * @return a new {@code ProtectionHeader} instance backed by the native object
     */
    static ProtectionHeader newProtectionHeaderFromHandle(final long headerHandle, final RubyManifestParserJni jni) {

        // Layout by position: 0 system ID, 1 encoded protection data. Both are copied out
        // immediately, so the header keeps no reference to the native handle.
        final String[] headerMetaData = jni.getProtectionHeaderMetaData(headerHandle);

        return new RubyProtectionHeader(headerMetaData[0], headerMetaData[1]);
    }
}
