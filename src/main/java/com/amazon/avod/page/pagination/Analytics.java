package com.amazon.avod.page.pagination;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.Serializable;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.Immutable;

/**
 * Analytics from a paging request: local ones, and ones to be propagated to the parent in a cascade.
 */
@Immutable
public class Analytics implements Serializable {

  /**
   * Empty analytics.
   */
  public static final ImmutableMap<String, String> EMPTY_ANALYTICS = ImmutableMap.of();

  /**
   * Analytics from this request.
   */
  public final Optional<ImmutableMap<String, String>> mLocal;

  /**
   * Analytics to be propagated to the parent in a cascade.
   */
  public final Optional<ImmutableMap<String, String>> mCascade;

  /**
   * C'tor.
   * @param local required
   * @param cascade required
   */
  public Analytics(@Nonnull final Optional<ImmutableMap<String, String>> local,
                   @Nonnull final Optional<ImmutableMap<String, String>> cascade) {

    // Both halves are required as Optionals; a missing half must be passed as absent, never as
    // null.
    mLocal = Preconditions.checkNotNull(local, "local");
    mCascade = Preconditions.checkNotNull(cascade, "cascade");

  }

  /**
   * Take all available analytics, both those from this request and all cascaded analytics,
   * and combine them to one Analytics map. Local values override cascaded ones; among cascaded
   * ones, earlier entries in the list override later ones.
   *
   * @param localAnalytics  Token data specific to this request.
   * @param allCascadeAnalytics Token data to be propagated to us in a cascade.
   * @return All analytics that should be included in the response
   */
  @Nonnull
  public static ImmutableMap<String, String> combine(@Nonnull final Optional<Analytics> localAnalytics,
                                                    @Nonnull final ImmutableList<Optional<Analytics>> allCascadeAnalytics) {

    Preconditions.checkNotNull(localAnalytics, "localAnalytics");
    Preconditions.checkNotNull(allCascadeAnalytics, "allCascadeAnalytics");

    // A mutable HashMap lets later putAll calls overwrite a key. An ImmutableMap.Builder would
    // reject duplicate keys instead.
    Map<String, String> retVal = Maps.newHashMap();

    /*
     Extract analytics in reverse order, overwriting with the later results, so that the
     farthest result is least important.
     */
    for (final Optional<Analytics> cascadeAnalytics : Lists.reverse(allCascadeAnalytics)) {
      // Only the cascade half of each listed entry is used; its local half is ignored. Absent
      // entries are skipped.
      if (cascadeAnalytics.isPresent() && cascadeAnalytics.get().mCascade.isPresent()) {
        retVal.putAll(cascadeAnalytics.get().mCascade.get());
      }
    }
    // Applied last so local values win. Example: cascade list [A{k=1}, B{k=2}] gives k=1, because
    // B is applied first and A overwrites it. Adding local {k=3} gives k=3.
    if (localAnalytics.isPresent() && localAnalytics.get().mLocal.isPresent()) {
      retVal.putAll(localAnalytics.get().mLocal.get());
    }

    // With no present data the result is an empty map, never null.
    return ImmutableMap.copyOf(retVal);
  }

  /**
   * Convenience function to convert from atv discovery.
   * @param discoveryData input.
   * @return Optional analytics.
   */
  @Nonnull
  public static Optional<Analytics> from(final Optional<com.amazon.atv.discovery.Analytics> discoveryData) {
    // The constructor throws if either field of the discovery data is null.
    return (discoveryData.isPresent() ?
            Optional.of(new Analytics(discoveryData.get().local, discoveryData.get().cascade)) :
            Optional.<Analytics>absent());
  }

  @Override
  public boolean equals(final Object o) {
    boolean retVal = false;
    if (o == this) {
      retVal = true;
    } else if (o instanceof Analytics) {
      final Analytics theirs = (Analytics) o;
      // Optionals are compared as they are, so an absent map and a present empty map are not
      // equal.
      retVal = Objects.equal(mLocal, theirs.mLocal)
              && Objects.equal(mCascade, theirs.mCascade);
    }

    return retVal;
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(mLocal, mCascade);
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
            .add("local", mLocal)
            .add("cascade", mCascade)
            .toString();
  }
}
