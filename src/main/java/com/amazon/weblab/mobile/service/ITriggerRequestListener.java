package com.amazon.weblab.mobile.service;

import com.amazon.weblab.mobile.model.CustomerInfo;
import com.amazon.weblab.mobile.model.SessionInfo;
import com.amazon.weblab.mobile.model.TreatmentAssignment;

import java.util.Map;

/**
 * Told when recording a trigger showed that the service holds other allocations than the client.
 */
public interface ITriggerRequestListener {
    void notifyMismatchAllocation(SessionInfo sessionInfo, CustomerInfo customerInfo,
            Map<String, TreatmentAssignment> treatmentAssignments);
}
