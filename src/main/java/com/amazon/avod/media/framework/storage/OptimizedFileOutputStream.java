package com.amazon.avod.media.framework.storage;

import com.amazon.avod.util.DLog;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.lang.reflect.Method;

/**
 * OptimizedFileOutputStream is a FileOutputStream that enables additional optimizations
 * on the stream when they are available.
 *
 * Note:
 * The available optimization flags are found by looking up the corresponding methods
 * by reflection; if a method is missing, the stream behaves like a plain FileOutputStream.
 */
public class OptimizedFileOutputStream extends FileOutputStream {

  /**
   * Looked up once per class load. setFlushBehind(boolean) is not part of the standard
   * FileOutputStream, so this is null where the platform lacks it.
   */
  private static final Method FLUSH_BEHIND_METHOD = getFlushBehindMethod();

  @SuppressFBWarnings(value = "OBL_UNSATISFIED_OBLIGATION", justification = "Wrong bug, we don't actually open any stream here.")
  public OptimizedFileOutputStream(final File file) throws FileNotFoundException {
    super(file);
    // Runs after super has opened the file. Any failure inside is only logged, so this constructor
    // throws only what super throws.
    optionallyEnableOptimization();
  }

  private static Method getFlushBehindMethod() {
    Method result = null;
    try {
      Class<?>[] classParameters = new Class<?>[]{boolean.class};
      result = FileOutputStream.class.getMethod("setFlushBehind", classParameters); //NOPMD
    } catch (Exception e) {
      // Ignore errors but set the variable to null as an indicator of the missing method
      result = null;
    }

    if (result == null) {
      DLog.logf("setFlushBehind not available for FileOutputStream");
    } else {
      DLog.logf("setFlushBehind available for FileOutputStream");
    }

    return result;
  }

  private void optionallyEnableOptimization() {
    if (FLUSH_BEHIND_METHOD != null) {
      try {
        // Enables flush-behind on this stream only; other streams keep their default.
        FLUSH_BEHIND_METHOD.invoke(this, true);
      } catch (Exception e) {
        DLog.exceptionf(e);
      }
    }
  }
}
