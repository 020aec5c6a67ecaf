/*
 * Reports whether one fixed experiment is in treatment "T1", reading it from an ExperimentManager
 * that defaults to the shared instance and can be injected for tests.
 */
package com.amazon.avod.playback.weblabs;

import com.amazon.avod.experiments.Experiment;
import com.amazon.avod.experiments.ExperimentManager;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

public class PlatformMetricsWeblab {

    private final ExperimentManager mExperimentManager;

    public PlatformMetricsWeblab() {
        this(ExperimentManager.getInstance());
    }

    @VisibleForTesting
    PlatformMetricsWeblab(@Nonnull final ExperimentManager experimentManager) {
        mExperimentManager = Preconditions.checkNotNull(experimentManager, "experimentManager");
    }

    public boolean isEnabled() {
        final Experiment experiment = mExperimentManager.get("AIVPLAYERS_4727_50299");
        // A missing experiment throws NullPointerException here rather than reading as disabled.
        Preconditions.checkNotNull(experiment, "experiment");
        // Any treatment other than exactly "T1", including control, gives false.
        return experiment.getTreatment().equals("T1");
    }
}
