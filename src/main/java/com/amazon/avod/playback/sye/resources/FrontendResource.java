/*
 * Immutable pairing of a frontend URL with its credential, both rejected when null;
 * SyeResources.fromSpecs builds one for each CDN entry that carries both values.
 */
package com.amazon.avod.playback.sye.resources;

import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

public class FrontendResource {
  private final String mUrl;

  private final String mCredential;

  public FrontendResource(@Nonnull final String url, @Nonnull final String credential) {
    mUrl = Preconditions.checkNotNull(url);
    mCredential = Preconditions.checkNotNull(credential, "credential");
  }

  @Nonnull
  public String getCredential() {
    return mCredential;
  }

  @Nonnull
  public String getUrl() {
    return mUrl;
  }
}
