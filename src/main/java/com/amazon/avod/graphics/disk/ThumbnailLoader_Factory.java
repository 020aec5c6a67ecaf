/*
 * Dagger factory that hands out one shared static instance, and each get() call builds a new
 * ThumbnailLoader through its no-argument constructor.
 */
package com.amazon.avod.graphics.disk;

import dagger.internal.Factory;

public final class ThumbnailLoader_Factory implements Factory<ThumbnailLoader> {
  private static final ThumbnailLoader_Factory INSTANCE = new ThumbnailLoader_Factory();

  public static Factory<ThumbnailLoader> create() {
    return INSTANCE;
  }

  @Override
  public ThumbnailLoader get() {
    return new ThumbnailLoader();
  }
}
