package com.amazon.weblab.mobile.service;

import com.amazon.weblab.mobile.model.TreatmentAssignment;

import java.util.HashMap;
import java.util.Map;

/**
 * The answer of a treatment lookup: the treatments assigned, and the weblabs the service no longer
 * runs (deactivated), for which the client falls back to its default treatment.
 */
public class MobileWeblabGetTreatmentAssignmentResponse {
    /**
     * Builds the assignment of a deactivated weblab once its default treatment is known.
     */
    public interface DeactivatedTreatmentAssignmentBuilder {
        TreatmentAssignment build(String defaultTreatment);
    }

    private final Map<String, TreatmentAssignment> mTreatmentAssignments;
    private final Map<String, DeactivatedTreatmentAssignmentBuilder> mDeactivatedWeblabs;

    /**
     * Both maps are copied, and the copies may be changed through the getters.
     */
    public MobileWeblabGetTreatmentAssignmentResponse(final Map<String, TreatmentAssignment> treatmentAssignments,
            final Map<String, DeactivatedTreatmentAssignmentBuilder> deactivatedWeblabs) {
        if (treatmentAssignments == null) {
            throw new IllegalArgumentException("treatmentAssignments can't be null");
        }
        if (deactivatedWeblabs == null) {
            throw new IllegalArgumentException("deactivatedWeblabs can't be null");
        }
        mTreatmentAssignments = new HashMap<String, TreatmentAssignment>(treatmentAssignments);
        mDeactivatedWeblabs = new HashMap<String, DeactivatedTreatmentAssignmentBuilder>(deactivatedWeblabs);
    }

    /**
     * @return the treatments assigned, by weblab name
     */
    public Map<String, TreatmentAssignment> getTreatmentAssignments() {
        return mTreatmentAssignments;
    }

    /**
     * @return the deactivated weblabs, by name
     */
    public Map<String, DeactivatedTreatmentAssignmentBuilder> getDeactivatedWeblabs() {
        return mDeactivatedWeblabs;
    }
}
