/*
 * Maps each card UI style to one experiment treatment, lists the style names, resolves a treatment
 * value string back to a style, and reports the treatment value as its metric string. Null or
 * unmatched treatment values resolve to SWIFT_V1, the control.
 */
package com.amazon.avod.config.internal;

import com.amazon.avod.experiments.WeblabTreatment;
import com.amazon.avod.metrics.pmet.MetricParameter;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** Classification of discrete CardUI style definitions */
public enum CardStyleV2 implements MetricParameter {
    /** Control Treatment (legacy) version of Swift-based card UI */
    SWIFT_V1(WeblabTreatment.C),
    /** Version 2.7 of Swift-based card UI. */
    SWIFT_V2_7(WeblabTreatment.T1),
    /** Variation of SWIFT_V2_7 with Playback Affordance */
    PLAYBACK_AFFORDANCE_SWIFT_V2_7(WeblabTreatment.T2),
    /** Variation of SWIFT_V2_7 with Entitlement Affordance */
    ENTITLEMENT_SWIFT_V2_7(WeblabTreatment.T3),
    /** Variation of SWIFT_V2_7 with Playback and Entitlement Affordances */
    ENTITLEMENT_PLAYBACK_AFFORDANCE_SWIFT_V2_7(WeblabTreatment.T4);

    /**
     * The treatment this style stands for; its getValue() string is what getValueOf matches and
     * what toReportableString reports.
     */
    private final WeblabTreatment mTreatment;

    CardStyleV2(@Nonnull final WeblabTreatment treatment) {
        // A null treatment throws here during enum initialization, which would stop the whole enum
        // from loading.
        mTreatment = Preconditions.checkNotNull(treatment, "treatment");
    }

    @Nonnull
    public static ImmutableList<String> getStyleNames() {
        // Names come out in declaration order, so the first entry is "SWIFT_V1".
        final ImmutableList.Builder<String> builder = ImmutableList.builder();
        for (final CardStyleV2 v : values()) {
            builder.add(v.name());
        }

        return builder.build();
    }

    @Nonnull
    public static CardStyleV2 getValueOf(@Nullable final String treatmentValue) {
        if (treatmentValue != null) {
            // Scans in declaration order and returns the first style whose treatment value equals
            // the input; the match is case-sensitive.
            for (final CardStyleV2 v : values()) {
                if (v.mTreatment.getValue().equals(treatmentValue)) {
                    return v;
                }
            }

            // Only a non-null, unmatched value logs an error; a null input falls back to the
            // control silently below.
            DLog.errorf("Unknown CardStyleV2 treatment: %s. Returning Control (SWIFT_V1).", treatmentValue);
            return SWIFT_V1;
        }

        return SWIFT_V1;
    }

    @Nonnull
    public WeblabTreatment getTreatment() {
        return mTreatment;
    }

    @Override
    public String toReportableString() {
        // Metrics receive the treatment value, not the enum constant name.
        return mTreatment.getValue();
    }
}
