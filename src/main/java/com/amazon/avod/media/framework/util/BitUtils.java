package com.amazon.avod.media.framework.util;

/**
 * Static utility class for bitwise operations
 */
public final class BitUtils {

    /**
     * Create a new bit byte.
     *
     * <p>
     * Pull out a selection of bits from the mask at <br>
     * [maskValueOffset, maskValueOffset + numBits], <br>
     * and write them to the lsb of the result <br>
     * from [maskOffset, maskOffset + numBits].
     *
     * For example given:
     *
     * <p>
     * maskValueOFfset = 1 <br>
     * maskOffset = 4 <br>
     * mask = 63 //00111111 <br>
     * numBits = 2 <br>
     *
     * <p>
     * The result will be:
     *
     * <p>
     * 48 //00110000
     *
     * <p>
     * Note: In this example only 2 bits of 1111 were put into the result. <br>
     * The remaining bits at this index in the mask were ignored.
     *
     * @param mask <p>
     * Equivalent to a bit field containing the bits we want to retrieve from the original
     * data. Bits not in the mask will be set to 0.
     *
     * @param maskValueOffset <p>
     * Indicates the first bit loaded into the result byte before applying maskOffset
     *
     * @param maskOffset <p>
     * The offset of the bits selected by the mask.
     *
     * @param numBits <p>
     * The number of bits to read out from the mask.
     *
     * @throws IllegalArgumentException <p>
     * If numBits > 8,<p>
     * maskValueOffset + numBits > 32,<p>
     * OR maskOffset > 7.
     *
     * @return The bit byte with the selection of bit applied.
     */
    public static byte createMaskedByte(final int mask,
                                        final int maskValueOffset,
                                        final int maskOffset,
                                        final int numBits) {
        // Only upper bounds are checked here; each limit keeps its argument within the byte result
        // or the int mask.
        if (numBits > 8) {
            throw new IllegalArgumentException("numBits > 8");
        }
        if (maskValueOffset + numBits > 32) {
            throw new IllegalArgumentException("maskValueOffset + numBits > 32");
        }
        if (maskOffset > 7) {
            throw new IllegalArgumentException("maskOffset > 7");
        }

        // Starts at zero, so every result bit outside [maskOffset, maskOffset + numBits) stays 0.
        byte extractedBits = 0;
        for (int i = 0; i < numBits; i++) {
            // Copies bit (maskValueOffset + i) of mask to bit (maskOffset + i) of the result. For
            // example, mask 10 (1010), maskValueOffset 1, maskOffset 0 and numBits 3 read bits 1,
            // 2 and 3 as 1, 0, 1, giving 5 (101).
            extractedBits |= (((mask & (1 << (maskValueOffset + i))) != 0 ? 1 : 0) << (maskOffset + i));
        }

        return extractedBits;
    }

}
