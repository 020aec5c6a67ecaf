package com.amazon.avod.media.download.plugin;

import com.amazon.avod.media.TimeSpan;

import javax.annotation.Nonnull;

/**
 * Told when the {@link ContentFetcherPluginExecutor} starts and finishes each plugin.
 */
public interface ContentFetcherPluginExecutorListener {
    void onDownloadStart(@Nonnull ContentFetcherPlugin plugin);

    /**
     * @param plugin the plugin whose chain completed
     * @param executionDuration how long the chain ran
     */
    void onDownloadComplete(@Nonnull ContentFetcherPlugin plugin, @Nonnull TimeSpan executionDuration);
}
