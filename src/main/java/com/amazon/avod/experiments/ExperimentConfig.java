package com.amazon.avod.experiments;

import amazon.android.config.ConfigurationValue;
import amazon.android.config.ServerConfigBase;

import com.amazon.avod.clickstream.HitType;
import com.amazon.avod.clickstream.page.PageType;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;

import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Server configuration for the experiment health check.
 */
@Deprecated
class ExperimentConfig extends ServerConfigBase {

    //
    // The fields used by the health check feature.  They are used in combination with each other
    // to determine if, and under what circumstances, a health check should be loaded.
    //

    /* Components for determining when to load the health check for an experiment. */
    private final ConfigurationValue<String> mHealthCheckExperimentName =
            newStringConfigValue("experiment_healthCheckExperimentName", null);
    /**
     * Comma-separated set. The default is the page-hit reportable string, so with nothing
     * configured health checks load only on page hits.
     */
    private final ConfigurationValue<Set<String>> mHealthCheckHitTypes =
            newStringSetConfigValue("experiment_healthCheckHitTypes",
                                    HitType.PAGE_HIT.getReportableString(), ",");
    /**
     * Comma-separated set. The default limits health checks to detail pages.
     */
    private final ConfigurationValue<Set<String>> mHealthCheckPageTypes =
            newStringSetConfigValue("experiment_healthCheckPageTypes",
                                    PageType.DETAIL.getReportableString(), ",");

    /**
     * Returns a {@code HealthCheckConfig} indicating what experiments should have health checks
     * loaded and under what circumstances.
     *
     * @return The current health check configuration, or null if no health check should be loaded.
     */
    @Nullable
    public HealthCheckConfig getHealthCheckConfig() {

        // If the experiment name is null all the rest of the fields are irrelevant.
        final String healthCheckExperimentName = mHealthCheckExperimentName.getValue();

        // The hit and page types on which health checks should be loaded.
        final ImmutableSet<String> healthCheckHitTypes = ImmutableSet.copyOf(
                mHealthCheckHitTypes.getValue());
        // ImmutableSet.copyOf rejects a null set or a null element with NullPointerException. An
        // empty hit or page set disables the check exactly as a null name does; one entry in each
        // is enough to enable it.
        final ImmutableSet<String> healthCheckPageTypes = ImmutableSet.copyOf(
                mHealthCheckPageTypes.getValue());

        // Are all three of the fields present and relevant?
        if (healthCheckExperimentName == null
                || healthCheckHitTypes.isEmpty()
                || healthCheckPageTypes.isEmpty()) {

            // No health checks!
            return null;

        } else {

            // Health checks at will!
            return new HealthCheckConfig(healthCheckExperimentName,
                                         healthCheckHitTypes,
                                         healthCheckPageTypes);
        }
    }

    /**
     * The health check configuration container.
     */
    public static class HealthCheckConfig {

        // The name of the experiment that a health check should be loaded for.
        private final String mExperimentName;
        // The hit types on which a health check should be loaded.
        private final ImmutableSet<String> mHitTypes;
        // The page types on which a health check should be loaded.
        private final ImmutableSet<String> mPageTypes;

        /**
         * Construct a {@code HealthCheckConfig} indicating when and what experiments should load
         * health checks.
         *
         * None of the arguments can be null.
         *
         * @param experimentName The experiment name that should trigger the loading of a health
         *                       check.
         * @param hitTypes       The set of hit types (from {@code HitType.getReportableString}) on
         *                       which to load the health check.
         * @param pageTypes      The set of page types (from {@code PageType.getReportableString}) on
         *                       which to load the health check.
         */
        @VisibleForTesting HealthCheckConfig(@Nonnull String experimentName,
                                             @Nonnull ImmutableSet<String> hitTypes,
                                             @Nonnull ImmutableSet<String> pageTypes) {

            // All three are required. The sets are immutable, so the getters hand them out without
            // copying and callers cannot change them.
            mExperimentName = Preconditions.checkNotNull(experimentName, "experimentName");
            mHitTypes = Preconditions.checkNotNull(hitTypes, "hitTypes");
            mPageTypes = Preconditions.checkNotNull(pageTypes, "pageTypes");
        }

        /**
         * @return The experiment name.
         */
        @Nonnull
        public String getExperimentName() {
            return mExperimentName;
        }

        /**
         * @return The loadable hit types.
         */
        @Nonnull
        public ImmutableSet<String> getHitTypes() {
            return mHitTypes;
        }

        /**
         * @return The loadable page types.
         */
        @Nonnull
        public ImmutableSet<String> getPageTypes() {
            return mPageTypes;
        }

        @Override
        public String toString() {
            // This is the form written to the log when ExperimentManager starts with a health
            // check.
            return MoreObjects.toStringHelper(this)
                    .add("experimentName", mExperimentName)
                    .add("hitTypes", mHitTypes)
                    .add("pageTypes", mPageTypes)
                    .toString();
        }
    }
}
