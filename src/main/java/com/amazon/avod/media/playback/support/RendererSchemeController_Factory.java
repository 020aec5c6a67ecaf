package com.amazon.avod.media.playback.support;

import dagger.internal.Factory;

/**
 * The factory holds no state, so one shared instance serves all callers. Each get() builds a new
 * {@link RendererSchemeController}.
 */
public final class RendererSchemeController_Factory implements Factory<RendererSchemeController> {
  private static final RendererSchemeController_Factory INSTANCE = new RendererSchemeController_Factory();

  @Override
  public RendererSchemeController get() {
    return new RendererSchemeController();
  }

  public static Factory<RendererSchemeController> create() {
    return INSTANCE;
  }
}
