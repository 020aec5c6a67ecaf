package com.amazon.avod.qos.reporter;

import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * This is a model of a diagnostic state
 */
@SuppressWarnings("CheckReturnValue")
public class AloysiusDiagnosticEvent {
    /**
     * Label and value throw NullPointerException when null; state is stored as given and may be
     * null.
     */
    private final String mValue;
    private final String mLabel;
    private final AloysiusDiagnosticsState mState;

    public AloysiusDiagnosticEvent(@Nonnull final String label, @Nonnull final String value, final AloysiusDiagnosticsState state) {
        mValue = Preconditions.checkNotNull(value, "value");
        mLabel = Preconditions.checkNotNull(label, "label");
        mState = state;
    }

    /**
     * Label that identifies the diagnostic (not nullable).
     *
     */
    public String getLabel() {
        return mLabel;
    }

    /**
     * State reported for diagnostic (could be nullable).
     *
     */
    public AloysiusDiagnosticsState getState() {
        return mState;
    }

    /**
     * Value reported for diagnostic (not nullable).
     *
     */
    public String getValue() {
        return mValue;
    }
}
