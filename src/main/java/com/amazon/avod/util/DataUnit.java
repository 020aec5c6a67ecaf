package com.amazon.avod.util;

/**
 * {@link DataUnit} defines set of different units for information content (data) and contains
 * utilities to convert different measurements of data into desired unit.
 */
public enum DataUnit {
    /**
     * Smallest unit for measuring information content.
     */
    BITS (1),
    BYTES (8),
    /**
     * This unit is decimal, unlike the byte units, which use 1024: one kilobit is 1000 bits.
     */
    KILOBITS (1000),
    KILOBYTES (8 * 1024),
    /**
     * Math.pow returns a double, and the cast is exact for these powers of two. GIGABYTES is
     * 8,589,934,592 bits, beyond int range, so mBits is a long.
     */
    MEGABYTES (8 * (long) Math.pow(1024L, 2)), // 8 * 1024^2
    GIGABYTES (8 * (long) Math.pow(1024L, 3)); // 8 * 1024^3

    long mBits;

    private DataUnit(final long bits) {
        mBits = bits;
    }

    /**
     * @param bytes
     *            Amount of data in this unit
     * @return Returns number of bits that corresponds to the given amount.
     */
    public long toBits(final float bytes) {
        // The product is computed in float, so large results lose precision past 24 significant
        // bits. The cast truncates toward zero.
        return (long) (mBits * bytes);
    }

    /**
     * @param unitBytes
     *            Amount of data in this unit
     * @return Returns number of bytes that corresponds to the given amount.
     */
    public long toBytes(final float unitBytes) {
        final long dataBits = toBits(unitBytes);
        // Integer division truncates, so BITS.toBytes(12) gives 1.
        return (dataBits / BYTES.mBits);
    }

    /**
     * @param unitBytes
     *            Amount of data in this unit
     * @return Returns number of Gigabytes that corresponds to the given amount.
     */
    public float toGigaBytes(final float unitBytes) {
        final long dataBits = toBits(unitBytes);
        return (float) dataBits / GIGABYTES.mBits;
    }

    /**
     * @param bits
     *            Amount of data in this unit
     * @return Returns number of Kilobits that corresponds to the given amount.
     */
    public float toKiloBits(final float bits) {
        final long dataBits = toBits(bits);
        // BYTES.toKiloBits(125) gives 1000 bits / 1000 = 1.0.
        return (float) dataBits / KILOBITS.mBits;
    }

    /**
     * @param unitBytes
     *            Amount of data in this unit
     * @return Returns number of Kilobytes that corresponds to the given amount.
     */
    public float toKiloBytes(final float unitBytes) {
        final long dataBits = toBits(unitBytes);
        return (float) dataBits / KILOBYTES.mBits;
    }

    /**
     * @param unitBytes
     *            Amount of data in this unit
     * @return Returns number of megabytes that corresponds to the given amount.
     */
    public float toMegaBytes(final float unitBytes) {
        final long dataBits = toBits(unitBytes);
        return (float) dataBits / MEGABYTES.mBits;
    }
}
