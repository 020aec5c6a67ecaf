/*
 * Dagger factory for PlayerLifecycleWorkflow. get() pulls a PlayerLifecycleConfig from the
 * provider on every call and builds a new workflow from it, so each call gives a separate instance
 * with its own bus, scheduler and thread pool. create wraps a provider, and
 * newPlayerLifecycleWorkflow builds one directly from a config.
 */
package com.amazon.avod.playback.session.workflow;

import com.amazon.avod.playback.config.PlayerLifecycleConfig;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class PlayerLifecycleWorkflow_Factory implements Factory<PlayerLifecycleWorkflow> {

    private final Provider<PlayerLifecycleConfig> playerLifecycleConfigProvider;

    public PlayerLifecycleWorkflow_Factory(
            Provider<PlayerLifecycleConfig> playerLifecycleConfigProvider) {
        this.playerLifecycleConfigProvider = playerLifecycleConfigProvider;
    }

    public static Factory<PlayerLifecycleWorkflow> create(
            Provider<PlayerLifecycleConfig> playerLifecycleConfigProvider) {
        return new PlayerLifecycleWorkflow_Factory(playerLifecycleConfigProvider);
    }

    public static PlayerLifecycleWorkflow newPlayerLifecycleWorkflow(
            PlayerLifecycleConfig playerLifecycleConfig) {
        return new PlayerLifecycleWorkflow(playerLifecycleConfig);
    }

    @Override
    public PlayerLifecycleWorkflow get() {
        return new PlayerLifecycleWorkflow(playerLifecycleConfigProvider.get());
    }
}
