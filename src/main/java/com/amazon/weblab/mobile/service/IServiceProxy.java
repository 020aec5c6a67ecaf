/*
 * Declares the two calls a client makes to the weblab service: looking up the treatments of a
 * collection of weblabs, and recording that one treatment was triggered, each for a given session
 * and customer.
 */
package com.amazon.weblab.mobile.service;

import com.amazon.weblab.mobile.model.CustomerInfo;
import com.amazon.weblab.mobile.model.MobileWeblabException;
import com.amazon.weblab.mobile.model.MobileWeblabTriggerResult;
import com.amazon.weblab.mobile.model.SessionInfo;
import com.amazon.weblab.mobile.model.TreatmentAssignment;

import java.util.Collection;

/**
 * The weblab service as a client sees it: treatment lookups and trigger recording.
 */
public interface IServiceProxy {
    /**
     * Proxies made by the factory put a rate limiter in front of this call.
     */
    MobileWeblabGetTreatmentAssignmentResponse getTreatmentAssignments(SessionInfo sessionInfo,
            CustomerInfo customerInfo, Collection<String> weblabNames) throws MobileWeblabException;

    MobileWeblabTriggerResult recordTrigger(TreatmentAssignment treatment, SessionInfo sessionInfo,
            CustomerInfo customerInfo) throws MobileWeblabException;
}
