package com.amazon.avod.graphics.disk;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.amazon.avod.graphics.util.BitmapDecoder;
import com.amazon.avod.perf.Profiler;
import com.amazon.avod.perf.TraceKey;
import com.amazon.avod.util.DLog;

import java.io.File;
import java.util.Arrays;
import java.util.List;

/**
 * Abstraction for reading images from disk.
 */
public class BitmapFileReader {

    // Check for common "missing image" color values to catch images that aborted download
    private static final List<Integer> INCOMPLETE_COLORS = Arrays.asList(
            Color.rgb(132, 130, 132),
            Color.rgb(128, 128, 128));

    /**
     * Returns false only when every checked pixel matches one of INCOMPLETE_COLORS. The block side
     * is min(height, width, 16), so a 10x40 bitmap checks 10x10 = 100 pixels. A zero-sized bitmap
     * checks nothing and counts as incomplete.
     */
    private static boolean isBitmapComplete(final Bitmap bitmap) {
        final int height = bitmap.getHeight();
        final int width = bitmap.getWidth();
        final int pixelCheck = Math.min(Math.min(height, width), 16);

        // Read the bottom-right block of up to 16x16 pixels.
        // If any pixel is not a common "incomplete color", the image is complete.
        for (int col = 1; col <= pixelCheck; col++) {
            for (int row = 1; row <= pixelCheck; row++) {
                // Offsets start at 1 so width - col and height - row stay within 0..width-1 and
                // 0..height-1.
                if (!INCOMPLETE_COLORS.contains(bitmap.getPixel(width - col, height - row))) {
                    return true;
                }
            }
        }
        DLog.warnf("BitmapCache detected an incomplete image.");
        return false;
    }

    /**
     * Determines if the image file exists.
     */
    public boolean doesFileExist(final String filepath) {
        if (filepath == null) {
            return false;
        }
        final File file = new File(filepath);

        return file.exists();
    }

    /**
     * Loads an image from disk. Allocates the memory required when loading the image and returns the bitmap.
     */
    public Bitmap readFromFile(final String filepath) {
        return readFromFile(filepath, null);
    }

    /**
     * Loads an image from disk. Reuses memory if passed a non-null bitmap to load it into.
     */
    public Bitmap readFromFile(final String filepath, final Bitmap bitmapToReuse) {
        if (filepath == null) {
            DLog.warnf("No file path provided, no bitmap available.");
            return null;
        }
        // The trace ends in finally, so it closes on every return path, including the early nulls.
        final TraceKey traceKey = Profiler.beginTrace(Profiler.TraceLevel.INFO, "Bitmap:ReadFromFile");
        try {
            final File file = new File(filepath);
            if (!file.exists()) {
                DLog.devf("Image file does not exist: %s", filepath);
                return null;
            }

            final Bitmap bitmap;
            bitmap = BitmapDecoder.decodeFile(file.getAbsolutePath(), bitmapToReuse);

            // An image whose corner is all placeholder gray is treated like a failed decode, so
            // callers get null in both cases.
            if (bitmap == null || !isBitmapComplete(bitmap)) {
                DLog.errorf("Unable to decode file at %s, or file was removed.",
                        DLog.maskString(filepath));
                return null;
            }
            return bitmap;
        } finally {
            Profiler.endTrace(traceKey);
        }
    }
}
