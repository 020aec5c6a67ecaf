package com.amazon.avod.content.backgrounddownload;

import com.amazon.avod.content.ContentException;
import com.amazon.avod.content.smoothstream.storage.singlefile.ByteRange;
import com.amazon.avod.content.smoothstream.storage.singlefile.MediaFile;
import com.amazon.avod.media.downloadservice.SaveCallback;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.io.InputStream;

import javax.annotation.Nonnull;

/**
 * Saves the body of a ranged download request into its byte range of a media file.
 */
class SingleFileSaveCallback implements SaveCallback {
    private final MediaFile mMediaFile;
    private final ByteRange mByteRange;

    SingleFileSaveCallback(@Nonnull final MediaFile mediaFile, @Nonnull final ByteRange byteRange) {
        mMediaFile = Preconditions.checkNotNull(mediaFile, "mediaFile");
        mByteRange = Preconditions.checkNotNull(byteRange, "byteRange");
    }

    /**
     * A failure to read the body or to write the file is reported as a disk error.
     */
    @Override
    public void save(final InputStream inputStream, final int size) throws ContentException {
        try {
            mMediaFile.put(inputStream, mByteRange);
        } catch (final IOException e) {
            throw new ContentException(ContentException.ContentError.DISK_ERROR, e);
        }
    }
}
