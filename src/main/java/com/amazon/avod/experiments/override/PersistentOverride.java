package com.amazon.avod.experiments.override;

import amazon.android.config.ConfigurationValue;
import amazon.android.config.PersistentConfigBase;

import com.amazon.avod.experiments.WeblabTreatment;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * Override for a weblab. Both the weblab and mt are provided in the constructor.
 */
@VisibleForTesting
public class PersistentOverride extends PersistentConfigBase {

    /**
     * Keys are per weblab and mt pair, e.g. weblab "W" and mt "M" give
     * "Debug_override_enabled_W_M". The values persist on the device.
     */
    private static final String DEBUG_ENABLED_FORMAT = "Debug_override_enabled_%s_%s";
    private static final String DEBUG_TREATMENT_FORMAT = "Debug_override_treatment_%s_%s";
    private static final boolean ENABLED = true;
    private static final WeblabTreatment DEFAULT_DEBUG_VALUE = WeblabTreatment.C;

    /** Flag for enabling individual weblab treatments. */
    private final ConfigurationValue<Boolean> mTreatmentOverrideEnabled;

    /** The overriding treatment. */
    private final ConfigurationValue<WeblabTreatment> mTreatmentOverride;

    /**
     * Create an enum config value for the given weblab and mt.
     * @param weblabName The weblab name
     * @param mtName The mt name
     */
    public PersistentOverride(@Nonnull final String weblabName, @Nonnull final String mtName) {
        // Only the weblab name is checked. A null mtName is formatted as "null" into both keys.
        Preconditions.checkNotNull(weblabName, "weblab");

        final String enabledKey = String.format(DEBUG_ENABLED_FORMAT, weblabName, mtName);
        final String overrideKey = String.format(DEBUG_TREATMENT_FORMAT, weblabName, mtName);

        // Overrides start disabled until setTreatmentOverride is called.
        mTreatmentOverrideEnabled = newBooleanConfigValue(enabledKey, false);

        // If override is enabled, but nothing has been set, return DEFAULT_DEBUG_VALUE
        mTreatmentOverride = newEnumConfigValue(overrideKey, DEFAULT_DEBUG_VALUE, WeblabTreatment.class);
    }

    /**
     * Gets the currently set value of the weblab treatment override, or
     * DEFAULT_DEBUG_VALUE if nothing is set.
     * @param weblabName the weblab name
     * @return WeblabTreatment
     */
    @Nonnull
    public WeblabTreatment getTreatmentOverride(@Nonnull final String weblabName) {
        // The argument is only null-checked. The value always comes from the key fixed in the
        // constructor.
        Preconditions.checkNotNull(weblabName, "name");
        return mTreatmentOverride.getValue();
    }

    public boolean isOverrideEnabled() {
        return mTreatmentOverrideEnabled.getValue();
    }

    /**
     * Disable the current override. The stored treatment is kept.
     */
    public void resetOverride() {
        mTreatmentOverrideEnabled.updateValue(false);
    }

    /**
     * Set the current override on the device and enable the override.
     * @param weblabTreatment the treatment to override with
     */
    public void setTreatmentOverride(@Nonnull final WeblabTreatment weblabTreatment) {
        // The flag is written before the treatment, so a read between the two writes sees the
        // override enabled with the previous or default treatment.
        mTreatmentOverrideEnabled.updateValue(true);
        mTreatmentOverride.updateValue(weblabTreatment);
    }
}
