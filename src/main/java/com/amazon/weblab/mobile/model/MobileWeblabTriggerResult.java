package com.amazon.weblab.mobile.model;

/**
 * The outcome of recording a trigger for a weblab.
 */
public enum MobileWeblabTriggerResult {
    /** The service recorded the trigger. */
    SUCCESSFUL,
    /** The assignment can't trigger (e.g. a default treatment), so nothing was sent. */
    OVERRIDDEN,
    /** The weblab is locked locally to a treatment, so nothing was sent. */
    OVERRIDDEN_LOCALLY,
    /** The service holds another allocation for this customer than the one triggered; the local one is replaced. */
    REJECTED_FOR_ALLOCATION_MISMATCH
}
