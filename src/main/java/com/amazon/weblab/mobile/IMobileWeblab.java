package com.amazon.weblab.mobile;

import com.amazon.weblab.mobile.model.MobileWeblabTriggerResult;

import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;

/**
 * One weblab of a client: its treatment for the current session and customer, and the recording of
 * triggers (the customer saw the treatment).
 */
public interface IMobileWeblab {
    String getName();

    /**
     * @return the treatment assigned
     */
    String getTreatmentAssignment();

    /**
     * Records a trigger asynchronously.
     */
    Future<MobileWeblabTriggerResult> recordTrigger() throws RejectedExecutionException;

    /**
     * @return the treatment, and the pending result of the trigger recorded for it
     */
    IMobileWeblabTreatmentAndTriggerResult getTreatmentAndRecordTrigger() throws RejectedExecutionException;
}
