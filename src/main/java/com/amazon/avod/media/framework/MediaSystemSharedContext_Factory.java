package com.amazon.avod.media.framework;

import dagger.internal.Factory;

/**
 * The factory holds no state, so one shared instance serves all callers. Each get() builds a new
 * {@link MediaSystemSharedContext}.
 */
public final class MediaSystemSharedContext_Factory implements Factory<MediaSystemSharedContext> {
  private static final MediaSystemSharedContext_Factory INSTANCE = new MediaSystemSharedContext_Factory();

  @Override
  public MediaSystemSharedContext get() {
    return new MediaSystemSharedContext();
  }

  public static Factory<MediaSystemSharedContext> create() {
    return INSTANCE;
  }
}
