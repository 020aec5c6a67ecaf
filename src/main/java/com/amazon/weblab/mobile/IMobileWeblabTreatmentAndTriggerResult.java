package com.amazon.weblab.mobile;

import com.amazon.weblab.mobile.model.MobileWeblabTriggerResult;

import java.util.concurrent.Future;

/**
 * The treatment of a weblab together with the pending result of the trigger recorded for it.
 */
public interface IMobileWeblabTreatmentAndTriggerResult {
    String getTreatment();

    Future<MobileWeblabTriggerResult> getTriggerResult();
}
