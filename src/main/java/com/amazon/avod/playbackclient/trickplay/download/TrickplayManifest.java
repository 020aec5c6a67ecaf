package com.amazon.avod.playbackclient.trickplay.download;

import android.annotation.TargetApi;
import android.graphics.BitmapFactory;

import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;

import java.io.Serializable;
import java.util.NavigableMap;
import java.util.TreeMap;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.NotThreadSafe;

/**
 * A manifest maps a set of timecodes to the image files that should be shown as trickplay tiles
 * at those presentation times during playback.
 *
 * Note on Timecodes: Timecodes indicate at what presentation time the contents of the associated
 * image file should be drawn. Timecodes must be unique within a manifest.
 */
@TargetApi(9)
public final class TrickplayManifest implements Serializable {

    /**
     * Changing this value makes manifest files already written by persistManifest unreadable;
     * fetchResultFromDisk then returns EMPTY_MANIFEST.
     */
    private static final long serialVersionUID = 8200166535460738963L;
    /** Used to indicate that the associated value has not yet been set */
    private static final int INVALID_VALUE = -1;

    /**
     * Shared instance that never receives entries, so isValid() is always false for it.
     */
    public static final TrickplayManifest EMPTY_MANIFEST = new TrickplayManifest();

    private int mImageHeight = INVALID_VALUE;
    private int mImageWidth = INVALID_VALUE;
    private final NavigableMap<Long, String> mTimecodeToFilepathMap = Maps.newTreeMap();

    private TrickplayManifest() { }

    /**
     * Only the first tile (lowest timecode) is measured, and its size is taken for the whole
     * manifest. With no entries both dimensions stay INVALID_VALUE.
     */
    private void determineImageDimensions() {
        if (!mTimecodeToFilepathMap.isEmpty()) {
            String filepath = mTimecodeToFilepathMap.firstEntry().getValue();
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Reads the header only; no pixels are allocated. If the file can't be decoded, the
            // out fields are -1 and isValid() fails.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(filepath, options);
            mImageWidth = options.outWidth;
            mImageHeight = options.outHeight;
        }
    }

    /**
     * A repeated timecode replaces the earlier file path.
     */
    private void put(final long timecode, final String filepath) {
        mTimecodeToFilepathMap.put(timecode, filepath);
    }

    public int getImageHeight() {
        return mImageHeight;
    }

    public int getImageWidth() {
        return mImageWidth;
    }

    /**
     * Returns a copy, so callers can't change the manifest's entries.
     */
    public NavigableMap<Long, String> getTimecodeToFilepathMap() {
        return new TreeMap<>(mTimecodeToFilepathMap);
    }

    public boolean isValid() {
        return !mTimecodeToFilepathMap.isEmpty() && mImageWidth > 0 && mImageHeight > 0;
    }

    /**
     * Builder which ensures the immutability of {@link TrickplayManifest}
     *
     * This builder is <strong>not thread safe</strong>!
     */
    @NotThreadSafe
    public static class Builder {

        private TrickplayManifest mManifest = new TrickplayManifest();

        public TrickplayManifest build() {
            // Dimensions are measured once, at build time, from the files present on disk then.
            mManifest.determineImageDimensions();
            TrickplayManifest manifest = mManifest;
            // Starts a fresh instance so later puts on this builder can't change the manifest
            // already returned.
            mManifest = new TrickplayManifest();
            return manifest;
        }

        public Builder putFileAtTimecode(final long timecode, @Nonnull final String filepath) {
            Preconditions.checkNotNull(filepath);
            mManifest.put(timecode, filepath);
            return this;
        }
    }
}
