/*
 * Supplies DefaultContentQualityConfiguration objects to Dagger; each get() builds a new one using
 * the default singleton configs.
 */
package com.amazon.avod.content.downloading;

import dagger.internal.Factory;

public final class DefaultContentQualityConfiguration_Factory
    implements Factory<DefaultContentQualityConfiguration> {
  /**
   * One shared instance suffices because the factory has no fields.
   */
  private static final DefaultContentQualityConfiguration_Factory INSTANCE =
      new DefaultContentQualityConfiguration_Factory();

  @Override
  public DefaultContentQualityConfiguration get() {
    return new DefaultContentQualityConfiguration();
  }

  public static Factory<DefaultContentQualityConfiguration> create() {
    return INSTANCE;
  }
}
