package com.amazon.avod.graphics.disk;

import android.graphics.Bitmap;

import com.amazon.avod.util.DLog;

import java.io.File;

import javax.annotation.Nonnull;
import javax.inject.Inject;

/**
 * Loads thumbnail images from disk.
 */
public class ThumbnailLoader {
    private final BitmapFileWriter mBitmapFileWriter;
    private final BitmapFileReader mBitmapFileReader;

    @Inject
    public ThumbnailLoader() {
        mBitmapFileWriter = new BitmapFileWriter();
        mBitmapFileReader = new BitmapFileReader();
    }

    /**
     * Persists the given image to a file. This method assumes the download logic has been handled by an external party,
     * by passing the downloaded bitmap to this method. The bitmap will be transferred into a file on disk.
     *
     * @param downloadedBitmap The bitmap downloaded from the product's image url, to be converted into a file
     * @return file on disk containing the downloaded bitmap, otherwise null.
     */
    public File ensureImageFileExists(@Nonnull final String filepath, @Nonnull final Bitmap downloadedBitmap) {
        DLog.devf("Writing image file %s", filepath);
        // The write result is ignored. The return only shows whether some file is at the path
        // afterwards. This may be an older file if the write failed before replacing it.
        mBitmapFileWriter.writeToFile(filepath, downloadedBitmap, true);
        return getImageFileIfExists(filepath);
    }

    /**
     *
     * @return reference to image file if it exists on disk. Otherwise, returns null.
     */
    public File getImageFileIfExists(@Nonnull final String filepath) {
        File imageFile = new File(filepath);
        return imageFile.exists() ? imageFile : null;
    }

    /**
     * If a file exists at the given filepath, retrieves and returns it as a bitmap.
     */
    public Bitmap loadImageFromDisk(final String filepath) {
        // Returns null for a null path, a missing file, a failed decode or a gray-cornered image.
        // A new bitmap is allocated each call.
        return mBitmapFileReader.readFromFile(filepath);
    }

}
