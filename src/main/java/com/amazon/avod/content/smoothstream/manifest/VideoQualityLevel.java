package com.amazon.avod.content.smoothstream.manifest;

/**
 * A video encoding, with its picture size.
 */
public interface VideoQualityLevel extends QualityLevel {
    int getMaxHeight();

    int getMaxWidth();

    boolean isHD();
}
