/*
 * Reads and writes a TrickplayManifest as one Java-serialized object stored under a fixed file
 * name inside a directory the caller passes in. fetchResultFromDisk turns a missing file and every
 * caught read or deserialization error into the shared EMPTY_MANIFEST, logging each error.
 * persistManifest creates the parent directories and the file when needed, passes a newly created
 * file to the StorageHelper, then writes the object and reports success as a boolean. Both methods
 * use a Guava Closer, so every stream they open is closed even when a step fails. The only state
 * is the injected StorageHelper, which is set once in the constructor.
 */
package com.amazon.avod.playbackclient.trickplay.download;

import com.amazon.avod.acos.StorageHelper;
import com.amazon.avod.util.DLog;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.io.Closer;
import com.google.common.io.Files;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.StreamCorruptedException;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.ThreadSafe;

/**
 * Serializer and deserializer for {@link TrickplayManifest}
 */
@ThreadSafe
public final class TrickplayManifestSerializer {

    /**
     * Both methods resolve this name against their directory argument, so a manifest persisted to
     * one directory is read back by passing that same directory.
     */
    private static final String TRICKPLAY_MANIFEST_FILE_NAME = "manifest.ser";
    private final StorageHelper mStorageHelper;

    public TrickplayManifestSerializer() {
        this(StorageHelper.getInstance());
    }

    @VisibleForTesting
    TrickplayManifestSerializer(@Nonnull final StorageHelper fileSharer) {
        mStorageHelper = Preconditions.checkNotNull(fileSharer, "fileSharer");
    }

    /**
     * Never returns null: a missing file or any caught exception yields EMPTY_MANIFEST, which has
     * no entries, so callers can test isValid() instead of handling errors.
     */
    public TrickplayManifest fetchResultFromDisk(final File trickplayOutputDirectory) {
        final File manifestFile = new File(trickplayOutputDirectory, TRICKPLAY_MANIFEST_FILE_NAME);

        if (!manifestFile.exists()) {
            return TrickplayManifest.EMPTY_MANIFEST;
        }

        final Closer closer = Closer.create();
        try {
            final InputStream fIn = closer.register(new FileInputStream(manifestFile));
            // ObjectInputStream reads the serialization header in its constructor, so a file not
            // written by ObjectOutputStream fails here with StreamCorruptedException.
            final ObjectInputStream oIn = closer.register(new ObjectInputStream(fIn));
            final Object manifestObj = oIn.readObject();
            return (TrickplayManifest) manifestObj;
        } catch (final FileNotFoundException e) {
            // This error is not expected to occur since we should have checked that the file exists above
            DLog.exceptionf(e, "Unexpected IO error. Trickplay manifest file no longer exists.");
        } catch (final StreamCorruptedException e) {
            DLog.exceptionf(e, "File containing trickplay manifest is not a serialized object.");
        } catch (final IOException e) {
            // This handler only sees IOExceptions other than the two subclasses caught above; Java
            // requires the more specific handlers to come first.
            DLog.exceptionf(e, "Encountered IO error trying to read existing trickplay manifest.");
        } catch (final ClassNotFoundException e) {
            DLog.exceptionf(e, "Encountered deserialization error trying to read existing trickplay manifest.");
        } finally {
            try {
                // Closer closes the registered streams in reverse order, ObjectInputStream first,
                // and does so even when readObject threw.
                closer.close();
            } catch (final IOException e) {
                DLog.exceptionf(e, "Failed to close resources.");
            }
        }
        // Reached only after one of the catch blocks has logged an error.
        return TrickplayManifest.EMPTY_MANIFEST;
    }

    public boolean persistManifest(final TrickplayManifest manifest, final File trickplayCacheDir) {
        final Closer closer = Closer.create();
        try {
            try {
                final File serializedManifestFile = new File (trickplayCacheDir, TRICKPLAY_MANIFEST_FILE_NAME);
                // The StorageHelper is only given a newly created file; an existing file is
                // reused, and FileOutputStream truncates it before the new object is written.
                if (!serializedManifestFile.exists()) {
                    Files.createParentDirs(serializedManifestFile);
                    // createNewFile returns false if the file already exists, for example when it
                    // appeared after the check above; that case returns false without writing
                    // anything.
                    if (serializedManifestFile.createNewFile()) {
                        mStorageHelper.shareFile(serializedManifestFile);
                    } else {
                        // We failed to create the manifest file for some reason
                        return false;
                    }
                }

                final OutputStream fOut = closer.register(new FileOutputStream(serializedManifestFile));
                final ObjectOutputStream oOut = closer.register(new ObjectOutputStream(fOut));
                oOut.writeObject(manifest);
            } catch (final Throwable t) {
                // rethrow records the throwable so that close() suppresses its own failures; an
                // IOException then reaches the outer catch, and unchecked exceptions or errors
                // propagate out of the method.
                throw closer.rethrow(t);
            } finally {
                // Closing the ObjectOutputStream flushes its buffer, so a write failure can
                // surface here and still result in false.
                closer.close();
            }
        } catch (final IOException e) {
            DLog.exceptionf(e, "Encountered IO error trying to persist trickplay manifest.");
            return false;
        }
        return true;
    }
}
