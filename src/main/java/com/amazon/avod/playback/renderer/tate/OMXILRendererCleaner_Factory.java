/*
 * Supplies cleaners for dependency injection: a single shared factory whose get builds a new
 * OMXILRendererCleaner on every call.
 */
package com.amazon.avod.playback.renderer.tate;

import dagger.internal.Factory;

public final class OMXILRendererCleaner_Factory implements Factory<OMXILRendererCleaner> {
  private static final OMXILRendererCleaner_Factory INSTANCE = new OMXILRendererCleaner_Factory();

  public static Factory<OMXILRendererCleaner> create() {
    return INSTANCE;
  }

  @Override
  public OMXILRendererCleaner get() {
    return new OMXILRendererCleaner();
  }
}
