package com.amazon.avod.fileio;

import com.google.common.base.Preconditions;

import java.io.File;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.annotation.Nonnull;

/**
 * Writes to a file's output stream; a write that fails while the file's disk has no room left
 * fails with a {@link DiskFullIOException} instead of the plain {@link IOException}.
 */
public class DiskSpaceAwareFileOutputStream extends FilterOutputStream {
    private final String mPath;

    /**
     * @param outputStream the stream of the file
     * @param path the file's path, whose disk is checked for room when a write fails
     */
    public DiskSpaceAwareFileOutputStream(@Nonnull final OutputStream outputStream, @Nonnull final String path) {
        super(Preconditions.checkNotNull(outputStream, "outputStream"));
        mPath = Preconditions.checkNotNull(path, "path");
    }

    @Override
    public void write(final int b) throws IOException {
        try {
            out.write(b);
        } catch (final IOException e) {
            throw diskFullOr(e, 1);
        }
    }

    @Override
    public void write(@Nonnull final byte[] buffer, final int offset, final int length) throws IOException {
        try {
            out.write(buffer, offset, length);
        } catch (final IOException e) {
            throw diskFullOr(e, length);
        }
    }

    @Override
    public void flush() throws IOException {
        try {
            out.flush();
        } catch (final IOException e) {
            throw diskFullOr(e, 0);
        }
    }

    @Nonnull
    private IOException diskFullOr(@Nonnull final IOException writeFailure, final long bytesRequested) {
        final File directory = new File(mPath).getAbsoluteFile().getParentFile();
        if (directory == null || !directory.exists()) {
            return writeFailure;
        }
        final long bytesAvailable = DiskUtils.getDiskSpace(directory.getAbsolutePath());
        if (bytesAvailable > bytesRequested) {
            return writeFailure;
        }
        final DiskFullIOException diskFull = new DiskFullIOException(bytesRequested, bytesAvailable,
                String.format("Disk full while writing %s: %s", mPath, writeFailure.getMessage()));
        diskFull.initCause(writeFailure);
        return diskFull;
    }
}
