package com.amazon.avod.content.smoothstream.storage.singlefile;

import com.amazon.avod.acos.StorageHelper;
import com.amazon.avod.content.ContentException;
import com.amazon.avod.content.backgrounddownload.SingleFileDownloadConfig;
import com.amazon.avod.media.framework.resources.SurgingResourcePool;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;

import javax.annotation.Nonnegative;
import javax.annotation.Nonnull;
import javax.annotation.concurrent.ThreadSafe;
import javax.inject.Provider;

/**
 * A media file implementation which use RandomAccessFile to do file operation.
 */
@ThreadSafe
public class RandomAccessFileBasedMediaFile implements MediaFile {

    /**
     * Each pooled transfer buffer holds 128 * 1024 = 131072 bytes, so put copies a fragment to
     * disk in pieces of at most 131072 bytes per stream read.
     */
    private static final int BUFFER_SIZE_IN_BYTES = 128 * 1024;
    private static final int READ_BUFFER_POOL_INITIAL_SIZE = 2;
    
    /**
     * put reuses buffers from this pool instead of allocating one per fragment; the pool starts
     * with two.
     */
    private final SurgingResourcePool<byte[]> mBufferPool = new ReadBufferPool(READ_BUFFER_POOL_INITIAL_SIZE);
    
    private final RandomAccessFile mRandomAccessFile;
    
    @VisibleForTesting
    RandomAccessFileBasedMediaFile(@Nonnull final RandomAccessFile randomAccessFile) {
        mRandomAccessFile = Preconditions.checkNotNull(randomAccessFile, "randomAccessFile");
    }
    
    /**
     * Creates a new instance of {@link RandomAccessFileBasedMediaFile}.
     *
     * @param filePath The path of the file to access or create.
     * @param fileSizeBytes The size (in bytes) of the file. When the faster SD card download feature is enabled and
     *                      the file is not on the SD card, the file length is set to this size if it differs.
     */
    public static RandomAccessFileBasedMediaFile newInstance(@Nonnull final String filePath, @Nonnegative
        final long fileSizeBytes, StorageHelper storageHelper) throws IOException {
        Preconditions.checkNotNull(filePath, "filePath");
        Preconditions.checkArgument(fileSizeBytes >= 0, "file size should not be negative");
        final File mediaFile = new File(filePath);
        final File parentFolder = mediaFile.getParentFile();
        if (!parentFolder.exists()) {
            if (!parentFolder.mkdirs()) {
                throw new IOException("Cannot create parent folder(s)");
            }
        }

        final RandomAccessFile raf = new RandomAccessFile(mediaFile, "rw");
        try {
            File fragmentFile = new File(filePath);

            // We should not attempt to set the length in the following two situations:
            // 1. The feature is not enabled.
            // 2. This fragment file is on SD card and we have a valid external folder defined.
            final boolean isFileOnSdCard =
                storageHelper.getExternalDownloadDir().isPresent() &&
                    fragmentFile.getCanonicalPath().startsWith(storageHelper.getExternalDownloadDir().get().getCanonicalPath());
            // The file length is changed only when the config flag is on and the file is outside the
            // external download directory. Canonical paths are compared so that relative segments or
            // links do not hide that the file is under that directory.
            if (SingleFileDownloadConfig.getInstance().getFasterSdCardDownload() && !isFileOnSdCard) {
                final long currentFileLength = raf.length();
                if (fileSizeBytes != currentFileLength) {
                    // Pre-allocate the file unless it already has the expected size.
                    raf.setLength(fileSizeBytes);
                }
            }
            storageHelper.shareFile(mediaFile);
        } catch (final IOException e) {
            try {
                raf.close();
            } catch (final IOException closeException) {
                // The original failure is the one reported.
            }
            throw e;
        }
        return new RandomAccessFileBasedMediaFile(raf);
    }
    
    @Override
    public void close() throws IOException {
        // This is the same monitor that get and put take, so closing cannot fall between another
        // thread's seek and its read or write.
        synchronized (mRandomAccessFile) {
            mRandomAccessFile.close();
        }
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public ByteBuffer get(final ByteRange range) throws IOException {
        // The range size must fit in an int. readFully throws EOFException if the file ends before
        // start + size.
        final ByteBuffer buffer = ByteBuffer.allocate((int)(range.getSizeBytes()));
        final byte[] bufferArray = buffer.array();
        // The seek and the read must share one lock, or another thread's seek could move the file
        // pointer between them.
        synchronized (mRandomAccessFile) {
            mRandomAccessFile.seek(range.getStart());
            mRandomAccessFile.readFully(bufferArray);
        }
        return buffer;
    }
    
    @Override
    public void put(final InputStream inputStream, final ByteRange range) throws IOException, ContentException {
        long currentOffset = range.getStart();
        int bytesRemaining = (int) range.getSizeBytes();
        
        final byte[] transferBuffer = mBufferPool.requestResource();
        try {
            int actualRead = inputStream.read(transferBuffer);
            while (actualRead != -1) {

                // The lock is held per piece, not per fragment, so puts to other ranges can
                // interleave. That is why each piece seeks to its own offset again.
                synchronized (mRandomAccessFile) {
                    mRandomAccessFile.seek(currentOffset);
                    try {
                        mRandomAccessFile.write(transferBuffer, 0, actualRead);
                    } catch (final IOException exception) {
                        // Any write failure is reported as DISK_FULL.
                        throw new ContentException(ContentException.ContentError.DISK_FULL, exception);
                    }
                    bytesRemaining -= actualRead;
                    currentOffset += actualRead;
                }

                actualRead = inputStream.read(transferBuffer);
            }
            
            // A stream shorter or longer than the range fails here, after everything read has
            // already been written to the file.
            if (bytesRemaining != 0) {
                throw new IOException(String.format("Could not write the whole fragment into file."));
            }
        } finally {
            // The buffer goes back to the pool on every path, including exceptions.
            mBufferPool.releaseResource(transferBuffer);
        }
    }

    // ----------------------------------------------------------------------
    // Private classes
    // ----------------------------------------------------------------------
    private static class ReadBufferPool extends SurgingResourcePool<byte[]> {

        public ReadBufferPool(int initialCapacity_) {
            super(initialCapacity_, new Provider<byte[]>() {
                @Override
                public byte[] get() {
                    return new byte[BUFFER_SIZE_IN_BYTES];
                }
            });
        }
    }
}
