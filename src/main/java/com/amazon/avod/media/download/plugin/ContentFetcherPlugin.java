package com.amazon.avod.media.download.plugin;

import com.amazon.avod.media.download.plugin.action.ContentFetcherPluginAction;
import com.google.common.base.Optional;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Fetches extra content for a title, such as trickplay images, as a chain of actions run by the
 * {@link ContentFetcherPluginExecutor}.
 */
public interface ContentFetcherPlugin {
    /**
     * Binds the plugin to the title it fetches for.
     */
    void init(ContentFetcherPluginContext pluginContext);

    /**
     * @return whether the plugin already has what it fetches, so that nothing needs to run
     */
    boolean isComplete();

    /**
     * @return the first action of the chain, or null if there is nothing to run
     */
    @Nullable
    ContentFetcherPluginAction getFirstAction();

    /**
     * @return the action that cleans up after a cancelled chain, if any
     */
    @Nonnull
    Optional<ContentFetcherPluginAction> getCleanupAction();

    /**
     * Deletes what the plugin fetched.
     */
    void clear();

    /**
     * @return the lock held while the plugin runs or is cleared
     */
    @Nonnull
    Object getLock();
}
