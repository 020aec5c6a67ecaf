package com.amazon.avod.media.framework.storage;

import android.content.Context;
import android.os.storage.StorageManager;

import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;

import java.io.File;
import java.io.FileNotFoundException;
import java.lang.reflect.Method;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.ThreadSafe;

/**
 * This class allows the tmpfs device corresponding to the path parameter to be mounted
 * using the storage manager, if the caller has permission to do so.
 * 
 * The tmpfs functions are looked up on the storage manager by reflection. If they are
 * not available, this class won't do anything.
 * 
 * Note:
 * There is an assumption that only one path can be mounted as a tmpfs.
 * 
 */
@ThreadSafe
public class InMemoryMountedFolder {

  /**
   * Guards mPathIsMounted and mPath, so mount and unmount never interleave.
   */
  private final Object mSyncObject = new Object();
  private boolean mPathIsMounted = false;
  private String mPath;

  private final StorageManager mStorageManager;
  /**
   * Resolved once when the class loads. If the platform's StorageManager lacks the method, this is
   * null and mount/unmount do nothing.
   */
  private static final Method MOUNT_TMPFS_METHOD = getMountTmpfsMethod();
  private static final Method UNMOUNT_TMPFS_METHOD = getUnmountTmpfsMethod();

  /**
   * Create a new instance of InMemoryMountedFolder and retrieve the storage manager.
   * @param context The context of the caller
   */
  public InMemoryMountedFolder(@Nonnull final Context context) {
    Preconditions.checkNotNull(context);

    DLog.logf("Retrieving the storage manager from storage service");
    // May be null. Every later mount/unmount call is then a no-op.
    mStorageManager = (StorageManager)context.getSystemService(Context.STORAGE_SERVICE);
    if (mStorageManager == null) {
      DLog.warnf("Failed to retrieve an instance of the storage manager. Tmpfs optimization is not supported or disabled");
    } else {
      DLog.logf("Successfully retrieved an instance of the storage manager");
    }
  }

  private static void ensurePathExists(final String path) throws FileNotFoundException {
    File f = new File(path);
    final boolean fileExists = f.exists();
    if (!fileExists) {
      final boolean success = f.mkdirs();
      if (!success) {
        final String errorMessage = String.format("Could not create all subdirectories for %s", path);
        DLog.errorf(errorMessage);
        // Thrown into mount's catch, where it is only logged.
        throw new FileNotFoundException(errorMessage);
      }
    }
  }

  private static Method getMountTmpfsMethod() {
    Method result = null;
    try {
      Class<?>[] classParameters = new Class<?>[]{String.class, int.class};
      result = StorageManager.class.getMethod("mountTmpfs", classParameters); //NOPMD
    } catch (Exception e) {
      // Ignore errors but set the variable to null as an indicator of the missing method
      result = null;
    }

    if (result == null) {
      DLog.logf("Function mountTmpfs not available for InMemoryMappedFolder");
    } else {
      DLog.logf("Function mountTmpfs available for InMemoryMappedFolder");
    }

    return result;
  }

  private static Method getUnmountTmpfsMethod() {
    Method result = null;
    try {
      Class<?>[] classParameters = new Class<?>[]{String.class};
      result = StorageManager.class.getMethod("unMountTmpfs", classParameters); //NOPMD
    } catch (Exception e) {
      // Ignore errors but set the result to null as an indicator of the missing method
      result = null;
    }

    if (result == null) {
      DLog.logf("Function unMountTmpfs not available for InMemoryMappedFolder");
    } else {
      DLog.logf("Function unMountTmpfs available for InMemoryMappedFolder");
    }

    return result;
  }

  /**
   * Mount a tmpfs device corresponding to the path for this instance using the storage manager,
   * if the functions are accessible and if this application has permissions for executing them.
   *
   * @param sizeMb The size of the tmpfs in megabytes.
   * @param path The path where the tmpfs filesystem will be mounted.
   */
  public void mount(@Nonnull final String path, final int sizeMb) {

    synchronized (mSyncObject) {
      // Only one path is mounted at a time: while mounted, further calls are ignored, even for a
      // different path. The argument checks below run only when a mount is actually attempted.
      if (mStorageManager != null && MOUNT_TMPFS_METHOD != null && !mPathIsMounted) {
        mPath = Preconditions.checkNotNull(path, "path");
        Preconditions.checkArgument(sizeMb > 0, "size_mb");

        try {
          ensurePathExists(path);
          MOUNT_TMPFS_METHOD.invoke(mStorageManager, path, sizeMb);
        } catch (Exception e) {
          DLog.exceptionf(e);
        }

        // Set even when creating the path or the invocation failed, so the next mount is ignored
        // until unmount runs.
        mPathIsMounted = true;
      }
    }
  }

  /**
   * Un-mount a tmpfs device corresponding to the path for this instance using the storage manager,
   * if the functions are accessible and if either this application has permissions for executing
   * them or the path is accessible by the caller.
   */
  public void unmount() {

    synchronized (mSyncObject) {
      if (mStorageManager != null && UNMOUNT_TMPFS_METHOD != null && mPathIsMounted) {
        // Holds whenever mPathIsMounted is true, since mount sets mPath before setting the flag.
        Preconditions.checkState(mPath != null, "path");

        try {
          UNMOUNT_TMPFS_METHOD.invoke(mStorageManager, mPath);
        } catch (Exception e) {
          DLog.exceptionf(e);
        }

        // Cleared even when the invocation threw, so a new mount can be attempted afterwards.
        mPathIsMounted = false;
      }
    }
  }

}
