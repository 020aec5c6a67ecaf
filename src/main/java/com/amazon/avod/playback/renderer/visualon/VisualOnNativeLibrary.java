/*
 * Names the three native libraries the VisualOn renderer needs and, when initialized, hands the
 * app context to VisualOnInitialization so the libraries are copied from the APK into a library
 * directory that does not already record the current release number. The injected constructor only
 * unwraps the application context and delegates to the second constructor, which stores it.
 */
package com.amazon.avod.playback.renderer.visualon;

import android.content.Context;

import com.amazon.avod.media.framework.MediaSystemSharedContext;
import com.amazon.avod.media.framework.libraries.LoadableNativeLibraryBase;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Lists;

import java.util.List;

import javax.annotation.Nonnull;
import javax.inject.Inject;

/**
 * The native libraries needed by the VisualOn renderer.
 */
public class VisualOnNativeLibrary extends LoadableNativeLibraryBase {
    public static final String NATIVE_RENDERER_LIBRARY = "AIVVisualOnRenderer";
    public static final String PLAY_READY_LIBRARY = "AIVPlayReadyLicensing";
    private static final String NATIVE_VO_ENGINE_LIBRARY = "voOSCEngine";
    /**
     * Application context kept for initialize, which needs it to read the release number asset and
     * locate the APK to copy from.
     */
    private final Context mContext;

 /**
  * Constructs a new instance of {@link VisualOnNativeLibrary}.
  *
  */
 @Inject
 public VisualOnNativeLibrary(@Nonnull final MediaSystemSharedContext context) {
  this(context.getAppContext());
 }

  /**
   * Constructs a new instance of {@link VisualOnNativeLibrary}.
   */
  @VisibleForTesting
  public VisualOnNativeLibrary(@Nonnull final Context context) {
    super();
    mContext = context;
  }

 /**
  * {@inheritDoc}
  */
 @Override
 public List<String> getLibraryNames() {
  // A new mutable list is built on each call, so a caller can change it without affecting later
  // calls; the entries always come in this fixed order.
  return Lists.newArrayList(
      PLAY_READY_LIBRARY,
      NATIVE_VO_ENGINE_LIBRARY,
      NATIVE_RENDERER_LIBRARY);
 }

    /**
     * {@inheritDoc}
     */
    @Override
    public void initialize() {
        // Only copies the libraries when no candidate directory already holds a sentinel matching
        // the app's release number; the boolean outcome is not passed on to the caller.
        VisualOnInitialization.initialize(mContext);
    }
}
