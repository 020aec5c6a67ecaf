package com.amazon.cloud9.android.knobs;

import android.os.Bundle;
import android.os.SystemProperties;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.CheckForNull;

/**
 * <p> Knobs are key-value settings. Values set through {@link #initialize}
 * take precedence; otherwise the value is read from SystemProperties. </p>
 * 
 * <p> Because SystemProperties is used as the fallback, one may use the
 * setprop command from the shell to configure these values. </p>
 * 
 * <em> <strong> Note that SystemProperties is not a public API, and thus it
 * could disappear at any time, without warning </strong> </em> 
 */
public class Knobs {

  private static final String LOG_TAG = "AmazonCloud9.Knobs";

  private static final Map<String, String> overrides = new HashMap<String, String>();

  /**
   * Nobody will ever initialize me!
   */
  private Knobs() {
  }

  @CheckForNull
  private static String emptyToNull(@CheckForNull final String string) {
    if (string == null || string.isEmpty()) {
      return null;
    } else {
      return string;
    }
  }

  private static <E> E firstNonNull(@CheckForNull final E first, final E second) {
    return first != null ? first : second;
  }

  public static int get(final String key, final int defaultValue) {
    // Non-numeric text from an override or property throws NumberFormatException; the default is
    // turned into text so it takes the same parsing path.
    return Integer.parseInt(get(key, Integer.toString(defaultValue)));
  }

  public static long get(final String key, final long defaultValue) {
    return Long.parseLong(get(key, Long.toString(defaultValue)));
  }

  /**
   * Fetches the value of the key from the knobs config.
   * 
   * @return the value of the key from the knobs config, or null if it is
   *         missing or empty
   */
  @CheckForNull
  public static String get(final String key) {
    // With an empty default, a missing key and an empty value both come back as null.
    return emptyToNull(get(key, ""));
  }

  /**
   * <p> Fetches the value of the key from the knobs config, or the default
   * value if the key is not defined in the knobs config. </p>
   * 
   * <p> An override set through {@link #initialize} wins; otherwise the value
   * comes from SystemProperties. </p>
   * 
   * @return the value of the key from the knobs config, or the default value if
   *         the key is not defined in the knobs config.
   */
  public static String get(final String key, final String defaultValue) {
    // A key stored as null in overrides reads the same as a missing one and falls through to
    // SystemProperties, while an empty override still wins.
    return firstNonNull(overrides.get(key),
        SystemProperties.get(key, defaultValue));
  }

  public static boolean get(final String key, final boolean defaultValue) {
    // Any text other than "true", ignoring case, parses as false without throwing.
    return Boolean.parseBoolean(get(key, Boolean.toString(defaultValue)));
  }

  /**
   * <p> Loads override values for the knobs from the bundle and logs each
   * of them. </p>
   */
  public static void initialize(final Bundle bundle) {
    // Overrides pile up across calls; keys absent from a later bundle keep their earlier value.
    for (final String key : bundle.keySet()) {
      overrides.put(key, bundle.getString(key));
    }

    for (final String key : bundle.keySet()) {
      Log.i(LOG_TAG, "set " + key + " to " + bundle.getString(key));
    }
  }
}
