// Stand-in for the device messaging library's com.dp.framework.HexStreamCodec (no registry serves it).
package com.dp.framework;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * Encodes bytes as lowercase hexadecimal text and decodes such text back.
 */
public class HexStreamCodec {
    private static final char[] DIGITS = "0123456789abcdef".toCharArray();

    public ByteBuffer encode(final ByteBuffer data) {
        final StringBuilder hex = new StringBuilder(data.remaining() * 2);
        while (data.hasRemaining()) {
            final int b = data.get() & 0xff;
            hex.append(DIGITS[b >>> 4]).append(DIGITS[b & 0x0f]);
        }
        return ByteBuffer.wrap(hex.toString().getBytes(StandardCharsets.US_ASCII));
    }

    public ByteBuffer decode(final ByteBuffer hex) {
        if (hex.remaining() % 2 != 0) {
            throw new IllegalArgumentException("Hex text has an odd length");
        }
        final byte[] out = new byte[hex.remaining() / 2];
        for (int i = 0; i < out.length; i++) {
            out[i] = (byte) ((digit(hex.get()) << 4) | digit(hex.get()));
        }
        return ByteBuffer.wrap(out);
    }

    private static int digit(final byte c) {
        final int value = Character.digit((char) c, 16);
        if (value < 0) {
            throw new IllegalArgumentException("Not a hex digit: " + (char) c);
        }
        return value;
    }
}
