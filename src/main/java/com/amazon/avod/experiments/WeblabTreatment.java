package com.amazon.avod.experiments;

import com.amazon.avod.metrics.pmet.MetricParameter;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Enum representing the possible treatments of a Weblab
 */
public enum WeblabTreatment implements MetricParameter {
    /**
     * Each value string equals the constant's name. It is used for parsing, for trigger matching
     * and for metrics.
     */
    C("C"),
    T1("T1"),
    T2("T2"),
    T3("T3"),
    T4("T4"),
    T5("T5");

    private final String mValue;

    private WeblabTreatment(@Nonnull final String value) {
        this.mValue = Preconditions.checkNotNull(value, "value");
    }

    /**
     * Returns the {@code WeblabTreatment} for the given String value, ignoring case.
     * @return the matching {@code WeblabTreatment} if treatment exists, or absent if not.
     */
    @Nonnull
    public static Optional<WeblabTreatment> fromString(@Nullable final String value) {
        for (final WeblabTreatment weblabTreatment : WeblabTreatment.values()) {
            // equalsIgnoreCase returns false for null, so a null value yields absent rather than
            // throwing.
            if (weblabTreatment.mValue.equalsIgnoreCase(value)) {
                return Optional.of(weblabTreatment);
            }
        }
        return Optional.absent();
    }

    /**
     * @return a string representation of the WeblabTreatment.
     */
    public String getValue() {
        return mValue;
    }

    @Override
    public String toReportableString() {
        return mValue;
    }
}
