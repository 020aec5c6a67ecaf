package com.amazon.avod.qos.reporter;

/**
 * How a diagnostic value reported to Aloysius is to be read: Discrete values are single observations.
 */
public enum AloysiusDiagnosticsState {
    Discrete
}
