package com.amazon.avod.experiments.override;

import amazon.android.config.ServerConfigBase;

import com.amazon.avod.experiments.WeblabTreatment;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Experiment override that reads a clamped treatment from server config.
 */
@VisibleForTesting
public class ServerConfigClampOverride extends ServerConfigBase {

    /**
     * Same key format as Weblabs.Clamps, so both read the same server config entry.
     */
    private static final String CLAMP_FORMAT = "Weblab_clamp_%s";

    /**
     * Gets the clamped treatment of the weblab from server config.
     * @param weblabName the name of the weblab to get
     * @return {@link Optional} {@link WeblabTreatment} value
     */
    @Nullable
    public Optional<WeblabTreatment> getClamp(@Nonnull final String weblabName) {
        Preconditions.checkNotNull(weblabName, "weblabName");
        // With no config entry, the default null is what gets passed to
        // WeblabTreatment.fromString.
        return WeblabTreatment.fromString(
                newStringConfigValue(String.format(CLAMP_FORMAT, weblabName), null).getValue());
    }
}
