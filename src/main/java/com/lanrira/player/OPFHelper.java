package com.lanrira.player;

import com.google.android.exoplayer2.Format;

/**
 * Reads the tile layout of a tiled (OPF) stream from its formats. Each video representation of a
 * tiled stream is one tile in one quality group, and its id names both as
 * "qualityGroupName_tileId". Formats whose id has no such form belong to no tile, and give empty
 * names.
 */
@SuppressWarnings("WeakerAccess")
public final class OPFHelper {
    private static final char SEPARATOR = '_';

    private OPFHelper() {
    }

    /**
     * @return the tile id of the format, e.g. "3" for "1080p_3"; "" for a format of no tile.
     */
    public static String getTileId(Format format) {
        final int separator = separatorIndex(format);
        return separator < 0 ? "" : format.id.substring(separator + 1);
    }

    /**
     * @return the quality group name of the format, e.g. "1080p" for "1080p_3"; "" for a format of
     *     no tile.
     */
    public static String getQualityGroupName(Format format) {
        final int separator = separatorIndex(format);
        return separator < 0 ? "" : format.id.substring(0, separator);
    }

    /**
     * The frame rate as a fraction: the NTSC rates 23.976, 29.97 and 59.94 give 24000/1001,
     * 30000/1001 and 60000/1001, other rates rounded rate/1. An unknown rate gives the default 30/1.
     */
    public static RationalNumber getFpsRationalNumber(float frameRate) {
        if (frameRate <= 0) {
            return new RationalNumber(30, 1);
        }
        final int rounded = Math.round(frameRate);
        final float ntsc = rounded * 1000f / 1001f;
        if (rounded != frameRate && Math.abs(frameRate - ntsc) < 0.01f) {
            return new RationalNumber(rounded * 1000, 1001);
        }
        return new RationalNumber(rounded, 1);
    }

    /**
     * The separator must have text on both sides; -1 otherwise.
     */
    private static int separatorIndex(Format format) {
        if (format == null || format.id == null) {
            return -1;
        }
        final int separator = format.id.lastIndexOf(SEPARATOR);
        return separator > 0 && separator < format.id.length() - 1 ? separator : -1;
    }
}
