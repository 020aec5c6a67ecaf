/*
 * Video quality level for DASH streams: every value comes from DashQualityLevel with the same
 * manifest handle and template flag, and the overrides only expose its maximum height, maximum
 * width and HD check through the VideoQualityLevel interface.
 */
package com.amazon.avod.smoothstream.dash;

import com.amazon.avod.content.smoothstream.manifest.VideoQualityLevel;

import javax.annotation.Nonnull;

public class DashVideoQualityLevel extends DashQualityLevel implements VideoQualityLevel {

    public DashVideoQualityLevel(@Nonnull final DashManifestJni manifestJni, final long levelHandle, final boolean isRelative) {
        super(manifestJni, levelHandle, isRelative);
    }

    @Override
    public int getMaxHeight() {
        return super.getMaxHeight();
    }

    @Override
    public int getMaxWidth() {
        return super.getMaxWidth();
    }

    /**
     * Tells if the VideoQualityLevel corresponds to High Definition video
     * @return true if High Definition
     */
    @Override
    public boolean isHD() {
        return super.isHD();
    }

}
