package com.amazon.avod.playback.config;

import com.amazon.avod.experiments.Experiment;
import com.amazon.avod.experiments.ExperimentManager;
import com.amazon.avod.media.MediaSystem;
import com.amazon.avod.weblabs.ActiveWeblabs;
import com.amazon.avod.weblabs.PlaybackFeatureWeblab;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Decides whether dependency-graph (DAG) based playback is used, combining config flags with an
 * optional staged-rollout weblab.
 */
public class PlayerLifecycleConfig extends amazon.android.config.ServerConfigBase {

    private final amazon.android.config.ConfigurationValue<Boolean> mIsDAGBasedPlaybackEnabled;
    private final amazon.android.config.ConfigurationValue<Boolean> mIsDAGBasedPlaybackEnabledHardOff;
    private final amazon.android.config.ConfigurationValue<Integer> mDAGMaximumConcurrentTasks;

    /**
     * Name of the weblab used for staged rollout of the DAG feature, or null if there is none.
     */
    private final String mWeblabNameForDAGStagedRollout;

    /**
     * The experiment manager used for evaluating Weblab treatments.
     */
    private final ExperimentManager mExperimentManager;

    // Prevent direct instantiation from external classes
    private PlayerLifecycleConfig(){
        // Runs during holder initialisation, so MediaSystem must already have a device identity.
        // The weblab name may be null when none is mapped for this device type.
        this(ExperimentManager.getInstance(), ActiveWeblabs.getWeblabNameForPlaybackFeature(
                MediaSystem.getInstance().getDeviceIdentity().getDeviceTypeId(),
                PlaybackFeatureWeblab.DAG_BASED_PLAYBACK));
    }

    /**
     * Better visibility constructor only for tests.
     */
    @VisibleForTesting
    PlayerLifecycleConfig(@Nonnull final ExperimentManager experimentManager, @Nullable final String weblabName) {
        // Checked first, so a null manager fails before any configuration value is registered.
        mExperimentManager = Preconditions.checkNotNull(experimentManager, "experimentManager");
        mIsDAGBasedPlaybackEnabled
                = newBooleanConfigValue("playback_isDependencyGraphLifecycleEnabled", false);
        mIsDAGBasedPlaybackEnabledHardOff
                = newBooleanConfigValue("playback_isDependencyGraphLifecycleEnabled_hardoff", true);
        mDAGMaximumConcurrentTasks
                = newIntConfigValue("playback_DAGMaximumConcurrentTasks", 10);
        mWeblabNameForDAGStagedRollout = weblabName;
    }

    public static PlayerLifecycleConfig getInstance() {
        // Blocks until experiments are initialised, so the weblab lookup in
        // isDAGBasedPlaybackEnabled sees real treatments. This wait happens on every call, not
        // only the first.
        ExperimentManager.getInstance().waitOnInitializationUninterruptibly();
        return SingletonHolder.INSTANCE;
    }

    public int getDAGMaximumConcurrentTasks() {
        return mDAGMaximumConcurrentTasks.getValue();
    }

    /**
     * Returns if the dependency graph lifecycle feature is enabled. It is always disabled when the
     * hard-off flag is on; otherwise it is enabled when one of these conditions is met:
     *   &bull; config flag mIsDAGBasedPlaybackEnabled is on
     *   &bull; the staged rollout weblab is not in its control treatment
     * @return     if DAG lifecycle feature is enabled.
     */
    public boolean isDAGBasedPlaybackEnabled() {
        // Order matters. Hard-off must win over both the enable flag and the weblab.
        if (mIsDAGBasedPlaybackEnabledHardOff.getValue()) {
            return false;
        }
        if (mIsDAGBasedPlaybackEnabled.getValue()) {
            return true;
        }

        if (mWeblabNameForDAGStagedRollout != null) {
            final Experiment experiment = mExperimentManager.get(mWeblabNameForDAGStagedRollout);
            // An unknown experiment falls through to false, the same as having no weblab.
            if (experiment != null) {
                // Any non-control treatment enables the feature.
                return !ActiveWeblabs.isControl(experiment);
            }
        }

        return false;
    }

    private static final class SingletonHolder {
        private static final PlayerLifecycleConfig INSTANCE = new PlayerLifecycleConfig();
    }
}
