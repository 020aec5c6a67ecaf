package com.amazon.weblab.mobile;

import com.amazon.weblab.mobile.experimental.PlatformWeblabs;
import com.amazon.weblab.mobile.experimental.PlatformWeblabsGlobalState;
import com.amazon.weblab.mobile.metrics.MobileWeblabMetricTask;
import com.amazon.weblab.mobile.model.TreatmentAssignment;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Publishes a metric the first time a registered weblab is read with its default treatment (no
 * allocation from the service yet), once per weblab and client, when the platform weblab that
 * controls these metrics is in treatment T1.
 */
class WeblabClientDefaultMetricPublisher {
    private static final String DEFAULT_TREATMENT_METRIC_PREFIX = "WeblabClientDefaultTreatmentRecorded_";

    private final String mClientIdentifier;
    private final Set<String> mRegisteredWeblabs;
    private final Set<String> mPublishedWeblabs =
            Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

    WeblabClientDefaultMetricPublisher(final String clientIdentifier, final Set<String> registeredWeblabs) {
        if (clientIdentifier == null || clientIdentifier.isEmpty()) {
            throw new IllegalArgumentException("clientIdentifier can't be null nor empty");
        }
        if (registeredWeblabs == null) {
            throw new IllegalArgumentException("registeredWeblabs can't be null");
        }
        mClientIdentifier = clientIdentifier;
        mRegisteredWeblabs = new HashSet<String>(registeredWeblabs);
    }

    /**
     * Publishes the default treatment metric of the assignment's weblab if the assignment is a default
     * one and none was published for the weblab yet.
     */
    void checkAndPublishdDefaultWeblabRecorded(final TreatmentAssignment assignment) {
        if (assignment == null
                || !TreatmentAssignment.DEFAULT_ALLOCATION_VERSION.equals(assignment.getVersion())
                || !mRegisteredWeblabs.contains(assignment.getWeblabName())
                || !PlatformWeblabs.T1.equals(PlatformWeblabsGlobalState.getDefaultMetricPublisherTreatment())) {
            return;
        }
        if (mPublishedWeblabs.add(assignment.getWeblabName())) {
            MobileWeblabMetricTask.logMetric(DEFAULT_TREATMENT_METRIC_PREFIX + assignment.getWeblabName(),
                    mClientIdentifier);
        }
    }
}
