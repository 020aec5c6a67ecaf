/*
 * Pairs a weblab's treatment with the future of the trigger recorded for it, and rejects null for
 * either, so both getters always return a value.
 */
package com.amazon.weblab.mobile;

import com.amazon.weblab.mobile.model.MobileWeblabTriggerResult;

import java.util.concurrent.Future;

/**
 * Holds a treatment and the pending result of its trigger.
 */
public class MobileWeblabTreatmentAndTriggerResult implements IMobileWeblabTreatmentAndTriggerResult {
    private final String mTreatment;
    private final Future<MobileWeblabTriggerResult> mTriggerResult;

    public MobileWeblabTreatmentAndTriggerResult(final String treatment, final Future<MobileWeblabTriggerResult> triggerResult) {
        // Both checks run before any field is set, and each IllegalArgumentException names the
        // argument that was missing.
        if (treatment == null) {
            throw new IllegalArgumentException("treatment can't be null");
        }
        if (triggerResult == null) {
            throw new IllegalArgumentException("triggerResult can't be null");
        }
        mTreatment = treatment;
        mTriggerResult = triggerResult;
    }

    @Override
    public String getTreatment() {
        return mTreatment;
    }

    @Override
    public Future<MobileWeblabTriggerResult> getTriggerResult() {
        return mTriggerResult;
    }
}
