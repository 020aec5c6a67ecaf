package com.amazon.avod.graphics.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Decodes image files, reusing a bitmap's memory where it can.
 */
public final class BitmapDecoder {
    private BitmapDecoder() {
    }

    /**
     * Decodes the file into the given bitmap's memory if it is mutable and large enough, else into
     * a new bitmap.
     *
     * @return the decoded bitmap, or null if the file can't be decoded
     */
    @Nullable
    public static Bitmap decodeFile(@Nonnull final String path, @Nullable final Bitmap bitmapToReuse) {
        Preconditions.checkNotNull(path, "path");
        if (bitmapToReuse != null && bitmapToReuse.isMutable() && !bitmapToReuse.isRecycled()) {
            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inMutable = true;
            options.inBitmap = bitmapToReuse;
            try {
                return BitmapFactory.decodeFile(path, options);
            } catch (final IllegalArgumentException e) {
                // The image does not fit the reused bitmap; decode into a new one instead.
                DLog.devf("Could not reuse bitmap for %s: %s", path, e.getMessage());
            }
        }
        return BitmapFactory.decodeFile(path);
    }
}
