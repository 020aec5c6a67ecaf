package com.amazon.avod.drm.playready;

import android.util.Base64;

import com.amazon.avod.util.DLog;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A PlayReady header object, as carried (base64 encoded) in the manifests as the DRM asset id: a
 * little-endian length and record count, then records of which type 1 holds the rights management
 * header, an UTF-16LE XML document naming the content key id (KID).
 */
public class PlayReadyHeader {
    private static final int RIGHTS_MANAGEMENT_RECORD = 1;
    private static final int KEY_ID_LENGTH = 16;
    private static final Charset UTF_16LE = Charset.forName("UTF-16LE");
    /** KID given as attribute (header versions 4.1 and later). */
    private static final Pattern KID_ATTRIBUTE = Pattern.compile("<KID\\b[^>]*\\bVALUE=\"([^\"]+)\"");
    /** KID given as element text (header version 4.0). */
    private static final Pattern KID_ELEMENT = Pattern.compile("<KID>\\s*([^<\\s]+)\\s*</KID>");

    private final String mBase64;
    private final byte[] mKeyId;

    private PlayReadyHeader(@Nonnull final String base64, @Nonnull final byte[] keyId) {
        mBase64 = base64;
        mKeyId = keyId;
    }

    /**
     * Parses a base64 encoded PlayReady header object.
     *
     * @param base64 the encoded header.
     * @return the header, or null when the text is not a PlayReady header naming a 16-byte key id.
     */
    @Nullable
    public static PlayReadyHeader fromBase64(@Nullable final String base64) {
        if (base64 == null) {
            return null;
        }
        try {
            final ByteBuffer buffer = ByteBuffer.wrap(Base64.decode(base64, Base64.DEFAULT)).order(ByteOrder.LITTLE_ENDIAN);
            final long objectLength = buffer.getInt() & 0xFFFFFFFFL;
            if (objectLength != buffer.capacity()) {
                DLog.warnf("PlayReady header length %s does not match its %s bytes", objectLength, buffer.capacity());
                return null;
            }
            final int recordCount = buffer.getShort() & 0xFFFF;
            for (int i = 0; i < recordCount; i++) {
                final int recordType = buffer.getShort() & 0xFFFF;
                final int recordLength = buffer.getShort() & 0xFFFF;
                final byte[] record = new byte[recordLength];
                buffer.get(record);
                if (recordType == RIGHTS_MANAGEMENT_RECORD) {
                    final String xml = new String(record, UTF_16LE);
                    final byte[] keyId = findKeyId(xml);
                    return keyId == null ? null : new PlayReadyHeader(base64, keyId);
                }
            }
            DLog.warnf("PlayReady header holds no rights management record");
        } catch (final IllegalArgumentException | java.nio.BufferUnderflowException e) {
            DLog.warnf("Not a PlayReady header: %s", e.getMessage());
        }
        return null;
    }

    @Nullable
    private static byte[] findKeyId(@Nonnull final String xml) {
        Matcher matcher = KID_ATTRIBUTE.matcher(xml);
        if (!matcher.find()) {
            matcher = KID_ELEMENT.matcher(xml);
            if (!matcher.find()) {
                return null;
            }
        }
        final byte[] keyId = Base64.decode(matcher.group(1), Base64.DEFAULT);
        return keyId.length == KEY_ID_LENGTH ? keyId : null;
    }

    /**
     * @return the header object, base64 encoded as it was given.
     */
    @Nonnull
    public String asBase64() {
        return mBase64;
    }

    /**
     * @return the key id as it is written in the header: base64 of its 16 bytes.
     */
    @Nonnull
    public String getKeyIdBase64() {
        return Base64.encodeToString(mKeyId, Base64.NO_WRAP);
    }

    /**
     * @return the key id as a GUID string. PlayReady stores the first three GUID fields
     * little-endian, so they are reversed here.
     */
    @Nonnull
    public String getKeyIDAsString() {
        final ByteBuffer le = ByteBuffer.wrap(mKeyId).order(ByteOrder.LITTLE_ENDIAN);
        final int data1 = le.getInt();
        final int data2 = le.getShort() & 0xFFFF;
        final int data3 = le.getShort() & 0xFFFF;
        final StringBuilder result = new StringBuilder(String.format(Locale.US, "%08x-%04x-%04x-", data1, data2, data3));
        for (int i = 8; i < KEY_ID_LENGTH; i++) {
            if (i == 10) {
                result.append('-');
            }
            result.append(String.format(Locale.US, "%02x", mKeyId[i]));
        }
        return result.toString();
    }

    /**
     * @return the URI under which the DRM framework stores the license of this header.
     */
    @Nonnull
    public String getPlayreadyUriFromHeader() {
        return String.format(Locale.US, "playready://%s.playready", mBase64);
    }

    /**
     * @return the URI naming the license of this header's key id, as used to remove it.
     */
    @Nonnull
    public String getPlayreadyUriFromKeyID() {
        return String.format(Locale.US, "playready://%s.playready", getKeyIdBase64());
    }

    @Override
    public String toString() {
        return "PlayReadyHeader[KID " + getKeyIDAsString() + "]";
    }
}
