package com.amazon.avod.media.download.plugin.action;

import java.util.concurrent.Callable;

import javax.annotation.Nullable;

/**
 * One step of a {@link com.amazon.avod.media.download.plugin.ContentFetcherPlugin}'s chain.
 */
public interface ContentFetcherPluginAction extends Callable<ContentPluginActionResult> {
    /**
     * @return whether an action follows this one
     */
    boolean hasNext();

    /**
     * @return the action to run after this one, or null at the end of the chain
     */
    @Nullable
    ContentFetcherPluginAction next();
}
