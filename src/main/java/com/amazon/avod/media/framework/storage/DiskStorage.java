package com.amazon.avod.media.framework.storage;

import com.amazon.avod.acos.StorageHelper;
import com.amazon.avod.fileio.DiskFullIOException;
import com.amazon.avod.fileio.DiskIOException;
import com.amazon.avod.fileio.DiskSpaceAwareFileOutputStream;
import com.amazon.avod.fileio.DiskUtils;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.framework.memory.ByteBufferOutputStream;
import com.amazon.avod.playback.perf.Profiler;
import com.amazon.avod.playback.perf.SimpleCounterMetric;
import com.amazon.avod.util.DLog;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.io.ByteStreams;
import com.google.common.io.Closeables;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A convenience class responsible for writing and reading data from disk.
 */
public class DiskStorage {
  /**
   * The buffer size used when opening a stream for a file.
   */
  public static final int STREAM_BUFFER_SIZE_BYTES = 128 * 1024;
  
  private final StorageHelper mStorageHelper;
  
  /**
   * Public constructor for DiskStorage. 
   */
  public DiskStorage() {
    this(StorageHelper.getInstance());
  }
  
  @VisibleForTesting
  DiskStorage(final StorageHelper storageHelper) {
    mStorageHelper = storageHelper;
  }
  
  /**
   * Always throws, so callers never continue past a call to this method. With a cause, its message
   * is appended in parentheses, e.g. "Delete failed for /a/b (Permission denied)". A cause without
   * a message contributes its simple class name instead, e.g. "(EOFException)".
   */
  private void failWithDiskIOException(final String message, @Nullable final IOException cause) throws DiskIOException {
    String finalMessage = message;
    if (cause != null) {
      String causeMessage = cause.getMessage();
      if (causeMessage == null) {
        causeMessage = cause.getClass().getSimpleName();
      }
      finalMessage = String.format(Locale.US, "%s (%s)", message, causeMessage);
    }
    throw new DiskIOException(finalMessage, cause);
  }
  
  /*
   * Checks whether the disk holding the closest existing ancestor of path has any free space left.
   */
  private boolean freeSpaceExists(final File path) {
    // File.getFreeSpace() returns 0 for a path that does not exist yet, so this walks up to the
    // nearest existing ancestor and asks that one instead.
    boolean freeSpaceExists = false;
    File file = path;

    while (file != null) {
      if (file.exists()) {
        freeSpaceExists = file.getFreeSpace() != 0;
        break;
      }
      file = file.getParentFile();
    }

    // A null here means no ancestor exists at all. The result stays false, so callers treat this
    // case as a full disk; it is also counted and logged.
    if (file == null) {
      final String message = String.format(Locale.US, "No existing ancestor directories found: %s", path.getAbsolutePath());
      Profiler.reportCounterMetric(new SimpleCounterMetric("DiskFullCheck-NoExistingAncestorDirectory", ImmutableList.of("Counter", message)));
      DLog.errorf(message);
    }
    
    return freeSpaceExists;
  }

  private InputStream getInputStream(final String pathToFile) throws DiskIOException {
    InputStream inputStream = null;
    try {
      File file = new File(pathToFile);
      inputStream = new BufferedInputStream(new FileInputStream(file), STREAM_BUFFER_SIZE_BYTES);
    } catch (IOException e) {
      // A failure here throws, so the return below only ever hands back an opened stream.
      failWithDiskIOException(String.format(Locale.US, "Could not open stream for file %s", pathToFile), e);
    }
    return inputStream;
  }

  /**
   * Does DiskStorage contain a file for pathToFile?
   * @param pathToFile
   * @return true if disk storage contains a file for pathToFile. 
   */
  public boolean contains(final String pathToFile) {
    File file = new File(pathToFile);
    return file.exists();
  }
  
  /**
   * Delete the file for pathToFile from disk storage if it exists.
   * @param pathToFile
   * @throws DiskIOException when DiskStorage could not delete the file for pathToFile.
   */
  public void delete(@Nonnull final String pathToFile) throws DiskIOException {
    delete(pathToFile, Optional.<DiskUtils.DeletionProgressListener> absent());
  }

  /**
   * Delete the file for pathToFile from disk storage if it exists
   * @param pathToFile
   * @param listener A listener that gets called back when deleting the file. 
   * @throws DiskIOException when DiskStorage could not delete the file for pathToFile. 
   */
  public void delete(@Nonnull final String pathToFile, @Nonnull final Optional<DiskUtils.DeletionProgressListener> listener) throws DiskIOException {
    File file = new File(pathToFile);
    if (!DiskUtils.deleteFile(file, listener)) {
      failWithDiskIOException(String.format(Locale.US, "Delete failed for %s", file.getAbsolutePath()), null);
    }
  }
  
  /**
   * Get the contents of a file in a byte array.
   * @param pathToFile A path that points to a file on disk
   * @return byte[] A byte array with the contents of the file
   * @throws DiskIOException if the file could not be found, or fully read.
   */
  public byte[] getByteArray(final String pathToFile) throws DiskIOException {
    // The array is sized from the file length taken at this moment. If the file shrinks before
    // reading, readFully throws. If it grows, only the first size bytes are read.
    byte[] destination = new byte[getSizeOf(pathToFile)];
    InputStream inputStream = getInputStream(pathToFile);
    try {
      ByteStreams.readFully(inputStream, destination);
    } catch (IOException e) {
      failWithDiskIOException(String.format(Locale.US, "Could not copy to byte array for file %s", pathToFile), e);
    } finally {
      Closeables.closeQuietly(inputStream);
    }
    return destination;
  }

  public List<File> getChildrenOf(final String path) {
    File[] children = new File(path).listFiles();
    // listFiles() returns null when path is not a directory or cannot be read; callers get an
    // empty list instead. That empty list is immutable, while a non-empty result is a mutable
    // copy.
    return children != null ? Lists.newArrayList(children) : Collections.<File> emptyList();
  }
  
  /**
   * Method to retrieve the length of a file in DiskStorage
   * @param pathToFile A path to a file on disk
   * @return the size of the file in bytes.
   * @throws DiskIOException if the file could not be found, or the length does not fit in an int.
   */
  public int getSizeOf(final String pathToFile) throws DiskIOException {
    int size = 0;
    File file = new File(pathToFile);
    if (file.exists()) {
      long length = file.length();
      // Lengths up to Integer.MAX_VALUE (2,147,483,647 bytes) fit the int cast without loss;
      // anything larger is rejected.
      if (length <= Integer.MAX_VALUE) {
        size = (int) length;
      } else {
        failWithDiskIOException(String.format(Locale.US, "File length larger than Integer.MAX_VALUE %s (size: %d)", pathToFile, length), null);
      }
    } else {
      failWithDiskIOException(String.format(Locale.US, "Requested size for non-existent file %s", pathToFile), null);
    }
    // Returns 0 only for an existing, empty file, because every other path throws.
    return size;
  }

  /**
   * Load the contents of a file from disk storage into a {@link ByteBuffer}. Modifies
   * {@code dst}'s position accordingly.
   *
   * @param srcFile A path that points to a file on disk
   * @param dst    the destination byte buffer, not {@code null}
   * @return The number of bytes transferred.
   */
  public int loadToBuffer(final String srcFile, final ByteBuffer dst) throws DiskIOException {
    final InputStream inputStream = getInputStream(srcFile);
    final ByteBufferOutputStream destination = new ByteBufferOutputStream(dst);
    int bytesTransferred = 0;
    try {
      bytesTransferred = (int) ByteStreams.copy(inputStream, destination);
    } catch (final IOException e) {
      failWithDiskIOException(String.format(Locale.US, "Could not copy to byte array for file %s", srcFile), e);
    } finally {
      Closeables.closeQuietly(inputStream);
    }
    return bytesTransferred;
  }

  /**
   * Add a file that comes from the given byte array to this disk storage.
   * @param dst The path where the file will be added
   * @param src A byte array with the content of the file that will be saved
   * @param size The size of the source byte array
   * @throws DiskIOException When the file could not be created at /path.
   * @throws DiskFullIOException 
   * @throws IOException 
   */
  public void putByteArray(final String dst, final byte[] src, final int size) throws DiskIOException, DiskFullIOException, IOException {
    InputStream inputStream = new ByteArrayInputStream(src);
    // Caps the stream at size bytes, so extra bytes in src are never written. If src is shorter
    // than size, the copied count falls short, and putInputStream throws and deletes the file.
    inputStream = ByteStreams.limit(inputStream, size);
    putInputStream(dst, inputStream, size);
  }
  
  /**
   * Add a file that comes from the given input stream. If the add finished successfully the file can  
   * be found at /path.
   * @param dst The path at the disk storage where the file will be added 
   * @param source A {@link InputStream} with the content of the file that will be saved
   * @param size The size of the source stream 
   * @throws DiskIOException When the file could not be created at {@code dst}
   * @throws DiskFullIOException 
   * @throws IOException 
   */
  public void putInputStream(final String dst, final InputStream source, final int size) throws DiskIOException, DiskFullIOException, IOException {
    File file = new File(dst);
    File parent = file.getParentFile();
    if (parent != null && !parent.exists()) {
      // mkdirs() can fail for reasons other than space. The free-space check decides whether to
      // report DiskFullIOException or a plain DiskIOException.
      if (!parent.mkdirs()) {
        boolean diskIsFull = !freeSpaceExists(parent);

        if (diskIsFull) {
          throw new DiskFullIOException(String.format("Can not create path to file because Disk is Full: %s", parent.getAbsolutePath()));
        } else {
          throw new DiskIOException(String.format("Can not create path to file: %s", parent.getAbsolutePath()));
        }
      }
      // Only a parent directory created by this call is shared; an existing parent is left as it
      // is.
      mStorageHelper.shareFile(parent);
    }
    
    if (file.exists()) {
      // Any previous file at dst is removed before writing, so a failed write leaves no file
      // rather than the old one.
      DiskUtils.deleteFile(file);
    }

    DiskSpaceAwareFileOutputStream destination = null;
    try {
      destination = new DiskSpaceAwareFileOutputStream(new OptimizedFileOutputStream(file), file.getAbsolutePath());
      // Shared right after creation, before any content is written.
      mStorageHelper.shareFile(file);
      int numBytesRead = (int) ByteStreams.copy(source, destination);
      // A count that differs from size in either direction counts as a failure. The catch below
      // then deletes the partial file.
      if (numBytesRead != size) {
        throw new IOException(String.format(Locale.US, "Could not copy entire stream to disk, input length: %d bytes copied: %d", size, numBytesRead));
      }
      destination.close();
      destination = null;
    } catch (final IOException e) {
      // Delete any files already written to disk so as not to leave partially written files on disk
      DiskUtils.deleteFile(file);
      throw e;
    } finally {
      // Passing true logs and swallows a close failure, so it cannot replace an exception already
      // being thrown. A null destination is a no-op.
      Closeables.close(destination, true);
    }
  }

  /**
   * Update the file modification time (to the current time) of pathToFile if the file exists. 
   * @param pathToFile A path to the file that will be touched 
   */
  public void touch(@Nonnull final String pathToFile) {
    Preconditions.checkNotNull(pathToFile);
    File file = new File(pathToFile);
    // A missing file is ignored. A failed update is only logged and never thrown.
    if (file.exists()) {
      boolean success = file.setLastModified(TimeSpan.now().getTotalMilliseconds());
      if (!success) {
        DLog.errorf("Could not set last modification time to file %s", file);
      }
    }
  }
}
